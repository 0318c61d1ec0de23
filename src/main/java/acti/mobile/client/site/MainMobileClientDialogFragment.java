/*
 * Shows the stored sites as a list and handles adding, editing, deleting and sorting them; tapping
 * a site starts a login for that site. Rows are read from the SiteDBHelper table into
 * allSitesListData, sorted, and shown through MyAdapter, and edit mode swaps the row icons for
 * delete and edit buttons. A login goes through LoginConnection, and unsubscribe requests go
 * through XmlHandler; both report back as Message codes that MyHandler turns into fragment
 * changes, new activities or error dialogs. Deleting a site that receives notifications may first
 * unsubscribe it, and the actual delete happens when the success message arrives. The first launch
 * also records which display rotations mean portrait and landscape, and nothing else is set up
 * until that step has run. Notification flags and login state travel between callbacks as extras
 * on the host activity's intent.
 */
package acti.mobile.client.site;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.CommonFragment;
import acti.com.framework.DialogFragmentManager;
import acti.com.util.DeleteMeassgeDialog;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.NotificationMessage;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.VideoServer;
import acti.mobile.client.CloudProject;
import acti.mobile.client.G_Map;
import acti.mobile.client.GetModificationDataService;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.notification.ActivityDispatcher;
import acti.mobile.client.notification.NotificationHandler;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.db.NotificationMsgDBHelper;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.sort.Sort;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.xml.action.UnsubscribeAction;
import acti.xml.action.XmlHandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendeza.data.UrlManager;

import java.util.ArrayList;

/**
 * The fragment is its own listener for the view clicks, the global menu picks, the unsubscribe
 * results, the list item taps and the delete dialog's button, so each callback below is reached
 * through one of these interfaces.
 */
