/*
 * Drives camera preview and H.264 recording on the camera API: the preview is opened on the view's
 * surface texture, and recording feeds an AvcEncoder through a surface the view is given. Opening
 * the camera picks the largest preview size that fits the view, then fills the resolution and ISO
 * capability flags once, and the FPS flags with a fixed default set. startPreview must come first
 * because startRecording and stopRecording use mCamera without checking it. Tap-to-focus turns a
 * touch into focus and metering areas, and onAutoFocus then restores the default focus mode.
 */
package acti.tool.recording;

import acti.com.util.JUtil;
import acti.tool.listener.RecordingInfoListener;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.zendeza.connection.Transfer;

import java.util.ArrayList;
import java.util.List;

public class VideoRecording_API18 extends VideoRecordingBase implements OnTouchListener, AutoFocusCallback
{
	/**
	 * Time of the last recording start or stop; taps are ignored for 2000 ms after it, and 0 means
	 * no wait.
	 */
	private long mLastFocusTime;
    /**
     * Largest supported preview size that fits the view, or null if none fits; restored as the
     * preview size after recording.
     */
    private Size mOptimalPreviewSize;
    /**
     * Lower-cased camera parameter key for ISO, taken from the "...-values" entry found in the
     * flattened parameters; null if none was found.
     */
    private String mISOTag;
	private boolean mIsMeteringAreaSupported;
	/**
	 * Created on each startRecording and closed in stopRecording.
	 */
	private AvcEncoder mAvcEncoder;

	public VideoRecording_API18(Context context, SurfaceView surfaceView, Transfer transfer, RecordingInfoListener listener)
	{		
		mContext = context;
		mLastFocusTime = 0;
		mIsRecording = false;
		mSettings = mContext.getSharedPreferences("Acti_H264_SPS_And_PPS_Info", Context.MODE_PRIVATE);
		
		mSurfaceView = surfaceView;
		mSurfaceView.setOnTouchListener(VideoRecording_API18.this);
		
		mTransfer = transfer;
		mListener = listener;
		
		mVideoQuality = new VideoQuality();
		mVideoQuality.VideoSource = MediaRecorder.VideoSource.CAMERA;			// Camera Source Type
		mVideoQuality.OutputFormat = MediaRecorder.OutputFormat.THREE_GPP;		// 3GP File Format
		mVideoQuality.VideoEncoder = MediaRecorder.VideoEncoder.H264;				// H264 Type
		
		mTimeHandler = new TimeHandler();
		mISOTag = null;
		
		mCameraOrientationEventListener = new CameraOrientationEventListener(mContext, SensorManager.SENSOR_DELAY_NORMAL);

		// Focus square size in pixels, from 100 dp and capped at 200; it is scaled by 1 for focus
		// and 1.5 for metering.
		mFocusAreaSize = JUtil.dip2px(mContext, 100);
		
		if(mFocusAreaSize > 200)
			mFocusAreaSize = 200;
	}
	
	@Override
	public void startPreview()
	{		
		createCamera();
		
		super.startPreview();
	}

	@Override
	public void stopPreview()
	{
		super.stopPreview();
		
		releaseCamera();
	}
	
	@Override
	public void startRecording()
	{	
		super.startRecording();
		
		mListener.onRecordingLock();
		
		mIsRecording = true;
		
		// The preview is stopped so the preview size can be switched to the recording resolution.
		mCamera.stopPreview();

		Parameters parameters = mCamera.getParameters();
		parameters.setPreviewSize(mVideoQuality.ResX, mVideoQuality.ResY);
		mCamera.setParameters(parameters);
		mCamera.startPreview();
		
		mAvcEncoder = new AvcEncoder(mVideoQuality.ResX, mVideoQuality.ResY, mVideoQuality.VideoFrameRate,
				mVideoQuality.VideoEncodingBitRate, mTransfer, this, true);
		
		// The view is given the encoder's input surface before the encoder starts, and it is
		// removed in stopRecording.
		mSurfaceView.addMediaCodecSurface(mAvcEncoder.getSurface());
		mAvcEncoder.start();
		
		// Stamping the time makes taps wait 2000 ms before refocusing.
		mLastFocusTime = System.currentTimeMillis();
		
		Message start_message = new Message();
        start_message.what = Counting_Time;
        mTimeHandler.sendMessage(start_message);
        
		mListener.onRecordingUnlock();
	}

