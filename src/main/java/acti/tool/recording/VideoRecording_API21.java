/*
 * Drives a camera through the camera2 API and shows its frames on a TextureView; while recording,
 * it also feeds them to an AvcEncoder surface. startPreview picks a preview size and fills the
 * resolution, frame-rate and ISO support tables, then opens the camera. onOpened calls
 * createBuilder, its onConfigured calls updatePreview, and that starts the repeating request.
 * startRecording and stopRecording flip mIsRecording and rebuild the session so the encoder
 * surface is added or dropped. Touches become autofocus regions in sensor coordinates. The capture
 * callback watches display rotation and posts Set_Transform to mTimeHandler when it changes.
 */
package acti.tool.recording;

import acti.com.util.JUtil;
import acti.tool.listener.RecordingInfoListener;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Range;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.zendeza.connection.Transfer;

import java.util.ArrayList;
import java.util.List;

public class VideoRecording_API21 extends VideoRecordingBase implements View.OnTouchListener {
    /**
     * Set in onOpened; createBuilder and updatePreview do nothing while it is null.
     */
    private CameraDevice mCameraDevice;
    /**
     * Replaced on every createBuilder call; setISO and onTouch change this builder and then
     * resubmit it through updatePreview.
     */
    private CaptureRequest.Builder mPreviewBuilder;
    private CameraCaptureSession mPreviewSession;
    private Surface mPreviewSurface;
    private Size mPreviewSize;

    private WindowManager mWindowManager;
    /**
     * Starts at -1, which matches no Surface rotation, so the first capture always sees a change
     * and posts Set_Transform.
     */
    private int mLastDisplayRotation;

    /**
     * Holds the sensor's whole active pixel array from startPreview; onTouch maps view coordinates
     * into this rectangle.
     */
    private Rect mFocusAreaRect;
    private AvcEncoder mAvcEncoder;
    private HandlerThread mBackgroundThread;

    public VideoRecording_API21(Context context, TextureView textureView, Transfer transfer, RecordingInfoListener listener) {
        mContext = context;
        mTextureView = textureView;
        mListener = listener;
        mTransfer = transfer;

        // Preferences file whose name mentions H.264 SPS and PPS; this class only opens it, and
        // what reads or writes it is elsewhere.
        mSettings = mContext.getSharedPreferences("Acti_H264_SPS_And_PPS_Info", 0);
        mVideoQuality = new VideoQuality();

        // initialize default value
        mVideoQuality.VideoSource = 2;
        mVideoQuality.OutputFormat = 1;
        mVideoQuality.VideoEncoder = 2;

        mCameraOrientationEventListener = new CameraOrientationEventListener(mContext, SensorManager.SENSOR_DELAY_NORMAL);
        mTimeHandler = new TimeHandler();

        // -1 here is the "no rotation seen yet" marker described on the field.
        mLastDisplayRotation = -1;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        mTextureView.setOnTouchListener(this);
        // The focus square is 100 dp converted to pixels, capped at 200; at a density factor of 3
        // that gives 300, so 200 is used.
        mFocusAreaSize = JUtil.dip2px(mContext, 100);
        if (mFocusAreaSize > 200)
            mFocusAreaSize = 200;
    }