public class MainMobileClientDialogFragment extends CommonFragment implements View.OnClickListener, GlobalMenuListListener, OnActionFinishedListener, AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

    /**
     * Static, so every instance shares one handler; initShow creates it only while it is null and
     * then rebinds it to the current fragment with setBaseView.
     */
    public static DeviceConnectionHandler mDeviceConnectionHandler = null;
    /**
     * Survives a restart by being put on the activity intent in onSaveState and read back in
     * onRestoreState; initShow creates a new one only if neither step supplied it.
     */
    public LoginConnection loginConn;
    /**
     * Values for Message.what handled in MyHandler; the login failure codes 400 and 401 are
     * matched there as literal numbers instead.
     */
    private final int SettingError = 0;
    private final int ChangeToViewSelection = 1;
    private final int ChangeToLiveView = 2;
    private final int UnsubscribeSuccessed = 3;
    private final int UnsubscribeFailed = 4;
    private final int NO_UNIT_TYPE = 5;
    private final int ChangeToCloudProject = 6;
    private final int DeviceConnectedFail = 7;
    /**
     * Static holder for the row picked for deletion: delectDialog sets it, and the dialog's
     * onClick reads it after the user confirms.
     */
    static SitesListData siteData;
    private boolean isEdit = false;
    private Handler mHandler = new Handler();
    private ArrayList<SitesListData> allSitesListData = new ArrayList<>();
    private Context mContext;
    private MyHandler handler;
    private GlobalMenuList mGlobalMenuList;
    private ImageView menu;
    private ImageView addSiteBtn;
    private ListView main_listview;
    private TextView siteManagerTitle;
    private int dataCount;
    private SiteDBHelper mSiteDBHelper;
    private DeviceHasGPSDBHelper mDeviceHasGPSDBHelper;
    private SharedPreferences sortModeSetting;
    private String versionName;
    private Animation showAddSiteTip;
    private Animation closeAddSiteTip;
    /**
     * Time of the last click that was accepted, in epoch milliseconds; 0 means no click has been
     * accepted yet.
     */
    private long lastClickTime = 0;
    private String mDeleteSiteID;
    private int index; // listView Index
    private int top; //listView Top
    private ViewGroup tiplayout;
    /**
     * 1 while in edit mode and 0 otherwise; its first value comes from the "currentStatus" intent
     * extra.
     */
    private byte mCurrentStatus;
    /**
     * True once onFirstTimeLaunched has run one of its orientation branches and called initShow;
     * onPause hides the tip only in that case, because the views exist only after initShow.
     */
    private boolean mIsInitOrientation;
    private SharedPreferences settings;
    Configuration configuration;
    /**
     * Position in allSitesListData of the site named by a notification, or -1 when no notification
     * matched.
     */
    private int notifyItemIndex = -1;
    /**
     * Holds the radio choice in the sort dialog until OK saves it, so Cancel leaves the stored
     * mode unchanged.
     */
    private int choiceSortMode = 0; // temp save choice sort mode
    private int One_Cell_Hight;
    private XmlHandler mXmlHandler;

    public MainMobileClientDialogFragment() {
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
        return inflater.inflate(R.layout.activity_main_mobile_client, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Both are set before the super call so that they already exist if that call leads into
        // onFirstTimeLaunched or onRestoreState, which read them.
        mContext = getActivity();
        settings = mContext.getSharedPreferences("Acti_Push_Video_Camera_Setting", Context.MODE_PRIVATE);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onFirstTimeLaunched() {
        super.onFirstTimeLaunched();
        // Saved so the third branch below can tell whether the app is currently shown in landscape
        // or portrait.
        configuration = getResources().getConfiguration();
        mIsInitOrientation = false;
        // First step of the rotation setup: with no portrait key stored yet, the current rotation
        // is taken as portrait and saved, and landscape is then requested.
        if (!settings.contains("SCREEN_ORIENTATION_PORTRAIT")) {
            SharedPreferences.Editor editor = settings.edit();
            // getRotation returns a quarter-turn count from 0 to 3, and that count is what the
            // keys store.
            editor.putInt("SCREEN_ORIENTATION_PORTRAIT", ((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation());
            editor.commit();
            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mIsInitOrientation = true;
            Log.e("peter", "SCREEN_ORIENTATION_LANDSCAPE");
        }
        // Second step: the current rotation is saved as landscape, the reverse rotations are
        // derived from the two stored ones, and the user's choice of orientation is requested
        // again.
        if (!settings.contains("SCREEN_ORIENTATION_LANDSCAPE")) {
            int portraitRotation = settings.getInt("SCREEN_ORIENTATION_PORTRAIT", 0);
            int landscapeRotation = ((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation();
            // Adding half a turn and wrapping gives the opposite side; for example portrait 0
            // gives reverse portrait 2, and landscape 3 gives reverse landscape (3 + 2) % 4 = 1.
            int reversePortraitRotation = (portraitRotation + 2) % 4;
            int reverseLandscapeRotation = (landscapeRotation + 2) % 4;
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("SCREEN_ORIENTATION_LANDSCAPE", landscapeRotation);
            editor.putInt("SCREEN_ORIENTATION_REVERSE_PORTRAIT", reversePortraitRotation);
            editor.putInt("SCREEN_ORIENTATION_REVERSE_LANDSCAPE", reverseLandscapeRotation);
            editor.commit();
            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            mIsInitOrientation = true;
            Log.e("peter", "SCREEN_ORIENTATION_USER");
        }
        // Runs once both keys exist, which can be in the same call right after the branches above,
        // and builds the lookup from rotation to orientation constant.
        if (settings.contains("SCREEN_ORIENTATION_PORTRAIT") && settings.contains("SCREEN_ORIENTATION_LANDSCAPE")) {
            int portraitRotation = settings.getInt("SCREEN_ORIENTATION_PORTRAIT", 0);
            int landscapeRotation = settings.getInt("SCREEN_ORIENTATION_LANDSCAPE", 0);
            int reversePortraitRotation = (portraitRotation + 2) % 4;
            int reverseLandscapeRotation = (landscapeRotation + 2) % 4;
            // Indexed by rotation 0 to 3; with portrait 0 and landscape 1 the array becomes
            // [PORTRAIT, LANDSCAPE, REVERSE_PORTRAIT, REVERSE_LANDSCAPE].
            int[] rotationToOrientation = new int[4];
            rotationToOrientation[portraitRotation] = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            rotationToOrientation[landscapeRotation] = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            rotationToOrientation[reversePortraitRotation] = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            rotationToOrientation[reverseLandscapeRotation] = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            // Stored in the shared DataManager so that other screens can turn a raw rotation into
            // an orientation constant.
            DataManager.getInstance().setRotationToOrientation(rotationToOrientation);
            if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
                ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT){
                ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            Log.e("peter", "XXXXSCREEN_ORIENTATION_USER");
            mIsInitOrientation = true;
        }
        // The views and data are set up only after one of the orientation branches has run.
        if (mIsInitOrientation) {
            initShow();
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        // List scroll position saved by onSaveState; it is applied after initShow has rebuilt the
        // list.
        index = savedInstanceState.getInt("mainListViewIndex");
        top = savedInstanceState.getInt("mainListViewLvtop");
        // Reads back the LoginConnection that onSaveState put on the activity intent, before
        // initShow, so initShow reuses it instead of making a new one.
        loginConn = (LoginConnection) getActivity().getIntent().getSerializableExtra("LoginConnection");
        initShow();
        // Posted so that it runs after the new adapter has laid out its rows; selecting earlier
        // would have no rows to position against.
        main_listview.post(new Runnable() {
            @Override
            public void run() {
                main_listview.requestFocusFromTouch();
                main_listview.setSelectionFromTop(index, top);//这句是选中一个item,并使这个item显示在ListView的指定的位置
            }
        });
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        if (main_listview != null) {
            // The first visible row and that row's top offset in pixels together restore the exact
            // scroll; when the list has no children the offset falls back to 0.
            index = main_listview.getFirstVisiblePosition();
            View v = main_listview.getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
            outState.putInt("mainListViewIndex", index);
            outState.putInt("mainListViewLvtop", top);
        }
        // The login connection is kept on the activity intent rather than in outState, and isEdit
        // is kept in SharedPreferences.
        getActivity().getIntent().putExtra("LoginConnection", loginConn);
        settings.edit().putBoolean("isEdit", isEdit).commit();
    }


    /**
     * Looks up the views, creates the database helpers and the message handler, wires the
     * connection objects to this fragment, restores the edit flag and loads the list; it must run
     * before any method that touches those fields.
     */
    private void initShow() {
        mSiteDBHelper = new SiteDBHelper(mContext);
        mDeviceHasGPSDBHelper = new DeviceHasGPSDBHelper(mContext);
        mXmlHandler = new XmlHandler();
        showAddSiteTip = AnimationUtils.loadAnimation(mContext, R.anim.popup_enter);
        closeAddSiteTip = AnimationUtils.loadAnimation(mContext, R.anim.popup_exit);
        addSiteBtn = (ImageView) findViewById(R.id.AddSiteBtn);
        menu = (ImageView) findViewById(R.id.global_menu);
        siteManagerTitle = (TextView) findViewById(R.id.SiteManagerTitle);
        main_listview = (ListView) findViewById(R.id.main_listview);
        tiplayout = (ViewGroup) findViewById(R.id.Tiplayout);
        // Defaults to 0, which means not in edit mode, when the intent carries no status.
        mCurrentStatus = getActivity().getIntent().getByteExtra("currentStatus", (byte) 0);
        // Attaches this fragment as the click listener of the add button and the menu button.
        adjustBtn(true);
        closeAddSiteTip.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                tiplayout.setVisibility(View.GONE);
            }
        });
        // Runs the create statements before any query, so that prepareData always has the tables
        // to read.
        createSiteTable();
        versionName = JUtil.getVersionName(mContext);
        handler = new MyHandler();


        // Kept when onRestoreState has already restored one; a new connection is told it is used
        // from the main client screen.
        if (loginConn == null)
            loginConn = new LoginConnection(LoginConnection.ActivityMode.MainMobileClientActivity);
        loginConn.setHandler(handler);
        loginConn.setDBHelper(mSiteDBHelper, mDeviceHasGPSDBHelper);
        // Created only once per process; later fragments reuse it and only rebind the base view on
        // the next line.
        if (mDeviceConnectionHandler == null) {
            mDeviceConnectionHandler = new DeviceConnectionHandler(mContext);
        }
        // Registers this fragment as the button listener of the delete dialog, which lands in
        // onClick(DialogInterface, int).
        DeleteMeassgeDialog.setOnClickListener(this);
        mDeviceConnectionHandler.setBaseView(this);
        loginConn.setDeviceConnectionHandler(mDeviceConnectionHandler);
        sortModeSetting = getActivity().getSharedPreferences("Site_SortMode", Context.MODE_PRIVATE);
        // Restores the edit mode saved in onSaveState, so that prepareData reopens the list in the
        // same mode.
        isEdit = settings.getBoolean("isEdit", false);
        // Loads rows last, after every field that prepareData reads has been set.
        prepareData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checks first so that resuming does not create the DataManager just to reset its filters.
        if (!DataManager.isInstanceNull()) {
            // Turns the first three entries of both site filters back on, so that every returning
            // visit starts with those filters enabled.
            boolean[] siteFilter = DataManager.getInstance().getSiteFilter();
            siteFilter[0] = true;
            siteFilter[1] = true;
            siteFilter[2] = true;
            DataManager.getInstance().setSiteFilter(siteFilter);

            boolean[] baiduSiteFilter = DataManager.getInstance().getBaiduSiteFilter();
            baiduSiteFilter[0] = true;
            baiduSiteFilter[1] = true;
            baiduSiteFilter[2] = true;
            DataManager.getInstance().setBaiduSiteFilter(baiduSiteFilter);
        }


        // Reloads only when the add-site tip is hidden and the list is empty, which avoids
        // reloading while the tip animation owns the screen.
        if (tiplayout.getVisibility() == View.GONE || tiplayout.getVisibility() == View.INVISIBLE) {
            if (allSitesListData.size() == 0)
                prepareData();
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        // tiplayout is set only by initShow, and mIsInitOrientation shows that initShow has run.
        if (mIsInitOrientation) {
            tiplayout.setVisibility(View.GONE);
        }
        if (mGlobalMenuList != null)
            mGlobalMenuList.dismiss();
    }


    /**
     * Refreshes dataCount, which addSiteEvent checks against the 256 site limit, without loading
     * any rows.
     */
    public void adjustTotalPage() {
        Cursor cursor = mSiteDBHelper.selectAll();
        dataCount = cursor.getCount();
        cursor.close();
    }

    private void prepareData() {
        allSitesListData.clear();
        Cursor cursor;
        // The stored sort mode; 0 is used when the user has never picked one.
        final int sortMode = sortModeSetting.getInt("SortMode", 0);

        // Newest-first order comes straight from a descending query; every other mode starts from
        // the ascending query.
        if (Sort.SortMode.getStatus(sortMode) == Sort.SortMode.LastToOld)
            cursor = mSiteDBHelper.selectAll_DESC();
        else
            cursor = mSiteDBHelper.selectAll();
        dataCount = cursor.getCount();
        Log.e("peter", "dataCount:" + dataCount);
        // With no rows, the menu is built with its site options switched off and an empty adapter
        // is set. The add-site tip is then shown after 500 ms, or edit mode opens instead.
        if (dataCount == 0) { // no site
            // The boolean tells the menu factory whether any sites exist.
            mGlobalMenuList = GlobalMenuFactory.getInstance().createLoginMenu(mContext, this, false);
            main_listview.setAdapter(new MyAdapter(allSitesListData));
            // The delayed post runs mRunnable on the UI thread, so the tip appears just after the
            // empty list.
            if (!isEdit)
                mHandler.postDelayed(mRunnable, 500);
            else {
                editSiteEvent();
            }
        } else {
            mGlobalMenuList = GlobalMenuFactory.getInstance().createLoginMenu(mContext, this, true);

            /* Get the rows from the database and put them to allSitesListData */
            for (int i = 0; i < dataCount; i++) {
                cursor.moveToPosition(i);

                SitesListData userData = new SitesListData();
                userData.SITE_ID = cursor.getString(cursor.getColumnIndex("SITE_ID"));
                userData.name = cursor.getString(cursor.getColumnIndex("NAME"));
                userData.type_id = cursor.getString(cursor.getColumnIndex("TYPE_ID"));
                userData.LoginHost = cursor.getString(cursor.getColumnIndex("HOST"));
                userData.LoginPort = cursor.getString(cursor.getColumnIndex("PORT"));
                userData.LoginAccount = cursor.getString(cursor.getColumnIndex("ACCOUNT"));
                userData.LoginPassword = cursor.getString(cursor.getColumnIndex("PASSWORD"));
                userData.TimeoutValue = cursor.getString(cursor.getColumnIndex("TIMEOUT"));
                userData.latitude = cursor.getDouble(cursor.getColumnIndex("LATITUDE"));
                userData.longitude = cursor.getDouble(cursor.getColumnIndex("LONGITUDE"));
                userData.SubscriptionArn = cursor.getString(cursor.getColumnIndex("SUBSCRIPTIONARN"));
                // A missing ARN becomes an empty string so that the contains() check in the
                // notification lookup below has a non-null value.
                if (userData.SubscriptionArn == null)
                    userData.SubscriptionArn = "";
                String sourceType = cursor.getString(cursor.getColumnIndex("PROTOCOL"));
                if (sourceType == null) { // no stored protocol: derive it from the server type
                    ProductInfo.ServerType serverType = ProductInfo.ServerType.getType(userData.type_id);
                    if (serverType == ProductInfo.ServerType.MediaServer ||
                            serverType == ProductInfo.ServerType.ENR ||
                            serverType == ProductInfo.ServerType.ERCServer ||
                            serverType == ProductInfo.ServerType.NVR ||
                            serverType == ProductInfo.ServerType.CMS ||
                            serverType == ProductInfo.ServerType.BKS ||
                            serverType == ProductInfo.ServerType.Cloud) {
                        userData.protocol = 0;
                    } else {
                        userData.protocol = 1;
                    }
                } else {
                    // The stored protocol is parsed as a decimal byte; text that is not a number
                    // throws NumberFormatException.
                    userData.protocol = Byte.valueOf(sourceType);
                }

                userData.uri = cursor.getString(cursor.getColumnIndex("URI"));
                if (userData.uri == null)
                    userData.uri = "";
                // Notifications count as allowed unless the column is null or holds exactly
                // "false".
                if (cursor.getString(cursor.getColumnIndex("ALLOW_NOTIFI")) != null && !cursor.getString(cursor.getColumnIndex("ALLOW_NOTIFI")).equals("false"))
                    userData.isReceived = true;
                else
                    userData.isReceived = false;

                // TYPE_ID has the form "<type id>/<isLocal>", written by updateData, so for
                // example "5/true" makes the site local.
                if (userData.type_id.contains("true"))
                    userData.isLocal = "true";
                else
                    userData.isLocal = "false";

                allSitesListData.add(userData);
            }

            // Name orders are applied in memory over the whole range 0 to size-1, after every row
            // has been read.
            if (Sort.SortMode.getStatus(sortMode) == Sort.SortMode.AtoZ ||
                    Sort.SortMode.getStatus(sortMode) == Sort.SortMode.ZtoA)
                Sort.SiteSort(allSitesListData, 0, allSitesListData.size() - 1, Sort.SortMode.getStatus(sortMode));


            // Reset on every load so that an old match from an earlier notification is not reused.
            notifyItemIndex = -1;
            boolean isFromNotifi = getActivity().getIntent().getBooleanExtra("isFromNotifi", false);
            if (isFromNotifi) {
                String siteID = getActivity().getIntent().getStringExtra("Site_id");
                String notifyDBIndex = getActivity().getIntent().getStringExtra("NotifyDBIndex");
                NotificationMsgDBHelper notificationMsgDBHelper = NotificationMsgDBHelper.getInstance(mContext);
                NotificationMessage notificationMessage = notificationMsgDBHelper.selectNotifiMsg(notifyDBIndex);
                // When the message has no channel type the ARN of the source is matched, otherwise
                // its source key is.
                String sourceKey = notificationMessage.channelType.equals("") ? notificationMessage.sourceArn : notificationMessage.sourceKey;
                boolean isNotFind = false;
                for (int i = 0; i < allSitesListData.size(); i++) {
                    // A site matches when its ID equals the notification's site and its
                    // subscription ARN contains the key; the first match has its message marked as
                    // read.
                    if (allSitesListData.get(i).SITE_ID.equals(siteID) && allSitesListData.get(i).SubscriptionArn.contains(sourceKey)) {
                        notifyItemIndex = i;
                        ContentValues values = new ContentValues();
                        values.put("Read", String.valueOf(true));
                        notificationMsgDBHelper.updateData(notifyDBIndex, values);
                        break;
                    }
                    // Reaching the last index without a match means no site fits; the list is not
                    // empty here because dataCount was above zero.
                    if (i == allSitesListData.size() - 1) {
                        isNotFind = true;
                        break;
                    }
                }
                // With no match, the user sees an error and the notification dispatcher service is
                // stopped.
                if (isNotFind) {
                    showErrorMessage(getString(R.string.error), getString(R.string.not_found), null);
                    Intent intent = new Intent(mContext, ActivityDispatcher.class);
                    getActivity().stopService(intent);
                }
            }
            // Set only in this branch, so an empty list has no tap handler.
            main_listview.setOnItemClickListener(this); // set item click listener
            if (isEdit) {
                editSiteEvent();
            } else {
                main_listview.setAdapter(new MyAdapter(allSitesListData));
                if (isFromNotifi && notifyItemIndex != -1) { // open the site the notification belongs to
                    // A row view built through the adapter is passed in, so onItemClick runs just
                    // as if the user had tapped that site.
                    main_listview.performItemClick(
                            main_listview.getAdapter().getView(notifyItemIndex, null, null),
                            notifyItemIndex,
                            main_listview.getAdapter().getItemId(notifyItemIndex));
                }
            }
        }

        cursor.close();
    }

    /**
     * Writes the site's current fields back to its row after a login and rebuilds TYPE_ID from the
     * server type the login reported. Video servers also pass the current VideoServer to the
     * helper.
     */
    private void updateData(SitesListData siteData, ProductInfo.ServerType type) {
        ContentValues initialValues = new ContentValues();
        // For example a type id of 7 with isLocal "false" gives "7/false", the form that
        // prepareData and ServerType.getType read back.
        siteData.type_id = String.valueOf(ProductInfo.ServerType.getTypeId(type)) + "/" + siteData.isLocal;
        initialValues.put("SITE_ID", siteData.SITE_ID);
        initialValues.put("NAME", siteData.name);
        initialValues.put("TYPE_ID", siteData.type_id);
        initialValues.put("HOST", siteData.LoginHost);
        initialValues.put("PORT", siteData.LoginPort);
        initialValues.put("ACCOUNT", siteData.LoginAccount);
        initialValues.put("PASSWORD", siteData.LoginPassword);
        initialValues.put("TIMEOUT", siteData.TimeoutValue);
        initialValues.put("LATITUDE", siteData.latitude);
        initialValues.put("LONGITUDE", siteData.longitude);
        initialValues.put("SUBSCRIPTIONARN", siteData.SubscriptionArn);
        if (type == ProductInfo.ServerType.VideoServer) {
            mSiteDBHelper.update(initialValues, siteData.SITE_ID, DataManager.getInstance().getVideoServer());
        } else
            mSiteDBHelper.update(initialValues, siteData.SITE_ID);
    }

    /**
     * Wraps showErrorMessage with the login failure title and a button that only closes the
     * dialog.
     */
    public void showMessage(String str) {
        showErrorMessage(getString(R.string.loginFailErrorTitle), str,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

    }

    @Override
    public void onClick(View v) {
        // Example of the guard: an accepted click at 1000 ms and a second click at 1500 ms make
        // the second one count as a double click, so it is dropped.
        int id = v.getId();
        // double clicks are ignored, except for the menu and the close button in edit mode
        if (isFastDoubleClick() && !(id == R.id.AddSiteBtn && mCurrentStatus == 1) && id != R.id.global_menu)
            return;
        if (id == R.id.global_menu) {
            Log.e("peter", "mGlobalMenuListmGlobalMenuListmGlobalMenuListmGlobalMenuList");
            if (!mGlobalMenuList.isShow()) {
                mGlobalMenuList.show(menu, true);
            } else {
                mGlobalMenuList.dismiss();
            }
        } else if (id == R.id.AddSiteBtn) {
            if (isEdit) {
                exitFromEdit();
            } else {
                addSiteEvent();
            }
        }
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Runs when the delete confirmation is accepted and decides whether the site must be
        // unsubscribed from notifications before its row is removed.
        ProductInfo.ServerType serverType = ProductInfo.ServerType.getType(siteData.type_id);
        // Sites that do not receive notifications are deleted right away, without any network
        // call.
        if (siteData.isReceived) {
            if (serverType == ProductInfo.ServerType.VideoServer) {
                // The helper's check on the subscription ARN decides the path: when it is true the
                // row is deleted at once, otherwise the site is unsubscribed first.
                if(mSiteDBHelper.hasRegisterVideoServer(siteData.SubscriptionArn))
                    deleteSite(siteData.SITE_ID);
                else {
                    // The ID is kept so that MyHandler can delete the row when the
                    // UnsubscribeSuccessed message arrives.
                    mDeleteSiteID = siteData.SITE_ID;
                    unsubscribeCamera(siteData.SubscriptionArn);
                }
            } else if (serverType == ProductInfo.ServerType.Cam || serverType == ProductInfo.ServerType.Device) {
                mDeleteSiteID = siteData.SITE_ID;
                unsubscribeCamera(siteData.SubscriptionArn);
            } else {
                deleteSite(siteData.SITE_ID);
            }
        } else {
            deleteSite(siteData.SITE_ID);
        }
        dialog.dismiss();
    }


    /**
     * Returns true for a click that comes less than 800 ms after the last accepted click. A
     * rejected click does not move lastClickTime, so the window is always counted from the last
     * accepted click.
     */
    public boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // For example, with the last accepted click at 1000 ms, a click at 1700 ms is rejected
        // (700 < 800) and a click at 1900 ms is accepted (900), which then becomes the new
        // lastClickTime.
        if (timeD < 800L && lastClickTime != 0) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    public void addSiteEvent() {
        closeAddSitePopup();
        // The list holds at most 256 sites: with 255 stored the editor opens, and with 256 the
        // warning is shown instead.
        if (dataCount < 256) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isFromAddSite", true);
            bundle.putBoolean("STATUS", true);
            bundle.putInt("DB_SIZE", dataCount); // for check the sites is valid, <256
            // The fragment switch runs only while the main fragment is still registered with the
            // manager; otherwise the click does nothing.
            if (DialogFragmentManager.getInstance().getCommonDialogFragment(DialogFragmentManager.FragmentType.MainMoblieClient) != null)
                DialogFragmentManager.getInstance().changeFragment(DialogFragmentManager.FragmentType.SiteEdit, DialogFragmentManager.Animator.NEXT, bundle);
        } else {
            showErrorMessage(getString(R.string.InvalidSiteNumberSizeWarningTitle), getString(R.string.InvalidSitesNumberSizeMsg), null);
        }
    }


    private void closeAddSitePopup() {
        // Only starts the exit animation; the listener set in initShow hides the layout when the
        // animation ends.
        if (tiplayout.getVisibility() != View.GONE && tiplayout.getVisibility() != View.INVISIBLE)
            tiplayout.startAnimation(closeAddSiteTip);
    }

    /**
     * Switches to edit mode: a new adapter redraws every row with delete and edit buttons, the
     * menu is hidden, and the add button becomes a close button.
     */
    public void editSiteEvent() {
        isEdit = true;
        main_listview.setAdapter(new MyAdapter(allSitesListData));
        siteManagerTitle.setText(R.string.SitesManagerTitleStr);
        menu.setVisibility(View.INVISIBLE);
        addSiteBtn.setImageResource(R.drawable.close_icon2x);
        // Setting this to 1 also lets the close button skip the double-click guard in onClick.
        mCurrentStatus = 1;
    }

    /**
     * Leaves edit mode by reloading the rows, which sets the normal adapter and tap handler, then
     * restores the header controls.
     */
    public void exitFromEdit() {
        isEdit = false;
        // isEdit is cleared first, because prepareData would otherwise reopen edit mode.
        prepareData();
        addSiteBtn.setImageResource(R.drawable.global_menu_addsite_2x);
        mCurrentStatus = 0;
        siteManagerTitle.setText(R.string.SitesLoginStr);
        menu.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the code used to start DetailView and CloudProject. When one of them
        // returns OK, the notification flag is copied back from DataManager to the intent and the
        // spinner is closed.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            getActivity().getIntent().putExtra("isFromNotifi", DataManager.getInstance().getNotification());
            cancelLoading();
        }
    }

    /**
     * With true, this fragment handles both header buttons; with false, both lose their click
     * handling.
     */
    private void adjustBtn(boolean DoAdd) {
        if (DoAdd) {
            addSiteBtn.setOnClickListener(this);
            menu.setOnClickListener(this);
        } else {
            addSiteBtn.setOnClickListener(null);
            menu.setOnClickListener(null);
        }
    }

    public void startLoading() {
        showLoading();
    }


    /**
     * Shows the add-site tip with its enter animation; prepareData posts it 500 ms after finding
     * no sites.
     */
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            tiplayout.setVisibility(View.VISIBLE);
            tiplayout.startAnimation(showAddSiteTip);

        }
    };


    /**
     * Handles the delete and edit buttons of one row in edit mode, fixed to the position the row
     * was bound with.
     */
    class ItemImageClick implements View.OnClickListener {

        private int position;

        public ItemImageClick(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Reads from the fragment's live list rather than from the adapter's copy.
            SitesListData data = allSitesListData.get(position);
            if (id == R.id.SiteTypeImg) {
                delectDialog(data);
            } else if (id == R.id.EditCellImage) {
                editItem(data);
            }
        }
    }

    /**
     * Supplies one row per site, with its name and either a type icon or the edit-mode buttons;
     * getItemId returns the position.
     */
    private class MyAdapter extends BaseAdapter {

        private ArrayList<SitesListData> data;

        private MyAdapter(ArrayList<SitesListData> data) {
            // Copies the list, so clearing allSitesListData in prepareData does not change the
            // rows already shown until a new adapter is set.
            this.data = new ArrayList<SitesListData>(data);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated only when no recycled view is offered; otherwise the
            // saved holder is reused, so findViewById runs once per row view.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.serversite_view_list_item, null);
                view.setMinimumHeight(One_Cell_Hight);
                holder.icon = (ImageView) view.findViewById(R.id.SiteTypeImg);
                holder.info = (TextView) view.findViewById(R.id.ServerNameCellTitleStr);
                holder.progress = (ProgressBar) view.findViewById(R.id.progressBar);
                holder.edit = (ImageView) view.findViewById(R.id.EditCellImage);
                view.setTag(holder);
                view.setId(position);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.info.setText(data.get(position).name);

            // In edit mode the type icon becomes the delete button and the edit image becomes
            // visible, and both get a listener for this position.
            if (isEdit) {
                holder.edit.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(R.drawable.manage_site_delete2x);
                holder.icon.setOnClickListener(new ItemImageClick(position));
                holder.edit.setOnClickListener(new ItemImageClick(position));
            } else {
                // Several server types share one icon: the two camera-style groups get the camera
                // image, CMS has its own, and any type not listed falls back to the NVR image.
                ProductInfo.ServerType type = ProductInfo.ServerType.getType(data.get(position).type_id);
                switch (type) {
                    case MediaServer:
                    case ENR:
                    case NVR:
                        holder.icon.setImageResource(R.drawable.server_nvr2x);
                        break;
                    case CMS:
                        holder.icon.setImageResource(R.drawable.server_cms2x);
                        break;
                    case VideoServer:
                    case Cam:
                    case Device:
                        holder.icon.setImageResource(R.drawable.site_camera2x);
                        break;
                    default:
                        holder.icon.setImageResource(R.drawable.server_nvr2x);
                }

            }
            JUtil.setTextEllipsizeToEnd(holder.info);

            return view;
        }
    }

    private class ViewHolder {
        ImageView icon;
        TextView info;
        ProgressBar progress;
        ImageView edit;
    }

    /**
     * Keeps the row in the static siteData and asks for confirmation with the site's name; the
     * answer arrives in onClick(DialogInterface, int).
     */
    public void delectDialog(SitesListData siteData) {
        MainMobileClientDialogFragment.siteData = siteData;
        DeleteMeassgeDialog.newInstance(this.getString(R.string.EditDeleteAlertDialogTitle), this.getString(R.string.EditDeleteAlertDialogMsg) + " " + MainMobileClientDialogFragment.siteData.name + "?").show(getFragmentManager(), "dialog");
    }

    /**
     * Removes the row and reloads the list, so the list shows the table as it is after the delete.
     */
    private void deleteSite(String site_id) {
        mSiteDBHelper.delete(site_id);
        prepareData();
    }

    /**
     * Sends an unsubscribe request for the given ARN to the notification server. The answer comes
     * back through onFinished, and the loading spinner stays up until MyHandler closes it.
     */
    private void unsubscribeCamera(String arn) {
        showLoading();
        UnsubscribeAction action = new UnsubscribeAction();
        action.setIsRegisterNotificationServer(true);
        String receivedURL, regID, guID, protocol;
        // Only the first row of the notification table is read; its receiver URL and registration
        // ID build the unsubscribe URL, and its GUID and protocol go with the request.
        Cursor cursor = mSiteDBHelper.selectNotifiTable_All();
        {
            cursor.moveToPosition(0);
            receivedURL = cursor.getString(cursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[1]));
            regID = cursor.getString(cursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[2]));
            guID = cursor.getString(cursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[3]));
            protocol = cursor.getString(cursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[4]));

        }
        cursor.close();
        // Passing this fragment as the listener is what routes the result to onFinished.
        action.setParameter(UrlManager.getInstance().getUnsubscriptionUrl(receivedURL, regID), guID, protocol, this);
        action.setSubscriptionArn(arn);
        mXmlHandler.start(action);
    }

    /**
     * Opens the site editor for an existing site by its ID; STATUS false and isFromAddSite false
     * mark the bundle as an edit rather than an add.
     */
    public void editItem(SitesListData data) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(mContext, SiteEdit.class);
        bundle.putBoolean("STATUS", false);
        bundle.putBoolean("isFromAddSite", false);
        bundle.putString("SITE_ID", data.SITE_ID);
        if (DialogFragmentManager.getInstance().getCommonDialogFragment(DialogFragmentManager.FragmentType.MainMoblieClient) != null)
            DialogFragmentManager.getInstance().changeFragment(DialogFragmentManager.FragmentType.SiteEdit, DialogFragmentManager.Animator.NEXT, bundle);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored while a login or device connection is already running, and in edit
        // mode, so only one login runs at a time.
        if (loginConn.isRunning() || mDeviceConnectionHandler.isRunning() || isEdit) {
            return;
        }
        // Resets the shared DataManager before the chosen site is stored in it for the login that
        // follows.
        DataManager.getInstance().init();
        NotificationHandler.getInstance().init(mContext);

        SitesListData data = allSitesListData.get(position);
        // The tapped position is saved on the activity intent as "OnItemClickIndex" for later
        // screens.
        setOnItemClickIndex(position);
        DataManager.getInstance().setSitesListData(data);
        ProductInfo.ServerType serverType = ProductInfo.ServerType.getType(data.type_id);
        NotificationHandler.getInstance().init(mContext);
        Intent stopIntent = new Intent(mContext, GetModificationDataService.class);
        // The modification service is stopped before a new login; MyHandler starts it again after
        // a successful ChangeToViewSelection.
        mContext.stopService(stopIntent);


        switch (serverType) {
            case MediaServer:
            case NVR:
            case ENR:
            case CMS:
                startLoading();
                loginConn.setParameter(serverType, data);
                loginConn.startProductionInfoAction();
                break;
            case Cam:
            case Device:
            case VideoServer:
                // For video servers the channel data is loaded from the joined table into
                // DataManager before the login starts; with no joined row an empty VideoServer is
                // stored.
                if(serverType == ProductInfo.ServerType.VideoServer){
                    SiteDBHelper siteDBHelper = new SiteDBHelper(mContext);
                    Cursor cursor = siteDBHelper.selectWithJoin(data.SITE_ID);
                    VideoServer server = new VideoServer();
                    if(cursor.getCount()>0) {
                        cursor.moveToPosition(0);
                        server.name = cursor.getString(cursor.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[1]));
                        // Channel counts are stored as text and parsed here; text that is not a
                        // number throws NumberFormatException.
                        server.channels = Integer.valueOf(cursor.getString(cursor.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[2])));
                        server.selectedChannel = Integer.valueOf(cursor.getString(cursor.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[3])));
                    }
                    cursor.close();
                    siteDBHelper.close();
                    DataManager.getInstance().setVideoServer(server);
                }
                // This group starts its login without the loading spinner that the other cases
                // show.
                loginConn.setParameter(serverType, data);
                loginConn.startCamSystemInfoAction();
                break;
            case Cloud:
                startLoading();
                loginConn.setParameter(serverType, data);
                loginConn.startCloudInfoAction();
                break;
            case ZNR:
                startLoading();
                loginConn.setParameter(serverType, data);
                loginConn.startZNRDeviceInfoAction();
                break;
            default:
                startLoading();
                loginConn.setParameter(serverType, data);
                loginConn.startProductionInfoAction();
        }

    }


    @Override
    protected void OnKeyBackistener(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isEdit) {
                exitFromEdit();
            } else {
                DataManager.setInstanceNull();
                DialogFragmentManager.setInstanceNull();
                AppManager.appExit(mContext);
            }
        }
    }

    /**
     * True when the intent brought an existing activity to the front without clearing the
     * activities above it.
     */
    private boolean isRepeatActivity() {
        if ((getActivity().getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 &&
                (getActivity().getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0)
            return true;
        else
            return false;
    }

    /**
     * Runs on the looper of the thread that created it in initShow and turns results from the
     * login connection and from the unsubscribe request into screen changes or dialogs.
     */
    public class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Every message closes the loading spinner first, whatever its code.
            cancelLoading();
            switch (msg.what) {
                case SettingError:
                    Intent stopIntent = new Intent(mContext, ActivityDispatcher.class);
                    getActivity().stopService(stopIntent);
                    showMessage(getString(R.string.InvalidServerType));
                    break;
                case ChangeToViewSelection:
                    boolean isFromNotificationg = getActivity().getIntent().getBooleanExtra("isFromNotifi", false);
                    if (isFromNotificationg) {
                        if (DataManager.getInstance().getProductInfo() != null) {
                            String notifyDBIndex = getActivity().getIntent().getStringExtra("NotifyDBIndex");
                            NotificationMsgDBHelper notificationMsgDBHelper = NotificationMsgDBHelper.getInstance(mContext);
                            NotificationMessage message = notificationMsgDBHelper.selectNotifiMsg(notifyDBIndex);
                            DataManager.getInstance().setNotification(isFromNotificationg);
                            DataManager.getInstance().setNotificationMsg(message);
                            updateData(loginConn.getSitesListData(), DataManager.getInstance().getProductInfo().getProduct());
                            if (DialogFragmentManager.getInstance().getCommonDialogFragment(DialogFragmentManager.FragmentType.MainMoblieClient) != null)
                                DialogFragmentManager.getInstance().changeFragment(DialogFragmentManager.FragmentType.ViewSelection, DialogFragmentManager.Animator.NEXT, null);

                        } else {
                            Intent intentActivityDispatch = new Intent(mContext, ActivityDispatcher.class);
                            getActivity().stopService(intentActivityDispatch);
                        }
                    } else {
                        updateData(loginConn.getSitesListData(), DataManager.getInstance().getProductInfo().getProduct());
                        if (DialogFragmentManager.getInstance().getCommonDialogFragment(DialogFragmentManager.FragmentType.MainMoblieClient) != null)
                            DialogFragmentManager.getInstance().changeFragment(DialogFragmentManager.FragmentType.ViewSelection, DialogFragmentManager.Animator.NEXT, null);
                    }
                    Intent intent = new Intent(mContext, GetModificationDataService.class);
                    getActivity().startService(intent);

                    break;
                case ChangeToLiveView:
                    boolean isFromNotifi = getActivity().getIntent().getBooleanExtra("isFromNotifi", false);
                    if (isFromNotifi) {
                        String notifyDBIndex = getActivity().getIntent().getStringExtra("NotifyDBIndex");
                        NotificationMsgDBHelper notificationMsgDBHelper = NotificationMsgDBHelper.getInstance(mContext);
                        NotificationMessage message = notificationMsgDBHelper.selectNotifiMsg(notifyDBIndex);
                        DataManager.getInstance().setNotification(isFromNotifi);
                        DataManager.getInstance().setNotificationMsg(message);
                    }
                    updateData(loginConn.getSitesListData(), DataManager.getInstance().getProductInfo().getProduct());
                    startActivityForResult(new Intent(mContext, DetailView.class), 1);
                    break;
                case ChangeToCloudProject:
                    updateData(loginConn.getSitesListData(), DataManager.getInstance().getProductInfo().getProduct());
                    startActivityForResult(new Intent(mContext, CloudProject.class), 1);
                    break;
                case 400: // login failed
                    Intent intentActivityDispatch = new Intent(mContext, ActivityDispatcher.class);
                    getActivity().stopService(intentActivityDispatch);
                    String errorCode;
                    // When the bundle has no "ErrorCode", getString returns null and
                    // String.valueOf turns it into the text "null", which the checks below treat
                    // as no code.
                    errorCode = String.valueOf(msg.getData().getString("ErrorCode"));
                    // Code 1006 gets the too-many-connections text, any other code gets the
                    // network failure text with the code appended, and a missing code gets the
                    // text alone.
                    if (errorCode.equals("1006")) {
                        showMessage(getString(R.string.loginMaximumConnectionsfailMsgStr) + " (" + errorCode + ")");
                    } else if (!errorCode.equals("null")) {
                        showMessage(getString(R.string.loginNetworkfailMsgStr) + " (" + errorCode + ")");
                    } else {
                        showMessage(getString(R.string.loginNetworkfailMsgStr));
                    }
                    break;
                case 401: // connection error
                    intentActivityDispatch = new Intent(mContext, ActivityDispatcher.class);
                    getActivity().stopService(intentActivityDispatch);
                    showMessage(getString(R.string.loginfailContentMsgStr));
                    break;
                case UnsubscribeSuccessed:
                    deleteSite(mDeleteSiteID);
                    break;
                case UnsubscribeFailed:
                    // The error code put in the bundle by onFinished is shown in brackets after
                    // the notification server failure text.
                    int error_code = msg.getData().getInt("errorCode");
                    String result = getString(R.string.connect_to_notification_server_failed) + "(" + error_code + ")";
                    showErrorMessage(getString(R.string.error), result, null);
                    break;

                case NO_UNIT_TYPE:
                    intentActivityDispatch = new Intent(mContext, ActivityDispatcher.class);
                    getActivity().stopService(intentActivityDispatch);
                    showMessage(getString(R.string.NoUnitType));
                    break;
                case DeviceConnectedFail:
                    intentActivityDispatch = new Intent(mContext, ActivityDispatcher.class);
                    getActivity().stopService(intentActivityDispatch);

                    break;
            }

            // The notification flag is cleared after every message, so a later manual login is not
            // handled as one started from a notification.
            getActivity().getIntent().putExtra("isFromNotifi", false);
            super.handleMessage(msg);
        }
    }


    /**
     * Runs the table create statements and the notification helper's onCreate on its writable
     * database before any rows are read.
     */
    public void createSiteTable() {
        mSiteDBHelper.getWritableDatabase().execSQL(SiteDBHelper.SqlMainTable);
        mSiteDBHelper.getWritableDatabase().execSQL(SiteDBHelper.SqlSecondTable);
        NotificationMsgDBHelper notificationMsgDBHelper = NotificationMsgDBHelper.getInstance(mContext);
        notificationMsgDBHelper.onCreate(notificationMsgDBHelper.getWritableDatabase());
    }

    /**
     * XmlHandler calls this when a request finishes; only unsubscribe results are handled, and
     * they are passed on as messages so that MyHandler deals with them.
     */
    @Override
    public void onFinished(XmlHandler.XmlType type, boolean result, Object param) {
        if (type == XmlHandler.XmlType.UnsubscribeAction) {
            if (result) {
                Message msg = new Message();
                msg.what = UnsubscribeSuccessed;
                handler.sendMessage(msg);
            } else {
                // On failure, param is taken to be the Integer error code; the cast fails for any
                // other type.
                int errorCode = (Integer) param;
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putInt("errorCode", errorCode);
                msg.setData(b);
                msg.what = UnsubscribeFailed;
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Handles the global menu picks by index: map, site management, sorting, version, and
        // notification server settings.
        if (index == GlobalMenuFactory.Map) {
            String[] mapName;
            mapName = new String[]{getString(R.string.google_map), getString(R.string.baidu_map)};
            new SingleDialog(mContext);
            // Clears any saved map search terms and marker from this preferences file, so the map
            // opens without an earlier search.
            SharedPreferences preferences = getActivity().getSharedPreferences(getActivity().getPackageName() +
                    " " + "Preferences", Context.MODE_PRIVATE);

            // Each key is removed only when it holds a non-empty value; the other marker keys are
            // removed together with the title.
            if (!preferences.getString("searchAutoComplete", "").equals("")) {
                preferences.edit().remove("searchAutoComplete").commit();
            }

            if (!preferences.getString("searchMarkerTitle", "").equals("")) {
                preferences.edit().remove("searchMarkerTitle").commit();
                preferences.edit().remove("searchMarkerLat").commit();
                preferences.edit().remove("searchMarkerLng").commit();
                preferences.edit().remove("searchMarkerType").commit();
            }

            Bundle bundle = new Bundle();
            bundle.putInt("changeGoogleMapView", 1);

            Intent intent = new Intent(mContext, G_Map.class);
            intent.putExtras(bundle);
            // Request code 2 is not checked in onActivityResult, so coming back from the map does
            // not trigger that handling.
            startActivityForResult(intent, 2);


        } else if (index == GlobalMenuFactory.ManageSite) {
            editSiteEvent();
        } else if (index == GlobalMenuFactory.Sorting) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.sort_dialog_title);
            // The dialog opens with the stored mode selected, and choiceSortMode starts at that
            // stored value.
            choiceSortMode = sortModeSetting.getInt("SortMode", 0);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only OK saves the choice, and the list is then reloaded so that prepareData
                    // applies the new order.
                    sortModeSetting.edit().putInt("SortMode", choiceSortMode).commit();
                    prepareData();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            // A tap on a radio item only updates choiceSortMode; nothing is saved until OK.
            builder.setSingleChoiceItems(R.array.SiteSortItem, sortModeSetting.getInt("SortMode", 0), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    choiceSortMode = which;
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        } else if (index == GlobalMenuFactory.Version) {
            showErrorMessage(getString(R.string.VersionInfoStr), getString(R.string.VersionMsgStr) + " " + versionName, null);
        } else if (index == GlobalMenuFactory.Notification_Server) {
            if (DialogFragmentManager.getInstance().getCommonDialogFragment(DialogFragmentManager.FragmentType.MainMoblieClient) != null)
                DialogFragmentManager.getInstance().changeFragment(DialogFragmentManager.FragmentType.NotificationServerSetting, DialogFragmentManager.Animator.NEXT, null);
        }
    }

    /**
     * Keeps the tapped position on the activity intent, where it remains after this fragment goes
     * away.
     */
    public void setOnItemClickIndex(int position) {
        getActivity().getIntent().putExtra("OnItemClickIndex", position);
    }
}
