package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.HttpStreamParameter;
import acti.data.struct.Item;
import acti.data.struct.LinkedDevice;
import acti.data.struct.ListenerGroup;
import acti.data.struct.POS;
import acti.data.struct.PlaybackStreamParameter;
import acti.data.struct.ProductInfo;
import acti.data.struct.RTSPPlaybackStreamParameter;
import acti.data.struct.RTSPStreamParameter;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.data.struct.TCP20StreamParameter;
import acti.tool.db.DBProxy;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.view.DIViwer;
import acti.xml.action.XmlHandler;
import acti.xml.action.ZnrGetLiveViewURLAction;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.connection.HttpStream;
import com.zendeza.connection.IPlayback;
import com.zendeza.connection.PlaybackStream;
import com.zendeza.connection.RTSPPlaybackStream;
import com.zendeza.connection.RTSPStream;
import com.zendeza.connection.RTSPZnrPlaybackStream;
import com.zendeza.connection.Stream;
import com.zendeza.connection.TCP20Stream;
import com.zendeza.data.IVSEventTable;
import com.zendeza.data.UrlManager;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Shows one camera on a SurfaceView, either live or in playback. The stream class is chosen from
 * the product type and the site protocol. Frames arrive on stream callbacks and are painted by
 * LiveViewDrawRunnable. UI changes go through this fragment's own handler, whose messages reach
 * handleMessage; opening, resuming and playback streams run in the hMJPEG, hResume and hPlayback
 * hooks, which the OSD monitors override.
 */
public class CameraMonitorFragment extends MonitorFragment implements SurfaceHolder.Callback, OnActionFinishedListener{
    
    /**
     * Message ids for handleMessage. They must stay distinct from the private ids below, since all
     * share one switch.
     */
    protected final static int MJPEG = 0;
    protected final static int PROGRESS_VISIBLE = 1;
    protected final static int PROGRESS_INVISIBLE = 2;
    protected final static int RESUME = 3;
    protected final static int SNAPSHOT_TIP_INVISIBLE = 4;
    protected final static int PLAYBACK = 5;
    protected final static int PLAYBACK_STATUS_INVISIBLE = 6;
    protected final static int Update_OSDList = 7;
    protected final static int Update_IU = 8;
    protected final static int EventCounting  = 9;
    
    protected SurfaceView liveView;
    protected volatile boolean isDraw;
    private SurfaceHolder mHolder;
    
    protected volatile boolean isBitmapUpdate;
    protected Device device;
    private final int DI_CHANGED = 10;
    
    protected TextView stepByStepTipe;
    protected TextView snapshotTip;
    protected WindowManager mWindowManager;
    protected WindowManager.LayoutParams mWindowParams;
    
    protected Bitmap bitmap;
    private DIViwer DIViwer;
	protected PTZHandler ptzHandler;
    
    protected byte mVideoRotation;
    protected byte[] isMotionDetected;
    protected HashMap<String, byte[]> isIVSDetectedList;
    protected boolean isDrawPIR;
    
   
    protected int viewHeight;
    protected int viewWidth;
    private XmlHandler xmlHandler;
    protected Thread drawThread;
    protected Element element;
    private final int IVS_CHANGED = 11;
    private final int SD_CHANGED = 12;
    protected final static int STEP_BY_STEP_TIP_INVISIBLE = 13;
    
    /** Every handler of this monitor, its subclasses' included, so removeMessage clears them all. */
    private final java.util.ArrayList<Handler> handlers = new java.util.ArrayList<Handler>();

    /**
     * The monitors' handler, bound to the creating (UI) thread. The OSD subclasses' own handlers
     * extend it (their "Handler" is this member class), so what they pass on with
     * super.handleMessage reaches this monitor's handleMessage; their sendMessage overrides take
     * this class's messages (MJPEG, RESUME, PLAYBACK ...) to those handlers first.
     */
    protected class Handler extends android.os.Handler {
        public Handler() {
            handlers.add(this);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraMonitorFragment.this.handleMessage(msg);
        }
    }

    private final Handler mHandler = new Handler();
    
    public CameraMonitorFragment(View view) {
        super(view);
        
        this.liveView = (SurfaceView) view.findViewById(R.id.live_view);
        this.DIViwer = (DIViwer) view.findViewById(R.id.di_viewer);
        
        this.mHolder = liveView.getHolder();
        this.mHolder.addCallback(this);

        
        // onMotionChanged reads exactly this many entries, so motion arrays from the stream must
        // hold at least 16 bytes.
        this.isMotionDetected = new byte[16];
        isIVSDetectedList  = new HashMap<String, byte[]>();
        isDrawPIR = false;
        mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }

	@Override
	public void initView(Element element, PTZHandler ptzHandler, boolean isPlayback) {
	        
			// For grouped elements, only the first linked device is used, so that list must not be
			// empty. Any other struct type leaves device unchanged.
			if(element.getStructType() == Element.StructType.Device){
				this.device = (Device) element;
			}else if (element.getStructType() == Element.StructType.ExtendedDevice){
				this.device = DataManager.getInstance().getDevice(((ExtendedDevice) element).getLinkedDevices().get(0).id);
			
			}else if (element.getStructType() == Element.StructType.Item) {
				this.device = DataManager.getInstance().getDevice(((Item) element).getLinkedDevices().get(0).id);
			}else if (element.getStructType() == Element.StructType.POS) {
				device = DataManager.getInstance().getDevice(((POS) element).getLinkedDevices().get(0).id);
			}
			
	        this.frameTime = 0;
	        this.isPlayback = isPlayback;
	        this.ptzHandler = ptzHandler;
	        ptzHandler.init(device);
	        
	        progressBarFrame.setVisibility(View.VISIBLE);
	        liveView.setOnTouchListener(ptzHandler);
	        liveView.setOnClickListener(this);
	        
	        playbackStatus.setVisibility(View.GONE);
	        xmlHandler = new XmlHandler();
			if(isPlayback){
				DIViwer.setVisibility(View.GONE);
				
				// Playback shows the lock only when the device is ready and lacks playback
				// permission. Live likewise locks only when ready and lacking live permission.
				if(!device.isDeviceReady() ||device.getDevicePermission().getPlayback()){	
					progressBarFrame.setVisibility(View.VISIBLE);
					lockView.setVisibility(View.GONE);
				}else{
					progressBarFrame.setVisibility(View.GONE);
					lockView.setVisibility(View.VISIBLE);
				}
			}else{
				if(device.isDeviceReady() && !device.getDevicePermission().getLive()){
					lockView.setVisibility(View.VISIBLE);
					progressBarFrame.setVisibility(View.GONE);
				}else{
					DIViwer.setVisibility(View.VISIBLE);
					DIViwer.setDevice(device);
					lockView.setVisibility(View.GONE);
					progressBarFrame.setVisibility(View.VISIBLE);
				}
			}
	}
	
