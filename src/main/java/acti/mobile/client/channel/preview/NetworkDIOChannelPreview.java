/*
 * Shows a fixed background image for a network DIO element instead of a live picture. initView
 * resolves the ExtendedDevice and chooses between the lock view and the snapshot view by
 * permission. startShow and resumeShow set the background image, while pause and stop hide the
 * view and bring back progress.
 */
package acti.mobile.client.channel.preview;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;

import android.view.View;

public class NetworkDIOChannelPreview extends ChannelPreview
{
    public NetworkDIOChannelPreview(View subLayout) 
    {
        super(subLayout);
    }
    
    public void initView(Element element)
    {
        ExtendedDevice extendedDevice;
        // Any element that is not an ExtendedDevice is cast to Item and resolved to its parent, so
        // other kinds throw ClassCastException.
        if (element.getStructType() == Element.StructType.ExtendedDevice)
            extendedDevice = (ExtendedDevice)element;
        else
            extendedDevice = ((Item)element).getParent();

        subLayout.setVisibility(View.VISIBLE);
        // The lock view appears only when both Live and Playback are denied; either permission
        // alone shows the snapshot view.
        if (!extendedDevice.getExtendedDevicePermission().Live &&
        		!extendedDevice.getExtendedDevicePermission().Playback							)
        {
            lockView.setVisibility(View.VISIBLE);
            progressBarFrame.setVisibility(View.GONE);
            snapshotView.setVisibility(View.GONE);
        }
        else
        {
            lockView.setVisibility(View.GONE);
            progressBarFrame.setVisibility(View.GONE);
            snapshotView.setVisibility(View.VISIBLE);
        }        
    }
    
    public void startShow(int position)
    {
        snapshotView.setVisibility(View.VISIBLE);
        progressBarFrame.setVisibility(View.GONE);
        // The image is set as a background, so stop's setImageDrawable(null) hides the view
        // without removing this image.
        snapshotView.setBackgroundResource(R.drawable.networkdio_bg_2x);
    }
    
	public void resumeShow(int position)
	{
        snapshotView.setVisibility(View.VISIBLE);
        progressBarFrame.setVisibility(View.GONE);
        snapshotView.setBackgroundResource(R.drawable.networkdio_bg_2x);
	}
    
    public void pause()
    {
        snapshotView.setVisibility(View.INVISIBLE);
        progressBarFrame.setVisibility(View.VISIBLE);
    }
    
    public void stop()
    {
        snapshotView.setVisibility(View.INVISIBLE);
        snapshotView.setImageDrawable(null);
        progressBarFrame.setVisibility(View.VISIBLE);
    }
    
}
