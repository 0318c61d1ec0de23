/*
 * Drives a camera recording that a transfer object sends to a host given by account, password, IP
 * and HTTP port, with on-screen controls for camera facing, ISO, frame rate, resolution and audio.
 * onCreate builds the connection parameters, either from the source named by the "SourceId" extra
 * or from the site login, and hands them to a PushVideoTransfer together with the preview views
 * and this activity as listener, then takes the video and PCM recorders from it. Preview starts in
 * onSurfaceCreated once the active preview view is shown, and each start reconciles the saved
 * option indexes with the camera's supported-option tables. Transfer callbacks post messages to
 * MyHandler, which toggles the connection banner or stops recording with an error dialog, while
 * lock and unlock callbacks gate the record button. Option indexes and the audio flag persist in
 * shared preferences, and open-dialog flags survive activity recreation through the instance
 * state.
 */
package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.PushVideoTransferParameter;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.tool.listener.DialogNegativeListener;
import acti.tool.listener.DialogPositiveListener;
import acti.tool.listener.RecordingInfoListener;
import acti.tool.listener.TransferStatusListener;
import acti.tool.recording.IVideoRecording;
import acti.tool.recording.PCMRecording;
import acti.tool.recording.SurfaceView;
import acti.tool.view.DrawingFocusView;
import acti.tool.view.VideoDetailDialog;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.connection.PushVideoTransfer;
import com.zendeza.connection.Transfer;

/**
 * The activity is its own listener for every button, for both preview surface types and for the
 * permission result, and it is passed into the transfer parameters as the recording-info and
 * transfer-status listener.
 */
