/*
 * Shows one TV wall screen's window layout in a TvWallView, lets the user tap a window cell, and
 * sends that window together with the stream details from the "TVWall Data" argument to the TV
 * wall through an XmlHandler. onActivityCreated builds the view from the argument, onResume
 * restores zoom and reattaches the XmlHandler, and a cell tap starts a TVWallSendAction.
 * onFinished turns the result into a message for MyHandler: success reports back to the activity
 * and dismisses the dialog, and failure shows an alert. Zoom state and the XmlHandler outlive
 * pause and stop as extras on the host activity's intent, while the static showError flag carries
 * a failed-send alert over to later instances.
 */
package acti.mobile.client.tvwallmapper;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.CommonFragment;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.DialogFragmentManager.Animator;
import acti.com.framework.DialogFragmentManager.FragmentType;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallMapper;
import acti.com.tvwall.TvWallView;
import acti.com.tvwall.TvWallZoomStatus;
import acti.com.util.JUtil;
import acti.com.util.OnClickOnceListener;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.SitesListData;
import acti.mobile.client.detail.view.DetailView;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.TvWallViewListener;
import acti.xml.action.TVWallSendAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.XmlHandler.XmlType;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.data.UrlManager;

public class TvWallLayoutSelectDialogFragment extends CommonFragment implements OnActionFinishedListener {

