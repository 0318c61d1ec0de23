/*
 * Records H.264 video from the legacy Camera API by feeding preview frames to an AvcEncoder that
 * is built with the given Transfer. startPreview opens the camera, shows the preview on the
 * SurfaceView and, the first time, probes the device's resolutions, ISO values and frame rates
 * into the inherited capability arrays. startRecording needs an open camera: it resizes the
 * preview to the chosen resolution, hooks the per-frame callback and starts the timer.
 * stopRecording undoes those steps in reverse. A touch on the surface triggers tap-to-focus and
 * metering plus a focus square, which onAutoFocus and a delayed handler message then revert.
 */
package acti.tool.recording;

import acti.com.util.JUtil;
import acti.tool.listener.RecordingInfoListener;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder.OutputFormat;
import android.media.MediaRecorder.VideoEncoder;
import android.media.MediaRecorder.VideoSource;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.zendeza.connection.Transfer;

import java.util.ArrayList;
import java.util.List;

public class VideoRecording_API16 extends VideoRecordingBase implements View.OnTouchListener, Camera.AutoFocusCallback,Camera.PreviewCallback
{
    /**
     * Exists only between startRecording and stopRecording. onPreviewFrame feeds it each frame.
     */
    private AvcEncoder mAvcEncoder;
    /**
     * Preview size picked for the surface in createCamera. It is null when no supported size fits.
     */
    private Camera.Size mOptimalPreviewSize;
    /**
     * Camera parameter key used for ISO, found by parsing the flattened parameters. It stays null
     * when no ISO list is advertised, and setISO then leaves the camera untouched.
     */
    private String mISOTag;
    /**
     * Zero means taps are not throttled. A non-zero time blocks taps for 2000 ms after it, and it
     * is set only when recording starts or stops.
     */
    private long mLastFocusTime;
    private boolean mIsMeteringAreaSupported;

    /** public API
     * start preview, stop preview, start recording, stop recording, setFPS, setISO
     *
     * constructor
     */
    public VideoRecording_API16(Context context, SurfaceView surfaceView, Transfer transfer, RecordingInfoListener listener)
    {
        mContext = context;
        mLastFocusTime=0;
        mIsRecording = false;
        mSettings = context.getSharedPreferences("Acti_H264_SPS_And_PPS_Info", 0);
        mSurfaceView= surfaceView;
        mSurfaceView.setOnTouchListener(this);
        mTransfer = transfer;
        mListener = listener;
        mVideoQuality = new VideoQuality();
        mVideoQuality.VideoSource = VideoSource.CAMERA;
        mVideoQuality.OutputFormat = OutputFormat.THREE_GPP;
        mVideoQuality.VideoEncoder = VideoEncoder.H264;

        mTimeHandler = new TimeHandler();
        mISOTag = null;

        // Building the listener computes the initial mDegree, which createCamera applies.
        mCameraOrientationEventListener = new CameraOrientationEventListener(mContext, SensorManager.SENSOR_DELAY_NORMAL);
        // Whatever JUtil.dip2px returns for 100 is capped at 200, which bounds the focus
        // rectangles built from it.
        mFocusAreaSize = JUtil.dip2px(mContext,100);

        if(mFocusAreaSize > 200)
        {
            mFocusAreaSize = 200;
        }
    }

    @Override
    public void startPreview()
    {
        /** create camera and start preview */
        createCamera();

        super.startPreview();
    }

    @Override
    public void stopPreview()
    {
        super.stopPreview();

        /** release camera */
        releaseCamera();
    }

    @Override
    public void startRecording()
    {
        super.startRecording();

        // The listener is locked at the start and unlocked at the end, bracketing the whole
        // recording setup.
        mListener.onRecordingLock();
        mDuration = 0;
        mIsRecording = true;

        // The preview is stopped before the callback is attached and the preview size is changed.
        // The preview is then restarted with the new size.
        mCamera.stopPreview();
        // The encoder takes the resolution, frame rate and bitrate previously copied into
        // mVideoQuality by setResolution and setFPS. With no setResolution call, these are
        // whatever values VideoQuality starts with.
        mAvcEncoder = new AvcEncoder(mVideoQuality.ResX,mVideoQuality.ResY,mVideoQuality.VideoFrameRate,mVideoQuality.VideoEncodingBitRate,mTransfer, this, false);
        mAvcEncoder.start();
        mCamera.setPreviewCallback(this);

        Camera.Parameters params = mCamera.getParameters();
        // The preview is set to the encoder's dimensions so every frame handed to offerEncoder
        // matches the encoder size.
        params.setPreviewSize(mVideoQuality.ResX, mVideoQuality.ResY);
        mCamera.setParameters(params);
        mCamera.startPreview();

        // Taps within two seconds after recording starts are ignored by onTouch.
        mLastFocusTime = System.currentTimeMillis();

        Message message = new Message();
        message.what = Counting_Time;
        // The first tick is sent immediately, so the listener sees 00:00:01 right away. Later
        // ticks come every second.
        mTimeHandler.sendMessage(message);

        mListener.onRecordingUnlock();
    }

