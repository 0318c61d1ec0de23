/*
 * Holds the views every channel tile shares, found by id under subLayout in the constructor: the
 * snapshot image, progress frame and lock overlay. It also holds the URL, position, bitmap and
 * draw flag that subclasses use while loading a snapshot. Here initView hides the whole tile and
 * the show, pause, stop and listener methods do nothing, so a tile using this class directly stays
 * hidden and ignores callbacks.
 */
package acti.mobile.client.channel.preview;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Element;
import acti.tool.listener.OnDataReceivedListener;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ChannelPreview implements OnDataReceivedListener{
	
	/**
	 * Message codes for subclass handlers; they must stay distinct because handlers switch on them
	 * and removeMessages clears by code.
	 */
	protected static final int PROGRESS_INVISIBLE = 3;
	protected static final int PROGRESS_VISIBLE = 2;
	protected static final int SET_IMAGE = 1;
	protected static final int SNAPSHOT = 0;
	protected static final int RESUME = 4;
	
	protected Context context;

	protected View subLayout;
	
	protected ImageView snapshotView;
	
	protected RelativeLayout progressBarFrame;
	
	protected RelativeLayout lockView;
	
	/**
	 * Snapshot URL that a subclass builds in initView and extends with query parameters before a
	 * download starts.
	 */
	protected String url;
	
	/**
	 * Tile index, which CameraChannelPreview also uses as its slot in
	 * Overview.downloadnSapshotTools.
	 */
	protected int position;
	
	/**
	 * True while a SET_IMAGE message is pending, so reDraw does not queue a second one.
	 */
	protected boolean isDraw;
	
	protected Bitmap bitmap;


	/**
	 * All three views must exist under subLayout with these ids, or the later visibility calls
	 * have no view to act on.
	 */
	public ChannelPreview(View subLayout){
		this.subLayout = subLayout;
		this.context = subLayout.getContext();
		
		snapshotView = (ImageView)subLayout.findViewById(R.id.snapshot_view);
		progressBarFrame = (RelativeLayout)subLayout.findViewById(R.id.progress_bar_frame);
		lockView = (RelativeLayout)subLayout.findViewById(R.id.camera_lock);
	}
	
	public void lowMemory(){
	
	}

	public void initView(Element ele){
		subLayout.setVisibility(View.GONE);
		lockView.setVisibility(View.GONE);
		
		progressBarFrame.setVisibility(View.GONE);
		
	}


	public void startShow(int position){

		
	}
	

	public void resumeShow(int position){

		
	}
	
	
	public void pause(){

		
	}
	

	public void stop(){

		
	}

	protected void reDraw(){
		
	}

	@Override
	public void onBitmapReceived(Bitmap bitmap, byte op, byte exception) {
		
		
	}

	@Override
	public void onBitmapReceived(Bitmap bitmap, boolean isRotate, byte slot) {
		
		
	}

	@Override
	public void onImageDataReceived(byte[] data, String eventId) {
		
		
	}

	@Override
	public void onBitmapReceived(Bitmap bitmap) {
		
		
	}
}
