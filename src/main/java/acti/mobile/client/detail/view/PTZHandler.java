/*
 * Turns touches on the live video view into pan, tilt and zoom: in Digital mode it zooms and pans
 * the picture by editing a Matrix, and in Optical mode it sends HTTP commands that move the remote
 * camera. The calls must come in order: a constructor, then init(device) to create the detectors
 * and reset state, then initMeasure with the video and view sizes to build the fit matrix and
 * overlay outlines, then startPTZDigital, startPTZOptical or pausePTZ to choose how onTouch
 * reacts. In Optical mode each gesture records the command now running in ptzOperation, and
 * exexuteStopOpticalPTZ reads it to send the matching stop and resets it to None before a new
 * command goes out. The request URL and credentials are chosen from the server type held by
 * DataManager: Cam, VideoServer, CMS, ERCServer or Cloud, ZNR, or a default form.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Point;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zendeza.connection.HttpGetTool;
import com.zendeza.connection.HttpPutTool;
import com.zendeza.data.UrlManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as a View.OnTouchListener; onTouch returns true and consumes the event whenever isPTZ
 * is set and the option is not Pause, whatever view sent it, and false when PTZ is off or paused
 * so the view handles the event itself.
 */
public class PTZHandler implements View.OnTouchListener{

	/**
	 * How onTouch treats gestures: Digital edits matrix locally, Optical sends device commands,
	 * Pause makes onTouch return false, and None is the state after construction and after
	 * stopPTZ.
	 */
	public enum PTZOption{
		None, Digital, Optical, Pause
	}
	
	/**
	 * The device command currently running in Optical mode. The move values record the drag
	 * direction on screen, while the URL builders called for them carry the opposite direction in
	 * their names; for example Lower_Right goes with the UpLeft builders and Up with the Down
	 * builders.
	 */
	private enum PTZOperation{
		None, Up, Down, Left, Right, Upper_Left, Upper_Right, Lower_Left, Lower_Right, Zoom_In, Zoom_Out
	}
	
	// Data
	private Device device = null;
	
	// PTZ scale
	private int viewWidth, viewHeight;
    /**
     * Quarter turns of the picture, 0 to 3, copied in initMeasure; isPointInImage reads the edges
     * from different matrix slots for each value and treats any value other than 0, 1 or 2 like 3.
     */
    private byte mVideoRotation;
	/**
	 * imagePX* is the raw video size in pixels, which isPointInImage multiplies by the matrix
	 * scale to find the drawn edges; imageDP* is the size after JUtil.dip2px, with width and
	 * height swapped for rotations 1 and 3.
	 */
	private int imagePXWidth, imagePXHeight, imageDPWidth, imageDPHeight;
	/**
	 * Current Digital transform from video pixels to view coordinates. It is null after init until
	 * initMeasure runs with a non-zero video size, and onTouch skips digital handling while it is
	 * null.
	 */
	private Matrix matrix;

	
	// Users Operation	
	private Monitor monitor = null;
	/**
	 * Set only by the MonitorFragment constructor; the digital branch of onTouch redraws it after
	 * each event and a confirmed single tap calls its onClick.
	 */
	private MonitorFragment monitorF = null;
	private Context context = null;
	/**
	 * Time of the last two-finger event, finger lift or ACTION_POINTER_UP; Optical mode ignores
	 * single-finger events for 200 ms after it.
	 */
	private long downTime = 0;
	/**
	 * Set by startPTZDigital; onDoubleTap ignores double taps within 200 ms of this time.
	 */
	private long startDigitalTime = 0;
	private boolean isPTZ = false;
	/**
	 * Starts null and becomes None in either constructor; the mode setters and stopPTZ change it
	 * afterwards.
	 */
	private PTZOption ptzOption = null;
	/**
	 * Null until init sets it to None; switching on a null enum throws, so exexuteStopOpticalPTZ
	 * and getPTZobjectString need init to have run first.
	 */
	private PTZOperation ptzOperation;
	/**
	 * The user's speed step. Both constructors overwrite this initializer, with 4 and 2. onTouch
	 * adds one and maps the result in tenths onto the device pan speed range, while
	 * getPTZobjectString sends step plus one unscaled.
	 */
	private int PTZSpeedIndex = 4;
	
	/**
	 * Gesture state shared by onTouch and ScaleListener. ZOOM, set when a pinch begins, blocks
	 * single-finger drags in both modes until exexuteStopOpticalPTZ or a pointer lift sets NONE.
	 */
	private int mode;
    private final int NONE = 0;
    private final int DRAG = 1;
    private final int ZOOM = 2;	
	/**
	 * last is the previous Digital drag point, so each move translates by the step since the last
	 * handled event; start is the Optical drag origin, from which distance and angle are measured.
	 */
	private PointF last, start;
	private ScaleGestureDetector scaleDetector;
	/**
	 * Only MaxScale has an initializer; saveScale and MinScale stay 0 until initMeasure. saveScale
	 * == MinScale means not zoomed, which onTouch, isScale and the pinch clamp rely on, and every
	 * reset assigns MinScale exactly so that float comparison holds.
	 */
	private float saveScale, MinScale, MaxScale = 2.0f;
	/**
	 * Edges of the drawn picture in view coordinates, refreshed as a side effect of each
	 * isPointInImage call; getFixDragTrans and the pinch recentring read the values from the most
	 * recent call.
	 */
	private float mLeft, mRight, mTop, mBottom;
	
	/**
	 * Overlay outlines built by initMeasure: one path per motion region, one per IVS key and one
	 * for the whole picture. They are computed once from the initial fit, and no code here updates
	 * them when matrix changes.
	 */
	private Path[] motionRectList;
	private HashMap<String ,Path> IVSRectList;
	private Path pirRectList;
	
	/**
	 * Keeps the Monitor owner; the default speed step here is 4, against 2 for the fragment
	 * constructor. With no device speed range, step 4 maps to ceil(25 / 10.0) = 3.
	 */
	public PTZHandler(Context context, Monitor monitor){
		this.context = context;
		this.monitor = monitor;
		ptzOption = PTZOption.None;
		PTZSpeedIndex = 4;
	}

	/**
	 * Keeps the MonitorFragment owner that onTouch redraws; the default step of 2 maps to ceil(15
	 * / 10.0) = 2 when the device has no speed range.
	 */
	public PTZHandler(Context context, MonitorFragment monitorF){
		this.context = context;
		this.monitorF = monitorF;
		ptzOption = PTZOption.None;
		PTZSpeedIndex = 2;
	}

	/**
	 * Must run before onTouch and initMeasure: it stores the device that both read, creates the
	 * two gesture detectors and the PointF holders that onTouch uses without null checks, and sets
	 * ptzOperation to None. Clearing matrix keeps Digital handling off until initMeasure rebuilds
	 * it.
	 */
	public void init(Device device){
		this.device         = device;	
		ptzOperation 		= PTZOperation.None;
		scaleDetector 		= new ScaleGestureDetector(context, new ScaleListener());
		mGesture            = new GestureDetector(context, mOnGesture);
		last 			= new PointF();
		start           = new PointF();
		mode 			= NONE;	
		downTime		= 0;
		matrix = null;
	}
	
	/**
	 * Returns the live matrix itself, so a caller that changes it changes the Digital zoom;
	 * stopPTZ later replaces the object, after which a reference fetched earlier no longer tracks
	 * the view.
	 */
	public Matrix getScaleMatrix(){
		return matrix;
	}

