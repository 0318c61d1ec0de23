/*
 * Shows a parking device or one of its station items as a fixed background picture, by overriding
 * the preview lifecycle of ChannelPreview. initView resolves the owning ExtendedDevice, sets lock
 * or snapshot visibility from its permissions, and records the element's struct type. startShow
 * and resumeShow read that type to pick the park or station background, so initView must run
 * first. pause and stop hide the snapshot behind the progress frame.
 */
package acti.mobile.client.channel.preview;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;

import android.view.View;

public class ParkChannelPreview extends ChannelPreview {

	/**
	 * Holds the struct type recorded by initView; while it is null or any type other than
	 * ExtendedDevice or Item, show calls set no background.
	 */
	private StructType ExtendedType;
    public ParkChannelPreview(View parentView) {
        super(parentView);
    }

    @Override
    public void initView(Element e) {
    	ExtendedDevice extendedDevice = null;
    	// Any element that is not an ExtendedDevice is treated as an Item, and its parent device's
    	// permissions decide the lock state.
    	if(e.getStructType() == StructType.ExtendedDevice)
    	{
    		extendedDevice = (ExtendedDevice) e;
    	}
    	else
    	{
    		// The cast throws ClassCastException for other element types.
    		extendedDevice = ((Item)e).getParent();
    	}    	
        subLayout.setVisibility(View.VISIBLE);
        ExtendedType = e.getStructType();
        // For example, Live false and Playback true shows the snapshot; the lock appears only when
        // both are false.
        if (!extendedDevice.getExtendedDevicePermission().Live && !extendedDevice.getExtendedDevicePermission().Playback) {
            lockView.setVisibility(View.VISIBLE);
            progressBarFrame.setVisibility(View.GONE);
            snapshotView.setVisibility(View.GONE);
        } else {
            lockView.setVisibility(View.GONE);
            progressBarFrame.setVisibility(View.GONE);
            snapshotView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void startShow(int position) {
        snapshotView.setVisibility(View.VISIBLE);
        progressBarFrame.setVisibility(View.GONE);
        // For example, a station Item records Item and gets station_bg_2x, while the device itself
        // gets park_bg_2x.
        if(ExtendedType == StructType.ExtendedDevice){
            snapshotView.setBackgroundResource(R.drawable.park_bg_2x);
        }else if(ExtendedType == StructType.Item){
        	snapshotView.setBackgroundResource(R.drawable.station_bg_2x);   
        }
    }

    @Override
    public void resumeShow(int position) {
        snapshotView.setVisibility(View.VISIBLE);
        progressBarFrame.setVisibility(View.GONE);
        if(ExtendedType == StructType.ExtendedDevice){
            snapshotView.setBackgroundResource(R.drawable.park_bg_2x);
        }else if(ExtendedType == StructType.Item){
        	snapshotView.setBackgroundResource(R.drawable.station_bg_2x);   
        }    
    }

    @Override
    public void pause() {
        snapshotView.setVisibility(View.INVISIBLE);
        progressBarFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public void stop() {
        snapshotView.setVisibility(View.INVISIBLE);
        // Only the foreground image is cleared; the chosen background stays until the next show
        // call.
        snapshotView.setImageDrawable(null);
        progressBarFrame.setVisibility(View.VISIBLE);
    }

}