    @Override
    public void stopRecording()
    {
        super.stopRecording();

        mListener.onRecordingLock();
        mCamera.stopPreview();
        // The callback is detached before close so no further frame is offered to the closed
        // encoder.
        mCamera.setPreviewCallback(null);
        mAvcEncoder.close();
        Camera.Parameters params = mCamera.getParameters();
        // This restores the preview size chosen in createCamera, when one was found.
        if(mOptimalPreviewSize != null)
        {
            params.setPreviewSize(mOptimalPreviewSize.width, mOptimalPreviewSize.height);
        }
        mCamera.setParameters(params);
        mCamera.startPreview();

        if(mTimeHandler != null)
        {
            // This stops the clock. mDuration keeps its final count for getEndRecordingTime.
            mTimeHandler.removeMessages(Counting_Time);
        }

        mIsRecording = false;

        mLastFocusTime = System.currentTimeMillis();

        mListener.onRecordingUnlock();
    }

    private void createCamera()
    {
        try
        {
            // An existing camera is reused. Only after releaseCamera nulls the field is a new one
            // opened with Camera.open.
            if(mCamera == null)
            {
                mCamera = Camera.open();
            }
            mCamera.setDisplayOrientation(mDegree);

            Camera.Parameters params = mCamera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            // Continuous video focus is preferred. onAutoFocus restores the same choice after a
            // tap-to-focus.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            else
            {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            // Remembered so that onTouch and onAutoFocus set or clear metering areas only when the
            // camera supports them.
            if(params.getMaxNumMeteringAreas() > 0)
            {
                mIsMeteringAreaSupported = true;
            }
            else
            {
                mIsMeteringAreaSupported = false;
            }

            // If the surface is not laid out yet (width or height 0), no size fits, so the preview
            // size and the resolution probe are both skipped.
            mOptimalPreviewSize = getOptimalPreviewSize(params.getSupportedPreviewSizes(),mSurfaceView.getWidth(),mSurfaceView.getHeight());

            if(mOptimalPreviewSize != null)
            {
                params.setPreviewSize(mOptimalPreviewSize.width,mOptimalPreviewSize.height);
            }

            // Capabilities are computed once a preview size is found and kept across preview restarts. 1 marks the largest
            // profile that fits the preview, 0 a smaller one that fits, and -1 one that is
            // unavailable. Slot 3 always stays -1.
            if(mSupportResolution == null && mOptimalPreviewSize != null)
            {
                // Example: with a 1280x720 preview, a 1920x1080 1080P profile does not fit. The
                // 720P profile fits with quality still -1, so slot 1 becomes 1 and quality becomes
                // 1. The 480P profile fits but quality is not below 0, so slot 0 becomes 0.
                mSupportResolution = new byte[] {-1,-1,-1,-1};
                int quality = -1;
                if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P))
                {
                    CamcorderProfile cameraProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
                    ResolutionWidthMap[2] = cameraProfile.videoFrameWidth;
                    ResolutionHeightMap[2] = cameraProfile.videoFrameHeight;
                    VideoBitRateMap[2] = cameraProfile.videoBitRate;
                    if(cameraProfile.videoFrameWidth <= mOptimalPreviewSize.width && cameraProfile.videoFrameHeight <= mOptimalPreviewSize.height)
                    {
                        quality = 2;
                        mSupportResolution[2] = 1;
                    }
                }

                if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P))
                {
                    CamcorderProfile cameraProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
                    ResolutionWidthMap[1] = cameraProfile.videoFrameWidth;
                    ResolutionHeightMap[1] = cameraProfile.videoFrameHeight;
                    VideoBitRateMap[1] = cameraProfile.videoBitRate;
                    if(cameraProfile.videoFrameWidth <= mOptimalPreviewSize.width && cameraProfile.videoFrameHeight <= mOptimalPreviewSize.height)
                    {
                        if(quality < 1)
                        {
                            quality = 1;
                            mSupportResolution[1] = 1;
                        }
                        else
                        {
                            mSupportResolution[1] = 0;
                        }
                    }
                }