	/**
	 * Digital: every event goes to both detectors, then a one-finger drag moves the zoomed
	 * picture. Optical: one-finger drags become direction commands and pinches become zoom
	 * commands, each new command preceded by a stop of the previous one.
	 */
	@Override
	public boolean onTouch(View mView, MotionEvent mEvent) {
		if(isPTZ){
			//Digital PTZ
			if(mView.getId() == R.id.live_view && matrix != null && ptzOption == PTZOption.Digital){
                // The tap detector and the scale detector see each event before the drag switch,
                // so a pinch has already set mode to ZOOM when ACTION_MOVE checks for DRAG.
                mGesture.onTouchEvent(mEvent);
				scaleDetector.onTouchEvent(mEvent);
				
				PointF curr = new PointF(mEvent.getX(), mEvent.getY());
				
				switch (mEvent.getAction()) {
	            // A new touch resets the drag anchor and enters DRAG; without this the first move
	            // would jump by the distance from the previous gesture's last point.
	            case MotionEvent.ACTION_DOWN:
	                last.set(curr);
	                start.set(last);
	                mode = DRAG;
	                break;

	            case MotionEvent.ACTION_MOVE:
	                // Panning needs a zoom past MinScale and a finger over the picture;
	                // isPointInImage also refreshes mLeft to mBottom, which the two
	                // getFixDragTrans calls need.
	                if (mode == DRAG && saveScale != MinScale && isPointInImage(curr.x, curr.y)) {
	                    float deltaX = curr.x - last.x;
	                    float deltaY = curr.y - last.y;
	                    // Each axis is checked against the view centre on its own, so a drag can
	                    // move along one axis while the other is held. Example: width 1000, centre
	                    // 500, picture spanning 100 to 1300; a step of -900 would leave it at -800
	                    // to 400, wholly left of centre, so X gets 0.
	                    float fixTransX = getFixDragTrans(deltaX, viewWidth / 2, mLeft, mRight);
	                    float fixTransY = getFixDragTrans(deltaY, viewHeight / 2, mTop, mBottom);
	                    if (fixTransX != 0 || fixTransY != 0)
	                        matrix.postTranslate(fixTransX, fixTransY);
	                    // last advances only for a handled move, so after moves outside the
	                    // picture the next handled move translates by the whole gap since the last
	                    // handled point.
	                    last.set(curr.x, curr.y);
	                }
	                
	                break;

	            case MotionEvent.ACTION_UP:
	            	break;	            
	            // When one finger of a pinch lifts, mode goes to NONE, so the remaining finger
	            // does not pan the picture until a new ACTION_DOWN.
	            case MotionEvent.ACTION_POINTER_UP:	            
	            	downTime = System.currentTimeMillis();
	                mode = NONE; 
	                break;
	            }
				
				// Redraws after every event in this branch, handled or not, so matrix changes made
				// by the detectors also show.
				monitorF.reDraw();
			}
			// Optical PTZ
			else if(mView.getId() == R.id.live_view && ptzOption == PTZOption.Optical){
				String url = null;
				
				// A two-finger event goes only to the scale detector. It also stamps downTime, so
				// single-finger events in the next 200 ms are ignored. Lifting one finger of a
				// pinch then does not start a pan.
				// Every touch-down sets the drag origin, even inside the 200 ms window.
				if(mEvent.getAction() == MotionEvent.ACTION_DOWN)
					start.set(mEvent.getX(), mEvent.getY());
				if(mEvent.getPointerCount() == 2){
					scaleDetector.onTouchEvent(mEvent);

					downTime = System.currentTimeMillis();					
				}  
				
				else if(mEvent.getPointerCount() == 1 && (System.currentTimeMillis() - downTime) > 200 && mode != ZOOM){
					if(mode != ZOOM){
	                    // speedIndex is the step plus one, read as tenths of the device range.
	                    // Example with range 1 to 100 and step 4: total 100, ceil(1 + 5 * 100 / 10
	                    // - 1) = 50. A missing minimum counts as 1.
	                    int speedIndex = PTZSpeedIndex + 1;
                        int newSpeedIndex;
                        int max;

                        // scale the speed index onto the device's pan speed range
                        if(device.getPanSpeedRange_Max() != null) {
                            // The bounds are parsed as doubles for the formula, but the maximum is
                            // read again with Integer.parseInt below, so it must be a whole-number
                            // string or a NumberFormatException ends the handler.
                            double maxValue = Double.parseDouble(device.getPanSpeedRange_Max());
                            double min = 1.0;
                            if(device.getPanSpeedRange_Min() != null){
                                min = Double.parseDouble(device.getPanSpeedRange_Min());
                            }
                            double total = maxValue - min + 1.0;
                            newSpeedIndex = (int) Math.ceil(min + speedIndex * total / 10.0 - 1.0);
                            max = Integer.parseInt(device.getPanSpeedRange_Max());
                        }
                        else{
                            // Without a device range the scale is 1 to 5: step 0 gives ceil(0.5) =
                            // 1, step 4 gives 3 and step 9 gives 5. max stays 5, which selects the
                            // named Cam direction URLs below.
                            max = 5;
                            newSpeedIndex = (int) Math.ceil((speedIndex * 5) / 10.0);
                        }

                        
						PointF curr = new PointF(mEvent.getX(), mEvent.getY());
						switch (mEvent.getAction()) {
						case (MotionEvent.ACTION_MOVE):
						{		
		                    // Straight-line distance from the touch-down point, not from the
		                    // previous move, so the sector is judged on the whole drag so far.
		                    double distance = Math.sqrt(Math.pow((curr.x - start.x), 2) + Math.pow((curr.y - start.y), 2));

							// A drag counts only past a tenth of the smaller view side, using
							// integer division: for a 1080 by 720 view that is 72 pixels. Shorter
							// moves send nothing.
							if (distance > (viewHeight > viewWidth ? viewWidth / 10 : viewHeight / 10))
							{
                                // Each exexuteStopOpticalPTZ call below resets mode to NONE, so
                                // DRAG remains only when the angle picks the command already
                                // running.
                                mode = DRAG;
                                // Read once per move; each direction block branches on it in the
                                // same order: Cam, VideoServer, then CMS, ERCServer or Cloud, ZNR,
                                // or the default.
                                ProductInfo.ServerType appPType = DataManager.getInstance().getProductInfo().getProduct();

								double dx = curr.x - start.x;								
								double dy = curr.y - start.y;

								// atan2 with screen Y pointing down: 0 degrees is a drag to the
								// right, +90 down, -90 up and ±180 left. The axes get 60-degree
								// sectors and the diagonals 30-degree ones; a shared boundary goes
								// to the first branch that matches, so exactly 30 degrees counts
								// as right-down.
								double degrees = Math.toDegrees(Math.atan2(dy, dx));

                                //drag right-down
                                if(degrees >= 30 && degrees <= 60 && ptzOperation != PTZOperation.Lower_Right){
                                    // The default 1-to-5 range uses a named URL; any other range
                                    // uses the generic move URL with signed pan,tilt speeds. Pan
                                    // takes the opposite sign to the horizontal drag and tilt the
                                    // same sign as screen Y, so right-down at speed 50 sends
                                    // -50,50.
                                    if (appPType == ProductInfo.ServerType.Cam) {
                                        if (max == 5) {
                                            url = UrlManager.getInstance().getCamPTZUpLeftUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(newSpeedIndex));
                                        } else {
                                            url = UrlManager.getInstance().getCamPTMoveUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort,
                                                    "-" + String.valueOf(newSpeedIndex)+","+String.valueOf(newSpeedIndex));
                                        }
                                    } else if (appPType == ProductInfo.ServerType.VideoServer) {
                                        // Addressed through the login host and port, with the
                                        // channel selected on the video server held by
                                        // DataManager.
                                        url = UrlManager.getInstance().getVSPTZUpLeftUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                DataManager.getInstance().getSitesListData().LoginPort,
                                                String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel),
                                                String.valueOf(newSpeedIndex));
                                    }
                                    else {
                                        //CMS
                                        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
                                            // CMS commands go to the device's source server with
                                            // that source's credentials and return at once,
                                            // skipping the shared send with the login credentials
                                            // below.
                                            Source source = DataManager.getInstance().getSource(device.getSourceId());
                                            url = UrlManager.getInstance().getPTZUpLeftUrl(source.getIP(), source.getHTTPPort(),
                                                    device.getDeviceId(), device.getMediaType(), newSpeedIndex, device.getDefaultLive());
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url, source.getAccount(), source.getPassword());
                                            ptzOperation = PTZOperation.Lower_Right;
                                            return true;
                                        } else if (appPType == ProductInfo.ServerType.ERCServer || appPType == ProductInfo.ServerType.Cloud) {
                                            // The device is addressed directly: with no channel
                                            // the camera URL form is used, with a channel the
                                            // video server form. The device's own credentials are
                                            // sent and the handler returns.
                                            if (device.getChannel() == null) {
                                                url = UrlManager.getInstance().getCamPTZUpLeftUrl(device.getIP(), device.getHTTPPort(),
                                                        String.valueOf(newSpeedIndex));
                                            } else {
                                                url = UrlManager.getInstance().getVSPTZUpLeftUrl(device.getIP(), device.getHTTPPort(),
                                                        device.getChannel(), String.valueOf(newSpeedIndex));
                                            }
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url, device.getAccount(), device.getPassword());
                                            ptzOperation = PTZOperation.Lower_Right;
                                            return true;
                                        }else if (appPType == ProductInfo.ServerType.ZNR) {
                                              // ptzOperation is set before getPTZobjectString
                                              // because that method picks the JSON command from
                                              // it; the JSON speed is the step plus one, not
                                              // newSpeedIndex.
                                              ptzOperation = PTZOperation.Lower_Right;
                                              url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                              DataManager.getInstance().getSitesListData().LoginPort,device.getId());
                                              ptzPramString=getPTZobjectString();
                                              exexuteStopOpticalPTZ();
                                              executeHttp(url,device.getAccount(), device.getPassword(),ptzPramString);
                                        }
                                        
                                        else {
                                            // Any other server type builds the URL from the login
                                            // host and port plus the device id, media type and
                                            // default live stream.
                                            url = UrlManager.getInstance().getPTZUpLeftUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort,
                                                    device.getId(), device.getMediaType(), newSpeedIndex, device.getDefaultLive());
                                        }
                                    }
                                    // Shared tail for Cam, VideoServer and the default form: stop
                                    // the previous operation, send the new move with the login
                                    // credentials, then record it so later events in this sector
                                    // send nothing.
                                    exexuteStopOpticalPTZ();
                                    executeHttp(url, DataManager.getInstance().getSitesListData().LoginAccount,
                                            DataManager.getInstance().getSitesListData().LoginPassword);

