/*
 * Abstract base activity for the app's screens. onCreate registers the activity with AppManager,
 * sets window flags and picks an enter transition from the intent extras. For the main client and
 * map screens it also asks for location permission through JActivityPermissionsDispatcher. Between
 * onResume and onPause it holds a broadcast receiver whose messages fill the notification fields
 * and show the NotificationBanner; tapping the banner passes those fields to ActivityDispatcher
 * and finishes the screen. It also provides shared helpers for error dialogs, a tagged progress
 * dialog, network checks and the overlay-permission prompt, while finish and finishWithAnimation
 * pick the exit transition from changeGoogleMap.
 */
package acti.com.framework;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.CrashHandler;
import acti.com.util.ErrorMessageDialog;
import acti.com.util.JDialog;
import acti.com.util.JUtil;
import acti.com.util.PermissionDialog;
import acti.com.util.ProgressDialogFragment;
import acti.com.util.SingleDialog;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.mobile.client.G_Map;
import acti.mobile.client.LocationListenerService;
import acti.mobile.client.notification.ActiFcmListenerService;
import acti.mobile.client.notification.ActivityDispatcher;
import acti.mobile.client.notification.NotificationBanner;
import acti.mobile.client.notification.NotificationHandler;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.tool.listener.NotificationBannerListener;
import acti.tool.view.BaseView;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The annotation pairs this class with JActivityPermissionsDispatcher, which calls the
 * package-private askPermission hook below from its static methods.
 */
@RuntimePermissions
public  abstract class JActivity extends FragmentActivity implements BaseView,NotificationBannerListener {
    /**
     * showLoading and cancelLoading look this up again by the tag "ProgressDialogFragment", so the
     * tag in the fragment manager, not this field, decides whether a progress dialog exists.
     */
    protected ProgressDialogFragment loading = null;
    /**
     * Set by each cancelPermissionDialog lookup of the "PermissionMessage" tag; it is null when no
     * prompt was found.
     */
    protected PermissionDialog permissionDialog=null;
    protected SingleDialog singleErrorDialog=null;
    protected MsgReceiver mReceiver;
    /**
     * Request code used when opening the system overlay-permission settings screen.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 999;
    /**
     * Keeps hasInternet to at most one no-network dialog at a time; only that dialog's button
     * clears it.
     */
    private boolean isDialogShowing = false;
    /**
     * This flag is static, so all instances share it. It is set false after the first
     * location-permission request and set true again when any permission result arrives, so a
     * recreated main or map screen does not ask a second time while a request is pending.
     */
    private static boolean showPermission = true;
    protected NotificationBanner mNotificationBanner;

    /**
     * These fields are filled by onReceiveMsg from the broadcast extras and read back by
     * onNotificationBannerClick; each new message replaces the previous values.
     */
    protected String uid;
    protected String eventName;
    protected String siteName;
    protected String deviceName;
    protected String senderName;
    protected String description;
    protected long eventTime;
    protected String siteID;
    protected String notifyDBIndex;
    protected int notificationID;
    /**
     * onCreate first reads this from the intent to choose the transition, then overwrites it with
     * the current configuration orientation and writes that back into the intent.
     */
    protected int orientation;
    /**
     * Transition selector read from the "changeGoogleMapView" extra: 0 means none, -1 slides in
     * from the left and any other nonzero value slides in from the bottom. innerFinish treats 400
     * and -1 as 0 when leaving.
     */
    protected int changeGoogleMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature below only takes effect if it is called before a content view is
        // set.
        CrashHandler.getInstance().init(this);
        UIAdjuster.keepScreenOn(this);
        UIAdjuster.hideStatusBar(this);
        singleErrorDialog=new SingleDialog(this);
        // The registration is undone both in innerFinish and in onDestroy.
        AppManager.addActivity(this);
        JUtil.allowNetWorkRunOnUI();
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Matching is by simple class name, so a subclass of either screen does not match. The
        // static flag blocks repeat requests until a permission result comes back.
        if((getClass().getSimpleName().equals(MainMobileClientActivity.class.getSimpleName())||
                getClass().getSimpleName().equals(G_Map.class.getSimpleName()))&&showPermission) {
            JActivityPermissionsDispatcher.askPermissionWithCheck(this);
            showPermission=false;
        }