    @Override
    public void setISO(int index) {
        // Only stores the value; ISOMap[0] is never written to a request, here or in
        // createBuilder.
        mVideoQuality.ISO = ISOMap[index];

        // The value goes into mPreviewBuilder and the repeating request is resubmitted; each new
        // builder made by createBuilder gets the value again.
        if (index != 0) {
            if (mPreviewBuilder != null && mVideoQuality.ISO != null) {
                mPreviewBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, Integer.valueOf(mVideoQuality.ISO));
                if (mPreviewSession != null)
                    updatePreview();
            }
        }
    }

    @Override
    public void startPreview() {
        super.startPreview();

        try {
            CameraManager cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            // mCameraFrontBack is used as an index into the list of camera ids, so it must be
            // below the number of cameras.
            String camera = cameraManager.getCameraIdList()[mCameraFrontBack];
            CameraCharacteristics info = cameraManager.getCameraCharacteristics(camera);
            StreamConfigurationMap configurationMap = info.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // Reset so the size chosen by an earlier call is not reused if the view size changed.
            mPreviewSize = null;

            int width = mTextureView.getWidth();
            int height = mTextureView.getHeight();

            Size sizes[] = configurationMap.getOutputSizes(SurfaceTexture.class);
            boolean haveP_720_480 = false;
            boolean haveP_640_480 = false;

            // Keeps the largest-area output size that fits the view in either orientation, and
            // notes whether 640x480 and 720x480 are offered. With a 1080x1920 view, 1920x1080 fits
            // through the second test (1080 <= 1080 and 1920 <= 1920).
            for (int i = 0; i < sizes.length; i++) {
                if (sizes[i].getWidth() <= width && sizes[i].getHeight() <= height || sizes[i].getHeight() <= width && sizes[i].getWidth() <= height) {
                    if (mPreviewSize == null) {
                        mPreviewSize = sizes[i];
                    } else {
                        int areaA = mPreviewSize.getWidth() * mPreviewSize.getHeight();
                        int areaB = sizes[i].getWidth() * sizes[i].getHeight();

                        if (areaB > areaA)
                            mPreviewSize = sizes[i];
                    }
                }
                if (sizes[i].getWidth() == 640 && sizes[i].getHeight() == 480)
                    haveP_640_480 = true;
                else if (sizes[i].getWidth() == 720 && sizes[i].getHeight() == 480)
                    haveP_720_480 = true;
            }

            // Saved for onTouch, which scales touch points into this array.
            Rect rect = info.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            mFocusAreaRect = rect;

            // Built only once per object. Each slot, from 4 (2160p) down to 0 (640x480), stays -1
            // if unused, becomes 1 for the largest size that fits the preview, and becomes 0 for a
            // smaller size that also fits. The profile sizes and bit rates are written into the
            // shared maps.
            if (mSupportResolution == null) {
                mSupportResolution = new byte[]{-1, -1, -1, -1, -1};

                int choiceMode = -1;

                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P)) {
                    CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_2160P);

                    ResolutionWidthMap[0 + 4] = camcorderProfile.videoFrameWidth;
                    ResolutionHeightMap[0 + 4] = camcorderProfile.videoFrameHeight;
                    VideoBitRateMap[0 + 4] = 6000000;

                    // choiceMode remembers the highest slot marked 1. Because slots are tested
                    // from high to low, "choiceMode < k" holds only when no larger size fit.
                    if (camcorderProfile.videoFrameWidth <= mPreviewSize.getWidth() && camcorderProfile.videoFrameHeight <= mPreviewSize.getHeight()) {
                        mSupportResolution[0 + 4] = 1;
                        choiceMode = 0 + 4;
                    }
                }

                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
                    CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);

                    ResolutionWidthMap[0 + 3] = camcorderProfile.videoFrameWidth;
                    ResolutionHeightMap[0 + 3] = camcorderProfile.videoFrameHeight;
                    VideoBitRateMap[0 + 3] = 6000000;

                    if (camcorderProfile.videoFrameWidth <= mPreviewSize.getWidth() && camcorderProfile.videoFrameHeight <= mPreviewSize.getHeight()) {
                        // With a 1920x1080 preview, 2160p fails the size test and 1080p passes, so
                        // slot 3 = 1 and choiceMode = 3. Then 720p passes but 3 is not below 2, so
                        // slot 2 = 0.
                        if (choiceMode < 0 + 3) {
                            mSupportResolution[0 + 3] = 1;
                            choiceMode = 0 + 3;
                        } else {
                            mSupportResolution[0 + 3] = 0;
                        }
                    }
                }

                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
                    CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);

                    ResolutionWidthMap[0 + 2] = camcorderProfile.videoFrameWidth;
                    ResolutionHeightMap[0 + 2] = camcorderProfile.videoFrameHeight;
                    VideoBitRateMap[0 + 2] = 4000000;

                    if (camcorderProfile.videoFrameWidth <= mPreviewSize.getWidth() && camcorderProfile.videoFrameHeight <= mPreviewSize.getHeight()) {
                        if (choiceMode < 0 + 2) {
                            mSupportResolution[0 + 2] = 1;
                            choiceMode = 0 + 2;
                        } else {
                            mSupportResolution[0 + 2] = 0;
                        }
                    }
                }

                // The two 480-line slots use fixed sizes rather than profile sizes, and each is
                // filled only if the camera lists that exact output size.
                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
                    if (haveP_720_480) {
                        ResolutionWidthMap[0 + 1] = 720;
                        ResolutionHeightMap[0 + 1] = 480;
                        VideoBitRateMap[0 + 1] = 2000000;

                        if (ResolutionWidthMap[0 + 1] <= mPreviewSize.getWidth() && ResolutionHeightMap[0 + 1] <= mPreviewSize.getHeight()) {
                            if (choiceMode < 0 + 1) {
                                mSupportResolution[0 + 1] = 1;
                                choiceMode = 0 + 1;
                            } else {
                                mSupportResolution[0 + 1] = 0;
                            }
                        }
                    }

                    if (haveP_640_480) {
                        ResolutionWidthMap[0] = 640;
                        ResolutionHeightMap[0] = 480;
                        VideoBitRateMap[0] = 2000000;

                        if (ResolutionWidthMap[0] <= mPreviewSize.getWidth() && ResolutionHeightMap[0] <= mPreviewSize.getHeight()) {
                            // choiceMode is below 0 only when no larger slot fit, so 640x480 is
                            // marked 1 only as the last choice. No later slot reads choiceMode, so
                            // it is not updated here.
                            if (choiceMode < 0) {
                                mSupportResolution[0] = 1;
                            } else {
                                mSupportResolution[0] = 0;
                            }
                        }
                    }
                }
            }

            if (mSupportFPS == null) {
                // A fixed table, not read from the camera.
                mSupportFPS = new byte[]{-1, -1, -1, 1, 0};
            }

            if (mSupportISO == null) {
                // Slot 0 is always 1. Slots 1 to 5 become 1 when the sensor's sensitivity range
                // contains 100, 200, 400, 800 or 1600; a range of 50 to 800 marks slots 1 to 4 and
                // leaves slot 5 at -1.
                mSupportISO = new byte[]{1, -1, -1, -1, -1, -1};

                Range option = info.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                if (option != null) {
                    if (option.contains(100))
                        mSupportISO[1] = 1;
                    if (option.contains(200))
                        mSupportISO[2] = 1;
                    if (option.contains(400))
                        mSupportISO[3] = 1;
                    if (option.contains(800))
                        mSupportISO[4] = 1;
                    if (option.contains(1600))
                        mSupportISO[5] = 1;
                }
            }

            // With a null handler, the state callbacks run on the calling thread's looper.
            cameraManager.openCamera(camera, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // Storing the device before createBuilder matters, because createBuilder
                    // returns early while mCameraDevice is null.
                    mCameraDevice = camera;
                    createBuilder();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {

                }

                @Override
                public void onError(CameraDevice camera, int error) {

                }
            }, null);
        } catch (Exception e) {
        }
    }

    @Override
    protected void setTransform() {
        // Rotates the view content about its centre against the display rotation and scales it by
        // the view's aspect ratio. For a 1080x1920 view at ROTATION_90, it turns 270 degrees and
        // scales by 0.5625 horizontally and about 1.78 vertically, so the rotated image fills the
        // view. ROTATION_0 and the initial -1 leave the identity matrix.
        Matrix matrix = new Matrix();

        switch (mLastDisplayRotation) {
            case Surface.ROTATION_0:
                break;
            case Surface.ROTATION_90: {
                float centerX = (float) (mTextureView.getWidth() / 2.0);
                float centerY = (float) (mTextureView.getHeight() / 2.0);

                double scaleX = ((double) mTextureView.getWidth()) / mTextureView.getHeight();
                double scaleY = ((double) mTextureView.getHeight()) / mTextureView.getWidth();

                matrix.postRotate(270, centerX, centerY);
                matrix.postScale((float) ((1.0 * scaleX)), (float) (1.0 * scaleY), centerX, centerY);
                break;
            }
            case Surface.ROTATION_180:
                matrix.postRotate(180, mTextureView.getWidth() / 2, mTextureView.getHeight() / 2);
                break;
            case Surface.ROTATION_270: {
                float centerX = (float) (mTextureView.getWidth() / 2.0);
                float centerY = (float) (mTextureView.getHeight() / 2.0);

                double scaleX = ((double) mTextureView.getWidth()) / mTextureView.getHeight();
                double scaleY = ((double) mTextureView.getHeight()) / mTextureView.getWidth();

                matrix.postRotate(90, centerX, centerY);
                matrix.postScale((float) (1.0 * scaleX), (float) (1.0 * scaleY), centerX, centerY);
                break;
            }
        }

        mTextureView.setTransform(matrix);
    }

    private void createBuilder() {
        // Called from onOpened and again on each recording toggle; it returns quietly if the
        // device or the texture is not ready yet.
        if (mCameraDevice == null || !mTextureView.isAvailable())
            return;

        final SurfaceTexture texture = mTextureView.getSurfaceTexture();
        if (texture == null)
            return;

        // Detaches the surfaces from the old builder before the surface is released and replaced
        // below.
        stopCaptureRequest();

        // While recording, the preview buffer takes the encoder's resolution, so both targets get
        // frames of the same size.
        if (mIsRecording)
            texture.setDefaultBufferSize(mVideoQuality.ResX, mVideoQuality.ResY);
        else
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());

        if (mPreviewSurface != null)
            mPreviewSurface.release();
        mPreviewSurface = new Surface(texture);

        // Every surface added as a target below must also be in this list, because a camera2
        // request may only target outputs configured in its session.
        final List<Surface> mList = new ArrayList<Surface>();
        if (mIsRecording)
            mList.add(mAvcEncoder.getSurface());

        mList.add(mPreviewSurface);

        try {
            // The record template is used for preview too, so the same builder serves both states.
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            if (mVideoQuality.ISO != null && !mVideoQuality.ISO.equals(ISOMap[0]))
                mPreviewBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, Integer.valueOf(mVideoQuality.ISO));

            if (mIsRecording)
                mPreviewBuilder.addTarget(mAvcEncoder.getSurface());

            mPreviewBuilder.addTarget(mPreviewSurface);
            // Creating a new session closes the device's previous session. A null handler runs
            // these callbacks on the calling thread's looper.
            mCameraDevice.createCaptureSession(mList, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mPreviewSession = session;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {

                }
            }, null);
        } catch (Exception e) {
        }
    }

    private void updatePreview() {
        if (mCameraDevice == null)
            return;

        // Capture callbacks run on one background thread, started on first use and quit when the
        // preview stops.
        if (mBackgroundThread == null) {
            mBackgroundThread = new HandlerThread("CameraPreview");
            mBackgroundThread.start();
        }

        // A new Handler is made on each call, but it wraps the same thread's looper.
        Handler mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

        try {
            // setRepeatingRequest replaces any earlier repeating request on this session, which is
            // how builder changes from setISO and onTouch take effect.
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                    // Runs on the background thread for every frame. It reads the display rotation
                    // and posts only on a change, so the transform is not recomputed each frame.
                    int rotation = mWindowManager.getDefaultDisplay().getRotation();
                    if (rotation != mLastDisplayRotation) {
                        mLastDisplayRotation = rotation;

                        Message msg = new Message();
                        msg.what = Set_Transform;
                        mTimeHandler.sendMessage(msg);
                    }
                }
            }, mBackgroundHandler);

        } catch (Exception e) {
        }
    }

    /**
     * Only removes targets from the current builder; the running session is not stopped here.
     */
    private void stopCaptureRequest() {
        if (mPreviewBuilder != null) {
            mPreviewBuilder.removeTarget(mPreviewSurface);

            if (mAvcEncoder != null)
                mPreviewBuilder.removeTarget(mAvcEncoder.getSurface());
        }
    }

    @Override
    public void stopPreview() {
        // Targets are dropped first, then the device is closed, then the callback thread is quit
        // once its queued work is done. Setting the thread to null lets the next updatePreview
        // start a fresh one.
        stopCaptureRequest();

        if (mCameraDevice != null) {
            mCameraDevice.close();
        }

        if (mBackgroundThread != null) {
            mBackgroundThread.quitSafely();
            mBackgroundThread = null;
        }

        super.stopPreview();
    }

    @Override
    public void startRecording() {
        // onRecordingLock and onRecordingUnlock bracket the switch so the listener knows when a
        // change is under way.
        super.startRecording();

        mDuration = 0;

        mListener.onRecordingLock();

        mIsRecording = true;

        // The encoder must exist and mIsRecording must be true before createBuilder runs, because
        // createBuilder reads mAvcEncoder.getSurface() when recording.
        mAvcEncoder = new AvcEncoder(mVideoQuality.ResX, mVideoQuality.ResY,
                mVideoQuality.VideoFrameRate, mVideoQuality.VideoEncodingBitRate, mTransfer, this, true);
        mAvcEncoder.start();

        createBuilder();

        // Starts the Counting_Time messages on mTimeHandler; stopRecording removes them.
        Message msg = new Message();
        msg.what = Counting_Time;
        mTimeHandler.sendMessage(msg);

        mListener.onRecordingUnlock();
    }

    @Override
    public void stopRecording() {
        super.stopRecording();

        mListener.onRecordingLock();

        if (mTimeHandler != null)
            mTimeHandler.removeMessages(Counting_Time);

        // Clearing the flag before createBuilder builds the new session without the encoder
        // surface. Only then is the encoder closed and set to null.
        mIsRecording = false;

        createBuilder();

        mAvcEncoder.close();
        mAvcEncoder = null;

        mListener.onRecordingUnlock();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch cancels the pending hide of the focus marker; a new one is posted
                // below.
                mTimeHandler.removeMessages(Remove_Focus_View);

                // Set by startPreview; without it there is no camera to focus yet.
                if (mFocusAreaRect == null)
                    break;

                float touchX = motionEvent.getX();
                float touchY = motionEvent.getY();
                // The marker is a square of mFocusAreaSize view pixels centred on the touch.
                mDrawingFocusView.setHaveTouch(true, new Rect((int) (touchX - mFocusAreaSize / 2), (int) (touchY - mFocusAreaSize / 2),
                        (int) (touchX + mFocusAreaSize / 2), (int) (touchY + mFocusAreaSize / 2)));
                mDrawingFocusView.invalidate();

                int width = mFocusAreaRect.right - mFocusAreaRect.left;
                int height = mFocusAreaRect.bottom - mFocusAreaRect.top;

                // Maps the touch proportionally into the active array. With an array of
                // 0,0,4000,3000, a 1000x750 view and a touch at (500,375), the focus point is
                // (2000,1500). A size of 200 then gives a region from 1900,1400 to 2100,1600.
                int focusX = (int) ((motionEvent.getX() / mTextureView.getWidth()) * width + mFocusAreaRect.left);
                int focusY = (int) ((motionEvent.getY() / mTextureView.getHeight()) * height + mFocusAreaRect.top);
                // Clamping keeps the region inside the array. Near the right edge, focusX 4000
                // gives areaX 3900 and areaX1 4000, so the region narrows to 100.
                int areaX = clamp((focusX - mFocusAreaSize / 2), mFocusAreaRect.left, mFocusAreaRect.right);
                int areaX1 = clamp(areaX + mFocusAreaSize, mFocusAreaRect.left, mFocusAreaRect.right);
                int areaY = clamp((focusY - mFocusAreaSize / 2), mFocusAreaRect.top, mFocusAreaRect.bottom);
                int areaY1 = clamp(areaY + mFocusAreaSize, mFocusAreaRect.top, mFocusAreaRect.bottom);
                Rect areaRect = new Rect(areaX, areaY, areaX1, areaY1);
                MeteringRectangle[] meteringRectangles = new MeteringRectangle[1];
                // The weight is 1.5 times the square size, for example 300 for a size of 200.
                meteringRectangles[0] = new MeteringRectangle(areaRect, (int) (mFocusAreaSize * 1.5f));

                // Below Android M the camera permission is granted at install time; from M on, it
                // is checked at run time before the session is used.
                if (mPreviewBuilder != null && mPreviewSession != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRectangles);
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                    try {
                        mPreviewSession.capture(mPreviewBuilder.build(), null, null);
                    } catch (Exception e) {
                    }
                    // Set back to IDLE so the repeating request resubmitted by updatePreview does
                    // not keep triggering focus, while it keeps the new regions.
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                    updatePreview();

                    Message msg = new Message();
                    msg.what = Remove_Focus_View;
                    // Hides the focus marker after one second unless another touch arrives first.
                    mTimeHandler.sendMessageDelayed(msg, 1000);
                }
                break;
        }

        // Returning false leaves the touch unconsumed, so the view's other touch handling still
        // runs.
        return false;
    }

    /**
     * Bounds x to the range min to max. It assumes min is not above max, which holds for the
     * active array edges.
     */
    private int clamp(int x, int min, int max) {
        if (x < min)
            return min;
        if (x > max)
            return max;
        return x;
    }
}
