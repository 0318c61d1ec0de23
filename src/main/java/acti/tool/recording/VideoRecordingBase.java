/*
 * Holds the shared state and behaviour of a camera video recorder. It keeps index tables for ISO,
 * frame rate, resolution and bitrate, plus capability byte arrays that a subclass fills after
 * probing the device. setResolution and setFPS copy table entries into mVideoQuality, which the
 * subclass must create first. The nested orientation listener turns the display rotation or the
 * sensor angle into mDegree and mVideoRotation. TimeHandler runs the recording clock by posting
 * itself a counting message every second, and it also carries the focus-square and transform
 * messages.
 */
package acti.tool.recording;

import acti.data.struct.DataManager;
import acti.tool.listener.RecordingInfoListener;
import acti.tool.view.DrawingFocusView;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.WindowManager;

import com.zendeza.connection.Transfer;

public class VideoRecordingBase implements IVideoRecording
{
    /**
     * 299 seconds expressed in milliseconds (299 * 1000 = 299,000).
     */
    protected final int Video_Duration = 299 * 1000;
    protected final int B2_Header_Length = 44;
    /**
     * These four values are the msg.what codes that TimeHandler switches on, so they must stay
     * distinct.
     */
    protected final int Counting_Time = 0;
    protected final int Unlock_Recording_Button= 1;
    protected final int Remove_Focus_View= 2;
    protected final int Set_Transform = 3;

    protected SharedPreferences mSettings;
    protected Transfer mTransfer;
    protected Camera mCamera;
    /**
     * Whole seconds of recording. Each Counting_Time tick adds one, and getEndRecordingTime turns
     * the count into milliseconds.
     */
    protected long mDuration;
    protected boolean mIsRecording;
    protected VideoQuality mVideoQuality;
    protected SurfaceView mSurfaceView;
    protected TextureView mTextureView;
    protected TimeHandler mTimeHandler;
    protected RecordingInfoListener mListener;
    protected Context mContext;
    protected long mStartTime;

    protected final String PREF_PREFIX ="libstreaming-";
    /**
     * These five tables are indexed by the same choice index that is passed to setISO, setFPS and
     * setResolution. For example, index 2 gives 1280x720 at bitrate 0 until a subclass overwrites
     * entries with device profile values. ISOMap entries can also be replaced by the camera's own
     * value strings.
     */
    protected String[] ISOMap = {"auto","100", "200","400", "800", "1600"};
    protected int[] FPSMap = { 1,5,10,15,30 };
    protected int[] ResolutionWidthMap = { 640,720,1280,1920,3840 };
    protected int[] ResolutionHeightMap = { 480,480,720,1080,2160 };
    protected int[] VideoBitRateMap = { 0,0,0,0,0 };
    /**
     * Each array stays null until a subclass fills it, and it uses the same indexes as the tables
     * above. The getters hand back the array reference itself.
     */
    protected byte[] mSupportISO;
    protected byte[] mSupportFPS;
    protected byte[] mSupportResolution;

    protected DrawingFocusView mDrawingFocusView;
    protected int mFocusAreaSize;

    protected CameraOrientationEventListener mCameraOrientationEventListener;
    /**
     * Last rotation index (0 to 3). Comparing against it lets repeated identical orientation
     * events skip adjustCameraParam.
     */
    protected int mLastRotation;
    /**
     * mVideoRotation is a code from 0 to 3 and mDegree is 0, 90, 180 or 270 for
     * setDisplayOrientation. adjustCameraParam always sets the two together.
     */
    protected byte mVideoRotation;
    protected int mDegree;

    protected int mCameraFrontBack;

    public VideoRecordingBase()
    {

    }

    @Override
    public boolean isRecording()
    {
        return mIsRecording;
    }

    @Override
    public void setFrontBackCamera(int cameraFace)
    {
        mCameraFrontBack = cameraFace;
    }

    @Override
    public void setResolution(int index)
    {
        // There is no range check: an index of 5 or more throws ArrayIndexOutOfBoundsException,
        // and mVideoQuality must already exist.
        mVideoQuality.ResX = ResolutionWidthMap[index];
        mVideoQuality.ResY = ResolutionHeightMap[index];
        mVideoQuality.VideoEncodingBitRate = VideoBitRateMap[index];
    }

    @Override
    public void setFPS(int index)
    {
        mVideoQuality.VideoFrameRate= FPSMap[index];
    }

    @Override
    public void setISO(int index)
    {

    }

    @Override
    public byte[] getSupportFPS()
    {
        return mSupportFPS;
    }

    @Override
    public byte[] getSupportResolution()
    {
        return mSupportResolution;
    }

    @Override
    public byte[] getSupportISO()
    {
        return mSupportISO;
    }

    @Override
    public void stopRecording()
    {

    }

    @Override
    public void startPreview()
    {
        // Without an orientation sensor the listener is not enabled, so mDegree keeps the value
        // the listener's constructor computed.
        if (mCameraOrientationEventListener.canDetectOrientation())
        {
            mCameraOrientationEventListener.enable();
        }
    }

    @Override
    public void stopPreview()
    {
        if (mCameraOrientationEventListener.canDetectOrientation())
        {
            mCameraOrientationEventListener.disable();
        }
    }

    @Override
    public void startRecording()
    {
        // Wall-clock milliseconds. Subclasses call this first in their own startRecording.
        mStartTime = System.currentTimeMillis();
    }

    @Override
    public void setDrawingFocusView(DrawingFocusView drawingFocusView)
    {
        mDrawingFocusView= drawingFocusView;
    }

