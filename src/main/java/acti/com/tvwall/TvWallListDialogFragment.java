/*
 * Shows the TV walls as a list dialog and opens the screen list of the one tapped. On first launch
 * it reads navigation state from the "TVWall Data" argument and fills the static pagerData through
 * TvWallListContent. A tap on a live wall sends a screen list request through an XmlHandler. Its
 * onFinished callback is relayed to MyHandler, which either switches to the screen selection
 * dialog or shows an error. The back button and the back key both stop the request, reset the
 * static paging state, clear the TV wall data in DataManager and return an intent before
 * dismissing.
 */
package acti.com.tvwall;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.CommonFragment;
import acti.com.framework.DialogFragmentManager;
import acti.com.genview.GeneralAdapter;
import acti.com.util.JUtil;
import acti.com.util.OnClickOnceListener;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.SitesListData;
import acti.data.struct.TvWall;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.xml.action.TVWallScreenListAction;
import acti.xml.action.XmlHandler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zendeza.data.UrlManager;

import java.util.ArrayList;

public class TvWallListDialogFragment extends CommonFragment implements OnActionFinishedListener {
    private Context mContext;
    private DialogFragmentReturnListener mDialogFragmentReturnListener;
    private ImageView back;

    /**
     * Static, so the rows are shared by every instance and outlive the fragment; the list is
     * cleared before each refill and on exit.
     */
    private static ArrayList<TVWallItemInList> pagerData = new ArrayList<TVWallItemInList>();
    /**
     * Reset to 0, together with currentPageNumber, whenever the dialog is left.
     */
    public static int pageFirstIndexInList = 0;
    public static int currentPageNumber = 0;

    private TvWallListContent listContent;

    /**
     * Message codes that onFinished sends to MyHandler.
     */
    private final int Success = 0;
    private final int Fail = 1;

    private XmlHandler mXmlHandler;
    private MyHandler mMyHandler;
    private TvWallIntentData intentData;
    private ListView tvwallLv;