	/**
	 * Sets the overlay position for the tip views. It sits 130 dp or 70 dp above the bottom in
	 * playback, and 70 dp or 10 dp in live, by orientation. It is not touchable, so taps reach the
	 * video. This must run before any tip is added.
	 */
	private void setWindowParams(){
		mWindowParams = new WindowManager.LayoutParams();   
		mWindowParams.gravity =  Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
		if(isPlayback){
			if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				mWindowParams.y = JUtil.dip2px(context, 130);
			}else{
				mWindowParams.y = JUtil.dip2px(context, 70);
			}
		}else{
			if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				mWindowParams.y = JUtil.dip2px(context, 70);
			}else{
				mWindowParams.y = JUtil.dip2px(context, 10);
			}
		}
		mWindowParams.height=WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width=WindowManager.LayoutParams.WRAP_CONTENT;   
		mWindowParams.flags=WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
	}

    @Override
    public void startShow(String streamId) {
    	setWindowParams();
        liveView.setBackgroundColor(Color.TRANSPARENT);

        // The tag holds the one-based stream id as a string. handleMessage parses it as an int or
        // a byte.
        liveView.setTag(streamId);

        liveView.setVisibility(View.VISIBLE);
    }
    @Override
    public void startPlayback(long currentTime, String streamId, DetailViewContent.PlaybackSource playbackSource){
    			// This product list must match the one in stopPlayback, so every start of the
    			// search-track handler gets a stop.
    			if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam ||
    				DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer|| 
    				DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ERCServer||
					DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cloud||
					DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ZNR){
    				DeviceSearchTrackHandler.getInstance(context).start(device);
    			}
    		
    			playbackTool.start(currentTime, streamId);
    			startShow(streamId);
    			onPlaybackStatusChanged(false);
    }
    
    @Override
    public void resumeShow(String streamId, Stream stream) {
        this.stream = stream;
        
        setWindowParams();
        liveView.setTag(streamId);
        liveView.setVisibility(View.VISIBLE);
        progressBarFrame.setVisibility(View.GONE);
        // Reads back the map that pause stored under the same extra key. The two key strings must
        // stay identical.
        isIVSDetectedList = (HashMap<String, byte[]>) ((Activity)context).getIntent().getSerializableExtra("isIVSDetectedList");
    }
    
    @Override
    public void resumePlayback(long currentTime ,Stream stream, String streamId){
	    	playbackTool.start(currentTime, streamId);
	    	// Passing null clears the stream-id tag. The playback drawing path does not read it.
	    	resumeShow(null, stream);
	    	// In playback mode the stream must implement IPlayback.
	    	if(stream != null && !((IPlayback) stream).isPlay()){
	    		onPlaybackStatusChanged(false);
	    	}
	    	OnCurrentTimeChanged(currentTime);
    }

    @Override
    public void stop(){
	    	// Clear isDraw first so the draw loop exits, then join it. This way no canvas is
	    	// locked after the stream is stopped and the bitmap dropped. Calling this from the
	    	// draw thread would make it wait on itself forever.
	    	isDraw = false;
	    	//wait for the draw thread to finish
	    	if(drawThread != null){
		    	try {
					drawThread.join();
				} catch (InterruptedException e) {
				}
	    	}
	    	
	    	if(stream != null){
	    		stream.stop();
	    		stream = null;
	    	}
	    	isBitmapUpdate = false;
	        liveView.setVisibility(View.INVISIBLE);
	        removeSnapshotTip();
	        removeMessage();
	        progressBarFrame.setVisibility(View.VISIBLE);
	        this.bitmap = null;
	        
	        xmlHandler.stop();
	        DIViwer.clearView();
    }
    
    @Override
    public void stopPlayback(){
    	stop();
    	xmlHandler.stop();
    	playbackTool.stop();
    	if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam ||
				DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer|| 
				DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ERCServer||
				DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cloud||
				DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ZNR){
			DeviceSearchTrackHandler.getInstance(context).stop();
		}
		
    	removeStepByStepTip();
    }
    
    @Override
    public void pause(){
	    	// Unlike stop, this keeps the stream object. Because stream stays non-null, the next
	    	// surfaceCreated posts RESUME instead of opening a new connection.
	    	isDraw = false;
	    	if(drawThread != null){
	    		
		    	try {
					drawThread.join();
				} catch (InterruptedException e) {
				}
	    	}
	    	
	    	if(stream != null){
	    		stream.pause();
	    	}
	    	liveView.setVisibility(View.INVISIBLE);
	        
	        removeSnapshotTip();
	        removeMessage();
	        progressBarFrame.setVisibility(View.VISIBLE);
	        this.bitmap = null;
	        ((Activity)context).getIntent().putExtra("isIVSDetectedList", isIVSDetectedList);
    }
    
    @Override
    public void pausePlayback(){
    	pause();
    	playbackTool.stop();
    }
    
    /**
     * DI_CHANGED, IVS_CHANGED and SD_CHANGED are not removed, so already-queued ones still reach
     * DIViwer.
     */
    protected void removeMessage(){
    	for (Handler h : handlers) {
    		h.removeMessages(MJPEG);
    		h.removeMessages(PLAYBACK);
    		h.removeMessages(RESUME);
    		h.removeMessages(PROGRESS_VISIBLE);
    		h.removeMessages(PROGRESS_INVISIBLE);
    		h.removeMessages(SNAPSHOT_TIP_INVISIBLE);
    		h.removeMessages(PLAYBACK_STATUS_INVISIBLE);
    		h.removeMessages(STEP_BY_STEP_TIP_INVISIBLE);
    		h.removeMessages(EventCounting);
    	}
    }
    
    
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isDraw = true;
        
        // A kept stream of the other mode's class is stopped and dropped for ZNR. Live needs an
        // RTSPStream and playback needs an RTSPZnrPlaybackStream, so a leftover would be resumed
        // in the wrong mode.
        if(!isPlayback){
    	    	
        	if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ZNR &&
    			(stream instanceof RTSPZnrPlaybackStream) ){
    		stream.stop();
    		
    		stream = null;
    	}
        	
        	// A null stream means a fresh connection (MJPEG or PLAYBACK). A kept stream from pause
        	// is resumed instead.
        	if(stream == null){
        		this.sendMessage(MJPEG, 0);
        	}else{
        		this.sendMessage(RESUME, 0);
        	}
        }else{	
        	if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ZNR &&
        		(stream instanceof RTSPStream)	){
        		stream.stop();
        		
        		stream = null;
        	}
        	if(stream ==null){
        		this.sendMessage(PLAYBACK, 0);
        	}else{
        		this.sendMessage(RESUME, 0);
        	}
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	
    	 // These sizes feed initMeasure in the draw loop.
    	 this.viewWidth = width;
    	 this.viewHeight = height;
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	
    }
    
    @Override
    public void snapshot(){

        // A snapshot needs a frame and a hidden progress bar. The file is named by the current
        // time in milliseconds, and any failure shows the fail message.
        if(this.bitmap != null && progressBarFrame.getVisibility() != View.VISIBLE){
	        File folder = new File(Environment.getExternalStorageDirectory() + "/MobileClient" );
	        
	        if(!folder.exists()){
	            folder.mkdir();
	        } 
	        
	        FileOutputStream stream = null;
	        try {
	            File saveFile = new File(Environment.getExternalStorageDirectory() + "/MobileClient/" + String.valueOf(System.currentTimeMillis()) + ".jpg" );
	        
	            stream = new FileOutputStream(saveFile);
	            
	            // This lock keeps the bitmap and its rotation consistent with onBitmapReceived.
	            synchronized (mHolder) {
		            if(mVideoRotation != 0){
		            	Matrix m = new Matrix();
		            	// Codes 1, 2 and 3 rotate 90, 180 and 270 degrees. Any other non-zero code
		            	// leaves the identity matrix. Only the rotated copy is recycled, because
		            	// the source bitmap is still drawn.
		            	if(mVideoRotation == 1){
		            		m.setRotate(90);
		            	}else if(mVideoRotation == 2){
		            		m.setRotate(180);
		            	}else if(mVideoRotation == 3){
		            		m.setRotate(270);
		            	}
		            	Bitmap pic = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		            	pic.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		            	pic.recycle();
		            }else{
	            		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		            }
	            }
	            
	            stream.flush();
	            stream.close();
	            
	            DBProxy.getInstance().addPicture(context, saveFile);
	            showSnapShotToast(R.string.SavePhotoMsg);
	        } catch (Exception e) {
	        	if(stream != null){
	        		try { stream.close(); } catch (Exception closeError) { }
	        	}
	        	showSnapShotToast(R.string.SavePhotoFailMsg);
	        }
        }else{
            showSnapShotToast(R.string.SavePhotoFailMsg);
        }
    }
    
    public void showStepByStepTip() {      
    	showStepByStepToast(R.string.StepByStepMsg);
        playbackStatus.setVisibility(View.GONE); 
     }
    
    /** The OSD subclasses override it to post to their own handlers. */
    protected void sendMessage(int messageId, long delayTime){
        Message message = new Message();
        message.what = messageId;
        
        // A delay of 0 posts the message at once.
        if(delayTime == 0){
            mHandler.sendMessage(message);
        }else{
            mHandler.sendMessageDelayed(message, delayTime);
        }
    }
    
    private void sendMessage(int messageId, Bundle data){
        Message message = new Message();
        message.what = messageId;
        message.setData(data);
        
        mHandler.sendMessage(message);
    }
    
    @Override
    public void handleMessage(Message msg) {
        switch(msg.what){
	        case MJPEG :
	        	hMJPEG();
	            break;
	        case PROGRESS_VISIBLE :
	            progressBarFrame.setVisibility(View.VISIBLE);
	            break;
	            
	        case PROGRESS_INVISIBLE :
	            progressBarFrame.setVisibility(View.GONE);
	            break;
	            
	        case SNAPSHOT_TIP_INVISIBLE :
	            removeSnapshotTip();
	            break;
	        
	        case PLAYBACK_STATUS_INVISIBLE :
	        	playbackStatus.setVisibility(View.GONE);
	        	break;
	        	
	        case RESUME:
	        	hResume();
	        	break;
	        case PLAYBACK:
	        	hPlayback();
	            break;
	        case EventCounting:
	        	hEventCounting();
	        	break;
	        case Update_OSDList: // passed on by an OSD subclass's handler without a case for it
	        	if(this instanceof OSDMonitor)
	        		((OSDMonitor) this).adapter.notifyDataSetChanged();
	        	break;
	        case DI_CHANGED:
	        
 				// Bundle keys here must match those written in onDIChanged, onIVSChanged and
 				// onSoundDetectedChanged.
 				final Bundle data = msg.getData();
 				byte[] DIIndex =  data.getByteArray("DIIndex");          				
				DIViwer.refreshDI(DIIndex);  
	            break;
	        case IVS_CHANGED:
	        	Bundle IVSData =msg.getData();	        												
 				byte[] IVSIndex =  IVSData.getByteArray("IVSIndex"); 
				int ivsType=IVSData.getInt("IVSType");
				DIViwer.refreshIVS(IVSIndex,ivsType);
	        	break;
	        case SD_CHANGED:	        	
	        	Bundle SDData = msg.getData();	  
	        	byte[] SDIndex = SDData.getByteArray("SDIndex");	        
	        	DIViwer.refreshSD(SDIndex);
	        	break;
	        case STEP_BY_STEP_TIP_INVISIBLE:
	        	removeStepByStepTip();
	        	break;
	    }
    }
    
    /**
     * Opens the live stream for the product type. Runs on the handler for MJPEG; subclasses
     * override it to prepare their overlay first.
     */
    public void hMJPEG() {
    	
    	if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam){
    		
    		SitesListData sitesListData = DataManager.getInstance().getSitesListData();
			int channel = 0;
    		// Site protocol 1 selects the TCP20 connection. Any other value goes to RTSP,
    		// which carries the site's uri and protocol.
    		if(sitesListData.protocol == 1){
    			// In 4VGA/6VGA mode the channel is the one-based tag. In every other mode
    			// it is 0.
    			if(device.getStreamMode() == Device.StreamMode._4VGA || device.getStreamMode() == Device.StreamMode._6VGA){
    				channel = Integer.valueOf((String)liveView.getTag());
    			}else{
    				channel = 0;
    			}
        		TCP20StreamParameter para = new TCP20StreamParameter();
        		
        		para.account = DataManager.getInstance().getSitesListData().LoginAccount;
        		para.password = DataManager.getInstance().getSitesListData().LoginPassword;
        		para.ip = DataManager.getInstance().getSitesListData().LoginHost;
        		para.channel = channel;
        		para.httpPort = DataManager.getInstance().getSitesListData().LoginPort;
        		para.streamingPort = device.getVideoPort();
        		para.controlPort = device.getControlPort();
        		
        		para.connectTimeOut = "30";
        		// TCP20 stream ids are zero-based, but the tag is one-based. Tag "2" gives
        		// streamId 1 here, while RTSP below passes 2 as-is.
        		para.streamId = (byte) (Integer.valueOf((String)liveView.getTag())  - 1);
        		
        		para.dataReceivedListener = this;
        		para.DIChangedListener = this;
        		para.motionChangedListener = this; 
        		para.SoundDetectedListener = this; 
        		para.ConnectStatusChangeListener = ConnectStatusChangeListener;
        		stream = new TCP20Stream(para);
    			stream.start();
    		}else{
    			
    			RTSPStreamParameter para = new RTSPStreamParameter();
        		
        		para.account = DataManager.getInstance().getSitesListData().LoginAccount;
        		para.password = DataManager.getInstance().getSitesListData().LoginPassword;
        		para.ip = DataManager.getInstance().getSitesListData().LoginHost;
        		para.channel = null;
        		para.rtspPort = device.getRTSPPort();
        		para.controlPort = device.getControlPort();
        		
        		para.connectTimeOut = "30";
        		// Byte.valueOf throws NumberFormatException for a non-numeric tag or one
        		// outside -128..127. The tag must already hold the id set by startShow.
        		para.streamId = Byte.valueOf((String)liveView.getTag());
        		
        		para.dataReceivedListener = this;
        		para.DIChangedListener = this;
        		para.motionChangedListener = this;
        		para.SoundDetectedListener = this;
        		para.ConnectStatusChangeListener = ConnectStatusChangeListener;
        		
				para.uri = sitesListData.uri;
				para.protocol = sitesListData.protocol;
        		stream = new RTSPStream(para);
        		
    			stream.start();
    		}
    	}else if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer){
    		SitesListData sitesListData = DataManager.getInstance().getSitesListData();
    		
    		if(sitesListData.protocol == 1){
        		TCP20StreamParameter para = new TCP20StreamParameter();
        		
        		para.account = DataManager.getInstance().getSitesListData().LoginAccount;
        		para.password = DataManager.getInstance().getSitesListData().LoginPassword;
        		para.ip = DataManager.getInstance().getSitesListData().LoginHost;
        		// The same selected channel is passed as an int for TCP20 and as a string
        		// for RTSP.
        		para.channel = DataManager.getInstance().getVideoServer().selectedChannel;
        		para.httpPort = DataManager.getInstance().getSitesListData().LoginPort;
        		para.streamingPort = device.getVideoPort();
        		para.controlPort = device.getControlPort();
        		
        		para.connectTimeOut = "30";
        		para.streamId = (byte) (Integer.valueOf((String)liveView.getTag())  - 1);
        		
        		para.dataReceivedListener = this;
        		para.DIChangedListener = this;
        		para.motionChangedListener = this; 
        		para.SoundDetectedListener = this; 
        		para.ConnectStatusChangeListener = ConnectStatusChangeListener;
        		stream = new TCP20Stream(para);
    			stream.start();
    		}else{
    			RTSPStreamParameter para = new RTSPStreamParameter();
        		
        		para.account = DataManager.getInstance().getSitesListData().LoginAccount;
        		para.password = DataManager.getInstance().getSitesListData().LoginPassword;
        		para.ip = DataManager.getInstance().getSitesListData().LoginHost;
        		para.channel = String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel);
        		para.rtspPort = device.getRTSPPort();
        		para.controlPort = device.getControlPort();
        		
        		para.connectTimeOut = "30";
        		para.streamId = Byte.valueOf((String)liveView.getTag());
        		
        		para.dataReceivedListener = this;
        		para.DIChangedListener = this;
        		para.motionChangedListener = this;
        		para.SoundDetectedListener = this;
        		para.ConnectStatusChangeListener = ConnectStatusChangeListener;
        		
				para.uri = sitesListData.uri;
				para.protocol = sitesListData.protocol;
        		stream = new RTSPStream(para);
        		
    			stream.start();
    		}
    	}else if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ERCServer||
			DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cloud){
    		// ERC and Cloud connect straight to the device's own address and credentials.
    		// A null device channel falls back to the stream-mode rule. Otherwise the
    		// channel string is parsed and must be numeric.
    		if(device.getChannel() == null){
    			int channel = 0;
        		if(device.getStreamMode() == Device.StreamMode._4VGA || device.getStreamMode() == Device.StreamMode._6VGA){
    				channel = Integer.valueOf((String)liveView.getTag());
    			}else{
    				channel = 0;
    			}
        		TCP20StreamParameter para = new TCP20StreamParameter();
        		
        		para.account = device.getAccount();
        		para.password = device.getPassword();
        		para.ip = device.getIP();
        		para.channel = channel;
        		para.httpPort = device.getHTTPPort();
        		para.streamingPort = device.getVideoPort();
        		para.controlPort = device.getControlPort();
        		
        		para.connectTimeOut = "30";
        		para.streamId = (byte) (Integer.valueOf((String)liveView.getTag())  - 1);
        		
        		para.dataReceivedListener = this;
        		para.DIChangedListener = this;
        		para.motionChangedListener = this; 
        		para.SoundDetectedListener = this; 
        		para.ConnectStatusChangeListener = ConnectStatusChangeListener;
        		stream = new TCP20Stream(para);
        		stream.start();
			}else{
        		TCP20StreamParameter para = new TCP20StreamParameter();
        		
        		para.account = device.getAccount();
        		para.password = device.getPassword();
        		para.ip = device.getIP();
        		para.channel = Integer.valueOf(device.getChannel());
        		para.httpPort = device.getHTTPPort();
        		para.streamingPort = device.getVideoPort();
        		para.controlPort = device.getControlPort();
        		
        		para.connectTimeOut = "30";
        		para.streamId = (byte) (Integer.valueOf((String)liveView.getTag())  - 1);
        		
        		para.dataReceivedListener = this;
        		para.DIChangedListener = this;
        		para.motionChangedListener = this; 
        		para.SoundDetectedListener = this; 
        		para.ConnectStatusChangeListener = ConnectStatusChangeListener;
        		stream = new TCP20Stream(para);
        		stream.start();
    		}
    	}else if( DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ZNR){

    		// For ZNR the stream stays null here, so no draw thread starts below. The
    		// stream and draw thread are created in onFinished once the live URL arrives.
    		stream = null;

    		
			ZnrGetLiveViewURLAction action = new ZnrGetLiveViewURLAction();
						
			String tag = (String) liveView.getTag();
			// With no tag, nothing is requested and the progress bar stays up. The request
			// index is the tag minus one.
			if(tag!=null){
			int index =Integer.parseInt(tag)-1;
			action.setParameter(
					UrlManager.getInstance().getZNRLiveViewUrl(
							DataManager.getInstance().getSitesListData().LoginHost, 
							DataManager.getInstance().getSitesListData().LoginPort, 
							device.getId(),
							String.valueOf(index)), 
					DataManager.getInstance().getSitesListData().LoginAccount,
					DataManager.getInstance().getSitesListData().LoginPassword,this);

			xmlHandler.start(action);
			}
		
    	}else{
    		
    		
    		// When the device's mobile UUID matches this client's UUID, a fixed 200 dp
    		// image is shown instead of video. No stream is built, so no draw thread
    		// starts.
    		if(device.getMoblieUUID().equals(DataManager.getInstance().getUUID())){
    			int wh = JUtil.dip2px(context, 200);
    			RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(wh, wh);
    			para.addRule(RelativeLayout.CENTER_IN_PARENT);
    			liveView.setLayoutParams(para);
    			liveView.setBackgroundResource(R.drawable.camera_liveview_2x);
    			progressBarFrame.setVisibility(View.GONE);
    		}else{
        		// Local CMS streams from the source host with getDeviceId. Every other
        		// case goes through the login host with getId. The two ids differ.
        		if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && DataManager.getInstance().getSitesListData().isLocal.equals("true")){
        		
	        		Source source = DataManager.getInstance().getSource(device.getSourceId());
	        		HttpStreamParameter para = new HttpStreamParameter();
	        		
	        		para.account = source.getAccount();
	        		para.password = source.getPassword();
	        		para.ip = source.getIP();
	        		para.deviceId = device.getDeviceId();
	        		para.httpPort = source.getHTTPPort();
	        		
	        		para.connectTimeOut = "30";
	        		para.streamId = (String)liveView.getTag();
	        		
	        		para.dataReceivedListener = this;
	        		para.DIChangedListener = this;
	        		para.motionChangedListener = this; 
	        		para.IVSChangedListener = this; 
	        		para.SoundDetectedListener = this; 
	        		para.ConnectStatusChangeListener = ConnectStatusChangeListener;
	        		para.mediaType =  device.getMediaType();
	        		stream = new HttpStream(para);
	        		
        		}else{
	        		
	        		HttpStreamParameter para = new HttpStreamParameter();
	        		
	        		para.account = DataManager.getInstance().getSitesListData().LoginAccount;
	        		para.password = DataManager.getInstance().getSitesListData().LoginPassword;
	        		para.ip = DataManager.getInstance().getSitesListData().LoginHost;
	        		para.deviceId = device.getId();
	        		para.httpPort = DataManager.getInstance().getSitesListData().LoginPort;
	        		
	        		para.connectTimeOut = "30";
	        		para.streamId = (String)liveView.getTag();
	        		
	        		para.dataReceivedListener = this;
	        		para.DIChangedListener = this;
	        		para.motionChangedListener = this; 
	        		para.IVSChangedListener = this; 
	        		para.SoundDetectedListener = this; 
	        		para.ConnectStatusChangeListener = ConnectStatusChangeListener;
	        		para.mediaType =  device.getMediaType();
	        		stream = new HttpStream(para);
	        		
	        		
        		}
        		
        		stream.start();
    		}
    		
    	}
    	
    	// The draw thread starts only when a stream was actually built in this branch.
    	if(stream != null){
    		stream.setMute(false);
        	drawThread = new Thread(new LiveViewDrawRunnable());
        	drawThread.start();
    	}
    }
    
    /**
     * Reattaches this monitor's listeners to the kept stream and restarts drawing.
     */
    public void hResume() {
    	ListenerGroup listenerGroup = new ListenerGroup();
    	// Live RESUME is posted only from surfaceCreated when stream is non-null, so
    	// stream is not checked here. Playback resumes only the data, status and time
    	// listeners.
    	if(!isPlayback){
    		listenerGroup.dataReceivedListener = this;
        	listenerGroup.DIChangedListener = this;
        	listenerGroup.motionChangedListener = this;
        	listenerGroup.IVSChangedListener = this;
        	listenerGroup.SoundDetectedListener = this;
        	listenerGroup.ConnectStatusChangeListener = ConnectStatusChangeListener;
        	
        	stream.resume(listenerGroup);
    	}else if(stream != null){
    		playbackTool.setPlaybackStream((IPlayback) stream);
    	
    		listenerGroup.dataReceivedListener = this;
    		listenerGroup.ConnectStatusChangeListener = ConnectStatusChangeListener;
    		listenerGroup.OnHttpGetListener = OnHttpGetListener;
    		listenerGroup.TimeChangedListener = playbackTool.getTimeChangedListener();
    		stream.resume(listenerGroup);
    	}
    	drawThread = new Thread(new LiveViewDrawRunnable());
    	drawThread.start();
    	
    }
    
    /**
     * Opens the playback stream for the product type.
     */
    public void hPlayback() {
    	// Resets the layout to full size, undoing the 200 dp placeholder that the MJPEG
    	// branch may have set.
    	RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		liveView.setLayoutParams(para);
		liveView.setBackgroundColor(Color.TRANSPARENT);
		SitesListData sitesListData = DataManager.getInstance().getSitesListData();
    	if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam){
    		
    		RTSPPlaybackStreamParameter playbackPara = new RTSPPlaybackStreamParameter();
    		
    		playbackPara.account = DataManager.getInstance().getSitesListData().LoginAccount;
    		playbackPara.password = DataManager.getInstance().getSitesListData().LoginPassword;
    		playbackPara.ip = DataManager.getInstance().getSitesListData().LoginHost;
    		playbackPara.httpPort = DataManager.getInstance().getSitesListData().LoginPort;
    		playbackPara.rtspPort = device.getRTSPPort();
    		
    		playbackPara.connectTimeOut = "30";
    		playbackPara.streamId = (String)liveView.getTag();
    		
    		playbackPara.channel = null;
    		playbackPara.dataReceivedListener = this;
    		playbackPara.ConnectStatusChangeListener = ConnectStatusChangeListener;
    		playbackPara.TimeChangedListener = playbackTool.getTimeChangedListener();
    		playbackPara.currentTime = playbackTool.getCurrentTime();
			playbackPara.protocol = 3;
			// The site uri is forwarded only for site protocol 2 or 3. The stream protocol
			// itself is always 3.
			if( sitesListData.protocol == 3 ||  sitesListData.protocol == 2){
				playbackPara.uri = sitesListData.uri ;
			}else{
				playbackPara.uri = null ;
			}
    		
    		stream = new RTSPPlaybackStream(playbackPara);
        	playbackTool.setPlaybackStream((IPlayback) stream);
        	
        	stream.start();
    	}else if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer){
    		
    		RTSPPlaybackStreamParameter playbackPara = new RTSPPlaybackStreamParameter();
    		
    		playbackPara.account = DataManager.getInstance().getSitesListData().LoginAccount;
    		playbackPara.password = DataManager.getInstance().getSitesListData().LoginPassword;
    		playbackPara.ip = DataManager.getInstance().getSitesListData().LoginHost;
    		playbackPara.httpPort = DataManager.getInstance().getSitesListData().LoginPort;
    		playbackPara.rtspPort = device.getRTSPPort();
    		
    		playbackPara.connectTimeOut = "30";
    		playbackPara.streamId = (String)liveView.getTag();
    		
    		playbackPara.channel = String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel);
    		playbackPara.dataReceivedListener = this;
    		playbackPara.ConnectStatusChangeListener = ConnectStatusChangeListener;
    		playbackPara.TimeChangedListener = playbackTool.getTimeChangedListener();
    		playbackPara.currentTime = playbackTool.getCurrentTime();
			playbackPara.protocol = 3;
			if( sitesListData.protocol == 3 ||  sitesListData.protocol == 2){
				playbackPara.uri = sitesListData.uri ;
			}else{
				playbackPara.uri = null ;
			}
    		
    		stream = new RTSPPlaybackStream(playbackPara);
        	playbackTool.setPlaybackStream((IPlayback) stream);
        	stream.start();
    	}else if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ERCServer||
				DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cloud){
    		if(device.getChannel() == null){
        		RTSPPlaybackStreamParameter playbackPara = new RTSPPlaybackStreamParameter();
        		
        		playbackPara.account = device.getAccount();
        		playbackPara.password = device.getPassword();
        		playbackPara.ip = device.getIP();
        		playbackPara.httpPort = device.getHTTPPort();
        		playbackPara.rtspPort = device.getRTSPPort();
        		
        		playbackPara.connectTimeOut = "30";
        		playbackPara.streamId = (String)liveView.getTag();
        		
        		playbackPara.channel = null;
        		playbackPara.dataReceivedListener = this;
        		playbackPara.ConnectStatusChangeListener = ConnectStatusChangeListener;
        		playbackPara.TimeChangedListener = playbackTool.getTimeChangedListener();
        		playbackPara.currentTime = playbackTool.getCurrentTime();
        		playbackPara.protocol = 3;
        		playbackPara.uri =null;
        		stream = new RTSPPlaybackStream(playbackPara);
	        	playbackTool.setPlaybackStream((IPlayback) stream);
	        	stream.start();
    		}else{
        		RTSPPlaybackStreamParameter playbackPara = new RTSPPlaybackStreamParameter();
        		
        		playbackPara.account = device.getAccount();
        		playbackPara.password = device.getPassword();
        		playbackPara.ip = device.getIP();
        		playbackPara.httpPort = device.getHTTPPort();
        		playbackPara.rtspPort = device.getRTSPPort();
        		
        		playbackPara.connectTimeOut = "30";
        		playbackPara.streamId = (String)liveView.getTag();
        		
        		playbackPara.dataReceivedListener = this;
        		playbackPara.ConnectStatusChangeListener = ConnectStatusChangeListener;
        		playbackPara.TimeChangedListener = playbackTool.getTimeChangedListener();
        		playbackPara.currentTime = playbackTool.getCurrentTime();
        		playbackPara.channel = String.valueOf(device.getChannel());
        		playbackPara.protocol = 3;
        		playbackPara.uri =null;
        		stream = new RTSPPlaybackStream(playbackPara);
	        	playbackTool.setPlaybackStream((IPlayback) stream);
	        	stream.start();
    		}
    	}else if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ZNR){
    		
    		stream = null;

    		
		ZnrGetLiveViewURLAction action = new ZnrGetLiveViewURLAction();
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		 Timestamp startTime=new Timestamp(playbackTool.getCurrentTime());
		 // request a two-day playback range starting at the current time
		 long startStamp= playbackTool.getCurrentTime()/1000;
		 // Times are converted from milliseconds to seconds. The int product
		 // 2*24*3600*1000 = 172,800,000 fits in an int. A range of 25 days or more would
		 // overflow before widening to long. For example, currentTime 1,000,000,000,000
		 // gives start 1,000,000,000 and end 1,000,172,800.
		 long endStamp = (playbackTool.getCurrentTime()+2*24*3600*1000)/1000;
				action.setParameter(UrlManager.getInstance().getZNRPlayBackStreamUrl(
						DataManager.getInstance().getSitesListData().LoginHost, 
	        		DataManager.getInstance().getSitesListData().LoginPort, device.getId(),startStamp, endStamp), 
		DataManager.getInstance().getSitesListData().LoginAccount,
		DataManager.getInstance().getSitesListData().LoginPassword,this,true);

		// The reply arrives in onFinished as ZnrGetPlayBackViewURL, and the stream is
		// built there.
		xmlHandler.start(action);
    		

    	}else{
    		if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && DataManager.getInstance().getSitesListData().isLocal.equals("true")){
        		Source source = DataManager.getInstance().getSource(device.getSourceId());

        		PlaybackStreamParameter playbackPara = new PlaybackStreamParameter();
        		
        		playbackPara.account = source.getAccount();
        		playbackPara.password = source.getPassword();
        		playbackPara.ip = source.getIP();
        		playbackPara.httpPort = source.getHTTPPort();
        		playbackPara.deviceId = device.getDeviceId();
        		playbackPara.sourceId = null;
        		playbackPara.connectTimeOut = "30";
        		
        		playbackPara.dataReceivedListener = this;
        		playbackPara.ConnectStatusChangeListener = ConnectStatusChangeListener;
        		playbackPara.OnHttpGetListener = OnHttpGetListener;
        		playbackPara.TimeChangedListener = playbackTool.getTimeChangedListener();
        		playbackPara.currentTime = playbackTool.getCurrentTime();
        		
        		stream = new PlaybackStream(playbackPara);
    		}else{
        		PlaybackStreamParameter playbackPara = new PlaybackStreamParameter();
        		
        		playbackPara.account = DataManager.getInstance().getSitesListData().LoginAccount;
        		playbackPara.password = DataManager.getInstance().getSitesListData().LoginPassword;
        		playbackPara.ip = DataManager.getInstance().getSitesListData().LoginHost;
        		playbackPara.httpPort = DataManager.getInstance().getSitesListData().LoginPort;
        		playbackPara.deviceId = device.getId();
        		playbackPara.sourceId = device.getSourceId();
        		playbackPara.connectTimeOut = "30";
        		
        		playbackPara.dataReceivedListener = this;
        		playbackPara.ConnectStatusChangeListener = ConnectStatusChangeListener;
        		playbackPara.OnHttpGetListener = OnHttpGetListener;
        		playbackPara.TimeChangedListener = playbackTool.getTimeChangedListener();
        		playbackPara.currentTime = playbackTool.getCurrentTime();
        		
        		stream = new PlaybackStream(playbackPara);
    		}
    		
    		
    		// The stream is registered with playbackTool before start, so the first time
    		// callbacks reach the tool.
    		playbackTool.setPlaybackStream((IPlayback) stream);
        	
        	stream.start();
    	}
    	
    	if(stream != null){
    		stream.setMute(false);
        	drawThread = new Thread(new LiveViewDrawRunnable());
        	drawThread.start();
    	}
    
    }
    
    /**
     * Runs on the handler for EventCounting. Empty here; OSD subclasses roll their event rows.
     */
    public void hEventCounting() {
    }
    
    private void removeSnapshotTip(){
        synchronized (mWindowManager) {
            if(snapshotTip != null){
                mWindowManager.removeView(snapshotTip);
                snapshotTip = null;
            }
        }
    }
    private void removeStepByStepTip(){
        synchronized (mWindowManager) {
            if(stepByStepTipe != null){
                mWindowManager.removeView(stepByStepTipe);
                stepByStepTipe = null;
            }
        }
    }
    
    @Override
    public void reDraw(){
        // This only raises the flag. The draw loop picks it up on its next pass.
        this.isBitmapUpdate = true;
    }

	@Override
	public void onMotionChanged(byte[] index) {
		for(int i=0; i<this.isMotionDetected.length; i++){
		    // A detection in a region whose motion is disabled on the device is stored as 0. For
		    // example, index[3] == 1 with getMotionEnable("3") false stores 0.
		    if(index[i] == 1 && !device.getMotionEnable(String.valueOf(i))){
		        this.isMotionDetected[i] = 0;
		    }else{
		        this.isMotionDetected[i] = index[i];
		    }
		}
	}
	
	@Override
     public void onPIRChanged(byte[] isDetected) {
    	 // Only the first byte is read.
    	 if(isDetected[0] == 1){
    		 isDrawPIR = true;
    	 }else{
    		 isDrawPIR = false;
    	 }
    }
	
	@Override
    public void onIVSChanged(byte[] IVSIndex,int IVSType) {

		// These four types update DIViwer via the queue. All other types are kept per type for
		// drawing as regions.
		if(IVSType==IVSEventTable.REQ_TAMPERING_NOTIFICATIONS||IVSType==IVSEventTable.REQ_SMOKE_NOTIFICATIONS||
				IVSType==IVSEventTable.REQ_SHOCK_NOTIFICATIONS||IVSType==IVSEventTable.REQ_TRACKING_NOTIFICATIONS){
			Bundle bundle = new Bundle();
	        bundle.putByteArray("IVSIndex", IVSIndex);
	        bundle.putInt("IVSType", IVSType);
			sendMessage(IVS_CHANGED, bundle);	
		}else{
			// The draw loop iterates this map while holding mHolder.
			synchronized (mHolder) {
				isIVSDetectedList.put(String.valueOf(IVSType), IVSIndex);
			}
		}
	}
	
    @Override
    public void onSoundDetectedChanged(byte[] SDIndex) {
    	
            Bundle bundle = new Bundle();
            bundle.putByteArray("SDIndex", SDIndex);
            sendMessage(SD_CHANGED, bundle);
           
    }
	
	@Override
	public void onBitmapReceived(Bitmap bitmap, boolean isBitmapUpdate, byte videoRotation) {
		if(!isBitmapUpdate){		//no frame yet, show the progress bar
			if(progressBarFrame.getVisibility() != View.VISIBLE){
				this.sendMessage(PROGRESS_VISIBLE, 0);
			}
		}else{
        	synchronized (mHolder) {
	        	mVideoRotation = videoRotation;
	        	this.bitmap = bitmap;
			}
            this.reDraw();
            
            // Reaching this line means a frame arrived while playing at rate "f", so the status
            // icon is hidden. Playback mode requires an IPlayback stream.
            if(isPlayback && ((IPlayback) stream).isPlay()
            		&& playbackTool.getPlayRate() != null  
            		&&playbackTool.getPlayRate().equals("f")){
            	onPlaybackStatusChanged(false);
            }
		}
	}
	
	@Override
	public void onBitmapReceived(Bitmap bitmap, byte streamId, byte videoRotation) {
        if(bitmap == null){		//no frame yet, show the progress bar
        	if(progressBarFrame.getVisibility() != View.VISIBLE){
        		this.sendMessage(PROGRESS_VISIBLE, 0);
			}
		}else{
			// This is the inverse of the TCP20 minus one: streamId 0 becomes tag "1".
			liveView.setTag(String.valueOf(streamId + 1));
        	synchronized (mHolder) {
				mVideoRotation = videoRotation;
	        	this.bitmap = bitmap;
			}
			this.reDraw();
		}
	}
	
	@Override
	public void onDIChanged(byte[] diIndex) {
		
		// Posted to the queue so DIViwer is updated from handleMessage and not from the stream
		// callback.
		Bundle bundle = new Bundle();
		bundle.putByteArray("DIIndex", diIndex);
		this.sendMessage(DI_CHANGED, bundle);
	}

	public void setFilter(boolean[] filter){

	}

	public void setFilter(boolean[] pageState, HashMap<String, Boolean> state) {
		
	}

	protected class LiveViewDrawRunnable implements Runnable{
           
        @Override
        public void run() {
        	int textSize = JUtil.dip2px(context, 15);
        	int margin = JUtil.dip2px(context, 5);
        	int itemHeight = JUtil.dip2px(context, 20);
        	
            // This loop polls without sleeping until stop or pause clears isDraw. The flag is
            // cleared before drawing, so a frame that arrives mid-draw triggers one more pass.
            while(isDraw){
                if(isBitmapUpdate){
                    isBitmapUpdate = false;
                    
                    // lockCanvas returns null while the surface is not valid, and the frame is
                    // then skipped. Every canvas that does lock must reach unlockCanvasAndPost
                    // below.
                    Canvas canvas  = mHolder.lockCanvas();
                    
                    if(canvas != null){
                    	Paint paint = new Paint();
                    	
                    	// This is the same lock that onBitmapReceived and snapshot take, so the
                    	// bitmap and mVideoRotation cannot be swapped while this frame is drawn.
                    	synchronized (mHolder) {
                        	if(bitmap != null){
                        		// The scale matrix is rebuilt only when the rotation or the bitmap
                        		// size changes, or on the first frame. It also uses the surface
                        		// size that surfaceChanged stored.
                        		if(ptzHandler.getScaleMatrix() == null || 
                        				ptzHandler.getVideoRotation() != mVideoRotation ||
                        				ptzHandler.getBitmapWidth() != bitmap.getWidth() || 
                        				ptzHandler.getBitmapHeight() != bitmap.getHeight()){
                        			ptzHandler.initMeasure(bitmap.getWidth(), bitmap.getHeight(), viewWidth, viewHeight, mVideoRotation);
								}
                        		Matrix matrix = ptzHandler.getScaleMatrix();

                                canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                                synchronized (matrix) {
                                    canvas.drawBitmap(bitmap, matrix, null);
								}
                                
                                
                                // Overlays are drawn only for live view and only while the image
                                // is not zoomed.
                                if(!ptzHandler.isScale() && !isPlayback){
                                	Path[] pathlist = ptzHandler.getMotionRectList();
                                	if(pathlist.length > 0){
                                		if(device.getStreamMode() == Device.StreamMode._4VGA || device.getStreamMode() == Device.StreamMode._6VGA){
                                			int tag = Integer.valueOf((String)liveView.getTag());
                                			if(isMotionDetected[1] == 1){
	                                    		Path path = pathlist[tag];
	                                    		drawMotion(canvas, paint, path, textSize, margin, itemHeight);
                                			}
                                		}else{
                                    	for(int i=0; i<pathlist.length; i++){
		                                       // Without the 4VGA/6VGA mode, overlays appear only
		                                       // in SINGLE mode or on the stream tagged "1".
		                                       if(device.getStreamMode() == Device.StreamMode.SINGLE || 
		                                    		(device.getStreamMode() != Device.StreamMode.SINGLE &&
		                                    		((String)liveView.getTag()).equals("1"))){
		                                    	  
		                                           if(isMotionDetected[i] == 1){
		                                        	   Path path = pathlist[i];
		                                        	   drawMotion(canvas, paint, path, textSize, margin, itemHeight);
		                                           }
		                                        }
	                                    	}
                                		}
                                	}
                                	
                                	HashMap<String, Path> ivsPathList  = ptzHandler.getIVSRectList();
                                	 
                                	 if(ivsPathList.size() > 0){
                                		 Iterator iterator = isIVSDetectedList.keySet().iterator();
                            			 while(iterator.hasNext()) {
                            				 String type = (String) iterator.next();
                            				 byte[] IVSbytes = isIVSDetectedList.get(type);
                            				 for(int i=0; i<IVSbytes.length; i++){
                            					 if(device.getStreamMode() == Device.StreamMode.SINGLE || 
                                	    		 (device.getStreamMode() != Device.StreamMode.SINGLE &&
                                	    		 ((String)liveView.getTag()).equals("1"))){
                            						 if(IVSbytes[i] == 1){
                            							 // Region paths are keyed by the IVS type and the
                            							 // region index, joined by one space. For example,
                            							 // type "7" with i = 0 looks up "7 0". A missing key
                            							 // draws nothing.
                            							 Path path=ivsPathList.get(type+" "+String.valueOf(i));
                            							 if(path!=null){
                            								 drawMotion(canvas, paint, path, textSize, margin, itemHeight);
                            							 }
                            						 }
                            					 }
                            				 }
                            			 }
                                	 }
                                	 
                                	 if(isDrawPIR &&(device.getStreamMode() == Device.StreamMode.SINGLE ||
                            	    		(device.getStreamMode() != Device.StreamMode.SINGLE &&
                            	    		((String)liveView.getTag()).equals("1")))){
                                		 Path path = ptzHandler.getPIRRectList();
                                		 drawMotion(canvas, paint, path, textSize, margin, itemHeight);
                                	 }
                                }
                            }else{
                                canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                            }
                        	
                            // The first frame drawn hides the progress bar. If the last playback
                            // state was "playing", the status icon is also scheduled to hide after
                            // 2000 ms.
                            if(progressBarFrame.getVisibility() == View.VISIBLE){
                                sendMessage(PROGRESS_INVISIBLE, 0);
                                if(isPlayback){
                                	if(playbackStatus.getTag() != null  &&(Boolean)playbackStatus.getTag() == true){
                                		mHandler.removeMessages(PLAYBACK_STATUS_INVISIBLE);
                                		sendMessage(PLAYBACK_STATUS_INVISIBLE, 2000);
                                	}
                                }
                            
                            }
                    	}
                        
                        // frameTime 0 means no playback time has been reported yet, so no
                        // timestamp is drawn.
                        if(isPlayback && frameTime != 0){
	                        paint.setAntiAlias(true);
	                        paint.setStyle(Paint.Style.FILL);
	                        paint.setTextSize(textSize);
	                        paint.setColor(Color.WHITE);
	                        paint.setStrokeWidth(1);
	                        SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
	                        String drawTime = sdfTime.format(new Date(frameTime));
	                        canvas.drawText(drawTime, margin, itemHeight, paint);
                        }
                        mHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
        
        private void drawMotion(Canvas canvas, Paint paint, Path path, int textSize, int margin, int itemHeight){
     	   paint.setAntiAlias(true);
            paint.setColor(Color.RED);
            paint.setStrokeWidth(3);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
        }
    }

	

	@Override
	public void OnCurrentTimeChanged(long currentTime) {
		this.frameTime = currentTime;
		// Redraws only once video is showing, so the timestamp overlay advances.
		if(progressBarFrame.getVisibility() != View.VISIBLE){
			this.reDraw();
		}
	}
	
	@Override
	public void onClick(View v) {
		if(isPlayback && stream != null && progressBarFrame.getVisibility() != View.VISIBLE ){
			
			// At rate "f" or play-rate index 0, a tap always plays. Otherwise it toggles between
			// play and pause.
			if((playbackTool.getPlayRate() != null  &&playbackTool.getPlayRate().equals("f")) || 
					DataManager.getInstance().getPlaybackParameter().getPlayRateIndex() == 0){
				playbackTool.play(true);
			}else{
				if(((IPlayback)stream).isPlay()){
					playbackTool.pause(true);
				}else{
					playbackTool.play(true);
				}
			}
			
		}
	}
	
	@Override
	public void onPlaybackStatusChanged(boolean isPlay) {

		if(playbackTool.getPlayRate() != null  &&playbackTool.getPlayRate().equals("f")){
			playbackStatus.setVisibility(View.GONE);
		}else{
			if(DataManager.getInstance().getPlaybackParameter().getPlayRateIndex() == 0){
				
				if(playbackTool.getPlayRate() != null  && !playbackTool.getPlayRate().equals("f")){
					playbackStatus.setVisibility(View.VISIBLE);
				}else{
					playbackStatus.setVisibility(View.GONE);
				}
			}else{
				playbackStatus.setVisibility(View.VISIBLE);
			}

			// A pending hide is cancelled. The paused icon stays up, while the playing icon hides
			// after 2000 ms unless the progress bar is showing.
			mHandler.removeMessages(PLAYBACK_STATUS_INVISIBLE);
			if(!isPlay){
				playbackStatus.setBackgroundResource(R.drawable.media_control_play_2x);
			}else{
				playbackStatus.setBackgroundResource(R.drawable.media_control_pause_2x);
				if(progressBarFrame.getVisibility() != View.VISIBLE){
					sendMessage(PLAYBACK_STATUS_INVISIBLE, 2000);		
				}
			}
		}
		// The draw loop reads this tag to decide whether to hide the icon after the first frame.
		playbackStatus.setTag(isPlay);
	}
	
    
    public void showSnapShotToast(int msgId){
        // Cancelling the pending hide restarts the 3000 ms timer. One overlay view is reused, and
        // it needs mWindowParams from setWindowParams.
        mHandler.removeMessages(SNAPSHOT_TIP_INVISIBLE);
        synchronized (mWindowManager) {
            if(this.snapshotTip == null){
                snapshotTip = new TextView(context);
                snapshotTip.setBackgroundColor(context.getResources().getColor(R.color.snapshot_background));
                
                int padding = JUtil.dip2px(context, 5);
                snapshotTip.setPadding(padding, padding, padding, padding);
                snapshotTip.setTextColor(Color.WHITE);
                mWindowManager.addView(snapshotTip, mWindowParams);
            }
            
            snapshotTip.setText(context.getResources().getString(msgId));
        }
        
        this.sendMessage(SNAPSHOT_TIP_INVISIBLE, 3000);
    }
    
    
    private void showStepByStepToast(int msgId){
        mHandler.removeMessages(STEP_BY_STEP_TIP_INVISIBLE);
        synchronized (mWindowManager) {
            if(this.stepByStepTipe == null){
                stepByStepTipe = new TextView(context);
                stepByStepTipe.setBackgroundColor(context.getResources().getColor(R.color.snapshot_background));
                
                int padding = JUtil.dip2px(context, 5);
                stepByStepTipe.setPadding(padding, padding, padding, padding);
                stepByStepTipe.setTextColor(Color.WHITE);
                mWindowManager.addView(stepByStepTipe, mWindowParams);
            }
            
            stepByStepTipe.setText(context.getResources().getString(msgId));
        }
        
        this.sendMessage(STEP_BY_STEP_TIP_INVISIBLE, 3000);
    }

	@Override
	public void onFinished(XmlHandler.XmlType xmlType, boolean isSuccessful,
			Object resultObject) {
				ZnrUtil.Log("CameraMonitorFragment","isSuccess"+isSuccessful);
			if(xmlType == XmlHandler.XmlType.ZnrGetLiveViewURL) {
	
					// On failure nothing is built, and the progress bar stays visible.
					if(isSuccessful){
	
							String result = ((HashMap<String, String>) resultObject).get("URL");
				      
								ZnrUtil.Log("CameraMonitorFragment", "result:"+result);
	
								String[] rtsptest=result.split(":");
								String rtspPort = null;
								String ip = null;
								String fileName = null;
				      
								if( rtsptest.length > 2){		    	  		
									rtspPort = rtsptest[2].split("/")[0];
									ip = rtsptest[1].replace("//", "");
									fileName = rtsptest[2].replaceFirst(rtspPort, "");
								}
									ZnrUtil.Log("CameraMonitorFragment","rtspPort:"+rtspPort);
									ZnrUtil.Log("CameraMonitorFragment","ip:"+ip);
									ZnrUtil.Log("CameraMonitorFragment","fileName:"+fileName);
									
									RTSPStreamParameter para = new RTSPStreamParameter();
									
									para.account = DataManager.getInstance().getSitesListData().LoginAccount;
									para.password = DataManager.getInstance().getSitesListData().LoginPassword;
									para.ip = ip;
									para.channel = null;
									para.rtspPort = rtspPort;
									para.controlPort = "6001";
									
									para.connectTimeOut = "30";
									// This stream id is the one-based tag as-is. Only the index in
									// the URL request was reduced by one.
									para.streamId = Byte.valueOf((String)liveView.getTag());
									
									para.dataReceivedListener = this;
									para.DIChangedListener = this;
									para.motionChangedListener = this; 
									para.SoundDetectedListener = this; 
									para.ConnectStatusChangeListener = ConnectStatusChangeListener;
									
									para.uri = fileName;
									para.protocol = 3;
									stream = new RTSPStream(para);
									
									stream.start();
									if(stream != null){
										stream.setMute(false);
										drawThread = new Thread(new LiveViewDrawRunnable());
										drawThread.start();
									}
							
						} 
			}else if(xmlType == XmlHandler.XmlType.ZnrGetPlayBackViewURL){
				if(!isSuccessful){
					return;
				}
				ZnrUtil.Log("CameraMonitorFragment","playbackSuccess");
				String result = ((HashMap<String, String>) resultObject).get("URL");
			      
				ZnrUtil.Log("CameraMonitorFragment", "result:"+result);

				String[] rtsptest=result.split(":");
				String rtspPort = null;
				String ip = null;
				String fileName = null;
      
				if( rtsptest.length > 2){		    	  		
					rtspPort = rtsptest[2].split("/")[0];
					ip = rtsptest[1].replace("//", "");
					fileName = rtsptest[2].replaceFirst(rtspPort, "");
				}

				ZnrUtil.Log("CameraMonitorFragment","rtspPort:"+rtspPort);
				ZnrUtil.Log("CameraMonitorFragment","ip:"+ip);
				ZnrUtil.Log("CameraMonitorFragment","fileName:"+fileName);
				

				RTSPPlaybackStreamParameter playbackPara = new RTSPPlaybackStreamParameter();
        		
        		playbackPara.account = DataManager.getInstance().getSitesListData().LoginAccount;
        		playbackPara.password = DataManager.getInstance().getSitesListData().LoginPassword;
        		playbackPara.ip = ip;
        		playbackPara.deviceId = device.getId();
        		playbackPara.rtspPort = rtspPort;
        		
        		playbackPara.connectTimeOut = "30";
        		playbackPara.streamId = (String)liveView.getTag();
        		
        		playbackPara.channel = null;
        		playbackPara.dataReceivedListener = this;
        		playbackPara.ConnectStatusChangeListener = ConnectStatusChangeListener;
        		playbackPara.TimeChangedListener = playbackTool.getTimeChangedListener();
        		playbackPara.currentTime = playbackTool.getCurrentTime();
				playbackPara.protocol = 3;
				playbackPara.uri = fileName;
        		playbackPara.companyName = device.getCompanyName();
        		
        		// This is the class that surfaceCreated drops when it resurfaces in live mode.
        		stream = new RTSPZnrPlaybackStream(playbackPara);
	        	playbackTool.setPlaybackStream((IPlayback) stream);
	        	stream.start();
				if(stream != null){
					stream.setMute(false);
					drawThread = new Thread(new LiveViewDrawRunnable());
					drawThread.start();
				}
			}
			
	}

}