                                    ptzOperation = PTZOperation.Lower_Right;
                                }
                                //drag right-up
								else if (degrees <= -30 && degrees >= -60 && ptzOperation != PTZOperation.Upper_Right) {
                                    if (appPType == ProductInfo.ServerType.Cam) {
                                        if (max == 5) {
                                            url = UrlManager.getInstance().getCamPTZDownLeftUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(newSpeedIndex));
                                        } else {
                                            url = UrlManager.getInstance().getCamPTMoveUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort,
                                                    "-" + String.valueOf(newSpeedIndex) + "," + "-" + String.valueOf(newSpeedIndex));
                                        }
                                    } else if (appPType == ProductInfo.ServerType.VideoServer) {
                                        url = UrlManager.getInstance().getVSPTZDownLeftUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel), String.valueOf(newSpeedIndex));
                                    } else {
                                        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
                                            Source source = DataManager.getInstance().getSource(device.getSourceId());
                                            url = UrlManager.getInstance().getPTZDownLeftUrl(source.getIP(), source.getHTTPPort(),
                                                    device.getDeviceId(), device.getMediaType(), newSpeedIndex, device.getDefaultLive());
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url, source.getAccount(), source.getPassword());
                                            ptzOperation = PTZOperation.Upper_Right;
                                            return true;
                                        } else if (appPType == ProductInfo.ServerType.ERCServer ||
                                                appPType == ProductInfo.ServerType.Cloud) {
                                            if (device.getChannel() == null) {
                                                url = UrlManager.getInstance().getCamPTZDownLeftUrl(device.getIP(), device.getHTTPPort(),
                                                        String.valueOf(newSpeedIndex));
                                            } else {
                                                url = UrlManager.getInstance().getVSPTZDownLeftUrl(device.getIP(), device.getHTTPPort(),
                                                        device.getChannel(), String.valueOf(newSpeedIndex));
                                            }
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url, device.getAccount(), device.getPassword());
                                            ptzOperation = PTZOperation.Upper_Right;
                                            return true;
                                        }else if (appPType == ProductInfo.ServerType.ZNR) {
                                            ptzOperation = PTZOperation.Upper_Right;
                                            url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                DataManager.getInstance().getSitesListData().LoginPort,device.getId());
                                            ptzPramString=getPTZobjectString();
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url,device.getAccount(), device.getPassword(),ptzPramString);
                                        }
                                        
                                        else {
                                            url = UrlManager.getInstance().getPTZDownLeftUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort,
                                                    device.getId(), device.getMediaType(), newSpeedIndex, device.getDefaultLive());
                                        }
                                    }
                                    exexuteStopOpticalPTZ();
                                    executeHttp(url, DataManager.getInstance().getSitesListData().LoginAccount,
                                            DataManager.getInstance().getSitesListData().LoginPassword);
                                    ptzOperation = PTZOperation.Upper_Right;
                                }
                                //drag left-up
								else if (degrees <= -120 && degrees >= -150 && ptzOperation != PTZOperation.Upper_Left) {
                                    if (appPType == ProductInfo.ServerType.Cam) {
                                        if (max == 5) {
                                            url = UrlManager.getInstance().getCamPTZDownRightUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(newSpeedIndex));
                                        } else {
                                            url = UrlManager.getInstance().getCamPTMoveUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort,
                                                    String.valueOf(newSpeedIndex) + "," + "-" + String.valueOf(newSpeedIndex));
                                        }
                                    } else if (appPType == ProductInfo.ServerType.VideoServer) {
                                        url = UrlManager.getInstance().getVSPTZDownRightUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel), String.valueOf(newSpeedIndex));
                                    } else {
                                        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
                                            Source source = DataManager.getInstance().getSource(device.getSourceId());
                                            url = UrlManager.getInstance().getPTZDownRightUrl(source.getIP(), source.getHTTPPort(),
                                                    device.getDeviceId(), device.getMediaType(), newSpeedIndex, device.getDefaultLive());
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url, source.getAccount(), source.getPassword());
                                            ptzOperation = PTZOperation.Upper_Left;
                                            return true;
                                        } else if (appPType == ProductInfo.ServerType.ERCServer ||
                                                appPType == ProductInfo.ServerType.Cloud) {
                                            if (device.getChannel() == null) {
                                                url = UrlManager.getInstance().getCamPTZDownRightUrl(device.getIP(), device.getHTTPPort(),
                                                        String.valueOf(newSpeedIndex));
                                            } else {
                                                url = UrlManager.getInstance().getVSPTZDownRightUrl(device.getIP(), device.getHTTPPort(),
                                                        device.getChannel(), String.valueOf(newSpeedIndex));
                                            }
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url, device.getAccount(), device.getPassword());
                                            ptzOperation = PTZOperation.Upper_Left;
                                            return true;
                                        }else if (appPType == ProductInfo.ServerType.ZNR) {
                                            ptzOperation = PTZOperation.Upper_Left;
                                            url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                DataManager.getInstance().getSitesListData().LoginPort,device.getId());
                                            ptzPramString=getPTZobjectString();
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url,device.getAccount(), device.getPassword(),ptzPramString);
                                        }
                                        
                                        else {
                                            url = UrlManager.getInstance().getPTZDownRightUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort,
                                                    device.getId(), device.getMediaType(), newSpeedIndex, device.getDefaultLive());
                                        }
                                    }
                                    exexuteStopOpticalPTZ();
                                    executeHttp(url, DataManager.getInstance().getSitesListData().LoginAccount,
                                            DataManager.getInstance().getSitesListData().LoginPassword);
                                    ptzOperation = PTZOperation.Upper_Left;
                                }
                                //drag left-down
								else if (degrees <= 150 && degrees >= 120 && ptzOperation != PTZOperation.Lower_Left) {
                                    if (appPType == ProductInfo.ServerType.Cam) {
                                        if (max == 5) {
                                            url = UrlManager.getInstance().getCamPTZUpRightUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(newSpeedIndex));
                                        } else {
                                            url = UrlManager.getInstance().getCamPTMoveUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort,
                                                    String.valueOf(newSpeedIndex) + "," + "" + String.valueOf(newSpeedIndex));
                                        }
                                    } else if (appPType == ProductInfo.ServerType.VideoServer) {
                                        url = UrlManager.getInstance().getVSPTZUpRight(DataManager.getInstance().getSitesListData().LoginHost,
                                                DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel), String.valueOf(newSpeedIndex));
                                    } else {
                                        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
                                            Source source = DataManager.getInstance().getSource(device.getSourceId());
                                            url = UrlManager.getInstance().getPTZUpRightUrl(source.getIP(), source.getHTTPPort(),
                                                    device.getDeviceId(), device.getMediaType(), newSpeedIndex, device.getDefaultLive());
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url, source.getAccount(), source.getPassword());
                                            ptzOperation = PTZOperation.Lower_Left;
                                            return true;
                                        } else if (appPType == ProductInfo.ServerType.ERCServer ||
                                                appPType == ProductInfo.ServerType.Cloud) {
                                            if (device.getChannel() == null) {
                                                url = UrlManager.getInstance().getCamPTZUpRightUrl(device.getIP(), device.getHTTPPort(),
                                                        String.valueOf(newSpeedIndex));
                                            } else {
                                                url = UrlManager.getInstance().getVSPTZUpRight(device.getIP(), device.getHTTPPort(),
                                                        device.getChannel(), String.valueOf(newSpeedIndex));
                                            }
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url, device.getAccount(), device.getPassword());
                                            ptzOperation = PTZOperation.Lower_Left;
                                            return true;
                                        }  else if (appPType == ProductInfo.ServerType.ZNR) {
                                            ptzOperation = PTZOperation.Lower_Left;
                                            url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                DataManager.getInstance().getSitesListData().LoginPort,device.getId());
                                            ptzPramString=getPTZobjectString();
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url,device.getAccount(), device.getPassword(),ptzPramString);
                                        }
                                        else {
                                            url = UrlManager.getInstance().getPTZUpRightUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort,
                                                    device.getId(), device.getMediaType(), newSpeedIndex, device.getDefaultLive());
                                        }
                                    }
                                    exexuteStopOpticalPTZ();
                                    executeHttp(url, DataManager.getInstance().getSitesListData().LoginAccount,
                                            DataManager.getInstance().getSitesListData().LoginPassword);
                                    ptzOperation = PTZOperation.Lower_Left;
                                }
                                //drag right
								else if (((degrees <= 0 && degrees >= -30) || (degrees >= 0 && degrees <= 30)) && ptzOperation != PTZOperation.Right) {
                                    if (appPType == ProductInfo.ServerType.Cam) {
                                        if (max == 5) {
                                            url = UrlManager.getInstance().getCamPTZLeftUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(newSpeedIndex));
                                        } else {
                                            url = UrlManager.getInstance().getCamPTMoveUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort,
                                                    "-" + String.valueOf(newSpeedIndex) +","+"0");
                                        }
                                    } else if (appPType == ProductInfo.ServerType.VideoServer) {
                                        url = UrlManager.getInstance().getVSPTZLeftUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel), String.valueOf(newSpeedIndex));

                                    } else {
                                        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
                                            Source source = DataManager.getInstance().getSource(device.getSourceId());
                                            url = UrlManager.getInstance().getPTZLeftUrl(source.getIP(), source.getHTTPPort(),
                                                    device.getDeviceId(), device.getMediaType(), newSpeedIndex, device.getDefaultLive());
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url, source.getAccount(), source.getPassword());
                                            ptzOperation = PTZOperation.Right;
                                            return true;
                                        } else if (appPType == ProductInfo.ServerType.ERCServer || appPType == ProductInfo.ServerType.Cloud) {
                                            if (device.getChannel() == null) {
                                                url = UrlManager.getInstance().getCamPTZLeftUrl(device.getIP(), device.getHTTPPort(),
                                                        String.valueOf(newSpeedIndex));
                                            } else {
                                                url = UrlManager.getInstance().getVSPTZLeftUrl(device.getIP(), device.getHTTPPort(),
                                                        device.getChannel(), String.valueOf(newSpeedIndex));
                                            }
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url, device.getAccount(), device.getPassword());
                                            ptzOperation = PTZOperation.Right;
                                            return true;
                                        } else if (appPType == ProductInfo.ServerType.ZNR) {
                                            ptzOperation = PTZOperation.Right;
                                            url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                DataManager.getInstance().getSitesListData().LoginPort,device.getId());
                                            ptzPramString=getPTZobjectString();
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url,device.getAccount(), device.getPassword(),ptzPramString);
                                        }
                                        else {
                                            url = UrlManager.getInstance().getPTZLeftUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort,
                                                    device.getId(), device.getMediaType(), newSpeedIndex, device.getDefaultLive());
                                        }
                                    }
                                    exexuteStopOpticalPTZ();
                                    executeHttp(url, DataManager.getInstance().getSitesListData().LoginAccount,
                                            DataManager.getInstance().getSitesListData().LoginPassword);
                                    ptzOperation = PTZOperation.Right;
                                }
                                //drag up
                                else if(degrees <= -60 && degrees >= -120 && ptzOperation != PTZOperation.Up){
                                    if (appPType == ProductInfo.ServerType.Cam) {
                                        if (max == 5) {
                                            url = UrlManager.getInstance().getCamPTZDownUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(newSpeedIndex));
                                        } else {
                                            url = UrlManager.getInstance().getCamPTMoveUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort,
                                                    "0"+","+"-"+String.valueOf(newSpeedIndex));
                                        }
                                    } else if (appPType == ProductInfo.ServerType.VideoServer) {
                                        url = UrlManager.getInstance().getVSPTZDownUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel), String.valueOf(newSpeedIndex));

                                    } else {
                                        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
                                            Source source = DataManager.getInstance().getSource(device.getSourceId());
                                            url = UrlManager.getInstance().getPTZDownUrl(source.getIP(), source.getHTTPPort(),
                                                    device.getDeviceId(), device.getMediaType(), newSpeedIndex, device.getDefaultLive());
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url, source.getAccount(), source.getPassword());
                                            ptzOperation = PTZOperation.Up;
                                            return true;
                                        } else if (appPType == ProductInfo.ServerType.ERCServer || appPType == ProductInfo.ServerType.Cloud) {
                                            if (device.getChannel() == null) {
                                                url = UrlManager.getInstance().getCamPTZDownUrl(device.getIP(), device.getHTTPPort(),
                                                        String.valueOf(newSpeedIndex));
                                            } else {
                                                url = UrlManager.getInstance().getVSPTZDownUrl(device.getIP(), device.getHTTPPort(),
                                                        device.getChannel(), String.valueOf(newSpeedIndex));
                                            }
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url, device.getAccount(), device.getPassword());
                                            ptzOperation = PTZOperation.Up;
                                            return true;
                                        } else if (appPType == ProductInfo.ServerType.ZNR) {
                                            ZnrUtil.Log("ptzdebug", "ServerType.ZNR");
                                            ptzOperation = PTZOperation.Up;
                                            url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                DataManager.getInstance().getSitesListData().LoginPort,device.getId());
                                            ptzPramString=getPTZobjectString();
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url,device.getAccount(), device.getPassword(),ptzPramString);
                                        }
                                        else {
                                            url = UrlManager.getInstance().getPTZDownUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort,
                                                    device.getId(), device.getMediaType(), newSpeedIndex, device.getDefaultLive());
                                        }
                                    }
                                    exexuteStopOpticalPTZ();
                                    executeHttp(url, DataManager.getInstance().getSitesListData().LoginAccount,
                                            DataManager.getInstance().getSitesListData().LoginPassword);
                                    ptzOperation = PTZOperation.Up;
                                }
                                //drag left
								else if (((degrees >= -180 && degrees <= -150) || (degrees <= 180 && degrees >= 150)) && ptzOperation != PTZOperation.Left) {
                                    if (appPType == ProductInfo.ServerType.Cam) {
                                        if (max == 5) {
                                            url = UrlManager.getInstance().getCamPTZRightUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(newSpeedIndex));
                                        } else {
                                            url = UrlManager.getInstance().getCamPTMoveUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort,
                                                    String.valueOf(newSpeedIndex) +","+"0");
                                        }
                                    } else if (appPType == ProductInfo.ServerType.VideoServer) {
                                        url = UrlManager.getInstance().getVSPTZRightUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel), String.valueOf(newSpeedIndex));

                                    } else {
                                        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
                                            Source source = DataManager.getInstance().getSource(device.getSourceId());
                                            url = UrlManager.getInstance().getPTZRightUrl(source.getIP(), source.getHTTPPort(),
                                                    device.getDeviceId(), device.getMediaType(), newSpeedIndex, device.getDefaultLive());
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url, source.getAccount(), source.getPassword());
                                            ptzOperation = PTZOperation.Left;
                                            return true;
                                        } else if (appPType == ProductInfo.ServerType.ERCServer || appPType == ProductInfo.ServerType.Cloud) {
                                            if (device.getChannel() == null) {
                                                url = UrlManager.getInstance().getCamPTZRightUrl(device.getIP(), device.getHTTPPort(),
                                                        String.valueOf(newSpeedIndex));
                                            } else {
                                                url = UrlManager.getInstance().getVSPTZRightUrl(device.getIP(), device.getHTTPPort(),
                                                        device.getChannel(), String.valueOf(newSpeedIndex));
                                            }
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url, device.getAccount(), device.getPassword());
                                            ptzOperation = PTZOperation.Left;
                                            return true;
                                        } else if (appPType == ProductInfo.ServerType.ZNR) {
                                            ptzOperation = PTZOperation.Left;
                                            url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                DataManager.getInstance().getSitesListData().LoginPort,device.getId());
                                            ptzPramString=getPTZobjectString();
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url,device.getAccount(), device.getPassword(),ptzPramString);
                                        }
                                        else {
                                            url = UrlManager.getInstance().getPTZRightUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort,
                                                    device.getId(), device.getMediaType(), newSpeedIndex, device.getDefaultLive());
                                        }
                                    }
                                    exexuteStopOpticalPTZ();
                                    executeHttp(url, DataManager.getInstance().getSitesListData().LoginAccount,
                                            DataManager.getInstance().getSitesListData().LoginPassword);
                                    ptzOperation = PTZOperation.Left;
                                }
                                //drag down
								else if (degrees >= 60 && degrees <= 120 && ptzOperation != PTZOperation.Down) {
                                    if (appPType == ProductInfo.ServerType.Cam) {
                                        if (max == 5) {
                                            url = UrlManager.getInstance().getCamPTZUpUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(newSpeedIndex));
                                        } else {
                                            url = UrlManager.getInstance().getCamPTMoveUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort,
                                                    "0" + "," + String.valueOf(newSpeedIndex));
                                        }
                                    } else if (appPType == ProductInfo.ServerType.VideoServer) {
                                        url = UrlManager.getInstance().getVSPTZUpUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel), String.valueOf(newSpeedIndex));

                                    } else {
                                        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
                                            Source source = DataManager.getInstance().getSource(device.getSourceId());
                                            url = UrlManager.getInstance().getPTZUpUrl(source.getIP(), source.getHTTPPort(),
                                                    device.getDeviceId(), device.getMediaType(), newSpeedIndex, device.getDefaultLive());
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url, source.getAccount(), source.getPassword());
                                            ptzOperation = PTZOperation.Down;
                                            return true;
                                        } else if (appPType == ProductInfo.ServerType.ERCServer ||
                                                appPType == ProductInfo.ServerType.Cloud) {
                                            if (device.getChannel() == null) {
                                                url = UrlManager.getInstance().getCamPTZUpUrl(device.getIP(), device.getHTTPPort(),
                                                        String.valueOf(newSpeedIndex));
                                            } else {
                                                url = UrlManager.getInstance().getVSPTZUpUrl(device.getIP(), device.getHTTPPort(),
                                                        device.getChannel(), String.valueOf(newSpeedIndex));
                                            }
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url, device.getAccount(), device.getPassword());
                                            ptzOperation = PTZOperation.Down;
                                            return true;
                                        }  else if (appPType == ProductInfo.ServerType.ZNR) {
                                            ptzOperation = PTZOperation.Down;
                                            url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                DataManager.getInstance().getSitesListData().LoginPort,device.getId());
                                            ptzPramString=getPTZobjectString();
                                            exexuteStopOpticalPTZ();
                                            executeHttp(url,device.getAccount(), device.getPassword(),ptzPramString);
                                        }
                                        else {
                                            url = UrlManager.getInstance().getPTZUpUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                                    DataManager.getInstance().getSitesListData().LoginPort,
                                                    device.getId(), device.getMediaType(), newSpeedIndex, device.getDefaultLive());
                                        }
                                    }
                                    exexuteStopOpticalPTZ();
                                    executeHttp(url, DataManager.getInstance().getSitesListData().LoginAccount,
                                            DataManager.getInstance().getSitesListData().LoginPassword);
                                    ptzOperation = PTZOperation.Down;
                                }
							}
						}
						break;
						
						// start is also set before the gate on every touch-down. Drags
						// measure from here.
						case (MotionEvent.ACTION_DOWN):
							start.set(curr);
							break;
				            
						// Reached only when the lift passes the gate; it stops the running command
						// and stamps downTime, so a new touch within 200 ms is ignored.
						case (MotionEvent.ACTION_UP):						
							exexuteStopOpticalPTZ();
							downTime = System.currentTimeMillis();	
							break;
							
						case (MotionEvent.ACTION_CANCEL): 
							break;
						}
					

					} 
				}
				
				else if(mEvent.getAction() == MotionEvent.ACTION_UP){
					exexuteStopOpticalPTZ();
					downTime = System.currentTimeMillis();	
				}
			}
			
			else if(ptzOption == PTZOption.Pause){
				return false;
			}
			
			return true;
			
		}
		else{
			return false;
		}
	}

    /**
     * Created in init and fed only in Digital mode, so taps reach mOnGesture only there.
     */
    private GestureDetector mGesture;
	
	/**
	 * Tap handling for Digital mode: a double tap steps the zoom around the tapped point, a single
	 * tap goes to the fragment.
	 */
	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
		
		public boolean onDoubleTap(MotionEvent e) {
			// Double taps within 200 ms of startPTZDigital are ignored, and only taps over the
			// picture zoom.
			if(isPTZ && matrix != null && ptzOption == PTZOption.Digital && System.currentTimeMillis() - startDigitalTime > 200){

                float x = e.getX();
                float y = e.getY();
                
                if(isPointInImage(x, y)){
                    float currScale = saveScale;

                    // Each double tap adds half the span from MinScale to MaxScale. With MinScale
                    // 1: 1 to 1.5, then 2.0, then 2.5 is past 2.0 and resets to the fitted view.
                    // With MinScale 0.5 the step is 0.75: 0.5, 1.25, 2.0, reset.
                    saveScale += (MaxScale - MinScale)/2;
                    if(saveScale > 2.0f) {
                        saveScale = MinScale;
                        matrix.set(initMatrix);
                    }
                    else{
                        // The ratio to the previous level is applied about the origin, then the
                        // translation brings the tapped point to the view centre: x = 300 scaled
                        // by 1.5 lands at 450, and with width 1000 it is shifted by 500 - 450 =
                        // 50.
                        float scaleFactor = saveScale/currScale;
                        matrix.postScale(scaleFactor, scaleFactor);
                        float transX = viewWidth/2 - (x * scaleFactor);
                        float transY = viewHeight/2 - (y * scaleFactor);
                        matrix.postTranslate(transX, transY);
                    }
                }
            }
            return true;
        }
		
		// Fires only when no second tap follows, so a double tap does not also click; it forwards
		// to the fragment's click handler with a null view.
		public boolean onSingleTapConfirmed(MotionEvent e) {
			monitorF.onClick(null);
			return true;
		}
		
	};

	/**
	 * One HttpGetTool is created on first use and reused for every GET command; getHttpGet returns
	 * the same object.
	 */
	private void executeHttp(String url, String account, String password){
		if(httpGetTool == null)
			httpGetTool = new HttpGetTool();
	
		httpGetTool.execute(url, account, password);	
	}

    /**
     * Counterpart for ZNR that uses HttpPutTool and also passes the JSON command string; one
     * instance is created on first use and reused.
     */
    private void executeHttp(String url, String account, String password ,String ptzPramString){
        ZnrUtil.Log("ptzdebug", "ServerType.ZNRexecuteHttpexecuteHttpexecuteHttp");
        if(httpPutTool == null)
        	httpPutTool = new HttpPutTool();

		httpPutTool.execute(url, account, password ,ptzPramString);	
    }

	private HttpGetTool httpGetTool = null;
	/**
	 * Null until the first GET command has been sent.
	 */
	public HttpGetTool getHttpGet(){
		return httpGetTool;
	}

	private HttpPutTool httpPutTool = null;
	
	/**
	 * Pinch handling for both modes: in Digital it scales matrix about the focus point within
	 * MinScale to MaxScale, in Optical it turns the pinch direction into zoom commands.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
        	if(ptzOption == PTZOption.Optical){
        		exexuteStopOpticalPTZ();
        	}
        		mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Because onScale returns true, each factor is relative to the previous scale event,
            // not to the start of the pinch.
            float mScaleFactor = detector.getScaleFactor();
            float origScale = saveScale;
            if(ptzOption == PTZOption.Digital){
                
                float x = detector.getFocusX();
                float y = detector.getFocusY();
                
                // Only pinches centred over the picture scale it; this call also refreshes the
                // edges used for recentring below, measured before this event's scale is applied.
                if(isPointInImage(x, y)){
                    saveScale *= mScaleFactor;
                    // Clamp example: saveScale 1.8 times 1.25 would be 2.25, so it becomes
                    // MaxScale 2.0 and the factor applied is 2.0 / 1.8, about 1.11. Going under
                    // MinScale restores the initial matrix and skips the postScale.
                    if (saveScale > MaxScale) {
                        saveScale = MaxScale;
                        mScaleFactor = MaxScale / origScale;
                    } else if (saveScale < MinScale) {
                        saveScale = MinScale;
                        matrix.set(initMatrix);
                    }
                    if(saveScale != MinScale)
                        matrix.postScale(mScaleFactor, mScaleFactor, x, y);


                    // pull the image back when it no longer covers the view center
                    float midX=0,midY=0;
                    // When both edges lie on one side of the centre, the nearer edge is moved to
                    // the centre. Example: width 1000, edges 100 and 400, both left of 500, so
                    // midX = 500 - 400 = 100. A picture that already spans the centre is not
                    // moved.
                    if(mLeft < viewWidth/2 && mRight < viewWidth/2){
                        midX = viewWidth/2;
                        midX = midX - mRight;
                    }
                    else if (mLeft > viewWidth/2 && mRight > viewWidth/2){
                        midX = viewWidth/2;
                        midX = midX - mLeft;
                    }

                    if(mTop < viewHeight/2 && mBottom < viewHeight/2){
                        midY = viewHeight/2;
                        midY = midY - mBottom;
                    }
                    else if (mTop > viewHeight/2 && mBottom > viewHeight/2){
                        midY = viewHeight/2;
                        midY = midY - mTop;
                    }

                    if(midX != 0 || midY != 0)
                        matrix.postTranslate(midX, midY);

                }
                
            }
            else if(ptzOption == PTZOption.Optical){          
            	ProductInfo.ServerType appPType = DataManager.getInstance().getProductInfo().getProduct();
                String url = null;
                String account = null;
                String password = null;
                
                // A zoom command goes out only when the pinch direction differs from the running
                // operation and this event's factor differs from 1 by more than 5%: 1.08 zooms in,
                // 1.03 does nothing, so a slow pinch may send no command.
                if(mScaleFactor > 1 && ptzOperation != PTZOperation.Zoom_In){

                    if((mScaleFactor - 1) > 0.05f) {
                        // Stops the running move or opposite zoom first; that also resets mode and
                        // ptzOperation, which are set again after the URL is built.
                        exexuteStopOpticalPTZ();
                        if(appPType == ProductInfo.ServerType.Cam){
                            url = UrlManager.getInstance().getCamZoomTeleUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                    DataManager.getInstance().getSitesListData().LoginPort);
                            account = DataManager.getInstance().getSitesListData().LoginAccount;
                            password = DataManager.getInstance().getSitesListData().LoginPassword;
                        }

                        else if(appPType == ProductInfo.ServerType.VideoServer){
                            url = UrlManager.getInstance().getVSZoomTeleUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                    DataManager.getInstance().getSitesListData().LoginPort,
                                    String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel));
                            account = DataManager.getInstance().getSitesListData().LoginAccount;
                            password = DataManager.getInstance().getSitesListData().LoginPassword;
                        }

                        else {
                            // CMS zoom goes to the device's source server with the source
                            // credentials and, unlike the move branches, uses the shared send
                            // below.
                            if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
                                Source source = DataManager.getInstance().getSource(device.getSourceId());
                                url = UrlManager.getInstance().getZoomInUrl(source.getIP(), source.getHTTPPort(),
                                        device.getDeviceId(), device.getMediaType(), device.getDefaultLive());
                                account = source.getAccount();
                                password = source.getPassword();
                            }
                            else if (appPType == ProductInfo.ServerType.ERCServer || appPType == ProductInfo.ServerType.Cloud) {
                                // ERCServer and Cloud address the device directly, choosing the
                                // camera or video server form by whether the device has a channel,
                                // with the device's credentials.
                                if (device.getChannel() == null) {
                                    url = UrlManager.getInstance().getCamZoomTeleUrl(device.getIP(), device.getHTTPPort());
                                } else {
                                    url = UrlManager.getInstance().getVSZoomTeleUrl(device.getIP(), device.getHTTPPort(), device.getChannel());
                                }
                                account = device.getAccount();
                                password = device.getPassword();
                            }
                            
                        	else if (appPType == ProductInfo.ServerType.ZNR) {
							// ZNR sends its JSON command here and skips the shared GET below.
							// ptzOperation is set first because getPTZobjectString reads it to
							// pick the zoom-in code.
							exexuteStopOpticalPTZ();
							ptzOperation = PTZOperation.Zoom_In;
						    url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost,
													    DataManager.getInstance().getSitesListData().LoginPort,device.getId());
							ptzPramString=getPTZobjectString();
							Log.e("ptzdebug", "ptzPramString:"+ptzPramString);
							executeHttp(url,device.getAccount(), device.getPassword(),ptzPramString);
						}
                            
                            else {
                                url = UrlManager.getInstance().getZoomInUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                        DataManager.getInstance().getSitesListData().LoginPort,
                                        device.getId(), device.getMediaType(), device.getDefaultLive());
                                account = DataManager.getInstance().getSitesListData().LoginAccount;
                                password = DataManager.getInstance().getSitesListData().LoginPassword;
                            }
                        }
						
                        // Set again after the stop above cleared them; keeping Zoom_In makes
                        // further spreading events in the same pinch send nothing.
                        mode = ZOOM;
                        ptzOperation = PTZOperation.Zoom_In;
                        System.out.println(url);
                        if(appPType != ProductInfo.ServerType.ZNR)
                        executeHttp(url, account, password);

                    }
                }

                else if(mScaleFactor < 1 && ptzOperation != PTZOperation.Zoom_Out)
                {

                    // Mirror of the zoom-in branch for a shrinking pinch: a factor under 0.95,
                    // such as 0.9, sends a wide or zoom-out command, and 0.97 does nothing.
                    if((1 - mScaleFactor) > 0.05f) {
                        exexuteStopOpticalPTZ();

                        if(appPType == ProductInfo.ServerType.Cam){
                            url = UrlManager.getInstance().getCamZoomWideUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                    DataManager.getInstance().getSitesListData().LoginPort);
                            account = DataManager.getInstance().getSitesListData().LoginAccount;
                            password = DataManager.getInstance().getSitesListData().LoginPassword;
                        }

                        else if(appPType == ProductInfo.ServerType.VideoServer){
                            url = UrlManager.getInstance().getVSZoomWideUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                    DataManager.getInstance().getSitesListData().LoginPort,
                                    String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel));
                            account = DataManager.getInstance().getSitesListData().LoginAccount;
                            password = DataManager.getInstance().getSitesListData().LoginPassword;
                        }

                        else {
                            if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
                                Source source = DataManager.getInstance().getSource(device.getSourceId());
                                url = UrlManager.getInstance().getZoomOutUrl(source.getIP(), source.getHTTPPort(),
                                        device.getDeviceId(), device.getMediaType(), device.getDefaultLive());
                                account = source.getAccount();
                                password = source.getPassword();
                            }
                            else if (appPType == ProductInfo.ServerType.ERCServer || appPType == ProductInfo.ServerType.Cloud) {
                                if (device.getChannel() == null) {
                                    url = UrlManager.getInstance().getCamZoomWideUrl(device.getIP(), device.getHTTPPort());
                                } else {
                                    url = UrlManager.getInstance().getVSZoomWideUrl(device.getIP(), device.getHTTPPort(), device.getChannel());
                                }
                                account = device.getAccount();
                                password = device.getPassword();
                            }
                            
                            else if (appPType == ProductInfo.ServerType.ZNR) {
							exexuteStopOpticalPTZ();
							ptzOperation = PTZOperation.Zoom_Out;
						    url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost,
													    DataManager.getInstance().getSitesListData().LoginPort,device.getId());
							ptzPramString=getPTZobjectString();
							executeHttp(url,device.getAccount(), device.getPassword(),ptzPramString);
						}
                            
                            else {
                                url = UrlManager.getInstance().getZoomOutUrl(DataManager.getInstance().getSitesListData().LoginHost,
                                        DataManager.getInstance().getSitesListData().LoginPort,
                                        device.getId(), device.getMediaType(), device.getDefaultLive());
                                account = DataManager.getInstance().getSitesListData().LoginAccount;
                                password = DataManager.getInstance().getSitesListData().LoginPassword;
                            }
                        }


                        mode = ZOOM;
                        ptzOperation = PTZOperation.Zoom_Out;
                        if(appPType != ProductInfo.ServerType.ZNR)
                        executeHttp(url, account, password);

                    }
                }
            	
            }
            return true;
        }
        
        /**
         * Nothing happens when a pinch ends; in Optical mode the zoom stop is sent when the last
         * finger lifts, through onTouch.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            
        }
        
        

    }
	
	/**
	 * JSON command for ZNR; it is rebuilt before every ZNR send.
	 */
	private String ptzPramString;
	
	/**
	 * Builds the ZNR stop from the operation still recorded: zoom-in and zoom-out each get their
	 * own code, and every other value, None included, gets the pan stop code; all three parameters
	 * are 0. It must run before ptzOperation is reset.
	 */
	private String getPTZStopObjectString() {
		
		JSONObject jobj = new JSONObject() ;
		
		try {
			if(ptzOperation==PTZOperation.Zoom_In){
				jobj.put("PTZCmd", 769); 
				jobj.put("Para1", 0); 
				jobj.put("Para2", 0); 
				jobj.put("Para3", 0); 
			}else if(ptzOperation==PTZOperation.Zoom_Out){
				jobj.put("PTZCmd", 771); 
				jobj.put("Para1", 0); 
				jobj.put("Para2", 0); 
				jobj.put("Para3", 0); 
			}else{
				jobj.put("PTZCmd", 2305); 
				jobj.put("Para1", 0); 
				jobj.put("Para2", 0); 
				jobj.put("Para3", 0); 
			}
	 } catch (JSONException e) {
			e.printStackTrace();
	      }
		
			return jobj.toString();
	}    
	
	/**
	 * Builds the ZNR start command for ptzOperation, one code per direction or zoom, with both
	 * speed parameters set to the step plus one (step 4 gives 5). For None no case matches and the
	 * result is the empty object {}.
	 */
	private String getPTZobjectString() {
		
		JSONObject jobj = new JSONObject() ;
		
		try {
			int tempspeed;
			Log.e("ptzdebug", "PTZSpeedIndex"+PTZSpeedIndex);
			tempspeed = PTZSpeedIndex+1;
			switch(ptzOperation){
			case Up:
				jobj.put("PTZCmd", 1026); 
				jobj.put("Para1", tempspeed); 
				jobj.put("Para2", tempspeed); 
				jobj.put("Para3", 0); 
				break;
			case Down:
				jobj.put("PTZCmd", 1028); 
				jobj.put("Para1", tempspeed); 
				jobj.put("Para2", tempspeed); 
				jobj.put("Para3", 0); 
				break;
			case Left:
				jobj.put("PTZCmd", 1284); 
				jobj.put("Para1", tempspeed); 
				jobj.put("Para2", tempspeed); 
				jobj.put("Para3", 0); 
				break;
			case Right:
				jobj.put("PTZCmd", 1282); 
				jobj.put("Para1", tempspeed); 
				jobj.put("Para2", tempspeed); 
				jobj.put("Para3", 0); 
				break;
            case Lower_Left:
                jobj.put("PTZCmd", 1796);
                jobj.put("Para1", tempspeed);
                jobj.put("Para2", tempspeed);
                jobj.put("Para3", 0);
                break;
            case Lower_Right:
                jobj.put("PTZCmd", 2052);
                jobj.put("Para1", tempspeed);
                jobj.put("Para2", tempspeed);
                jobj.put("Para3", 0);
                break;
            case Upper_Left:
                jobj.put("PTZCmd", 1794);
                jobj.put("Para1", tempspeed);
                jobj.put("Para2", tempspeed);
                jobj.put("Para3", 0);
                break;
            case Upper_Right:
                jobj.put("PTZCmd", 2050);
                jobj.put("Para1", tempspeed);
                jobj.put("Para2", tempspeed);
                jobj.put("Para3", 0);
                break;
			case Zoom_In:
				jobj.put("PTZCmd", 770); 
				jobj.put("Para1", tempspeed); 
				jobj.put("Para2", tempspeed); 
				jobj.put("Para3", 0); 
				break;
			case Zoom_Out:
				jobj.put("PTZCmd", 772); 
				jobj.put("Para1", tempspeed); 
				jobj.put("Para2", tempspeed); 
				jobj.put("Para3", 0); 
				break;			
			}
	 } catch (JSONException e) {
			e.printStackTrace();
	      }
		
			return jobj.toString();
	}    
	
	/**
	 * Leaves PTZ and undoes the Digital zoom by putting a new copy of initMatrix in matrix. It
	 * sends no device command; optical stops go through exexuteStopOpticalPTZ.
	 */
	public void stopPTZ(){
		isPTZ = false;		
		ptzOption = PTZOption.None;
		saveScale = MinScale;
		if(matrix != null)
			matrix = new Matrix(initMatrix);
	}
	
	/**
	 * Stamps the start time that onDoubleTap checks.
	 */
	public void startPTZDigital(){
		isPTZ = true;		
		ptzOption = PTZOption.Digital;
		startDigitalTime = System.currentTimeMillis();
	}
	
	public void startPTZOptical(){
		isPTZ = true;
		ptzOption = PTZOption.Optical;
	}

	/**
	 * Stored without a range check; onTouch reads it in tenths, so steps 0 to 9 span the device
	 * range, e.g. 1 to 5 with the default scale.
	 */
	public void setPTZSpeedIndex(int index){
		PTZSpeedIndex = index;
	}
	
	public int getPTZSpeedIndex(){
		return PTZSpeedIndex;
	}
	
	/**
	 * Keeps isPTZ set but makes onTouch return false, so touches reach the view's own handling;
	 * the option changes while the zoom level and matrix are kept.
	 */
	public void pausePTZ(){
		isPTZ = true;
		ptzOption = PTZOption.Pause;
	}
	
	public boolean isPTZ(){
		return isPTZ;
	}
	
	/**
	 * True while the Digital zoom is above the fitted level.
	 */
	public boolean isScale(){
		if(saveScale != MinScale)
			return true;
		else
			return false;
	}
	
	public PTZOption getPTZOption(){
		return ptzOption;
	}
	
	/**
	 * Fitted start transform from initMeasure, kept apart from matrix so stopPTZ, onDoubleTap and
	 * onScale can restore it.
	 */
	private Matrix initMatrix;
	
	 // a drag is blocked when both image edges would end up on the same side of the view center
	 private float getFixDragTrans(float delta, float viewCenter, float imageLeft, float imageRight) {
	        // The delta is passed whole or dropped, never shortened, so a step that would
	        // overshoot leaves the picture where it was rather than at the limit.
	        if (imageLeft + delta < viewCenter && imageRight + delta < viewCenter)
	            return 0;
	        if (imageLeft + delta > viewCenter && imageRight + delta > viewCenter)
	            return 0;

	        return delta;
	    }
	
	/**
	 * Reads the matrix into its 9 values, derives the four picture edges for the current rotation,
	 * stores them in mLeft to mBottom and tests the point against them, edges included. matrix
	 * must be non-null.
	 */
	private boolean isPointInImage(float x, float y){
		float[] values = new float[9];
		matrix.getValues(values);
		
		// Unrotated: the translation is the top-left corner and the scale slots give width and
		// height.
		if(mVideoRotation == 0){
			mLeft  = values[Matrix.MTRANS_X];
			mTop = values[Matrix.MTRANS_Y];
			mRight   = mLeft + (imagePXWidth * values[Matrix.MSCALE_X]);
			mBottom  = mTop + (imagePXHeight * values[Matrix.MSCALE_Y]);
		}
		else if(mVideoRotation == 1){
			// Rotated 90 degrees, the matrix scale sits in the skew slots: MSKEW_X is negative
			// and MSKEW_Y positive. The translation is the image's right edge, so the left edge
			// is found by adding the negative term.
			mRight = values[Matrix.MTRANS_X];
			mTop = values[Matrix.MTRANS_Y];
			mLeft = mRight + (imagePXHeight * values[Matrix.MSKEW_X]);
			mBottom = mTop + (imagePXWidth * values[Matrix.MSKEW_Y]);
		}
		else if(mVideoRotation == 2){
			// Turned 180 degrees, the scale slots are negative and the translation is the
			// bottom-right corner, so adding the negative extents gives left and top.
			mRight = values[Matrix.MTRANS_X];
			mBottom = values[Matrix.MTRANS_Y];
			mLeft = mRight + (imagePXWidth * values[Matrix.MSCALE_X]);
			mTop = mBottom + (imagePXHeight * values[Matrix.MSCALE_Y]);
		}
		else{
			// Turned -90 degrees, MSKEW_X is positive and MSKEW_Y negative and the translation is
			// the bottom-left corner, so right is found by adding and top by adding the negative
			// term.
			mLeft = values[Matrix.MTRANS_X];
			mBottom = values[Matrix.MTRANS_Y];
			mRight = mLeft + (imagePXHeight * values[Matrix.MSKEW_X]);
			mTop = mBottom + (imagePXWidth * values[Matrix.MSKEW_Y]);
		}
		
		if( x >= mLeft && x <= mRight && y >= mTop && y <= mBottom){
		return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Fits the video into the view, builds initMatrix and matrix with the rotation applied, and
	 * lays the overlay outlines into view coordinates. Needs init to have set the device. The
	 * containers are created before the zero-size check, so with a zero size the getters return an
	 * empty PIR path and a motion array holding only nulls.
	 */
	public void initMeasure(int videoWidth, int videoHeight, int view_Width, int view_Height ,byte mReferenceRotation){
		motionRectList = new Path[device.getMotionListSize()];
        pirRectList = new Path();
        IVSRectList = new HashMap<>();

        mVideoRotation = mReferenceRotation;
		if( videoWidth == 0 ||  videoHeight == 0)
			return;		
		
		viewWidth  = view_Width;
		viewHeight = view_Height;
		imagePXWidth = videoWidth;
		imagePXHeight = videoHeight;

        float new_imgae_width, new_imgae_height;

        // Rotations 1 and 3 swap the sides, so the fit maths below works on the picture as
        // displayed.
        if(mVideoRotation == 1 || mVideoRotation ==3) {
            new_imgae_width = videoHeight;
            new_imgae_height = videoWidth;
        }else{
            new_imgae_width = videoWidth;
            new_imgae_height = videoHeight;
        }

        imageDPWidth = JUtil.dip2px(this.context, new_imgae_width);
        imageDPHeight = JUtil.dip2px(this.context, new_imgae_height);
		
		float mScaleX = 0;
		float mScaleY = 0;
		// size of the drawn image inside the view
		float image_Width, image_Height;
		
		Matrix dm = new Matrix();
		
		// When the converted picture fits the view, it is drawn at that converted size, the scale
		// being converted over raw size, and MinScale is 1. A ratio of exactly 1.0 is replaced by
		// 1.01.
		if(imageDPWidth <= view_Width && imageDPHeight <= view_Height){			
			mScaleX = ((float)imageDPWidth/ (float)(new_imgae_width*1.0));
            if (mScaleX==1.0)
                mScaleX = 1.01f;
			mScaleY = mScaleX;
			
			image_Width = imageDPWidth;
			image_Height = imageDPHeight;
			MinScale = 1;
		}
		
		else{			
			// Otherwise the smaller of the view-to-picture ratios is used on both axes, so the
			// whole picture shows with bars on the other axis. Example: 1920 by 1080 video in a
			// 1080 by 720 view gives 0.5625 and 0.667; 0.5625 wins, the drawn height is 607.5 and
			// MinScale is 1080 over the converted width.
			image_Width = view_Width;
			image_Height = view_Height;
			mScaleX = image_Width / new_imgae_width;
			mScaleY = image_Height / new_imgae_height;
			
			if(mScaleX < mScaleY){	
				image_Height = new_imgae_height*mScaleX;
				MinScale = image_Width / (float)imageDPWidth;
				mScaleY = mScaleX;
			}
			else{
				image_Width = new_imgae_width*mScaleY;
				MinScale = image_Height / (float)imageDPHeight;
				mScaleX = mScaleY;
			}
		}
		
		// Scale first, then rotation about the origin, which leaves the picture in negative
		// coordinates; each translation below brings its top-left back to 0,0 before centring.
		dm.setScale(mScaleX, mScaleY);

        if(mVideoRotation == 1){
            dm.postRotate( 90.0f);
            dm.postTranslate( image_Width,0);
        }
        else if(mVideoRotation == 2){
            dm.postRotate( 180.0f);
            dm.postTranslate(image_Width,image_Height);
        }
        else if(mVideoRotation == 3){
            dm.postRotate( -90.0f);
            dm.postTranslate( 0,image_Height);
        }
		
		// Centres the drawn picture; in the example above the vertical offset is (720 - 607.5) / 2
		// = 56.25 and the horizontal one is 0.
		float trans_y = (viewHeight-image_Height)/2.0f;
		float trans_x = (viewWidth-image_Width)/2.0f;		
		dm.postTranslate( trans_x,trans_y);
		
		// Two separate copies: matrix changes with zoom and pan, while initMatrix stays as the
		// reset target.
		initMatrix = new Matrix(dm);
		matrix = new Matrix(dm);
		saveScale = MinScale;	
		
		// Motion outlines use the same scale and offsets as the picture. Outside QUAD mode each
		// index is a closed polygon from the device's points, except index 10, which is the whole
		// drawn rectangle.
		for(int index = 0; index < motionRectList.length ; index++){
			ArrayList<Point> pointList = device.getMotion(index);  
			motionRectList[index] = new Path();
			
			if(device.getStreamMode() != Device.StreamMode.QUAD){
				if(index != 10){
					for (int i = 0; i < pointList.size(); i++) {
						Point point = pointList.get(i);
						
						if (i == 0) {
							motionRectList[index]
									.moveTo(point.x * mScaleX + trans_x, point.y * mScaleY + trans_y);
						} else {
							motionRectList[index].lineTo(
									point.x * mScaleX + trans_x, point.y * mScaleY + trans_y);
						}
					}
				}
				else{				
					motionRectList[index].moveTo(trans_x, trans_y);
					motionRectList[index].lineTo(trans_x + image_Width, trans_y);
					motionRectList[index].lineTo(trans_x + image_Width, trans_y + image_Height);
					motionRectList[index].lineTo(trans_x, trans_y + image_Height);
				}
				motionRectList[index].close();
			}
			else{
				// In QUAD mode indices 1 to 4 are drawn at half scale into the top-left,
				// top-right, bottom-left and bottom-right quarters; any other index keeps an empty
				// path.
				if( index == 1 ){
					for (int i = 0; i < pointList.size(); i++) {
						Point point = pointList.get(i);
						if (i == 0) {
							motionRectList[index].moveTo(point.x/2.0f * mScaleX + trans_x, point.y/2.0f * mScaleY + trans_y);
						} else {
							motionRectList[index].lineTo(point.x/2.0f * mScaleX + trans_x, point.y/2.0f * mScaleY + trans_y);
						}
					}
					motionRectList[index].close();
				}
				else if(index == 2){
					for (int i = 0; i < pointList.size(); i++) {
						Point point = pointList.get(i);
						if (i == 0) {
							motionRectList[index].moveTo(point.x/2.0f * mScaleX + trans_x + image_Width/2.0f, point.y/2.0f * mScaleY + trans_y);
						} else {
							motionRectList[index].lineTo(point.x/2.0f * mScaleX + trans_x + image_Width/2.0f, point.y/2.0f * mScaleY + trans_y);
						}
					}
					motionRectList[index].close();
				}
				else if(index == 3){
					for (int i = 0; i < pointList.size(); i++) {
						Point point = pointList.get(i);
						if (i == 0) {
							motionRectList[index].moveTo(point.x/2.0f * mScaleX + trans_x, point.y/2.0f * mScaleY + trans_y + image_Height/2.0f);
						} else {
							motionRectList[index].lineTo(point.x/2.0f * mScaleX + trans_x, point.y/2.0f * mScaleY + trans_y + image_Height/2.0f);
						}
					}
					motionRectList[index].close();
				}
				else if(index == 4){
					for (int i = 0; i < pointList.size(); i++) {
						Point point = pointList.get(i);
						if (i == 0) {
							motionRectList[index].moveTo(point.x/2.0f * mScaleX + trans_x + image_Width/2.0f, point.y/2.0f * mScaleY + trans_y + image_Height/2.0f);
						} else {
							motionRectList[index].lineTo(point.x/2.0f * mScaleX + trans_x + image_Width/2.0f, point.y/2.0f * mScaleY + trans_y + image_Height/2.0f);
						}
					}
					motionRectList[index].close();
				}
			}			
		}

        // One closed outline per IVS key, scaled like the motion regions; closing after the put
        // still applies to the stored path, since the map holds the same object.
        for (String key : device.getIVSList().keySet()) {
            ArrayList<Point> pointList = device.getIVS(key);
            Path ivsMotionRect = new Path();
            for (int i = 0; i < pointList.size(); i++) {
                Point point = pointList.get(i);

                if (i == 0) {
                    ivsMotionRect.moveTo(point.x * mScaleX + trans_x, point.y * mScaleY + trans_y);
                } else {
                    ivsMotionRect.lineTo(point.x * mScaleX + trans_x, point.y * mScaleY + trans_y);
                }
            }
            IVSRectList.put(key, ivsMotionRect);
            ivsMotionRect.close();
        }

        // The PIR outline is the whole drawn picture rectangle.
        pirRectList.moveTo(trans_x, trans_y);
        pirRectList.lineTo(trans_x + image_Width, trans_y);
        pirRectList.lineTo(trans_x + image_Width, trans_y + image_Height);
        pirRectList.lineTo(trans_x, trans_y + image_Height);
        pirRectList.close();
	}

    /**
     * These getters return the live containers built by the last initMeasure call.
     */
    public Path[] getMotionRectList(){
        return motionRectList;
    }

    public HashMap<String, Path> getIVSRectList(){
        return IVSRectList;
    }

    public Path getPIRRectList(){
        return pirRectList;
    }
	
	/**
	 * Sends the stop request matching ptzOperation, then sets ptzOperation to None and mode to
	 * NONE. With None no request is sent and only the reset happens, which is why callers may run
	 * it before every new command.
	 */
	public void exexuteStopOpticalPTZ(){

		switch(ptzOperation){
		case Up:
		case Down:
		case Left:
		case Right:
        case Upper_Left:
        case Lower_Left:
        case Upper_Right:
        case Lower_Right:
            // These locals are declared in this case and stay in scope for the zoom cases, which
            // share the switch body.
            String url = null;
			String account = null;
			String password = null;
			
			// The stop is routed by server type the same way onTouch routes the move commands.
			ProductInfo.ServerType appPType = DataManager.getInstance().getProductInfo().getProduct();

			if(appPType == ProductInfo.ServerType.Cam){
				// The stop form follows the same pan-range split as the move URLs. A device max
				// other than 5 is stopped with a zero "0,0" move; no range or a max of 5 uses the
				// named move-stop URL.
				if(device.getPanSpeedRange_Max() != null && Integer.parseInt(device.getPanSpeedRange_Max()) != 5){
                    url = UrlManager.getInstance().getCamPTMoveUrl(DataManager.getInstance().getSitesListData().LoginHost,
                            DataManager.getInstance().getSitesListData().LoginPort, "0,0");
                }
                else{
                    url = UrlManager.getInstance().getCamPTZMoveStopUrl(DataManager.getInstance().getSitesListData().LoginHost,
                            DataManager.getInstance().getSitesListData().LoginPort);
                }

			}

			else if(appPType == ProductInfo.ServerType.VideoServer){
				url = UrlManager.getInstance().getVSPTZMoveStopUrl(DataManager.getInstance().getSitesListData().LoginHost,
						DataManager.getInstance().getSitesListData().LoginPort,
						String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel));
			}

			else{
				// CMS, like ERCServer and Cloud below, sends with its own credentials and breaks
				// before the shared send; the reset after the switch still runs.
				if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
					Source source = DataManager.getInstance().getSource(device.getSourceId());
					url = UrlManager.getInstance().getPantiltStopUrl(source.getIP(), source.getHTTPPort(),
							device.getDeviceId(), device.getMediaType(), device.getDefaultLive());
					account = source.getAccount();
					password = source.getPassword();

					executeHttp(url, account, password);
					
					ptzOperation = PTZOperation.None;
					mode = NONE;
					
					break;
				}
				else if (appPType == ProductInfo.ServerType.ERCServer || appPType == ProductInfo.ServerType.Cloud) {
					if (device.getChannel() == null) {
						url = UrlManager.getInstance().getCamPTZMoveStopUrl(device.getIP(), device.getHTTPPort());
					} else {
						url = UrlManager.getInstance().getVSPTZMoveStopUrl(device.getIP(), device.getHTTPPort(), device.getChannel());
					}
					account = device.getAccount();
					password = device.getPassword();

					executeHttp(url, account, password);

					ptzOperation = PTZOperation.None;
					mode = NONE;

					break;
				}else if (appPType == ProductInfo.ServerType.ZNR) {
	                url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost,
							DataManager.getInstance().getSitesListData().LoginPort,device.getId());
					String ptzPramString=getPTZStopObjectString();
					executeHttp(url, device.getAccount(), device.getPassword(),ptzPramString);
					
				}
                else{
                    url = UrlManager.getInstance().getPantiltStopUrl(DataManager.getInstance().getSitesListData().LoginHost,
                            DataManager.getInstance().getSitesListData().LoginPort,
                            device.getId(), device.getMediaType(), device.getDefaultLive());
                }								
			}
			// Shared send for Cam, VideoServer and the default form, with the login credentials.
			if(appPType != ProductInfo.ServerType.ZNR)
            executeHttp(url, DataManager.getInstance().getSitesListData().LoginAccount,
					DataManager.getInstance().getSitesListData().LoginPassword);
			
			break;
		// Zoom stops use each server type's zoom stop URL, routed as for the pan stop above.
		case Zoom_In:
		case Zoom_Out:
			// url, account and password are the locals declared in the pan case; a switch body is
			// one scope, but their assignments there do not run on this path, so they are assigned
			// again here.
			url = null;
			account = null;
			password = null;
			
		ProductInfo.ServerType appZoomPType = DataManager.getInstance().getProductInfo().getProduct();
		
		if(appZoomPType == ProductInfo.ServerType.Cam){
			url = UrlManager.getInstance().getCamZoomStopUrl(DataManager.getInstance().getSitesListData().LoginHost,
					DataManager.getInstance().getSitesListData().LoginPort);
		}

		else if(appZoomPType == ProductInfo.ServerType.VideoServer){
			url = UrlManager.getInstance().getVSZoomStop(DataManager.getInstance().getSitesListData().LoginHost,
					DataManager.getInstance().getSitesListData().LoginPort,
					String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel));
		}

		else{			
			if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
				Source source = DataManager.getInstance().getSource(device.getSourceId());
				url = UrlManager.getInstance().getZoomStopUrl(source.getIP(), source.getHTTPPort(),
						device.getDeviceId(), device.getMediaType(), device.getDefaultLive());
				account = source.getAccount();
				password = source.getPassword();

				executeHttp(url, account, password);
				
				ptzOperation = PTZOperation.None;
				mode = NONE;
				
				break;
			}
			else if (appZoomPType == ProductInfo.ServerType.ERCServer || appZoomPType == ProductInfo.ServerType.Cloud) {
				if (device.getChannel() == null) {
					url = UrlManager.getInstance().getCamZoomStopUrl(device.getIP(), device.getHTTPPort());
				} else {
					url = UrlManager.getInstance().getVSZoomStop(device.getIP(), device.getHTTPPort(), device.getChannel());
				}
				account = device.getAccount();
				password = device.getPassword();

				executeHttp(url, account, password);

				ptzOperation = PTZOperation.None;
				mode = NONE;

				break;
			}else if (appZoomPType == ProductInfo.ServerType.ZNR) {
				url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost,
						DataManager.getInstance().getSitesListData().LoginPort,device.getId());
				// ptzOperation is still Zoom_In or Zoom_Out here, so the JSON carries the matching
				// zoom stop code.
				ptzPramString=getPTZStopObjectString();
				executeHttp(url, device.getAccount(), device.getPassword(),ptzPramString);
				

			}
			else{
				url = UrlManager.getInstance().getZoomStopUrl(DataManager.getInstance().getSitesListData().LoginHost,
						DataManager.getInstance().getSitesListData().LoginPort, device.getId(), device.getMediaType(), device.getDefaultLive());
			}								
		}
		
		if(appZoomPType != ProductInfo.ServerType.ZNR)
		executeHttp(url, DataManager.getInstance().getSitesListData().LoginAccount,
				DataManager.getInstance().getSitesListData().LoginPassword);
		
		break;
		
		}
		
		// Runs after every case, None included, so the next command starts from a clean state.
		ptzOperation = PTZOperation.None;
		mode = NONE;
	}

    public byte getVideoRotation() {
        return mVideoRotation;
    }

    /**
     * Raw video width and height in pixels from the last initMeasure with a non-zero size, not
     * swapped for rotation.
     */
    public int getBitmapWidth(){
		return imagePXWidth;
	}

	public int getBitmapHeight(){
		return imagePXHeight;
	}

}