    public byte getVideoRotation()
    {
        return mVideoRotation;
    }

    protected long getStartRecordingTime()
    {
        return mStartTime;
    }

    protected long getEndRecordingTime()
    {
        // mDuration is in seconds. For example, a start at 10,000 ms with mDuration 5 gives 15,000
        // ms.
        return mStartTime+ (mDuration *1000);
    }

    protected long gteDuration()
    {
        return mDuration;
    }

    protected void setTransform()
    {

    }

    /**
     * Keeps the camera's display and recording rotation in step with how the device is held. It
     * writes the outer mLastRotation, mDegree and mVideoRotation fields.
     */
    protected class CameraOrientationEventListener extends OrientationEventListener
    {
        private Display display;

        public CameraOrientationEventListener(Context context, int rate)
        {
            super(context, rate);
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // Reading the display rotation here sets mDegree before the subclass first opens the
            // camera.
            display = wm.getDefaultDisplay();

            mLastRotation = display.getRotation();
            int videoIndex = mLastRotation;
            // The rotation value (0 to 3) indexes a DataManager table that yields an ActivityInfo
            // orientation constant for adjustCameraParam.
            int orientation = DataManager.getInstance().getRotationToOrientation()[videoIndex];
            adjustCameraParam(orientation);
        }

        @Override
        public void onOrientationChanged(int orientation)
        {
            int radian ;

            // When not recording, the sensor angle is ignored and the display's own rotation
            // decides. The preview is re-oriented only when that rotation changes.
            if(! isRecording())
            {
                radian = display.getRotation();
                int orientationIndex = radian;
                orientation = DataManager.getInstance().getRotationToOrientation()[orientationIndex];

                if(mLastRotation != radian)
                {
                    mLastRotation = radian;
                    adjustCameraParam(orientation);
                    if(mCamera != null)
                    {
                        mCamera.setDisplayOrientation(mDegree);
                    }
                }
            }
            else
            {
                // While recording, the raw sensor angle is bucketed into a quadrant. For example,
                // 100 gives degree 270, which gives index 3. Exactly 45, 135, 225 or 315 matches
                // no bucket and keeps the raw angle, so 45 / 90 gives index 0. An angle of -1
                // falls in the first bucket, giving 0.
                int degree = orientation;
                if(orientation > 315 || orientation < 45)
                {
                    degree = 0;
                }
                else if(orientation > 45 && orientation < 135)
                {
                    degree = 270;
                }
                else if(orientation > 135 && orientation < 225)
                {
                    degree = 180;
                }
                else if(orientation > 225 && orientation < 315)
                {
                    degree = 90;
                }

                int orientationIndex = degree / 90;
                orientation = DataManager.getInstance().getRotationToOrientation()[orientationIndex];

                // This branch only updates mDegree and mVideoRotation. setDisplayOrientation is
                // not called while recording.
                if(mLastRotation != orientationIndex)
                {
                    mLastRotation = orientationIndex;
                    adjustCameraParam(orientation);
                }
            }
        }

        /**
         * Any value other than the three listed orientations, reverse portrait included, becomes
         * 270 degrees with code 3.
         */
        private void adjustCameraParam(int orientation)
        {
            if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            {
                mDegree = 0;
                mVideoRotation = 0;
            }
            else if(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            {
                mDegree = 90;
                mVideoRotation = 1;
            }
            else if(orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
            {
                mDegree = 180;
                mVideoRotation = 2;
            }
            else
            {
                mDegree = 270;
                mVideoRotation = 3;
            }
        }
    }

    /**
     * Created without a Looper argument, so it delivers messages on the thread that constructed
     * it. It reads mListener and mDrawingFocusView, which must be set before their messages
     * arrive.
     */
    protected class TimeHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case Counting_Time:
                    // The count is incremented before formatting, so the first tick shows one
                    // second. For example, 3725 seconds gives 01:02:05. Hours are not wrapped, so
                    // 100 hours and above print three digits.
                    mDuration++;
                    long second = mDuration % 60;
                    long min = (mDuration / 60) % 60;
                    long hour = mDuration / 60 / 60;

                    String strTime = "";
                    if(hour < 10 )
                    {
                        strTime = strTime + "0"+ String.valueOf(hour)+":";
                    }
                    else
                    {
                        strTime = strTime + String.valueOf(hour)+":";
                    }

                    if(min < 10)
                    {
                        strTime = strTime + "0"+ String.valueOf(min)+":";
                    }
                    else
                    {
                        strTime = strTime + String.valueOf(min)+":";
                    }

                    if(second < 10)
                    {
                        strTime = strTime + "0"+ String.valueOf(second);
                    }
                    else
                    {
                        strTime = strTime + String.valueOf(second);
                    }

                    mListener.onRecordingTimeChange(strTime);

                    // Re-posting one second later keeps the clock running until Counting_Time
                    // messages are removed.
                    Message message = new Message();
                    message.what = Counting_Time;
                    mTimeHandler.sendMessageDelayed(message, 1000);

                    break;

                case Unlock_Recording_Button:
                    mListener.onRecordingUnlock();
                    break;

                case Remove_Focus_View:
                    // An empty rectangle together with the false flag clears the focus square
                    // drawn on touch.
                    mDrawingFocusView.setHaveTouch(false, new Rect(0, 0, 0, 0));
                    mDrawingFocusView.invalidate();
                    break;

                case Set_Transform:
                    // The base setTransform does nothing, so this message only has an effect when
                    // a subclass overrides it.
                    setTransform();
                    break;
            }
        }
    }
}