        UIAdjuster.closeKeyBoard(this);
        // The value is -1 when the extra is absent, that is, when this intent has not yet been
        // through onCreate, which writes the extra at the end.
        orientation =getIntent().getIntExtra("orientation",-1);
        changeGoogleMap=0;

        // getExtras can return null. The getInt call then throws, and the catch keeps
        // changeGoogleMap at 0 and noAnim at -1.
        Bundle mBundle = getIntent().getExtras();
        int noAnim=-1;
        try {
            // getInt returns 0 for a missing key, so only a nonzero value is taken.
            if(mBundle.getInt("changeGoogleMapView")!=0){
                changeGoogleMap=mBundle.getInt("changeGoogleMapView");
                mBundle.remove("changeGoogleMapView");
            }
            if(mBundle.containsKey("NoAnim")) {
                noAnim=mBundle.getInt("NoAnim");
                Log.e("jdebug","noAnim:"+noAnim);
            }
        }catch (Exception e){
            // extras may be missing; keep the defaults
        }

        // Example: with no extras, noAnim is -1, orientation is -1 and changeGoogleMap is 0, so
        // the screen slides in from the right. A value of 5 slides in from the bottom and -1 from
        // the left. An orientation extra with changeGoogleMap 0 matches no branch and leaves the
        // default transition.
        if(noAnim==0){
            overridePendingTransition(0, 0);
        }else {
            if(orientation==-1&&changeGoogleMap==0){
                Log.e("jdebug","slide_in_right:");
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }else if(changeGoogleMap!=-1&&changeGoogleMap!=0){
                Log.e("jdebug","slide_in_bottom:");
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }else if(changeGoogleMap==-1){
                Log.e("jdebug","slide_in_left:");
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        }

        // When DataManager reports a notification, any transition chosen above is replaced by
        // none.
        if(!DataManager.isInstanceNull()&&DataManager.getInstance().getNotification())
            overridePendingTransition(0,0);

        orientation=getResources().getConfiguration().orientation;
        getIntent().putExtra("orientation", orientation);

        mNotificationBanner=NotificationBanner.newInstance(getFragmentManager());
    }

    /**
     * Writes the extra into this activity's own intent without updating the changeGoogleMap field;
     * onCreate reads that extra only when an instance is created with this intent.
     */
    public void setChangeGoogleMap(int type){
        getIntent().putExtra("changeGoogleMapView", type);
    }
    public int getChangeGoogleMap(){
        return changeGoogleMap;
    }

    /**
     * Passes no listener, so the dialog's button only dismisses it.
     */
    protected void handleError(int errorType){
        handleError(errorType,null);
    }

    protected void handleError(String message, final DialogInterface.OnClickListener listener){
        showErrorMessage(message,listener);
    }