    /**
     * First visible row and its pixel offset, saved in onSaveState and reapplied in
     * onRestoreState.
     */
    private int index;
    private int top;
    public TvWallListDialogFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.tvwall_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onFirstTimeLaunched() {
        super.onFirstTimeLaunched();

        // Without a DataManager instance there is no wall data to list, so the dialog dismisses
        // itself at once.
        if (DataManager.isInstanceNull()) {
            DialogFragmentManager.getInstance().commonDialogDismiss(DialogFragmentManager.FragmentType.TvWallList);
        } else {
            Bundle bundle = getArguments();
            // With no arguments nothing is initialised and the list gets no adapter.
            if (bundle != null) {
                intentData = bundle.getParcelable("TVWall Data");
                initView();
            }
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        // initView runs before the saved values are read, so tvwallLv exists for the posted
        // selection.
        initView();

        if (savedInstanceState != null) {
            index = savedInstanceState.getInt("tvwallLvIndex");
            top = savedInstanceState.getInt("tvwallLvtop");
            intentData = savedInstanceState.getParcelable("TVWall Data");
            // Posting defers the scroll until after the current message, when the list already has
            // its adapter.
            tvwallLv.post(new Runnable() {
                @Override
                public void run() {
                    tvwallLv.requestFocusFromTouch();
                    tvwallLv.setSelectionFromTop(index, top);
                }
            });
        }
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        outState.putParcelable("TVWall Data", intentData);

        if (tvwallLv != null) {
            int index = tvwallLv.getFirstVisiblePosition();
            View v = tvwallLv.getChildAt(0);
            // A list with no children yet saves an offset of 0.
            int top = (v == null) ? 0 : v.getTop();
            outState.putInt("tvwallLvIndex", index);
            outState.putInt("tvwallLvtop", top);
        }
    }

    private OnClickOnceListener clickListener = new OnClickOnceListener(mContext) {
        @Override
        protected boolean handleClick(View v) {
            if (v.getId() == R.id.back) {
                if (!DataManager.isInstanceNull()) {
                    mXmlHandler.stop();

                    Intent intent = new Intent();
                    intent.putExtra("Current Page", intentData.pageNumberInActivity);
                    intent.putExtra("mapPage", "0");
                    // The static paging state is reset here because it outlives this instance; the
                    // back key path repeats the same steps.
                    pagerData.clear();
                    pageFirstIndexInList = 0;
                    currentPageNumber = 0;
                    DataManager.getInstance().setTVWallData(null, null);

                    mDialogFragmentReturnListener.onDialogFragmentReturnListener(DialogFragmentManager.FragmentType.TvWallList.name(), intent);
                    DialogFragmentManager.getInstance().commonDialogDismiss(DialogFragmentManager.FragmentType.TvWallList);
                }
            }
            return true;
        }
    };

    /**
     * Time of the last handled tap on a live wall, used to ignore repeat taps within 500 ms.
     */
    private Long invokeListenerTime = 0L;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TVWallItemInList data = (TVWallItemInList) parent.getAdapter().getItem(position);
            // The wall is looked up by the decimal form of the row id. If that wall is no longer
            // in the map, wallItem is null and the next line throws.
            TvWall wallItem = DataManager.getInstance().getTvWallList().get("" + data.id);

            // Only live walls (live == 1) start a request, and only if more than 500 ms have
            // passed since the last handled tap. A second tap 300 ms after the first does nothing,
            // while a non-live wall shows the error on every tap.
            if(wallItem.live == 1 && System.currentTimeMillis() - invokeListenerTime > 500) {
                if (JUtil.hasInternet(mContext) == true) {
                    showLoading();
                    // The back button stays disabled while the request runs and is re-enabled on
                    // failure.
                    adjustListStatus(false);

                    TVWallItemInList copyData = (TVWallItemInList) parent.getAdapter().getItem(position);
                    // The selected wall's sorted position and id go into intentData, which
                    // MyHandler passes on to the screen selection dialog.
                    intentData.selectIndexInTotal = copyData.indexInTotal;
                    intentData.tvWallId = "" + copyData.id;

                    SitesListData sitesListData = DataManager.getInstance().getSitesListData();

                    TVWallScreenListAction action = new TVWallScreenListAction();
                    // The request URL is built from the login host, the port and the selected wall
                    // id. The stored login account and password are passed with it.
                    action.setParameter(UrlManager.getInstance().getTVWallScreenListUrl(sitesListData.LoginHost,
                                    sitesListData.LoginPort, intentData.tvWallId),
                            sitesListData.LoginAccount,
                            sitesListData.LoginPassword,
                            TvWallListDialogFragment.this);
                    mXmlHandler.start(action);
                }else{
                    showErrorMessage(getResources().getString(R.string.loginFailErrorTitle),
                            getResources().getString(R.string.unable_to_retrieve_screen_layouts),
                            null);
                    adjustListStatus(true);
                }
                // The debounce time is updated even without internet, so the offline error also
                // blocks taps for 500 ms.
                invokeListenerTime = System.currentTimeMillis();
            } else if (wallItem.live != 1) {
                showErrorMessage(getResources().getString(R.string.loginFailErrorTitle),
                        getResources().getString(R.string.unable_to_retrieve_screen_layouts),
                        null);
            }
        }
    };

    private void initView() {
        mContext = getActivity();
        // The hosting activity must implement DialogFragmentReturnListener, or this cast throws
        // ClassCastException.
        mDialogFragmentReturnListener = (DialogFragmentReturnListener) getActivity();
        // The handler is created on the thread that runs initView, so MyHandler's messages are
        // handled on that thread.
        mMyHandler = new MyHandler();

        back = (ImageView) findViewById(R.id.back);

        // listContent must exist before prepareListData, which fills pagerData through it.
        listContent = new TvWallListContent(getActivity(), itemClickListener);
        tvwallLv = (ListView) findViewById(R.id.tvwall_lv);

        prepareListData();

        // The list uses its own GenTvWallListItem with no height set, not the one inside
        // listContent.
        GenTvWallListItem listItem = new GenTvWallListItem();
        GeneralAdapter adapter = new GeneralAdapter(getActivity(), listItem);
        adapter.setData(pagerData);
        tvwallLv.setAdapter(adapter);
        tvwallLv.setOnItemClickListener(itemClickListener);

        back.setOnClickListener(clickListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The XmlHandler is taken from the activity intent, where onPause stores it, and a new one
        // is created only when none is found. Either way, its listener is pointed at this
        // instance.
        mXmlHandler = (XmlHandler)getActivity().getIntent().getSerializableExtra("XmlHandler");
        if (mXmlHandler == null) {
            mXmlHandler = new XmlHandler();
        }
        mXmlHandler.setListener(this);

        // An error dialog that was showing at pause is shown again on resume.
        if (getActivity().getIntent().getBooleanExtra("isShowError", false)) {
            showErrorMessage(getResources().getString(R.string.loginFailErrorTitle),
                    getResources().getString(R.string.unable_to_retrieve_screen_layouts),
                    null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().getIntent().putExtra("XmlHandler", mXmlHandler);
        getActivity().getIntent().putExtra("isShowError", singleErrorDialog.isAlertShowing());
    }

    private void prepareListData() {
        pagerData.clear();
        listContent.prepareListData(pagerData);
    }

    private void adjustListStatus(boolean status) {
        if (status) {
            UIAdjuster.enableViewClick(back, clickListener);
        } else {
            UIAdjuster.disableViewClick(back);
        }
    }

    @Override
    public void onFinished(XmlHandler.XmlType type, boolean isSuccess, Object info) {
        // The result is handled on MyHandler's thread, and only isSuccess is used; type and info
        // are ignored.
        Message message = new Message();
        if(isSuccess){
            message.what = Success;
            mMyHandler.sendMessage(message);
        }else{
            message.what = Fail;
            mMyHandler.sendMessage(message);
        }
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Success:
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("TVWall Data", intentData);
                    // The switch happens only while the TV wall list dialog is still registered,
                    // and loading is cancelled only in that case.
                    if (DialogFragmentManager.getInstance().getCommonDialogFragment(DialogFragmentManager.FragmentType.TvWallList) != null) {
                        DialogFragmentManager.getInstance().changeFragment(DialogFragmentManager.FragmentType.TvWallScreenSelect,
                                DialogFragmentManager.Animator.NEXT,
                                bundle);

                        cancelLoading();
                    }
                    break;
                case Fail:
                    adjustListStatus(true);
                    // Clears the stored screen list, so a failed request leaves none behind.
                    DataManager.getInstance().setScreenInList(null);
                    showErrorMessage(getResources().getString(R.string.loginFailErrorTitle),
                            getResources().getString(R.string.unable_to_retrieve_screen_layouts),
                            null);

                    cancelLoading();

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void OnKeyBackistener(int keyCode, KeyEvent event) {
        // Acts only on ACTION_DOWN, so one press runs the exit once, with the same steps as the
        // back button in clickListener.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (!DataManager.isInstanceNull()) {
                mXmlHandler.stop();

                Intent intent = new Intent();
                intent.putExtra("Current Page", intentData.pageNumberInActivity);
                intent.putExtra("mapPage", "0");
                pagerData.clear();
                pageFirstIndexInList = 0;
                currentPageNumber = 0;
                DataManager.getInstance().setTVWallData(null, null);

                mDialogFragmentReturnListener.onDialogFragmentReturnListener(DialogFragmentManager.FragmentType.TvWallList.name(), intent);
                DialogFragmentManager.getInstance().commonDialogDismiss(DialogFragmentManager.FragmentType.TvWallList);
            }
        }
    }

}