public class PushVideo extends JActivity implements View.OnClickListener, TextureView.SurfaceTextureListener, RecordingInfoListener, DialogNegativeListener, DialogPositiveListener, DialogInterface.OnClickListener, TransferStatusListener, SurfaceHolder.Callback, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Holds the audio flag and the three option indexes, read in onCreate and written back in
     * onDestroy.
     */
    private SharedPreferences mSettings;
    private ImageView mSwitchCamera;
    private ImageView mISO;
    private ImageView mFPS;
    private ImageView mResolution;
    private ImageView mAudio;
    private ImageView mStartRecording;
    private ImageView mClose;
    private RelativeLayout mToolFrame;
    private RelativeLayout mRecordingFrame;
    private RelativeLayout mTitleFrame;
    private RelativeLayout mConnectionStatusFrame;
    private LinearLayout mISOFrame;
    private LinearLayout mFPSFrame;
    private LinearLayout mResolutionFrame;
    private DrawingFocusView mDrawingFocusView;
    /**
     * Requested audio state; forced to false whenever RECORD_AUDIO is not granted, so the PCM
     * recorder is only switched on with permission.
     */
    private boolean mIsAudio;
    private boolean mIsDisconnect;
    /**
     * Which option panel is open; tapping the same tool button a second time sets it back to None,
     * and back press closes an open panel before leaving.
     */
    private ToolStatus mToolStatus;
    private TextView mRecordingTime;
    private VideoDetail mVideoDetail;
    private VideoDetailDialog mVideoDetailDialog;
    /**
     * Each show flag is true while its dialog is up and is cleared by that dialog's button
     * listener; they are saved so onRestoreInstanceState can reopen the same dialogs.
     */
    private boolean mIsShowVideoDetail;
    private boolean mIsShowDisconnetDialog;
    private boolean mIsShowSizeDialog;
    private boolean mIsShowErrorDialog;
    /**
     * Positions into the item arrays below and the same number is passed to the recorder setters;
     * -1 is the preference default meaning no choice yet, resolved in onSurfaceCreated.
     */
    private int mISOIndex;
    private int mFPSIndex;
    private int mResolutionIndex;
    /**
     * Fixed sizes set in initShow: six ISO items, five FPS items and five resolution items; the
     * recorder's support byte arrays are walked against these arrays entry by entry.
     */
    private ImageView [] mISOItem;
    private ImageView [] mFPSItem;
    private ImageView [] mResolutionItem;
    private Transfer mPushVideoTransfer;
    /**
     * False between onRecordingLock and onRecordingUnlock; while false the record button does
     * nothing and a transfer disconnect is rechecked once per second instead of failing at once.
     */
    private boolean mCanRecording;
    /**
     * Created in onCreate on the activity's thread; transfer callbacks route their view changes
     * through it as messages instead of touching views directly.
     */
    private MyHandler mMyHandler;
    private PCMRecording mPCMRecording;
    private IVideoRecording mVideoRecording;
    /**
     * Camera.CameraInfo facing constant; across pause and resume it is kept in the activity's
     * intent extras.
     */
    private int mCameraFrontBack;
    private TextureView mTextureView;
    private SurfaceView mSurfaceView;
    /**
     * Set on every onPause; allows onSurfaceCreated to restart the preview even when the preview
     * view is not reported as shown.
     */
    private boolean resetCamera;
    /**
     * The first three ids are matched in onPositiveClick; ids 3 to 6 are message codes handled by
     * MyHandler.
     */
    private final int Disconnect_Dialog_ID = 0;
    private final int Error_Dialog_ID = 1;
    private final int Error_Size_Not_Enough_ID = 2;
    private final int Error_Push_Video_Fail = 3;
    private final int Check_Can_Recording = 4;
    private final int Connection_Status_Visible = 5;
    private final int Connection_Status_Invisible = 6;
    /**
     * The four strings shown in the video detail dialog, kept so the dialog can be refilled after
     * recreation.
     */
    private class VideoDetail{
        String duration;
        String creator;
        String startTime;
        String endTime;
    }
    private enum ToolStatus {
        ISO, FPS, Resolution, None
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_video);
        // Starts unlocked so the record button works until the recorder reports a lock.
        mCanRecording = true;
        resetCamera = false;
        // Without a DataManager instance the activity finishes before any recorder or handler is
        // created, which is why later callbacks check those fields for null.
        if(DataManager.isInstanceNull()) {
            finish();
        }else {
            mToolStatus = ToolStatus.None;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Index defaults of -1 mean no saved choice; audio defaults to on.
            mSettings = getSharedPreferences("Acti_Push_Video_Camera_Setting",MODE_PRIVATE);
            mIsAudio = mSettings.getBoolean("mIsAudio",true);
            mISOIndex = mSettings.getInt("mISOIndex",-1);
            mFPSIndex = mSettings.getInt("mFPSIndex",-1);
            mResolutionIndex = mSettings.getInt("mResolutionIndex",-1);
            mIsDisconnect = false;
            mCameraFrontBack = Camera.CameraInfo.CAMERA_FACING_BACK;
            // Views must be looked up before the parameters are built, because the texture view,
            // surface view and focus view are handed to the transfer and recorder below.
            initShow();
            SitesListData mSitesListData = DataManager.getInstance().getSitesListData();
            // With no site list the whole activity stack is cleared and the main screen is
            // started; no transfer is created on this path, so mVideoRecording stays null.
            if(mSitesListData==null){
                AppManager.removeAllActivityStack();
                Intent mIntent = new Intent(this, MainMobileClientActivity.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mIntent);
            }else {
                String account = null; String password = null; String ip = null;String httpPort = null;
                // A "SourceId" extra selects that source's credentials and address; otherwise the
                // site's login account, password, host and port are used.
                if(getIntent().getStringExtra("SourceId")!=null) {
                    Source source = DataManager.getInstance().getSource(getIntent().getStringExtra("SourceId"));
                    account = source.getAccount();
                    password = source.getPassword();
                    ip = source.getIP();
                    httpPort = source.getHTTPPort();
                }else{
                    account = mSitesListData.LoginAccount;
                    password = mSitesListData.LoginPassword;
                    ip = mSitesListData.LoginHost;
                    httpPort = mSitesListData.LoginPort;
                }
                PushVideoTransferParameter pushVideoTransferParameter = new PushVideoTransferParameter();
                pushVideoTransferParameter.account = account;
                pushVideoTransferParameter.password = password;
                pushVideoTransferParameter.ip = ip;
                pushVideoTransferParameter.httpPort = httpPort;
                // The connect timeout always comes from the site list, whichever credentials were
                // chosen.
                pushVideoTransferParameter.connectTimeOut = mSitesListData.TimeoutValue;
                pushVideoTransferParameter.uuid = DataManager.getInstance().getUUID();
                pushVideoTransferParameter.textureView = mTextureView;
                pushVideoTransferParameter.surfaceView = mSurfaceView;
                pushVideoTransferParameter.context = this;
                pushVideoTransferParameter.recordingInfoListener = this;
                pushVideoTransferParameter.transferStatusListener = this;
                pushVideoTransferParameter.isOldPushVideoServer = DataManager.getInstance().getSitesListData().isOldPushVideoServer;
                pushVideoTransferParameter.GPSAttribute = DataManager.getInstance().getMobileLocation();
                // The field is typed as Transfer, so it is cast back to PushVideoTransfer to reach
                // its video and PCM recorders.
                mPushVideoTransfer = new PushVideoTransfer(pushVideoTransferParameter);
                mVideoRecording = ((PushVideoTransfer)mPushVideoTransfer).getVideoRecording();
                mVideoRecording.setDrawingFocusView(mDrawingFocusView);
                mPCMRecording = ((PushVideoTransfer)mPushVideoTransfer).getPCMRecording();
                mMyHandler = new MyHandler();
                // On Android M and later, a missing grant for any one of the four permissions
                // requests all four at once with request code 0; the answer arrives in
                // onRequestPermissionsResult.
                if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                }
            }
        }
    }

    /**
     * The item array order defines each index: ISO 0 is auto, then 100 to 1600; FPS 0 to 4 run
     * from 1 to 30; resolution 0 to 4 run from 640x480 up to 4K. Below M the SurfaceView callback
     * is used and the TextureView hidden, otherwise the reverse, which matters because
     * onSurfaceCreated only starts preview when the active view is shown.
     */
    private void initShow() {
        mISOItem = new ImageView[6];
        mFPSItem = new ImageView[5];
        mResolutionItem = new ImageView[5];
        mSwitchCamera = (ImageView)findViewById(R.id.switch_camera);
        mTextureView = (TextureView) findViewById(R.id.texture);
        mSurfaceView = (SurfaceView) findViewById(R.id.surface);
        mToolFrame = (RelativeLayout)findViewById(R.id.tool_frame);
        mRecordingFrame = (RelativeLayout)findViewById(R.id.recording_frame);
        mConnectionStatusFrame = (RelativeLayout)findViewById(R.id.connrection_status_frame);
        mStartRecording = (ImageView)findViewById(R.id.start_recording);
        mISOFrame = (LinearLayout)findViewById(R.id.iso_frmae);
        mFPSFrame = (LinearLayout)findViewById(R.id.fps_frmae);
        mResolutionFrame = (LinearLayout)findViewById(R.id.resolution_frame);
        mISO = (ImageView)findViewById(R.id.iso);
        mFPS = (ImageView)findViewById(R.id.fps);
        mResolution = (ImageView)findViewById(R.id.resolution);
        mAudio = (ImageView)findViewById(R.id.audio);
        mClose = (ImageView)findViewById(R.id.close);
        mISOItem[0] = (ImageView)findViewById(R.id.iso_auto);
        mISOItem[1] = (ImageView)findViewById(R.id.iso_100);
        mISOItem[2] = (ImageView)findViewById(R.id.iso_200);
        mISOItem[3] = (ImageView)findViewById(R.id.iso_400);
        mISOItem[4] = (ImageView)findViewById(R.id.iso_800);
        mISOItem[5] = (ImageView)findViewById(R.id.iso_1600);
        mFPSItem[0] = (ImageView)findViewById(R.id.fps_1);
        mFPSItem[1] = (ImageView)findViewById(R.id.fps_5);
        mFPSItem[2] = (ImageView)findViewById(R.id.fps_10);
        mFPSItem[3] = (ImageView)findViewById(R.id.fps_15);
        mFPSItem[4] = (ImageView)findViewById(R.id.fps_30);
        mResolutionItem[0] = (ImageView)findViewById(R.id.resolution_sd_640x480);
        mResolutionItem[1] = (ImageView)findViewById(R.id.resolution_sd);
        mResolutionItem[2] = (ImageView)findViewById(R.id.resolution_hd);
        mResolutionItem[3] = (ImageView)findViewById(R.id.resolution_fhd);
        mResolutionItem[4] = (ImageView)findViewById(R.id.resolution_4k);
        mRecordingTime = (TextView)findViewById(R.id.recording_time);
        mTitleFrame = (RelativeLayout) findViewById(R.id.title_frame);
        mDrawingFocusView = (DrawingFocusView)findViewById(R.id.focus_view);
        mVideoDetailDialog  = new VideoDetailDialog(this,this,null);
        mSwitchCamera.setOnClickListener(this);
        // The switch button is hidden unless both a back and a front camera exist.
        if(!(DataManager.getInstance().hasBackFacingCamera() && DataManager.getInstance().hasFrontFacingCamera())){
            mSwitchCamera.setVisibility(View.GONE);
        }
        mISO.setOnClickListener(this);
        for(int i = 0 ; i < mISOItem.length;i++) {
            mISOItem[i].setOnClickListener(this);
        }
        mFPS.setOnClickListener(this);
        for(int i = 0 ; i < mFPSItem.length;i++) {
            mFPSItem[i].setOnClickListener(this);
        }
        mResolution.setOnClickListener(this);
        for (int i = 0;i<mResolutionItem.length;i++){
            mResolutionItem[i].setOnClickListener(this);
        }
        mAudio.setOnClickListener(this);
        mStartRecording.setOnClickListener(this);
        mClose.setOnClickListener(this);
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mSurfaceView.getHolder().addCallback(this);
            mTextureView.setVisibility(View.GONE);
        }else {
            mTextureView.setSurfaceTextureListener(this);
            mSurfaceView.setVisibility(View.GONE);
        }
        // The audio icon reflects the saved flag before any permission check has run.
        if(mIsAudio){
            mAudio.setImageResource(R.drawable.audio_on_2x_land);
        }else{
            mAudio.setImageResource(R.drawable.audio_off_2x_land);
        }
    }

    /**
     * Runs after onCreate, so the dialogs and detail dialog it reopens already exist; the error
     * dialog takes precedence over the size dialog, while the disconnect dialog is reopened
     * independently.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mIsDisconnect = savedInstanceState.getBoolean("mIsDisconnect",false);
        mIsShowVideoDetail = savedInstanceState.getBoolean("mIsShowVideoDetail",false);
        mIsShowDisconnetDialog = savedInstanceState.getBoolean("mIsShowDisconnetDialog",false);
        mIsShowErrorDialog = savedInstanceState.getBoolean("mIsShowErrorDialog",false);
        mIsShowSizeDialog = savedInstanceState.getBoolean("mIsShowSizeDialog",false);
        if(mIsShowVideoDetail){
            mVideoDetail = new VideoDetail();
            mVideoDetail.creator = savedInstanceState.getString("Creator");
            mVideoDetail.startTime = savedInstanceState.getString("StartTime");
            mVideoDetail.endTime = savedInstanceState.getString("EndTime");
            mVideoDetail.duration = savedInstanceState.getString("Duration");
            // Only creator, duration and start and end times are kept, so the last two fields are
            // filled with empty strings.
            mVideoDetailDialog.setData(mVideoDetail.creator,mVideoDetail.duration,mVideoDetail.startTime,mVideoDetail.endTime,"","");
            mVideoDetailDialog.show();
        }
        if(mIsShowDisconnetDialog)
            onDisconnect();
        if(mIsShowErrorDialog)
            onError();
        else if(mIsShowSizeDialog)
            onSizeNotEnough();
    }

    /**
     * The detail strings are written only when the detail flag is set, matching the condition
     * under which they are read back on restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("mIsDisconnect",mIsDisconnect);
        outState.putBoolean("mIsShowVideoDetail",mIsShowVideoDetail);
        outState.putBoolean("mIsShowDisconnetDialog",mIsShowDisconnetDialog);
        outState.putBoolean("mIsShowErrorDialog",mIsShowErrorDialog);
        outState.putBoolean("mIsShowSizeDialog",mIsShowSizeDialog);
        if(mIsShowVideoDetail){
            outState.putString("Creator",mVideoDetail.creator);
            outState.putString("Duration",mVideoDetail.duration);
            outState.putString("StartTime",mVideoDetail.startTime);
            outState.putString("EndTime",mVideoDetail.endTime);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Preferences are written under the same DataManager check that guarded loading them in
     * onCreate, and commit writes them synchronously before the transfer is shut down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(!DataManager.isInstanceNull()) {
            SharedPreferences.Editor settingEditor = mSettings.edit();
            settingEditor.putBoolean("mIsAudio",mIsAudio);
            settingEditor.putInt("mISOIndex",mISOIndex);
            settingEditor.putInt("mFPSIndex",mFPSIndex);
            settingEditor.putInt("mResolutionIndex",mResolutionIndex);
            settingEditor.commit();
        }
        // The transfer is null when onCreate returned early, so exit is only called when one was
        // built.
        if(mPushVideoTransfer!=null)
            mPushVideoTransfer.exit();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    /**
     * Runs on the thread it was created on, so banner changes and error dialogs posted from
     * transfer callbacks are applied there.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Polls once per second while recording is locked; once unlocked it stops a
                // still-running recording and shows the failure dialog, and does nothing if
                // recording has already stopped.
                case Check_Can_Recording:
                    if(mCanRecording) {
                        if (mVideoRecording.isRecording()) {
                            stopRecording();
                            handleError(getString(R.string.push_video_fail),null);
                        }
                    }else{
                        // Recording is locked; check again in a second
                        Message tempMsg = new Message();
                        tempMsg.what = Check_Can_Recording;
                        mMyHandler.sendMessageDelayed(tempMsg,1000);
                    }
                    break;
                case Connection_Status_Visible:
                    mConnectionStatusFrame.setVisibility(View.VISIBLE);
                    break;
                case Connection_Status_Invisible:
                    mConnectionStatusFrame.setVisibility(View.INVISIBLE);
                    break;
                // Sent for a disconnect that arrives while unlocked; acts only if recording is
                // still running, so it does nothing once recording has stopped.
                case Error_Push_Video_Fail:
                    if(mVideoRecording.isRecording()) {
                        stopRecording();
                        handleError(getString(R.string.push_video_fail),null);
                    }
                    break;
            }
        }
    }

    /**
     * Locks the orientation to the current display rotation, using DataManager's table indexed by
     * Display.getRotation() (0 to 3), so the stream does not rotate mid-recording. It also closes
     * any open option panel and hides the close button and tool frame while the stop icon is
     * shown.
     */
    private void startRecording(){
        setRequestedOrientation(DataManager.getInstance().getRotationToOrientation()[getWindowManager().getDefaultDisplay().getRotation()]);
        mClose.setVisibility(View.GONE);
        mToolStatus = ToolStatus.None;
        Log.e("sam","startRecording");
        mPushVideoTransfer.startTransfer();
        Log.e("sam","setImageResource");
        mStartRecording.setImageResource(R.drawable.stop_land_2x);
        mToolFrame.setVisibility(View.GONE);
        disableAllSetting();
        mTitleFrame.setVisibility(View.VISIBLE);


    }
    /**
     * Releases the orientation lock back to the sensor and restores the controls that
     * startRecording hid, clearing the elapsed time text.
     */
    private void stopRecording(){
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        mTitleFrame.setVisibility(View.GONE);
        mPushVideoTransfer.stopTransfer();
        mRecordingTime.setText("");
        mStartRecording.setImageResource(R.drawable.recording_land_2x);
        mClose.setVisibility(View.VISIBLE);
        mToolFrame.setVisibility(View.VISIBLE);
        mRecordingFrame.setVisibility(View.VISIBLE);
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // While locked the tap is ignored; otherwise the button toggles on the recorder's current
        // state.
        if(id == R.id.start_recording) {
            if(mCanRecording) {
                if (!mVideoRecording.isRecording()) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        } else if(id == R.id.switch_camera){
            disableAllSetting();
            onSurfaceDestroyed();
            if(mCameraFrontBack == Camera.CameraInfo.CAMERA_FACING_BACK){
                mCameraFrontBack = Camera.CameraInfo.CAMERA_FACING_FRONT;
            }else{
                mCameraFrontBack = Camera.CameraInfo.CAMERA_FACING_BACK;
            }
            onSurfaceCreated();
        }else if(id == R.id.iso){
            disableAllSetting();
            if(mToolStatus!=ToolStatus.ISO) {
                mToolStatus = ToolStatus.ISO;
                mISO.setImageResource(R.drawable.iso_press_land_2x);
                mISOFrame.setVisibility(View.VISIBLE);
            }else{
                mToolStatus = ToolStatus.None;
            }
        }else if(id == R.id.fps){
            disableAllSetting();
            if(mToolStatus!=ToolStatus.FPS) {
                mToolStatus = ToolStatus.FPS;
                mFPS.setImageResource(R.drawable.fps_press_land_2x);
                mFPSFrame.setVisibility(View.VISIBLE);
            }else{
                mToolStatus = ToolStatus.None;
            }
        }else if(id == R.id.resolution){
            disableAllSetting();
            if(mToolStatus!=ToolStatus.Resolution) {
                mToolStatus = ToolStatus.Resolution;
                mResolution.setImageResource(R.drawable.resize_press_land_2x);
                mResolutionFrame.setVisibility(View.VISIBLE);
            }else{
                mToolStatus = ToolStatus.None;
            }
        }else if(id == R.id.audio){
            disableAllSetting();
            mToolStatus = ToolStatus.None;
            mIsAudio = !mIsAudio;
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED) {
                mPCMRecording.setPCMRecording(mIsAudio);
            }else {
                mPCMRecording.setPCMRecording(false);
                mIsAudio = false;
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO},0);
                }
            }
            if(mIsAudio){
                mAudio.setImageResource(R.drawable.audio_on_2x_land);
            }else{
                mAudio.setImageResource(R.drawable.audio_off_2x_land);
            }
        }else if(id == R.id.close){
            finish();
        }else if(id == R.id.iso_auto){
            setISOItemStatus(0);
        }else if(id == R.id.iso_100){
            setISOItemStatus(1);
        }else if(id == R.id.iso_200){
            setISOItemStatus(2);
        }else if(id == R.id.iso_400){
            setISOItemStatus(3);
        }else if(id == R.id.iso_800){
            setISOItemStatus(4);
        }else if(id == R.id.iso_1600){
            setISOItemStatus(5);
        }else if(id == R.id.fps_1){
            setFPSItemStatus(0);
        }else if(id == R.id.fps_5){
            setFPSItemStatus(1);
        }else if(id == R.id.fps_10){
            setFPSItemStatus(2);
        }else if(id == R.id.fps_15){
            setFPSItemStatus(3);
        }else if(id == R.id.fps_30){
            setFPSItemStatus(4);
        }else if(id == R.id.resolution_sd_640x480){
            setResolutionStatus(0);
        }else if(id == R.id.resolution_sd){
            setResolutionStatus(1);
        }else if(id == R.id.resolution_hd){
            setResolutionStatus(2);
        }else if(id == R.id.resolution_fhd){
            setResolutionStatus(3);
        }else if(id == R.id.resolution_4k){
            setResolutionStatus(4);
        }
    }

    /**
     * Precondition: mResolutionIndex must already be a valid position, since the old item is
     * un-highlighted before the new one is stored; onSurfaceCreated raises negative indexes to 0
     * before its first call.
     */
    private void setResolutionStatus(int i) {
        mResolutionItem[mResolutionIndex].setBackgroundResource(R.drawable.list_long_bg_land_2x);
        mResolutionIndex = i;
        mResolutionItem[mResolutionIndex].setBackgroundResource(R.drawable.list_long_bg_press_land_2x);
        mVideoRecording.setResolution(mResolutionIndex);
    }

    /**
     * Same pattern as the resolution setter: clear the old highlight, store the index, highlight
     * it and push it to the recorder.
     */
    private void setFPSItemStatus(int i) {
        mFPSItem[mFPSIndex].setBackgroundResource(R.drawable.list_bg_2x);
        mFPSIndex = i;
        mFPSItem[mFPSIndex].setBackgroundResource(R.drawable.list_bg_press_2x);
        mVideoRecording.setFPS(mFPSIndex);
    }

    /**
     * Needs a valid mISOIndex on entry for the same reason as the other two setters.
     */
    private void setISOItemStatus(int i) {
        mISOItem[mISOIndex].setBackgroundResource(R.drawable.list_bg_2x);
        mISOIndex = i;
        mISOItem[mISOIndex].setBackgroundResource(R.drawable.list_bg_press_2x);
        mVideoRecording.setISO(mISOIndex);
    }

    /**
     * Resets every tool icon and hides every panel but leaves mToolStatus unchanged; callers set
     * it themselves.
     */
    private void disableAllSetting() {
        mISO.setImageResource(R.drawable.iso_land_2x);
        mISOFrame.setVisibility(View.GONE);
        mFPS.setImageResource(R.drawable.fps_land_2x);
        mFPSFrame.setVisibility(View.GONE);
        mResolution.setImageResource(R.drawable.resize_land_2x);
        mResolutionFrame .setVisibility(View.GONE);
    }

    @Override
    public void onRecordingTimeChange(String duration) {
        mRecordingTime.setText(duration);
    }

    /**
     * A positive answer on the disconnect dialog restarts recording, while the error and low-space
     * dialogs close the activity.
     */
    @Override
    public void onPositiveClick(int id) {
        if(id == Disconnect_Dialog_ID){
            startRecording();
        }else if(id == Error_Dialog_ID || id == Error_Size_Not_Enough_ID){
            finish();
        }
    }

    /**
     * The flag is set before the dialog is shown so a save during display records it; the dialog's
     * button clears it.
     */
    @Override
    public void onError() {
        mIsShowErrorDialog = true;
        handleError(getString(R.string.error_happen), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mIsShowErrorDialog = false;
            }
        });
    }
    @Override
    public void onNegativeClick(int id) {

    }

    /**
     * Disables the button and the gate together, so neither taps nor onTransferDisconnect end a
     * recording while locked.
     */
    @Override
    public void onRecordingLock() {
        mStartRecording.setEnabled(false);
        mCanRecording = false;
    }

    @Override
    public void onRecordingUnlock() {
        mStartRecording.setEnabled(true);
        mCanRecording = true;
    }

    /**
     * Clears the detail flag so a later save no longer stores the detail strings.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        mIsShowVideoDetail = false;
    }

    @Override
    public void onSizeNotEnough() {
        mIsShowSizeDialog = true;
        handleError(getString(R.string.memory_not_enough), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mIsShowSizeDialog = false;
            }
        });
    }

    /**
     * Both dialog buttons only clear the flag, so either choice dismisses the dialog without
     * changing recording.
     */
    public  void onDisconnect(){
        mIsShowDisconnetDialog = true;
        handleError(getString(R.string.InvalidSiteNumberSizeWarningTitle),"The network is weak , system will switch to offline recording", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                mIsShowDisconnetDialog = false;
            }
        }, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                mIsShowDisconnetDialog = false;
            }
        });
    }

    /**
     * While recording, back only stops recording (and only when unlocked), never leaving the
     * screen; otherwise an open panel is closed first and only a second press performs the default
     * back action.
     */
    @Override
    public void onBackPressed() {
        if(mVideoRecording.isRecording()){
            if(mCanRecording)
                stopRecording();
        }else {
            if (mToolStatus != ToolStatus.None) {
                mToolStatus = ToolStatus.None;
                disableAllSetting();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Delegates to MyHandler: when unlocked the failure is handled at once, when locked a check is
     * scheduled one second later and repeats until unlock.
     */
    @Override
    public void onTransferDisconnect() {
        if(mCanRecording){
            Message msg = new Message();
            msg.what = Error_Push_Video_Fail;
            mMyHandler.sendMessage(msg);
        }else{
            Message msg = new Message();
            msg.what = Check_Can_Recording;
            mMyHandler.sendMessageDelayed(msg,1000);
        }
    }

    @Override
    public void onTransferFinished(int result) {

    }

    @Override
    public void onTransferConnect() {

    }

    /**
     * Status 0 hides the connection banner and 1 shows it; any other value is ignored.
     */
    @Override
    public void onTransferConnectionStatus(int status) {
        if(status == 0){
            Message msg = new Message();
            msg.what = Connection_Status_Invisible;
            mMyHandler.sendMessage(msg);
        }else if(status == 1){
            Message msg = new Message();
            msg.what = Connection_Status_Visible;
            mMyHandler.sendMessage(msg);
        }
    }

    /**
     * TextureView path, used on M and later.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        onSurfaceCreated();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * Returning false tells the TextureView that the app, not the view, is responsible for
     * releasing the SurfaceTexture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        onSurfaceDestroyed();
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * The facing is written into the activity's own intent so onResume can read it back after the
     * preview has been stopped here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resetCamera = true;
        getIntent().putExtra("mCameraFrontBack",mCameraFrontBack);
        onSurfaceDestroyed();
    }

    /**
     * On the first resume no extra exists and the back camera is used; if the preview view is not
     * shown yet, the surface callback starts the preview later.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mCameraFrontBack = getIntent().getIntExtra("mCameraFrontBack",Camera.CameraInfo.CAMERA_FACING_BACK);
        onSurfaceCreated();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // SurfaceView path, used below M.
        onSurfaceCreated();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        onSurfaceDestroyed();
    }

    /**
     * Stops any recording before stopping the preview, and drops queued failure messages since the
     * recording they refer to is already stopped; null checks cover the early exits in onCreate.
     */
    private void onSurfaceDestroyed(){
        if(mVideoRecording!=null) {
            if (mVideoRecording.isRecording()) {
                stopRecording();
            }
            mVideoRecording.stopPreview();
        }
        if(mMyHandler!=null)
            mMyHandler.removeMessages(Error_Push_Video_Fail);
    }
    /**
     * Preview is stopped first, then results are read pairwise by index. RECORD_AUDIO sets the
     * audio flag and icon from its grant, and a granted fine or coarse location permission each
     * starts LocationListenerService.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        onSurfaceDestroyed();
        for(int i =0; i < permissions.length;i++){
            if(permissions[i].equals(Manifest.permission.RECORD_AUDIO)){
                if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                    mIsAudio = true;
                    mAudio.setImageResource(R.drawable.audio_on_2x_land);
                }else{
                    mIsAudio = false;
                    mAudio.setImageResource(R.drawable.audio_off_2x_land);
                }
            }else if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) ||permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION) ){
                if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                    startService(new Intent(getApplicationContext(),LocationListenerService.class));
                    Log.d("look","PERMISSION_GRANTED");
                }
            }
        }
    }
    /**
     * Runs only when the active preview view is shown and a recorder exists. Each support array
     * entry is -1 for unsupported (hidden), 1 for a selectable default candidate, or another value
     * that stays visible.
     */
    private void onSurfaceCreated(){
        if((android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M && mSurfaceView.isShown() ||  (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mTextureView.isShown()))&& mVideoRecording!=null) {
            mVideoRecording.setFrontBackCamera(mCameraFrontBack);
            mVideoRecording.startPreview();
            byte[] mSupportISO = mVideoRecording.getSupportISO();
            byte[] mSupportResolution = mVideoRecording.getSupportResolution();
            byte[] mSupportFPS = mVideoRecording.getSupportFPS();
            // With no ISO table the button is hidden and the index is set to 0.
            if (mSupportISO == null) {
                mISO.setVisibility(View.GONE);
                mISOIndex = 0;
            } else {
                mISO.setVisibility(View.VISIBLE);
                // A saved index pointing at an unsupported entry is discarded, and the loop then
                // picks the first entry equal to 1. Example: saved 2 with table {1,1,-1,1,1,1}
                // becomes -1, then 0.
                if (mISOIndex >= 0 && mISOIndex < mSupportISO.length && mSupportISO[mISOIndex] == -1)
                    mISOIndex = -1;
                for (int i = 0; i < mSupportISO.length; i++) {
                    mISOItem[i].setBackgroundResource(R.drawable.list_bg_2x);
                    mISOItem[i].setVisibility(View.VISIBLE);
                    if (mSupportISO[i] == -1) {
                        mISOItem[i].setVisibility(View.GONE);
                    } else if (mSupportISO[i] == 1) {
                        if (mISOIndex == -1)
                            mISOIndex = i;
                    }
                }
            }
            if (mSupportResolution == null) {
                mResolution.setVisibility(View.GONE);
            } else {
                // max ends as the last position whose entry is 1. Example: table {1,1,1,-1,-1}
                // with a saved index of 4 gives max 2, so the index becomes 2; if no entry is 1,
                // max stays -1 and is raised to 0 below.
                int max = -1;
                for (int i = 0; i < mSupportResolution.length; i++) {
                    mResolutionItem[i].setBackgroundResource(R.drawable.list_long_bg_land_2x);
                    if (mSupportResolution[i] == -1) {
                        mResolutionItem[i].setVisibility(View.GONE);
                    } else if (mSupportResolution[i] == 1) {
                        max = i;
                    }
                    if (mSupportResolution[i] != -1 && mResolutionItem[i].getVisibility() == View.GONE)
                        mResolutionItem[i].setVisibility(View.VISIBLE);
                }
                if (mResolutionIndex == -1 || mResolutionIndex > max) {
                    mResolutionIndex = max;
                }
            }
            if (mSupportFPS == null) {
                mFPS.setVisibility(View.GONE);
            } else {
                mFPS.setVisibility(View.VISIBLE);
                // Same resolution rule as ISO: an unsupported saved choice falls back to the first
                // entry equal to 1.
                if (mFPSIndex >= 0 && mFPSIndex < mSupportFPS.length && mSupportFPS[mFPSIndex] == -1)
                    mFPSIndex = -1;
                for (int i = 0; i < mSupportFPS.length; i++) {
                    mFPSItem[i].setBackgroundResource(R.drawable.list_bg_2x);
                    mFPSItem[i].setVisibility(View.VISIBLE);
                    if (mSupportFPS[i] == -1) {
                        mFPSItem[i].setVisibility(View.GONE);
                    } else if (mSupportFPS[i] == 1) {
                        if (mFPSIndex == -1)
                            mFPSIndex = i;
                    } else if (mSupportFPS[i] == 0) {

                    }
                }
            }
            // Any index still negative, such as a -1 default when an option table is null, is
            // raised to 0 so the setters below index a valid array slot.
            if (mISOIndex < 0) mISOIndex = 0;
            if (mFPSIndex < 0) mFPSIndex = 0;
            if (mResolutionIndex < 0) mResolutionIndex = 0;
            setISOItemStatus(mISOIndex);
            setFPSItemStatus(mFPSIndex);
            setResolutionStatus(mResolutionIndex);
            // Audio capture is enabled only when the flag is on and RECORD_AUDIO is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                mPCMRecording.setPCMRecording(mIsAudio);
            } else {
                mPCMRecording.setPCMRecording(false);
            }
        }else{
            // Surface not ready: restart the preview after returning from pause
            if(resetCamera && mVideoRecording!=null)
                mVideoRecording.startPreview();
        }
    }
}