    /**
     * Both buttons run the caller's listener, if given, before dismissing, so the dialog closes
     * even when a listener is null.
     */
    protected void handleError(String title, String message, final DialogInterface.OnClickListener listener,
                               final DialogInterface.OnClickListener cancelListener){
        singleErrorDialog.showMessage(title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener!=null) listener.onClick(dialog, which);
                dialog.dismiss();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(cancelListener!=null) cancelListener.onClick(dialog, which);
                dialog.dismiss();
            }
        });
    }

    /**
     * Maps a status code to a message: only 401 gets the login-failure text, and 400 and every
     * other code, including 0, get the network-failure text.
     */
    protected void handleError(int errorType,final DialogInterface.OnClickListener listener){
        switch (errorType) {
            case 401: //unauthorized
                showErrorMessage(getString(R.string.loginfailContentMsgStr),listener);
                break;
            case 400: //bad request
            default:
                showErrorMessage(getString(R.string.loginNetworkfailMsgStr),listener);
                break;
        }
    }

    /**
     * If showing fails while the dialog is null, a dialog is created and the call is retried once.
     * The field is then set, so a second failure is only printed and does not recurse again.
     */
    protected void showErrorMessage(String message,final DialogInterface.OnClickListener listener){
        try{
            showErrorMessageInner(message,listener);
        }catch (Exception e){
            if(singleErrorDialog==null){
                singleErrorDialog=new SingleDialog(this);
                showErrorMessage(message,listener);
            }
            e.printStackTrace();
        }
    }

    private void showErrorMessageInner(String message,final DialogInterface.OnClickListener listener){
        singleErrorDialog.showMessage(R.string.loginFailErrorTitle, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener!=null) listener.onClick(dialog, which);
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        UIAdjuster.closeKeyBoard(this);

        // Cancels any toast left by the FCM listener service so it does not stay over this screen.
        if(ActiFcmListenerService.toast!=null)
            ActiFcmListenerService.toast.cancel();

        mNotificationBanner.setNotificationBannerListener(this);

        // A new receiver is registered on each resume and unregistered in onPause, so broadcasts
        // arrive only while this activity is resumed.
        IntentFilter filter = new IntentFilter(getString(R.string.received_msg));
        mReceiver = new MsgReceiver();
        registerReceiver(mReceiver, filter);

        // Location updates run only while the screen is resumed: they start here when JUtil
        // reports GPS permission and stop in onPause.
        if(JUtil.checkGPSPermissions(this))
            startService(new Intent(getApplicationContext(), LocationListenerService.class));

        // After one second on API 23 and above, if overlay permission has been granted in the
        // meantime, cancelPermissionDialog runs. It restarts the app if the prompt was still
        // showing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&Settings.canDrawOverlays(JActivity.this))
                   cancelPermissionDialog();
            }
        }, 1000);

        NotificationHandler.getInstance().removeAllNotificationSenderID(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        UIAdjuster.closeKeyBoard(this);
        stopService(new Intent(getApplicationContext(), LocationListenerService.class));

        if(mNotificationBanner.isVisible())
            mNotificationBanner.dismiss();

        if(mReceiver!=null)
            unregisterReceiver(mReceiver);
    }

    @Override
    protected void onDestroy() {
        UIAdjuster.closeScreenOn(this);
        UIAdjuster.closeKeyBoard(this);
        // Closes any open alert or list before the activity is destroyed so neither stays attached
        // to its window.
        if(singleErrorDialog.isAlertShowing()){
            singleErrorDialog.dissmissAlert();
        }
        if(singleErrorDialog.isListShowing()){
            singleErrorDialog.dissmissList();
        }
        AppManager.removeActivity(this);
        super.onDestroy();
    }


    /**
     * Every finish, including backPress and the banner click, stops the NotificationHandler XML
     * handler before innerFinish runs.
     */
    @Override
    public void finish(){
        NotificationHandler.getInstance().stopXMLHandler();
        innerFinish();
    }

    /**
     * Runs the onFinish hook and finishes, then picks the exit transition. Example: 400 or -1 is
     * reset to 0 and slides out to the right, while 7 slides out to the top. No transition is set
     * when this is the task's only activity, and a pending notification overrides all cases with
     * none.
     */
    private void innerFinish(){
        onFinish();
        super.finish();
        if(this.changeGoogleMap==400||this.changeGoogleMap==-1)
            this.changeGoogleMap=0;

        if((!isLastOneActivity())&&this.changeGoogleMap==0){
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }else if((!isLastOneActivity())&&this.changeGoogleMap!=0){
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }

        if(!DataManager.isInstanceNull()&&DataManager.getInstance().getNotification())
            overridePendingTransition(0,0);

        AppManager.removeActivity(this);
    }
    /**
     * The path without animation skips the NotificationHandler stop, the transition choice and the
     * AppManager removal; onDestroy still removes the activity from AppManager.
     */
    public void finishWithAnimation(boolean needAnimation){
        if(needAnimation){
            innerFinish();
        }else {
            onFinish();
            super.finish();
        }
    }

    /**
     * getRunningTasks(1) returns at most the top task. The result is true only when that task
     * holds exactly one activity, and an empty list gives false.
     */
    public boolean isLastOneActivity(){
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        return (!taskInfo.isEmpty()&&taskInfo.get(0).numActivities==1);
    }

    /**
     * Empty here; it is called just before super.finish in both finish paths.
     */
    public void onFinish(){

    }

    @Override
    public boolean onKeyDown(int keyCoder,KeyEvent event){
        // backAction runs first, and the key is still passed on to the superclass afterwards.
        if(keyCoder==KeyEvent.KEYCODE_BACK||event.getAction()==KeyEvent.KEYCODE_BACK){
            backAction();
        }
        return super.onKeyDown(keyCoder, event);
    }

    /**
     * Empty hook called from onKeyDown on the back key.
     */
    public void backAction(){

    }

    @Override
    public void showLoading() {
        // Reuses a dialog already added under the tag, so repeated calls show one dialog.
        // executePendingTransactions commits the add at once, so the next findFragmentByTag sees
        // it.
        loading=(ProgressDialogFragment)getFragmentManager().findFragmentByTag("ProgressDialogFragment");
        if(loading==null){
            loading=ProgressDialogFragment.newInstance("",false);
            loading.show(getFragmentManager(),"ProgressDialogFragment");
            getFragmentManager().executePendingTransactions();
        }
    }

    public boolean hasInternet() {
        return hasInternet(true, R.string.loginNetworkfailMsgStr);
    }

    public boolean hasInternet(int res) {
        return hasInternet(true, res);
    }

    /**
     * A network counts only when there is an active network that is both connected and available.
     * With hasMessage false the method only reports the result.
     */
    public boolean hasInternet(boolean hasMessage, int res) {
        boolean ret;
        final ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        ret = (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable());
        if (!ret && hasMessage) {
            if (!isDialogShowing) {
                isDialogShowing = true;
                // onErrorMessageClick runs before the flag is cleared, so no second dialog can
                // open during that hook.
                JDialog.showMessage(this, getString(R.string.loginFailErrorTitle), getString(res), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onErrorMessageClick();
                        dialog.dismiss();
                        isDialogShowing = false;
                    }
                });
            }
        }
        return ret;
    }
    protected void onErrorMessageClick(){

    }
    /**
     * The default error handling finishes the screen through backPress.
     */
    protected void onError(){
        backPress();
    }
    protected boolean backPress(){
        finish();
        return true;
    }
    /**
     * The failure dialog here is shown on the given context and isDialogShowing does not limit it.
     * On success it shows a new progress dialog without the tag lookup that showLoading makes.
     */
    protected boolean showLoadingAndCheckInternet(Context context) {
        boolean ret = hasInternet(false, R.string.loginNetworkfailMsgStr);

        if (!ret) {
            JDialog.showMessage(context, getString(R.string.loginFailErrorTitle), getString(R.string.loginNetworkfailMsgStr), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
            return ret;
        }

        loading = ProgressDialogFragment.newInstance("", false);
        loading.show(getFragmentManager(), "ProgressDialogFragment");
        return ret;
    }

    @Override
    public void cancelLoading() {
        // Dismissing with state loss allowed lets this run after the activity state has been
        // saved.
        loading=(ProgressDialogFragment)getFragmentManager().findFragmentByTag("ProgressDialogFragment");
        if(loading!=null){
            loading.dismissAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void showErrorMessage(String title, String message, final DialogInterface.OnClickListener clickListener) {
        // Each call adds a new ErrorMessageDialog under the tag "dialog".
        ErrorMessageDialog.newInstance(title, message, clickListener)
                .show(getFragmentManager(), "dialog");
    }

    /**
     * Any earlier prompt is dismissed first, which restarts the app if one was found. The new
     * dialog cannot be cancelled by the back key or an outside touch.
     */
    public void showPermissionMessage(String title, String message, View.OnClickListener clickListener) {
        cancelPermissionDialog();
        PermissionDialog dialog=PermissionDialog.newInstance(title, message, clickListener);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "PermissionMessage");

    }

    /**
     * When a prompt is found under the tag, it is dismissed, the dismissal is committed at once
     * and JUtil.restartApp is called. Otherwise the method only logs the null lookup.
     */
    public void cancelPermissionDialog(){
        permissionDialog=(PermissionDialog)getFragmentManager().findFragmentByTag("PermissionMessage");
        Log.e("jdebug","permissionDialog:"+permissionDialog);
        if(permissionDialog!=null){
            permissionDialog.dismissAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
            JUtil.restartApp(this);
        }
    }
    @Override
    public void showToastLong(String message) {
        Toast.makeText(this,message,Toast.LENGTH_LONG).show();
    }

    @Override
    public void showToastShort(String message) {
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
    }

    /**
     * Forwards every broadcast matching the filter registered in onResume to onReceiveMsg.
     */
    protected class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveMsg(intent);
        }
    }

    /**
     * Missing string extras become null and missing numbers become 0. The values replace the
     * previous message's fields and are shown on the banner.
     */
    public void onReceiveMsg(Intent intent) {
        uid=intent.getStringExtra("uid");
        eventName=intent.getStringExtra("eventName");
        siteName=intent.getStringExtra("siteName");
        deviceName=intent.getStringExtra("deviceName");
        senderName=intent.getStringExtra("senderName");
        description=intent.getStringExtra("description");
        eventTime=intent.getLongExtra("eventTime", 0);
        // The key names Site_id, NotifyDBIndex and NotificationID match the extras
        // onNotificationBannerClick sends on.
        siteID=intent.getStringExtra("Site_id");
        notifyDBIndex=intent.getStringExtra("NotifyDBIndex");
        notificationID=intent.getIntExtra("NotificationID",0);

        mNotificationBanner.setData(eventName,siteName,deviceName,senderName,description,eventTime);
        mNotificationBanner.show();
    }

    @Override
    public void onNotificationBannerClick() {
        // The stored IDs go to ActivityDispatcher through startService. This screen then finishes,
        // and the main client dialog fragment's status is cleared if that fragment exists.
        Intent intentActivity = new Intent(this, ActivityDispatcher.class);
        intentActivity.putExtra("isFromNotifi", true);
        intentActivity.putExtra("Site_id",siteID);
        intentActivity.putExtra("NotifyDBIndex", notifyDBIndex);
        intentActivity.putExtra("NotificationID", notificationID);
        startService(intentActivity);
        finish();

        if(DialogFragmentManager.getInstance().getCommonDialogFragment(DialogFragmentManager.FragmentType.MainMoblieClient)!=null)
            DialogFragmentManager.getInstance().clearStatus(DialogFragmentManager.getInstance().getCommonDialogFragment(DialogFragmentManager.FragmentType.MainMoblieClient));
    }


    public void showNotificationBanner(){
        mNotificationBanner.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("jdebug","requestCode:"+requestCode);
        showPermission=true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&!Settings.canDrawOverlays(this)){
            Log.e("jdebug","canDrawOverlayscanDrawOverlays");
            showPermissionMessage(null, String.format(
                    getString(R.string.draw_othe_app),
                        getString(R.string.app_name)), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    }
            });
        }
        JActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Empty, so no rationale is shown.
     */
    @OnShowRationale({Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION})
    void onShowRationale(PermissionRequest request) {

    }
    /**
     * Called by the dispatcher when location permission is already held or has just been granted.
     * The method is empty, so the request itself is its only effect.
     */
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION})
    void askPermission() {

    }
}