    public static final String TAG = "TvWallLayoutSelectDialogFragment";
    private MyHandler mMyHandler;
    private ImageView back;
    private TextView title, screenName;
    private RelativeLayout titleFrame;
    private TvWallView tvWallViewer;
    private TvWallIntentData intentData;
    private DialogFragmentReturnListener mDialogFragmentReturnListener;
    private Context mContext;
    private String windowId;
    /**
     * Message codes for MyHandler; onFinished maps both TVWallSend and TVWallSetCurrentTime
     * results onto just these two.
     */
    private final int SendSuccess = 0, SendFail = 1;
    /**
     * Static, so it outlives this fragment instance; showLastErrorAlert reopens the failure alert
     * when a new instance starts with it set, and success or the alert's button clears it.
     */
    private static boolean showError = false;
    /**
     * Static and keyed by int; onResume shows the loading view while it holds any entry, and
     * stopLastTask cancels the entry under key 0.
     */
    private static SparseArray<AsyncTask<Void, Void, Void>> taskList = new SparseArray<AsyncTask<Void, Void, Void>>();
    private XmlHandler mXmlHandler;
    /**
     * Time of the last cell tap that started a send, used for the 500 ms tap filter.
     */
    private Long invokeListenerTime = 0L;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.tvwall_screen_select, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without the DataManager instance there are no login details to send with, so the
        // TvWallList dialog is dismissed instead of building the view.
        if (DataManager.isInstanceNull()) {
            DialogFragmentManager.getInstance().commonDialogDismiss(FragmentType.TvWallList);
        } else {
            Bundle getBundle = getArguments();
            if (getBundle != null) {
                intentData = (TvWallIntentData) getBundle.getParcelable("TVWall Data");
                // initView must run first because initTvWall writes into the tvWallViewer it looks
                // up.
                initView();
                initTvWall();
                showLastErrorAlert();
                // The no-argument Handler binds to the current thread's Looper, so results posted
                // by onFinished are handled on the UI thread.
                mMyHandler = new MyHandler();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public void initView() {
        mContext = getActivity();
        // The host activity must implement DialogFragmentReturnListener or this cast throws
        // ClassCastException.
        mDialogFragmentReturnListener = (DialogFragmentReturnListener) getActivity();
        back = (ImageView) findViewById(R.id.back);
        title = (TextView) findViewById(R.id.title);
        tvWallViewer = (TvWallView) findViewById(R.id.tvWallViewer);
        titleFrame = (RelativeLayout) findViewById(R.id.title_frame);

        tvWallViewer.setFocusType(TvWallView.FocusType.EachCell);
        tvWallViewer.setTvWallViewListener(tvWallViewListener);
        title.setText("Layout Selection");
        back.setOnClickListener(clickListener);
    }

    public void initTvWall() {
        TvWallMapper screenCell = new TvWallMapper(intentData.layoutproto);
        // rect holds four comma-separated floats in left, top, right, bottom order, e.g.
        // "0,0,0.5,0.5" gives a cell covering the top-left quarter; fewer than four parts throws
        // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
        String[] temp = intentData.rect.split(",");
        screenCell.left = Float.parseFloat(temp[0]);
        screenCell.top = Float.parseFloat(temp[1]);
        screenCell.right = Float.parseFloat(temp[2]);
        screenCell.bottom = Float.parseFloat(temp[3]);
        screenCell.screenName = intentData.screenName;
        tvWallViewer.setScreenCell(screenCell);
    }

    /**
     * Restores the scale, view size and draw point that saveZoomStatus stored on the activity
     * intent under TAG; nothing happens when no status was saved.
     */
    private void adjustZoomByLastTouch() {
        if (getActivity().getIntent() != null
                && getActivity().getIntent().getParcelableExtra(TAG) != null) {
            TvWallZoomStatus savedZoomStatus = (TvWallZoomStatus) getActivity().getIntent().getParcelableExtra(TAG);
            tvWallViewer.setZoomStatus(savedZoomStatus.saveScale, savedZoomStatus.viewSize, savedZoomStatus.drawPoint);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (tvWallViewer != null) {
            tvWallViewer.resetTouchTimeStamp();
            adjustZoomByLastTouch();
        }
        // A task still in the static list means a send is pending, so the loading view is shown
        // again.
        if (taskList.size() > 0)
            showLoading();
        // Reuses the handler stored in onPause so a send begun before pausing can still report
        // here; setListener points it at this instance, and a new handler is made only when none
        // was stored.
        mXmlHandler = (XmlHandler) getActivity().getIntent()
                .getSerializableExtra("XmlHandler");
        if (mXmlHandler == null)
            mXmlHandler = new XmlHandler();
        mXmlHandler.setListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stored so the next onResume finds the same handler; MyHandler removes it after a
        // successful send.
        getActivity().getIntent().putExtra("XmlHandler", mXmlHandler);
    }

    @Override
    public void onStop() {
        // Zoom is saved only when the view was built; a null viewer means onActivityCreated
        // skipped setup.
        if (tvWallViewer != null)
            saveZoomStatus();
        super.onStop();
    }

    private void saveZoomStatus() {
        TvWallZoomStatus saveStatus = new TvWallZoomStatus();
        saveStatus.saveScale = tvWallViewer.getZoomHandler().getSaveScale();
        saveStatus.viewSize = tvWallViewer.getZoomHandler().getViewSize();
        saveStatus.drawPoint = tvWallViewer.getZoomHandler().getDrawPoint();
        getActivity().getIntent().putExtra(TAG, saveStatus);
    }

    private void showLastErrorAlert() {
        if (showError)
            showErrorMessage(
                    getResources().getString(R.string.loginFailErrorTitle),
                    getResources().getString(R.string.sending_to_tv_wall_failed), errorAlertListener);
    }

    private void stopLastTask() {
        // cancel(true) also interrupts the task's thread if it is running.
        if (taskList.size() > 0)
            taskList.get(0).cancel(true);
    }

    private DialogInterface.OnClickListener errorAlertListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            showError = false;
        }
    };

    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // The loading view is closed first for both outcomes.
            cancelLoading();
            switch (msg.what) {
                case SendSuccess: {
                    // Resets TvWallList paging to its first page before returning to it.
                    TvWallList.currentPageNumber = 0;
                    TvWallList.pageFirstIndexInList = 0;
                    showError = false;
                    // Dropping the stored handler makes the next onResume create a fresh one.
                    getActivity().getIntent().removeExtra("XmlHandler");
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Current Page", intentData.pageNumberInActivity);
                    returnIntent.putExtra("mapPage", "0");
                    DataManager.getInstance().setTVWallData(null, null);
                    Log.e("sam", "onDialogFragmentReturnListener:");
                    mDialogFragmentReturnListener.onDialogFragmentReturnListener(FragmentType.TvWallList.name(), returnIntent);
                    // When the flow started from OverView, the DetailView activity is finished
                    // too.
                    switch (intentData.fromActivity) {
                        case OverView:
                            AppManager.finishActivity(DetailView.class);
                            break;
                        default:
                            break;
                    }
                    DialogFragmentManager.getInstance().commonDialogDismiss(FragmentType.TvWallList);
                    break;
                }
                case SendFail: {
                    showError = true;
                    showErrorMessage(
                            getResources().getString(R.string.loginFailErrorTitle),
                            getResources().getString(R.string.sending_to_tv_wall_failed), errorAlertListener);
                    break;
                }
            }
            // Re-enables the back button that onClickCell disabled, whichever result arrived.
            UIAdjuster.enableViewClick(back, clickListener);
        }
    }

    private TvWallViewListener tvWallViewListener = new TvWallViewListener() {
        @Override
        public void onClickCell(int windowId, TvWallMapper screenCell) {
            // A tap with no connection sets showError; that alert passes a null listener, so the
            // flag stays set until a later alert's button or a success clears it.
            showError = !JUtil.hasInternet(mContext);
            // ignore repeated taps within 500 ms
            if (!showError && (System.currentTimeMillis() - invokeListenerTime) > 500) {
                // Back stays disabled during the send so the user cannot leave mid-request;
                // MyHandler turns it on again.
                UIAdjuster.disableViewClick(back);
                showLoading();
                SitesListData xmlData = DataManager.getInstance().getSitesListData();
                TVWallSendAction action = new TVWallSendAction();
                // The target URL is built from the login host, port and the TV wall id, and the
                // stored login account and password go with it.
                action.setParameter(UrlManager.getInstance().getSendToTVWallUrl(xmlData.LoginHost,
                                xmlData.LoginPort, intentData.tvWallId), xmlData.LoginAccount,
                        xmlData.LoginPassword, TvWallLayoutSelectDialogFragment.this);
                action.setData(intentData.ScreenId, String.valueOf(windowId), intentData.streamId,
                        DetailView.Mode.getStatus(intentData.mode), intentData.currentTime,
                        intentData.hasDisplayMode);
                mXmlHandler.start(action);
                // Only accepted taps update the timestamp, e.g. taps at 0 ms and 600 ms both send,
                // while one at 300 ms is dropped.
                invokeListenerTime = System.currentTimeMillis();
                TvWallLayoutSelectDialogFragment.this.windowId = String.valueOf(windowId);
            } else if (showError) {
                showErrorMessage(
                        getResources().getString(R.string.loginFailErrorTitle),
                        getResources().getString(R.string.sending_to_tv_wall_failed), null);
                UIAdjuster.enableViewClick(back, clickListener);
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Drawing stops before the base class handles the configuration change.
        tvWallViewer.stopDraw();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onFinished(XmlType type, boolean success, Object data) {
        // Work is passed to MyHandler rather than done here so UI changes run on the handler's
        // thread; XML types other than the two tested are ignored.
        Message msg = new Message();
        if (type == XmlType.TVWallSend) {
            if (success) {
                msg.what = SendSuccess;
                mMyHandler.sendMessage(msg);
            } else {
                msg.what = SendFail;
                mMyHandler.sendMessage(msg);
            }
        } else if (type == XmlType.TVWallSetCurrentTime) {
            if (success) {
                msg.what = SendSuccess;
                mMyHandler.sendMessage(msg);
            } else {
                msg.what = SendFail;
                mMyHandler.sendMessage(msg);
            }
        }

    }

    /**
     * Back returns to TvWallScreenSelect with the PREVIOUS animation and the same intent data, but
     * only while the TvWallList dialog still exists; the click is always reported as handled.
     */
    private OnClickOnceListener clickListener = new OnClickOnceListener(mContext) {
        @Override
        protected boolean handleClick(View v) {
            if (v.getId() == R.id.back) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("TVWall Data", intentData);
                if (DialogFragmentManager.getInstance().getCommonDialogFragment(FragmentType.TvWallList) != null) {
                    DialogFragmentManager.getInstance().changeFragment(FragmentType.TvWallScreenSelect, Animator.PREVIOUS, bundle);
                }
            }
            return true;
        }
    };

    @Override
    protected void OnKeyBackistener(int keyCode, KeyEvent event) {
        // The hardware back key behaves like the on-screen back button, acting only on ACTION_DOWN
        // so one press does not trigger twice.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("TVWall Data", intentData);
            if (DialogFragmentManager.getInstance().getCommonDialogFragment(FragmentType.TvWallList) != null) {
                DialogFragmentManager.getInstance().changeFragment(FragmentType.TvWallScreenSelect, Animator.PREVIOUS, bundle);
            }
        }
    }
}