	@Override
	public void stopRecording()
	{
		super.stopRecording();
		
		mListener.onRecordingLock();
		
		// Steps run in the reverse of startRecording: the surface is detached, then the encoder is
		// closed, then the preview size goes back.
		mSurfaceView.removeMediaCodecSurface();
		
		mAvcEncoder.close();

		mCamera.stopPreview();

		Parameters parameters = mCamera.getParameters();
		if(mOptimalPreviewSize != null)
			parameters.setPreviewSize(mOptimalPreviewSize.width, mOptimalPreviewSize.height);
		mCamera.setParameters(parameters);
		mCamera.startPreview();
		
		if(mTimeHandler != null)
			mTimeHandler.removeMessages(Counting_Time);
		
		mIsRecording = false;
		mLastFocusTime = System.currentTimeMillis();
		mListener.onRecordingUnlock();
	}

	private void createCamera()
	{
		try
		{
			// A camera still held from before is reused; otherwise the default camera is opened.
			if(mCamera == null)
				mCamera = Camera.open();

			mCamera.setDisplayOrientation(mDegree);

			Parameters parameters = mCamera.getParameters();

			// Continuous-video focus is preferred, with auto focus as the fallback; onAutoFocus
			// repeats this choice after each tap.
			if(parameters.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
			{
				parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			else
			{
				parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
			}

			if(parameters.getMaxNumMeteringAreas() > 0)
				mIsMeteringAreaSupported = true;
			else
				mIsMeteringAreaSupported = false;

			mOptimalPreviewSize = getOptimalPreviewSize(parameters.getSupportedPreviewSizes(), mSurfaceView.getWidth(), mSurfaceView.getHeight());

			if(mOptimalPreviewSize != null)
			{
				//SetResolution
				parameters.setPreviewSize(mOptimalPreviewSize.width, mOptimalPreviewSize.height);
			}

			// Resolution flags are built once a preview size is known, ISO flags on the first
			// camera open, and both are kept across later reopenings.
			if(mSupportResolution == null && mOptimalPreviewSize != null)
			{
				// These indexes record which larger profile already fits, so only the largest
				// fitting profile is marked 1.
				int high_index = -1;
				int mid_index = -1;
				
				// Flags by index 0=480P, 1=720P, 2=1080P: 1 is the largest profile that fits the
				// preview, 0 is a smaller profile that also fits, and -1 is absent or too large;
				// index 3 stays -1. For example, if 1080P and 720P both fit, they get 1 and 0.
				mSupportResolution = new byte[] {-1, -1, -1, -1};
				
				// QUALITY_1080P
				if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P))
				{
					CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);				
					ResolutionWidthMap[2] = camcorderProfile.videoFrameWidth;
					ResolutionHeightMap[2] = camcorderProfile.videoFrameHeight;	
					VideoBitRateMap[2] = camcorderProfile.videoBitRate;

					if(camcorderProfile.videoFrameWidth <= mOptimalPreviewSize.width && camcorderProfile.videoFrameHeight <= mOptimalPreviewSize.height)
					{
						mSupportResolution[2] = 1;
						high_index = 2;						
					}
				}

				// QUALITY_720P
				if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P))
				{
					CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);					
					ResolutionWidthMap[1] = camcorderProfile.videoFrameWidth;
					ResolutionHeightMap[1] = camcorderProfile.videoFrameHeight;
					VideoBitRateMap[1] = camcorderProfile.videoBitRate;
					