                if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
                {
                    CamcorderProfile cameraProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
                    ResolutionWidthMap[0] = cameraProfile.videoFrameWidth;
                    ResolutionHeightMap[0] = cameraProfile.videoFrameHeight;
                    VideoBitRateMap[0] = cameraProfile.videoBitRate;
                    if(cameraProfile.videoFrameWidth <= mOptimalPreviewSize.width && cameraProfile.videoFrameHeight <= mOptimalPreviewSize.height)
                    {
                        if(quality < 0)
                        {
                            mSupportResolution[0] = 1;
                        }
                        else
                        {
                            mSupportResolution[0] = 0;
                        }
                    }
                }
            }

            // Probed once. Slot 0 (auto) starts as supported, and each other level becomes 0 when
            // the camera lists a matching value.
            if(mSupportISO == null)
            {
                mSupportISO = new byte[] {1,-1,-1,-1,-1,-1};
                String v = params.flatten();
                String[] s = v.split(";");
                for (int i=0;i<s.length;++i)
                {
                    String p = s[i].toLowerCase();
                    String [] sv;
                    if (p.contains("iso") && p.contains("-values"))
                    {
                        // For an entry such as "iso-values=auto,iso100,iso400", the tag becomes
                        // "iso", ISOMap[1] becomes "iso100" and ISOMap[3] becomes "iso400".
                        int n = p.indexOf("=");
                        mISOTag = p.substring(0, n);
                        mISOTag = mISOTag.substring(0, mISOTag.indexOf("-values"));
                        String values = p.substring(n+1);
                        sv = values.split(",");
                        if (sv.length > 0)
                        {
                            for(int k=0;k<sv.length;k++)
                            {
                                // Values are matched by substring in this order, and each value
                                // fills at most one slot.
                                if(sv[k].contains("auto"))
                                {
                                    ISOMap[0]= sv[k];
                                    mSupportISO[0] = 1;
                                }
                                else if(sv[k].contains("100"))
                                {
                                    ISOMap[1]= sv[k];
                                    mSupportISO[1] = 0;
                                }
                                else if(sv[k].contains("200"))
                                {
                                    ISOMap[2]=sv[k];
                                    mSupportISO[2] = 0;
                                }
                                else if(sv[k].contains("400"))
                                {
                                    ISOMap[3]=sv[k];
                                    mSupportISO[3] = 0;
                                }
                                else if(sv[k].contains("800"))
                                {
                                    ISOMap[4]=sv[k];
                                    mSupportISO[4] = 0;
                                }
                                else if(sv[k].contains("1600"))
                                {
                                    ISOMap[5]=sv[k];
                                    mSupportISO[5] = 0;
                                }
                            }
                        }
                        // Only the first key containing both "iso" and "-values" is used.
                        break;
                    }
                }
            }

            if(mSupportFPS == null)
            {
                // Fixed, not probed: slot 3 (15 fps) is marked 1, slot 4 (30 fps) 0, and the lower
                // rates -1.
                mSupportFPS = new byte[] {-1,-1,-1,1,0};
            }

            mCamera.setParameters(params);
            // The surface holder must be attached before startPreview for frames to be shown.
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            mCamera.startPreview();
        }
        catch (Exception e)
        {
            // Any failure, including a camera that cannot be opened, is reported only through
            // onError. mCamera may then be null or partly configured.
            mListener.onError();
        }
    }

    /**
     * Returns the largest-area size that fits the view in either orientation, or null for an empty
     * list or when nothing fits.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h)
    {
        Camera.Size optimalSize = null;

        for (Camera.Size size : sizes)
        {
            // The swapped test accepts landscape sizes on a portrait view. For example, 1920x1080
            // fits a 1080x1920 view through the second clause.
            if ((size.width <= w && size.height <= h)
                    ||(size.height <= w && size.width <= h))
            {
                if (optimalSize == null || (size.width*size.height) > (optimalSize.width * optimalSize.height))
                {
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
            // Nulling the field lets the next createCamera open a fresh camera.
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void setFPS(int index)
    {
        mVideoQuality.VideoFrameRate= FPSMap[index];
    }

    @Override
    public void setISO(int index)
    {
        // The choice is stored even when no ISO tag exists. Any camera exception while applying it
        // is ignored.
        mVideoQuality.ISO = ISOMap[index];
        try
        {
            if (mISOTag !=null)
            {
                Camera.Parameters param =mCamera.getParameters();
                param.set(mISOTag, mVideoQuality.ISO);
                mCamera.setParameters(param);
            }
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Only ACTION_DOWN is handled, and only outside the two-second window after recording
        // starts or stops. Handling a tap clears that window.
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if(mLastFocusTime != 0)
            {
                if(System.currentTimeMillis() - mLastFocusTime <= 2000)
                {
                    return false;
                }
            }

            // Cancelling the pending clear and any running focus lets a new tap restart both
            // cleanly.
            mTimeHandler.removeMessages(Remove_Focus_View);
            mCamera.cancelAutoFocus();
            mLastFocusTime = 0;
            float x = event.getX();
            float y = event.getY();
            // outRect is in view pixels and only drives the drawn square. The focus and metering
            // areas use the camera's -1000 to 1000 space.
            float rectAreaSize = mFocusAreaSize/2;

            Rect outRect= new Rect((int)(x-rectAreaSize),(int)(y- rectAreaSize),(int)(x+ rectAreaSize),(int)(y+ rectAreaSize));
            Rect focusRect = calculateTapArea(event.getX(), event.getY(), 1f);
            // The metering area is 1.5 times the focus area.
            Rect meteringRect = calculateTapArea(event.getX(), event.getY(), 1.5f);

            Camera.Parameters param = mCamera.getParameters();
            // Focus areas are set only when the camera supports them and AUTO focus mode. The
            // focus square is drawn either way.
            if(param != null && param.getMaxNumFocusAreas() > 0 && param.getSupportedFocusModes() != null
                    && param.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
            {
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                List<Camera.Area> focusListArea = new ArrayList<Camera.Area>();
                focusListArea.add(new Camera.Area(focusRect, 1000));
                param.setFocusAreas(focusListArea);

                if(mIsMeteringAreaSupported)
                {
                    List<Camera.Area> meteringListArea = new ArrayList<Camera.Area>();
                    meteringListArea.add(new Camera.Area(meteringRect, 1000));
                    param.setMeteringAreas(meteringListArea);
                }

                mCamera.setParameters(param);
                mCamera.autoFocus(this);
            }

            mDrawingFocusView.setHaveTouch(true, outRect);
            mDrawingFocusView.invalidate();

            Message message = new Message();
            message.what = Remove_Focus_View;
            // The square is removed one second after the tap.
            mTimeHandler.sendMessageDelayed(message,1000);
        }
        // The event is not consumed, so other touch handling still receives it.
        return false;
    }

//    1--------------| (left,top)
//                   |
//                   |
//                   |
//                   -----------------2 (right,bottom)

    private Rect calculateTapArea(float x, float y, float coefficient)
    {
        // tapAreaSize is mFocusAreaSize scaled by coefficient, so 200 with 1.5 gives 300.
        int tapAreaSize = Float.valueOf(mFocusAreaSize * coefficient).intValue();
        // View pixels are mapped to -1000 to 1000. For example, x = 750 on a 1000-pixel-wide view
        // gives 500.
        int viewX = (int)((x / mSurfaceView.getWidth()) * 2000 - 1000);
        int viewY = (int)((y / mSurfaceView.getHeight()) * 2000 - 1000);
        // The display rotation is undone so the point is in sensor coordinates.
        int degree = ((mDegree % 360) + 360) % 360;
        // Example at 90 degrees: the point (500, -200) becomes left = -200, top = -500.
        int left = degree == 90 ? viewY : degree == 180 ? -viewX : degree == 270 ? -viewY : viewX;
        int top = degree == 90 ? -viewX : degree == 180 ? -viewY : degree == 270 ? viewX : viewY;

        // Each edge is clamped, so areas near a border shrink. For example, left 950 with size 200
        // gives left1 850 and right1 1050 clamped to 1000.
        int left1 = clamp(left - tapAreaSize / 2, -1000, 1000);
        int right1 = clamp(left1 + tapAreaSize, -1000, 1000);
        int top1 = clamp(top - tapAreaSize / 2, -1000, 1000);
        int bottom1 = clamp(top1 + tapAreaSize, -1000, 1000);

        return new Rect(left1, top1, right1, bottom1);
    }

    private int clamp(int x, int min, int max)
    {
        if(x > max)
            return max;
        if(x < min)
            return min;
        return x;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera)
    {
        // Runs whether or not focusing succeeded. It returns to the continuous or auto mode chosen
        // in createCamera and drops the tap areas.
        Camera.Parameters params = mCamera.getParameters();

        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
        {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        else
        {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        params.setFocusAreas(null);
        if(mIsMeteringAreaSupported)
        {
            params.setMeteringAreas(null);
        }
        mCamera.setParameters(params);
    }

    @Override
    public void onPreviewFrame(byte[] buf, Camera camera)
    {
        // Called for each preview frame only while recording, because the callback is attached in
        // startRecording and removed in stopRecording.
        mAvcEncoder.offerEncoder(buf);
    }
}
