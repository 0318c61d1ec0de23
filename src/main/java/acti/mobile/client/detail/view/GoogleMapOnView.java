package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.JActivity;
import acti.com.util.SingleDialog;
import acti.data.struct.Child;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.GlobalItem;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.GoogleMapView;
import acti.data.struct.Item;
import acti.data.struct.PlaybackParameter;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.data.struct.ToolbarPanel;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.GoogleMapSourceGPSListener;
import acti.tool.listener.MapLiveListener;
import acti.tool.listener.MapStatusChangeListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDateTimeChangedListener;
import acti.tool.listener.OnSlideableToolBarChangedListener;
import acti.tool.listener.OnTimetrackerChangedListener;
import acti.tool.listener.PlaybackUILockListener;
import acti.tool.listener.SearchViewListener;
import acti.tool.map.AddMarkerTool;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.DateTimePickerDialog;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.GoogleMapFilterDialog;
import acti.tool.view.GoogleMapFilterDialog_new;
import acti.tool.view.GoogleMapSearchView;
import acti.tool.view.ListDialog;
import acti.tool.view.MapOnViewFilterFragmentDialog;
import acti.tool.view.PlaybackTool;
import acti.tool.view.SlideableToolBar;
import acti.tool.view.TouchableMapView;
import acti.xml.action.XmlHandler;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zendeza.connection.HttpGetTool;
import com.zendeza.connection.Stream;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class GoogleMapOnView extends JActivity implements View.OnClickListener, GlobalMenuListListener,
        GoogleMap.OnMarkerClickListener, OnSlideableToolBarChangedListener, AdapterView.OnItemClickListener,
        OnMapReadyCallback, DialogInterface.OnClickListener, MapLiveListener, GoogleMap.OnCameraMoveListener,
        SearchViewListener, OnActionItemClickListener, OnTimetrackerChangedListener, OnConnectStatusChangeListener, GoogleMapSourceGPSListener,
        OnActionFinishedListener, OnDateTimeChangedListener, SensorEventListener, MapStatusChangeListener,
        View.OnTouchListener, PlaybackUILockListener, DialogFragmentReturnListener {

    private QuickAction playbackSpeedPanel, timeTrackScalePanel;
    private SlideableToolBar toolBar;
    private TouchableMapView mapView;
    private RelativeLayout googleMapFrame, titleFrame, defaultViewFrame, backToSourceframe, reTrackingFrame, compassFrame;
    private ImageView routeDuration, playback, preset, back, timeTrackScale, dateTimePicker, playbackSpeed,
            goToCurrent, menu, search, mapMode;
    private Button compass, defaultView, backToSource, reTracking, playPauseButton;
    private TextView title, frameTimeText, noGPSavailable;
    private PlaybackTool playbackTool;
    private SharedPreferences sharedPreferences;
    private FilterListener filterListener;
    private View toolbarTip, popWindowOutsidView;
    private GlobalMenuList mGlobalMenuList;
    private ArrayList<GlobalItem> mLiveGlobalItems;
    private ArrayList<GlobalItem> mPlaybackGlobalItems;
    private String currenTrackKey, currentSourceId;
    private HashMap<String, LatLng> autoGPSList;
    private HashMap<String, Boolean> checkAddDevice;
    private HashMap<String, Boolean> showRoteMap;
    private ListDialog presetDialog, routeDurationDialog;
    private MapOnViewFilterFragmentDialog mapdialog;
    private GoogleMapFilterDialog filterDialog;
    private GoogleMapFilterDialog_new filterDialog2;
    private SingleDialog singleDialog;
    private GoogleMapView viewData;
    private MyHandler handler;
    private acti.tool.view.GoogleMapSearchView searchView;
    private GoogleMapMode googleMapMode;
    private DeviceHasGPSDBHelper mDeviceHasGPSDBHelper;
    private ArrayList<String> dataList;
    private DateTimePickerDialog dateTimePickerDialog;
    private int mapLayer;//0 means main layer, 1 means device layer
    private boolean isInitToDeviceLayer;
    private int modeIndex;
    private int compassModeIndex;
    private Object buttonLock;

    private boolean isLeaveGoogleMap, isEventAlert;
    private boolean isBackToView;
    private float mCurrentBearing, mCurrentZoom;
    private long eventTime;
    private ProductInfo.ServerType mServerType;
    private boolean isSetCurrentTime, keepCurrentTrackTime;
    private DetailView.ToolSettings toolSettings;
    private String backElementKey;
    private boolean isPlayOn;
    private boolean[] isEventCheck;
    private String keyWord;
    private boolean isMove;
    private LatLng mLastLiveLatLng;
    private String lastTrackKey;
    private PlaybackParameter playbackParameter;
    private HashMap<String, Polyline> sourcePolyLine;
    private ArrayList<Event> trackSourceEvent;
    private Stream messageStream;
    private Stream playbackStream;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetic;
    private LatLng mCurrentLatLng;
    private boolean followCompass;
    private float lastRotateDegree;
    private long lastAdjustBearingTime;
    private XmlHandler mXmlHandler;
    private HttpGetTool httpGetTool;
    private boolean havePlayServices;
    private GoogleMap mapV2;
    private AddMarkerTool addMarkerTool;
    private final int UpdateTargetEventStatus = 0;
    private final int GPSChange = 3;
    private final int AddTarget = 4;
    private final int RemoveTarget = 5;
    private final int Update_Playback = 6;
    private final int Update_Event_Time = 7;
    private final int Draw_tracking = 8;
    private final int RemoveMarker = 9;
    private final int Disconnection = 10;
    private final int SendToTVWall_Failed = 11;
    private final int No_GPS_Available = 12;
    private final int Add_Marker = 13;
    private final int CreateDialogFragment = 14;
    private final int UpdateFilterDialog = 15;
    private int screenHeight;
    /**
     * Route durations in milliseconds, e.g. 1800000 ms = 30 minutes, 3600000 = 1 hour, 14400000 =
     * 4 hours, 28800000 = 8 hours. The order must match the labels added to routeDurationDialog.
     */
    private long routDurationTimeList[] = {
            1800000,//0
            3600000,//1
            14400000,//2
            28800000//3
    };
    private float[] magneticValues = new float[3];
    private float[] accelerometerValues = new float[3];
    private boolean isPlayServicesAvailable;// True => Google service available, false => not available

    /**
     * Called when the activity is first created.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the shared DataManager there is no view data to show, so the activity closes at
        // once.
        if (DataManager.isInstanceNull()) {
            finish();
        } else {

            setContentView(R.layout.google_map_on_view);

            // Without product info the whole activity stack is cleared and the main client screen
            // is started again.
            if (DataManager.getInstance().getProductInfo() == null) {
                AppManager.removeAllActivityStack();
                Intent mIntent = new Intent();
                mIntent.setClass(this, MainMobileClientActivity.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(mIntent);
            } else {
                // initShow runs only when Play services are available. Otherwise the fields it
                // sets stay unset.
                if (isPlayServicesAvailable()) {
                    initShow(savedInstanceState);
                }
            }
        }

        // The fragment manager restores the filter dialog by its "dialog" tag after recreation. It
        // needs a listener bound to this new activity instance and the current filter state, or
        // Apply would act on the old activity.
        if (savedInstanceState != null) {
            mapdialog = (MapOnViewFilterFragmentDialog) this.getFragmentManager().findFragmentByTag("dialog");
            if (mapdialog != null) {
                if (filterListener == null)
                    filterListener = new FilterListener();
                mapdialog.setfilterListener(filterListener);
                mapdialog.setData(isEventCheck, keyWord);
            }
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. For a recoverable error the platform
     * dialog is shown, and closing it finishes this activity. For any other error nothing is shown
     * and false is returned.
     */
    protected boolean isPlayServicesAvailable() {
        // Check if Google Play Services is available
        int status = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, 1);
                // The dialog cannot be cancelled or dismissed by an outside touch, so the user
                // leaves only through its own action, which leads to finish().
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        GoogleMapOnView.this.finish();
                    }
                });
                dialog.show();
            }
            isPlayServicesAvailable = false;
            return false;
        } else {
            // havePlayServices is only ever set to true, here.
            havePlayServices = true;
            isPlayServicesAvailable = true;
            return true;
        }
    }

    /**
     * Most settings below are resolved in the same order: the intent extra first, then the value
     * stored in the view, then a default.
     */
    private void initShow(Bundle bundle) {
        showLoading();
        toolbarTip = findViewById(R.id.toolbar_tip);
        compass = (Button) findViewById(R.id.compass);
        defaultView = (Button) findViewById(R.id.mylocation);
        backToSource = (Button) findViewById(R.id.back_to_source);
        reTracking = (Button) findViewById(R.id.retracking);
        playPauseButton = (Button) findViewById(R.id.play);

        title = (TextView) findViewById(R.id.camera_title);
        frameTimeText = (TextView) findViewById(R.id.frame_time);
        noGPSavailable = (TextView) findViewById(R.id.no_gps_available);
        back = (ImageView) findViewById(R.id.back);
        menu = (ImageView) findViewById(R.id.global_menu);
        playback = (ImageView) findViewById(R.id.playback);
        preset = (ImageView) findViewById(R.id.map_preset);
        mapMode = (ImageView) findViewById(R.id.map_mode);
        search = (ImageView) findViewById(R.id.search);
        dateTimePicker = (ImageView) findViewById(R.id.date_time_picker);
        routeDuration = (ImageView) findViewById(R.id.route_duration);
        timeTrackScale = (ImageView) findViewById(R.id.time_track_scale);
        goToCurrent = (ImageView) findViewById(R.id.to_current_time);
        playbackSpeed = (ImageView) findViewById(R.id.playback_speed);
        playbackTool = (PlaybackTool) findViewById(R.id.playback_tool);
        titleFrame = (RelativeLayout) findViewById(R.id.title_frame);
        googleMapFrame = (RelativeLayout) findViewById(R.id.google_map_frame);
        backToSourceframe = (RelativeLayout) findViewById(R.id.back_to_source_frame);
        reTrackingFrame = (RelativeLayout) findViewById(R.id.retracking_frame);
        defaultViewFrame = (RelativeLayout) findViewById(R.id.mylocation_frame);
        compassFrame = (RelativeLayout) findViewById(R.id.compass_frame);

        toolBar = (SlideableToolBar) findViewById(R.id.scroller);
        mapView = (TouchableMapView) findViewById(R.id.map);
        searchView = (GoogleMapSearchView) findViewById(R.id.searchView);
        popWindowOutsidView = findViewById(R.id.pop_window_outside_view);
        // MapView needs the activity's onCreate bundle forwarded to it. getMapAsync later calls
        // onMapReady on this activity.
        mapView.onCreate(bundle);
        mapView.getMapAsync(this);
        mapView.setListener(this);

        presetDialog = new ListDialog(this, this, null);
        routeDurationDialog = new ListDialog(this, this, null);
        singleDialog = new SingleDialog(this);

        handler = new MyHandler();

        presetDialog.setId(ToolbarPanel.PanelId.MapPreset.ordinal());
        routeDurationDialog.setId(ToolbarPanel.PanelId.RouteDuration.ordinal());
        playbackSpeed.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        toolbarTip.setOnClickListener(this);
        back.setOnClickListener(this);
        menu.setOnClickListener(this);
        playback.setOnClickListener(this);
        preset.setOnClickListener(this);
        mapMode.setOnClickListener(this);
        search.setOnClickListener(this);
        dateTimePicker.setOnClickListener(this);
        routeDuration.setOnClickListener(this);
        timeTrackScale.setOnClickListener(this);
        goToCurrent.setOnClickListener(this);
        compass.setOnClickListener(this);
        defaultView.setOnClickListener(this);
        backToSource.setOnClickListener(this);
        reTracking.setOnClickListener(this);
        toolBar.setOnStatusChangeListener(this);
        searchView.setListener(this);
        toolBar.setOnTouchListener(this);
        popWindowOutsidView.setOnTouchListener(this);
        playbackTool.setPlaybackUILockListener(this);

        if (filterListener == null) {
            filterListener = new FilterListener();
        }

        filterDialog2 = new GoogleMapFilterDialog_new(this, filterListener);

        mServerType = DataManager.getInstance().getProductInfo().getProduct();

        autoGPSList = new HashMap<String, LatLng>();

        // "Current Page" defaults to 0. The child element at that page is cast to GoogleMapView.
        final acti.data.struct.View view = DataManager.getInstance().getView(getIntent().getStringExtra("ViewId"));
        int page = getIntent().getIntExtra("Current Page", 0);
        viewData = (GoogleMapView) ((Child) view.getChildList().get(page)).getElement();

        // The event filter comes first from the intent, then from the view's saved filter, then
        // defaults to six true entries. The view's array is copied so that editing the filter here
        // leaves viewData's array untouched.
        isEventCheck = getIntent().getBooleanArrayExtra("isEventCheck");
        if (isEventCheck == null)
            if (viewData.getTypeFilterCheck() != null)
                isEventCheck = Arrays.copyOf(viewData.getTypeFilterCheck(), viewData.getTypeFilterCheck().length);
            else
                isEventCheck = new boolean[]{true, true, true, true, true, true};

        // showRoteMap is only created for CMS servers and stays null for other server types.
        if (mServerType == ProductInfo.ServerType.CMS) {
            showRoteMap = (HashMap<String, Boolean>) getIntent().getSerializableExtra("showRoteMap");
            if (showRoteMap == null)
                showRoteMap = new HashMap<String, Boolean>();
        }

        // keyWord stays null when neither the intent nor the view supplies one.
        if (getIntent().getStringExtra("keyword") != null)
            keyWord = getIntent().getStringExtra("keyword");
        else if (viewData.getFilterKeyWord() != null)
            keyWord = new String(viewData.getFilterKeyWord());

        isMove = getIntent().getBooleanExtra("isMapMove", false);

        // -1 marks a missing extra. A last live position is kept only when both latitude and
        // longitude were passed.
        Double lastLatitude = getIntent().getDoubleExtra("LastLiveLatitude", -1);
        Double lastLongitude = getIntent().getDoubleExtra("LastLiveLongitude", -1);
        if (lastLatitude != -1 && lastLongitude != -1) {
            mLastLiveLatLng = new LatLng(lastLatitude, lastLongitude);
        }

        filterDialog2.setData(isEventCheck, keyWord);

        mDeviceHasGPSDBHelper = new DeviceHasGPSDBHelper(this);

        // The intent carries the mode as an ordinal. The view's saved mode is the fallback.
        googleMapMode = GoogleMapMode.getStatus(getIntent().getIntExtra("GoogleMapMode",
                viewData.getGoogleMapMode().ordinal()));

        // -1 means the intent carried no layer. In that case the view's saved display page is
        // used, and page 1 (device layer) also marks the map to open on the device layer. With
        // neither, the main layer 0 is used.
        mapLayer = getIntent().getIntExtra("MapLayer", -1);
        isInitToDeviceLayer = getIntent().getBooleanExtra("isInitToDeviceLayer", false);

        if (mapLayer == -1) {
            if (viewData.getDisplayPage() != -1) {
                mapLayer = viewData.getDisplayPage();
                if (mapLayer == 1) {
                    isInitToDeviceLayer = true;
                }
            } else {
                mapLayer = 0;
            }
        }

        // currentSourceId is never null after this chain. "" stands for "no source", and the
        // equals("") check below depends on that.
        if (getIntent().getStringExtra("CurrentSourceId") != null)
            currentSourceId = getIntent().getStringExtra("CurrentSourceId");
        else if (viewData.getDisplayTarget() != null)
            currentSourceId = viewData.getDisplayTarget();
        else
            currentSourceId = "";

        currenTrackKey = getIntent().getStringExtra("CurrenTrackKey");
        lastTrackKey = getIntent().getStringExtra("LastTrackKey");

        // When no track key was passed, it is built from the view's tracking target. For an Item
        // the format is "<StructType> <parentId> <id>", otherwise "<StructType> <id>". For
        // example, an Item with parent id 3 and id 7 gives "Item 3 7". This string is the key
        // later looked up in getMapOnViewConfig, and "" means nothing is tracked.
        if (currenTrackKey == null) {
            if (viewData.getTrackingTarget() != null) {
                if (viewData.getTrackingTarget().getStructType() == Element.StructType.Item) {
                    Item item = (Item) viewData.getTrackingTarget();
                    currenTrackKey = viewData.getTrackingTarget().getStructType() + " " + item.getParent().getId() + " "
                            + viewData.getTrackingTarget().getId();
                } else {
                    currenTrackKey = viewData.getTrackingTarget().getStructType() + " "
                            + viewData.getTrackingTarget().getId();
                }
            } else {
                currenTrackKey = "";
            }
        }

        // On CMS, tracking mode decides the layer. A tracked Source or View keeps the main layer
        // (0). Any deeper element switches to the device layer (1) of that element's source.
        // Without tracking, a non-empty source id alone forces the device layer.
        if (mServerType == ProductInfo.ServerType.CMS) {
            if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey != null && !currenTrackKey.equals("")) {

                acti.data.struct.GoogleMap map = (acti.data.struct.GoogleMap) DataManager.getInstance()
                        .getMapOnViewConfig().get(currenTrackKey);

                Element element = map.getElement();

                if (element.getStructType() == Element.StructType.Source || element.getStructType() == Element.StructType.View) {
                    mapLayer = 0;
                } else {
                    mapLayer = 1;
                    currentSourceId = element.getSourceId();
                }
            } else {
                if (!currentSourceId.equals("")) {
                    mapLayer = 1;
                }
            }

            // The GPS device list is loaded per layer. On the main layer it comes from sources and
            // views, and on the device layer from every device of currentSourceId. Non-CMS servers
            // use the single table.
            if (mapLayer == 0)
                dataList = mDeviceHasGPSDBHelper.getDataFromTable_Source_View();
            else
                dataList = mDeviceHasGPSDBHelper.getDataFromTable_Source_AllDevice(currentSourceId);
        } else {
            dataList = mDeviceHasGPSDBHelper.getDataFromTable();
        }

        isBackToView = false;

        // The title bar is shown only in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            titleFrame.setVisibility(View.VISIBLE);
        } else {
            titleFrame.setVisibility(View.GONE);
        }

        // The tip flag key includes the orientation, so portrait and landscape remember the
        // dismissal separately. When nothing is stored yet, the tip is shown.
        sharedPreferences = getSharedPreferences(getPackageName() + " Preferences", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean(orientation + ":isToolBarTipVisible", true)) {
            toolbarTip.setVisibility(View.VISIBLE);
        } else {
            toolbarTip.setVisibility(View.GONE);
        }

        ArrayList<String> routeDurationList = new ArrayList<String>();

        // The label order must stay aligned with routDurationTimeList, since both are addressed by
        // the same position.
        routeDurationList.add(getString(R.string.minutes_30));
        routeDurationList.add(getString(R.string.hour_1));
        routeDurationList.add(getString(R.string.hours_4));
        routeDurationList.add(getString(R.string.hours_8));

        routeDurationDialog.setList(routeDurationList);

        routeDuration.setVisibility(View.VISIBLE);

        // Absent extra falls back to the view's setting. Any value other than the exact string
        // "true" counts as false.
        String isEventalertToMAP = getIntent().getStringExtra("isEventAlert");

        if (isEventalertToMAP == null) {
            isEventAlert = new Boolean(viewData.getEventAlert());
        } else if (isEventalertToMAP.equals("true")) {
            isEventAlert = true;
        } else {
            isEventAlert = false;
        }

        initGlobalItems();

        timeTrackScalePanel = new QuickAction(this, 1);
        playbackSpeedPanel = new QuickAction(this, 0);

        dateTimePickerDialog = new DateTimePickerDialog(this);

        playbackSpeedPanel.setOnActionItemClickListener(this);
        playbackSpeedPanel.setId(ToolbarPanel.PanelId.PlaybackSpeed.ordinal());

        timeTrackScalePanel.setOnActionItemClickListener(this);
        timeTrackScalePanel.setId(ToolbarPanel.PanelId.TimeTrackScale.ordinal());

        dateTimePickerDialog.setOnDateTimeChangedListener(this);

        buttonLock = new Object();

        // The time-scale panel's animation style depends on orientation, while the speed panel
        // always uses the same style.
        int timeTrackAnimStyle = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 3;
        timeTrackScalePanel.setAnimStyle(timeTrackAnimStyle);
        playbackSpeedPanel.setAnimStyle(2);
        // getDefaultSensor returns null when the device lacks that sensor, so both sensor fields
        // may stay null.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (mSensorManager != null) {
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);// sensor
            mMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);// sensor
        }
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The height is taken for the orientation current at creation time.
        screenHeight = wm.getDefaultDisplay().getHeight();// Get Screen height

        // The device check map is taken over from the intent when present, otherwise started
        // empty.
        if (getIntent().getSerializableExtra("CheckAddDevice") == null) {
            checkAddDevice = new HashMap<String, Boolean>();
        } else {
            checkAddDevice = (HashMap<String, Boolean>) getIntent().getSerializableExtra("CheckAddDevice");
        }
    }

    /**
     * Shared click handler for both filter dialogs. Apply re-filters the map and refreshes visible
     * search results. Every click, Apply or not, then closes whichever dialog is open: the plain
     * dialog if it is showing, otherwise the fragment dialog found by tag.
     */
    public class FilterListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.apply) {
                filter(false, true);
                if (searchView.isShown()) {
                    setSearchViewData(false);
                }
            }

            if (filterDialog2 != null && filterDialog2.isShow) {
                filterDialog2.dismiss();
            } else {
                mapdialog = (MapOnViewFilterFragmentDialog) GoogleMapOnView.this.getFragmentManager().findFragmentByTag("dialog");
                if (mapdialog != null) {
                    mapdialog.dismiss();
                    mapdialog = null;
                }
            }
        }
    }
}