					if(camcorderProfile.videoFrameWidth <= mOptimalPreviewSize.width && camcorderProfile.videoFrameHeight <= mOptimalPreviewSize.height)
					{
						if(high_index < 1)
						{
							mSupportResolution[1] = 1;
							mid_index = 1;
						}
						else						
							mSupportResolution[1] = 0;
					}
				}

				// QUALITY_480P
				if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
				{
					CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
					ResolutionWidthMap[0] = camcorderProfile.videoFrameWidth;
					ResolutionHeightMap[0] = camcorderProfile.videoFrameHeight;
					VideoBitRateMap[0] = camcorderProfile.videoBitRate;
					
					if(camcorderProfile.videoFrameWidth <= mOptimalPreviewSize.width && camcorderProfile.videoFrameHeight <= mOptimalPreviewSize.height)
					{
						if(high_index < 0 && mid_index < 1)
						{
							mSupportResolution[0] = 1;
						}
						else						
							mSupportResolution[0] = 0;
					}
				}
			}

			if(mSupportISO == null)
			{
				// Auto ISO is marked 1 from the start. Each of 100 to 1600 becomes 0 only if the
				// camera lists it, and its exact string is kept in ISOMap so it can be sent back
				// unchanged.
				mSupportISO = new byte[] {1, -1, -1, -1, -1, -1};				
				String ISO_Parameter = parameters.flatten();
				String[] ISO_Parameter_Split = ISO_Parameter.split(";");				

				for(int i = 0; i < ISO_Parameter_Split.length; i++)
				{
					ISO_Parameter_Split[i] = ISO_Parameter_Split[i].toLowerCase();

					// Search ISO
					if(ISO_Parameter_Split[i].contains("iso") && ISO_Parameter_Split[i].contains("-values"))
					{
						// For an entry such as "a-iso-values=auto,100", the key becomes "a-iso"
						// and the list after "=" is split on commas.
						int equal_index = ISO_Parameter_Split[i].indexOf("=");
						mISOTag = ISO_Parameter_Split[i].substring(0, equal_index);
						mISOTag = mISOTag.substring(0, mISOTag.indexOf("-values"));

						ISO_Parameter_Split[i] = ISO_Parameter_Split[i].substring(equal_index + 1);						
						String[] ISO_buffer_split = ISO_Parameter_Split[i].split(",");

						if(ISO_buffer_split.length > 0)
						{
							for(int j = 0; j < ISO_buffer_split.length; j++)
							{
								if(ISO_buffer_split[j].contains("auto"))
								{
									ISOMap[0] = ISO_buffer_split[j];
									mSupportISO[0] = 1;

								}
								else if(isISOValue(ISO_buffer_split[j], "100"))
								{
									ISOMap[1] = ISO_buffer_split[j];
									mSupportISO[1] = 0;
								}
								else if(isISOValue(ISO_buffer_split[j], "200"))
								{
									ISOMap[2] = ISO_buffer_split[j];
									mSupportISO[2] = 0;
								}
								else if(isISOValue(ISO_buffer_split[j], "400"))
								{
									ISOMap[3] = ISO_buffer_split[j];
									mSupportISO[3] = 0;
								}
								else if(isISOValue(ISO_buffer_split[j], "800"))
								{
									ISOMap[4] = ISO_buffer_split[j];
									mSupportISO[4] = 0;
								}
								else if(isISOValue(ISO_buffer_split[j], "1600"))
								{
									ISOMap[5] = ISO_buffer_split[j];
									mSupportISO[5] = 0;
								}
							}
						}

						// Only the first entry that matches is parsed.
						break;
					}
				}
			}

			if(mSupportFPS == null)
				mSupportFPS = new byte[] {-1, -1, -1, 1, 0};

			mCamera.setParameters(parameters);

			// The GL thread of the view is started before its surface texture is used as the
			// preview target.
			mSurfaceView.startGLThread();
			mCamera.setPreviewTexture(mSurfaceView.getSurfaceTexture());

			mCamera.startPreview();
		}
		catch (Exception e)
		{
			// Any failure while opening or setting up the camera is reported through the listener
			// instead of being thrown.
			mListener.onError();
		}
	}

	/**
	 * Returns the largest-area size that fits the view in either orientation, and keeps the first
	 * one found on a tie. Example: for a 1080x1920 view, 1920x1080 fits when rotated. Returns null
	 * for an empty list or when nothing fits.
	 */
	private Size getOptimalPreviewSize(List<Size> sizes, int w, int h)
	{
		Size optimalSize = null;
		
		for(Size size : sizes)
		{
			if((size.width <= w && size.height <= h) || (size.height <= w && size.width <= h))
			{
				if(optimalSize == null)
					optimalSize = size;
				else
				{
					int area = optimalSize.width * optimalSize.height;
					int tmp_area = size.width * size.height;
					
					if(tmp_area > area)
						optimalSize = size;
				}
			}
		}

		return optimalSize;
	}

	private void releaseCamera()
	{
		if(mCamera != null)
		{
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;	
		}
	}
	
    @Override
	public void setFPS(int fps)
	{
		// fps and iso are indexes into FPSMap and ISOMap.
		mVideoQuality.VideoFrameRate = FPSMap[fps];
	}

	@Override
	public void setISO(int iso)
	{
		mVideoQuality.ISO = ISOMap[iso];
		
		try
		{			
			// With no known ISO key the value is only stored in the video quality; otherwise it is
			// sent to the camera at once, and any error from the camera is ignored.
			if(mISOTag != null)
			{
				Parameters parameters = mCamera.getParameters();
				
				parameters.set(mISOTag, mVideoQuality.ISO);
							
				mCamera.setParameters(parameters);
			}
		}
		catch(Exception e)
		{
			
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{		
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{			
			// Because mLastFocusTime is set to 0 below, the 2000 ms wait applies only after a
			// recording start or stop has stamped it.
			if(mCamera != null && (mLastFocusTime == 0 || (System.currentTimeMillis() - mLastFocusTime) > 2000))
			{
				mTimeHandler.removeMessages(Remove_Focus_View);
				mCamera.cancelAutoFocus();
				
				mLastFocusTime = 0;
				
				float drawable_x = event.getX();
				float drawable_y = event.getY();
				// The drawn square is in view pixels around the touch point; the camera areas
				// below use the camera's -1000..1000 space instead.
				float drawable_half_size = mFocusAreaSize / 2; 
				
				Rect draw_focus_area = new Rect((int)(drawable_x - drawable_half_size), (int)(drawable_y - drawable_half_size), (int)(drawable_x + drawable_half_size), (int)(drawable_y + drawable_half_size));
				
				Rect focus_area = calculateTapArea(event.getX(), event.getY(), 1f);
				Rect metering_area = calculateTapArea(event.getX(), event.getY(), 1.5f);
	
				Parameters parameters = mCamera.getParameters();
	
				// Focus and metering areas are set only if the camera supports focus areas, but
				// the focus square is drawn either way.
				if(parameters != null && parameters.getMaxNumFocusAreas() > 0)
				{
					parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
								
					List<Camera.Area> focus_list = new ArrayList<Camera.Area>();
					// 1000 is the area weight, and each list holds a single area.
					Camera.Area focus_area_camera_area = new Camera.Area(focus_area, 1000);
					
					focus_list.add(focus_area_camera_area);
					parameters.setFocusAreas(focus_list);
	
					if(mIsMeteringAreaSupported)
					{				
						List<Camera.Area> metering_list = new ArrayList<Camera.Area>();
						Camera.Area metering_area_camera_area = new Camera.Area(metering_area, 1000);
						
						metering_list.add(metering_area_camera_area);
						parameters.setMeteringAreas(metering_list);
					}
	
					mCamera.setParameters(parameters);
					mCamera.autoFocus(VideoRecording_API18.this);
				}

				mDrawingFocusView.setHaveTouch(true, draw_focus_area);
				mDrawingFocusView.invalidate();
				
				Message main_message = new Message();
		        main_message.what = Remove_Focus_View;
		        // The focus square is hidden after 1000 ms through the time handler.
		        mTimeHandler.sendMessageDelayed(main_message, 1000);
			}
		}
		
		// Returning false leaves the touch event unconsumed.
		return false;
	}
	
	/**
     * Convert touch position x:y to {@link Camera.Area} position -1000:-1000 to 1000:1000.
     */
    private Rect calculateTapArea(float x, float y, float coefficient)
    {
        // Maps the tap onto the camera's -1000..1000 area space. Example: a 1000 px wide view,
        // x=500 and size 200 give left -100 and right 100. At x=0 the left edge is clamped to
        // -1000 and the box moves to -1000..-800. At x=1000 the right edge is clamped, so the box
        // shrinks to 900..1000.
        int area_size = Float.valueOf(mFocusAreaSize * coefficient).intValue();

        int left_bound = (int)(x / mSurfaceView.getWidth() * 2000 - 1000);
        int top_bound = (int)(y / mSurfaceView.getHeight() * 2000 - 1000);
        
        int transfer_left_bound = clamp(left_bound - area_size / 2, -1000, 1000);
        int transfer_right_bound = clamp(transfer_left_bound + area_size, -1000, 1000);
        
        int transfer_top_bound = clamp(top_bound - area_size / 2, -1000, 1000);
        int transfer_bottom_bound = clamp(transfer_top_bound + area_size, -1000, 1000);
        
        return new Rect(transfer_left_bound, transfer_top_bound, transfer_right_bound, transfer_bottom_bound);
    }

	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{		
		// Runs after a tap-triggered autoFocus. It puts back the default focus mode and clears the
		// tap areas, so the camera goes back to its own focusing.
		Parameters parameters = mCamera.getParameters();
		
		if(parameters.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
		{
			parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}
		else
		{
			parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
		}
		
		parameters.setFocusAreas(null);
		
		if(mIsMeteringAreaSupported)
			parameters.setMeteringAreas(null);            
		
		mCamera.setParameters(parameters);
	}

	private boolean isISOValue(String value, String iso)
	{
		// Compares digits only, so "iso100" and "100" both match "100", and "auto" never matches.
		return value.replaceAll("[^0-9]", "").equals(iso);
	}

	/**
	 * Pins x to the range [min, max], both ends included.
	 */
	private int clamp(int x, int min, int max)
    {
        if (x > max)
            return max;
        else 
        	if (x < min)
		        return min;
        
	    return x;
	}
}
