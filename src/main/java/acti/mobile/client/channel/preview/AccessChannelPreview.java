/*
 * Shows a fixed preview tile for an access-control element. initView finds the owning
 * ExtendedDevice (the element itself, or an Item's parent) and records the element's struct type.
 * It then shows the snapshot view or the lock view depending on the device's Live and Playback
 * permissions. startShow and resumeShow set a background image chosen by that recorded type, while
 * pause and stop hide the image and show the progress frame again; nothing is downloaded.
 */
package acti.mobile.client.channel.preview;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;

import android.view.View;

public class AccessChannelPreview extends ChannelPreview{
	
	/**
	 * Struct type of the element last passed to initView, so initView must run before startShow or
	 * resumeShow. Types other than ExtendedDevice or Item leave the background unchanged.
	 */
	private Element.StructType ExtendedType;

	public AccessChannelPreview(View subLayout) {
		super(subLayout);
	}
	
	@Override
	public void initView(Element ele){

		ExtendedDevice extendedDevice;
		if(ele.getStructType() == Element.StructType.ExtendedDevice){
			extendedDevice = (ExtendedDevice)ele;
		}else{
			extendedDevice = ((Item)ele).getParent();
		}
		subLayout.setVisibility(View.VISIBLE);
		
		ExtendedType = ele.getStructType();
		
		if(extendedDevice.getExtendedDevicePermission().Live || extendedDevice.getExtendedDevicePermission().Playback){
			lockView.setVisibility(View.GONE);
			progressBarFrame.setVisibility(View.GONE);
			snapshotView.setVisibility(View.VISIBLE);
			
		}else{
			lockView.setVisibility(View.VISIBLE);
			progressBarFrame.setVisibility(View.GONE);
			snapshotView.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void startShow(int position) {
		snapshotView.setVisibility(View.VISIBLE);
		progressBarFrame.setVisibility(View.GONE);
		
		if(ExtendedType == Element.StructType.ExtendedDevice){
			snapshotView.setBackgroundResource(R.drawable.access_2x);
		}else if(ExtendedType == Element.StructType.Item){
			snapshotView.setBackgroundResource(R.drawable.access_reader_2x);
		}
	}

	@Override
	public void resumeShow(int position) {
		snapshotView.setVisibility(View.VISIBLE);
		progressBarFrame.setVisibility(View.GONE);
		
		if(ExtendedType == Element.StructType.ExtendedDevice){
			snapshotView.setBackgroundResource(R.drawable.access_2x);
		}else if(ExtendedType == Element.StructType.Item){
			snapshotView.setBackgroundResource(R.drawable.access_reader_2x);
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
		snapshotView.setImageDrawable(null);
		progressBarFrame.setVisibility(View.VISIBLE);
	}

}
