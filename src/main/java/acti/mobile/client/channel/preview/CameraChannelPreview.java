/*
 * Drives a camera snapshot tile. initView checks whether the device's mobile UUID equals the app's
 * UUID, builds the snapshot URL for the current server type, and shows the lock view unless live
 * permission is granted or the server is BKS. startShow and resumeShow post SNAPSHOT or RESUME to
 * an internal Handler, which creates or resumes the SnapShotDownloadTool kept in
 * Overview.downloadnSapshotTools[position]. That tool calls onBitmapReceived, which posts
 * SET_IMAGE to place the bitmap. pause and stop recycle the shown bitmap and clear queued
 * messages, and stop also empties the tool's slot. A tile whose UUID matches never downloads and
 * shows a fixed background.
 */
package acti.mobile.client.channel.preview;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.Source;
import acti.tool.view.RecyclingBitmapDrawable;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.zendeza.connection.SnapShotDownloadTool;
import com.zendeza.data.UrlManager;

public class CameraChannelPreview extends ChannelPreview{

	/**
	 * True when the device's mobile UUID matches DataManager's UUID; such tiles show
	 * push_video_bg_2x instead of starting a download.
	 */
	private boolean mIsSelf;
	
	/**
	 * Built with the preview, so it runs messages on the looper of the thread that constructed
	 * this object; bitmap results and progress changes from the download tool reach the views
	 * through it.
	 */
	private MyHandler myHandler = new MyHandler();
	
	private Device device;
	
	/**
	 * View size captured when SNAPSHOT or RESUME is handled; it picks the requested resolution and
	 * is passed straight to the tool for ERCServer, Cloud and ZNR.
	 */
	private int viewWidth;
	private int viewHeight;
	
	public CameraChannelPreview(View view) {
		super(view);
	}

	@Override
	public void initView(Element ele) {
		Device device = (Device)ele;
		
		if(device.getMoblieUUID().equals(DataManager.getInstance().getUUID())){
			mIsSelf = true;
		}else{
			mIsSelf = false;
		}
		
		subLayout.setVisibility(View.VISIBLE);
		
		init(device);
		

		// On BKS servers the tile is shown regardless of live permission; the progress frame stays
		// up until the first bitmap is drawn.
		if(device.getDevicePermission().getLive() || DataManager.getInstance().getProductInfo().getProduct() == ServerType.BKS){
			lockView.setVisibility(View.GONE);
			progressBarFrame.setVisibility(View.VISIBLE);
		}else{
			lockView.setVisibility(View.VISIBLE);
			progressBarFrame.setVisibility(View.GONE);
		}
	}
	
	private void init(Device device){
		
		// Local CMS sites address the device's Source by its IP and HTTP port, ERCServer and Cloud
		// address the device itself with its own account and password, and ZNR uses the login host
		// with a stream id. A ZNR device with a null stream mode falls through to the last branch
		// with the login host and device id.
		if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && DataManager.getInstance().getSitesListData().isLocal.equals("true")){
			Source source = DataManager.getInstance().getSource(device.getSourceId());
			this.url = UrlManager.getInstance().getSnapshotUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId());
		}else if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.ERCServer 
				|| DataManager.getInstance().getProductInfo().getProduct() == ServerType.Cloud
				){
			this.url = UrlManager.getInstance().getERCSnapshotUrl(device.getIP(), device.getHTTPPort(), device.getAccount(), device.getPassword(), device.getChannel());
		}else if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.ZNR && device.getStreamMode() != null){
			// Stream id defaults to 0, while DUAL and TRIPLE modes request stream 1, so a TRIPLE
			// device yields streamid "1".
			String streamid = "0";
			
			switch(device.getStreamMode()){
			case DUAL:
			case TRIPLE:
				streamid = "1";
				break;
			default:
				break;
			}
			
			this.url = UrlManager.getInstance().getZNRSnapshotUrl(DataManager.getInstance().getSitesListData().LoginHost, 
					DataManager.getInstance().getSitesListData().LoginPort, device.getId(), streamid);
			
		}else{
			this.url = UrlManager.getInstance().getSnapshotUrl(DataManager.getInstance().getSitesListData().LoginHost, 
																DataManager.getInstance().getSitesListData().LoginPort, device.getId());
		}
		this.device = device;
		
		progressBarFrame.setVisibility(View.VISIBLE);
	}

	/**
	 * Appends the stream choice to the URL built by initView, so it must follow initView and come
	 * before the download is created; each call appends again. ZNR returns early because its URL
	 * already carries a stream id. ONVIF media types send the value URL-encoded as profiletoken,
	 * others send it raw as streamid.
	 */
	public void setDefaultStreamId(String defaultStreamId){
		if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.ZNR){
			return;
		}
		if(defaultStreamId != null){
			if(device.getMediaType() != null && device.getMediaType().contains("ONVIF")){
				this.url += "&profiletoken=" + Uri.encode(defaultStreamId);
			}else{
				this.url += "&streamid=" +  defaultStreamId;
			}
			
		}
	}
	
	@Override
	public void startShow(int position) {
		// A download starts only when the shared tool array exists and the lock view is hidden;
		// otherwise the tile stays as initView left it.
		if(!mIsSelf){
			if(Overview.downloadnSapshotTools == null){
				return;
			}
			
			if(lockView.getVisibility() == View.VISIBLE){
				return;
			}
			
			this.position=position;
			snapshotView.setVisibility(View.VISIBLE);
			// The tool is built in the SNAPSHOT case on the handler's thread, using the view size
			// at that moment.
			sendMessage(SNAPSHOT, 0);
		}else{
			snapshotView.setVisibility(View.VISIBLE);
			progressBarFrame.setVisibility(View.GONE);
			snapshotView.setBackgroundResource(R.drawable.push_video_bg_2x);
		}
	}

	@Override
	public void onBitmapReceived(Bitmap bitmap) {
		// A null bitmap brings the progress frame back through the handler; a real one is stored
		// and drawn through reDraw.
		if(bitmap==null){

			if(progressBarFrame.getVisibility() != View.VISIBLE){
				sendMessage(PROGRESS_VISIBLE, 0);
			}
			
		}else{
			this.bitmap = bitmap;
			
			reDraw();
		}
	}

	@Override
	protected void reDraw() {
		// isDraw stays true until SET_IMAGE is handled, so bitmaps arriving meanwhile only replace
		// this.bitmap and the newest one is drawn when the message runs.
		if(!isDraw){
			isDraw = true;
			sendMessage(SET_IMAGE, 0);
		}
	}
	
	@Override
	public void resumeShow(int position) {
		if(!mIsSelf){
			if(Overview.downloadnSapshotTools == null){
				return;			
			}
			
			if(lockView.getVisibility() == View.VISIBLE){
				return;
			}
			
			this.position = position;
			snapshotView.setVisibility(View.VISIBLE);
			sendMessage(RESUME, 0);
			progressBarFrame.setVisibility(View.GONE);
		}else{
			snapshotView.setVisibility(View.VISIBLE);
			progressBarFrame.setVisibility(View.GONE);
			snapshotView.setBackgroundResource(R.drawable.push_video_bg_2x);
		}
	}

	@Override
	public void pause() {
		// Clearing isDraw lets the first bitmap after a resume post a fresh SET_IMAGE even though
		// removeMessage drops any pending one.
		isDraw = false;
		
		snapshotView.setVisibility(View.INVISIBLE);
		// recycle frees the shown bitmap's pixel memory at once, and the callback is detached
		// before the drawable is cleared.
		if(snapshotView.getDrawable() != null){
			((BitmapDrawable)snapshotView.getDrawable()).getBitmap().recycle();
			snapshotView.getDrawable().setCallback(null);
		}
		snapshotView.setImageDrawable(null);
		
		// The tool is only paused and keeps its slot, so RESUME can later call resume on the same
		// position.
		if(Overview.downloadnSapshotTools[position] != null){
			Overview.downloadnSapshotTools[position].pause();
		}
		removeMessage();
		
		progressBarFrame.setVisibility(View.VISIBLE);
		
		bitmap = null;
	}

	@Override
	public void stop() {
		isDraw = false;
		
		snapshotView.setVisibility(View.INVISIBLE);
		if(snapshotView.getDrawable() != null){
			((BitmapDrawable)snapshotView.getDrawable()).getBitmap().recycle();
			snapshotView.getDrawable().setCallback(null);
		}
		snapshotView.setImageDrawable(null);
		
		// stop releases the tool and nulls its slot, so the next startShow builds a new one in
		// SNAPSHOT.
		if(Overview.downloadnSapshotTools != null &&  Overview.downloadnSapshotTools[position] != null){
			Overview.downloadnSapshotTools[position].stop();
			Overview.downloadnSapshotTools[position] = null;
		}
		
		removeMessage();
		
		progressBarFrame.setVisibility(View.VISIBLE);
		
		bitmap = null;
	}
	
	
	/**
	 * A delay of 0 posts at once; every caller in this class passes 0.
	 */
	private void sendMessage(int type, long delay){
		Message message = new Message();
		message.what = type;
		if(delay == 0){
			myHandler.sendMessage(message);
		}else{
			myHandler.sendMessageDelayed(message, delay);
		}
	}
	
	/**
	 * Drops every queued message code, so no SNAPSHOT, RESUME or SET_IMAGE runs after pause or
	 * stop.
	 */
	private void removeMessage(){
		myHandler.removeMessages(SNAPSHOT);
		myHandler.removeMessages(RESUME);
		myHandler.removeMessages(SET_IMAGE);
		myHandler.removeMessages(PROGRESS_VISIBLE);
		myHandler.removeMessages(PROGRESS_INVISIBLE);
	}
	
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case SET_IMAGE:{
				// A bitmap cleared by pause or stop skips drawing, but isDraw is reset either way
				// so reDraw can post again.
				if(bitmap != null){
					if(snapshotView.getDrawable() != null){
						((BitmapDrawable)snapshotView.getDrawable()).getBitmap().recycle();
						snapshotView.getDrawable().setCallback(null);
					}
					snapshotView.setImageDrawable(new RecyclingBitmapDrawable(context.getResources(), bitmap));
					
					if(progressBarFrame.getVisibility() == View.VISIBLE){
						progressBarFrame.setVisibility(View.GONE);
					}
				}
				isDraw = false;
			}break;
			
			case RESUME:{
				viewWidth = snapshotView.getWidth();
				viewHeight = snapshotView.getHeight();
				// UIAdjuster.getResolution turns the on-screen size into the width and height
				// requested from the server.
				int[] resolution = UIAdjuster.getResolution(viewWidth, viewHeight);
				if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && DataManager.getInstance().getSitesListData().isLocal.equals("true")){
					// The size is appended unless both width and height already appear, so
					// repeated resumes do not keep growing the URL.
					if(url.indexOf("width") == -1 || url.indexOf("height") == -1){
						url += "&width=" +  String.valueOf(resolution[0]) + "&height=" + String.valueOf(resolution[1]);
					}
					Source source = DataManager.getInstance().getSource(device.getSourceId());
					// Local CMS downloads use the Source's own account and password; the other
					// server types use the site login account and password.
					Overview.downloadnSapshotTools[position].resume(url, source.getAccount(), source.getPassword(), CameraChannelPreview.this);
				}else if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.ERCServer 
						|| DataManager.getInstance().getProductInfo().getProduct() == ServerType.Cloud
						|| DataManager.getInstance().getProductInfo().getProduct() == ServerType.ZNR
						){
					Overview.downloadnSapshotTools[position].resume(url, DataManager.getInstance().getSitesListData().LoginAccount, DataManager.getInstance().getSitesListData().LoginPassword,
							CameraChannelPreview.this, viewWidth);
				}else{
					if(url.indexOf("width") == -1 || url.indexOf("height") == -1){
						url += "&width=" +  String.valueOf(resolution[0]) + "&height=" + String.valueOf(resolution[1]);
					}
					Overview.downloadnSapshotTools[position].resume(url, DataManager.getInstance().getSitesListData().LoginAccount, DataManager.getInstance().getSitesListData().LoginPassword, CameraChannelPreview.this);
				}
			}break;
			
			case SNAPSHOT:{
				viewWidth = snapshotView.getWidth();
				viewHeight = snapshotView.getHeight();
				int[] resolution = UIAdjuster.getResolution(viewWidth, viewHeight);
				
				if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && DataManager.getInstance().getSitesListData().isLocal.equals("true")){
					if(url.indexOf("width") == -1 || url.indexOf("height") == -1){
						url += "&width=" +  String.valueOf(resolution[0]) + "&height=" + String.valueOf(resolution[1]);
					}
					Source source = DataManager.getInstance().getSource(device.getSourceId());
					Overview.downloadnSapshotTools[position] = new SnapShotDownloadTool(url, source.getAccount(), source.getPassword(), CameraChannelPreview.this);
				}else if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.ERCServer 
						|| DataManager.getInstance().getProductInfo().getProduct() == ServerType.Cloud
						){
					Overview.downloadnSapshotTools[position] = new SnapShotDownloadTool(url, DataManager.getInstance().getSitesListData().LoginAccount, 
							DataManager.getInstance().getSitesListData().LoginPassword, CameraChannelPreview.this, viewWidth);
				}else if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.ZNR){
					Overview.downloadnSapshotTools[position] = new SnapShotDownloadTool(url, DataManager.getInstance().getSitesListData().LoginAccount, 
							DataManager.getInstance().getSitesListData().LoginPassword, CameraChannelPreview.this, viewWidth);
				}
				else{
					if(url.indexOf("width") == -1 || url.indexOf("height") == -1){
						url += "&width=" +  String.valueOf(resolution[0]) + "&height=" + String.valueOf(resolution[1]);
					}
					Overview.downloadnSapshotTools[position] = new SnapShotDownloadTool(url, DataManager.getInstance().getSitesListData().LoginAccount, 
							DataManager.getInstance().getSitesListData().LoginPassword, CameraChannelPreview.this);
				}				
				
				// start runs after whichever branch has just stored a new tool at this position.
				Overview.downloadnSapshotTools[position].start();
			}break;
			
			case PROGRESS_VISIBLE:{
				progressBarFrame.setVisibility(View.VISIBLE);
			}break;
			
			case PROGRESS_INVISIBLE:{
				progressBarFrame.setVisibility(View.GONE);
			}break;
				
			default:break;
			}
		}
	}
}
