/*
 * Shows the elements of a map-on-view page as Google map markers: sources, views, devices,
 * extended devices, items, POS, notifications and user alarms. It can run either a live message
 * stream or a playback stream. onCreate reads the starting state from intent extras, with the
 * view's own settings as fallback. onMapReady places the camera, calls onResume to open or
 * reattach a stream, and runs filter to decide which markers to draw; setParameter then rebuilds
 * the toolbars for the current mode, layer and camera mode. Stream, GPS-tool and connection
 * callbacks mostly post numbered messages through sendMessage to MyHandler, which adds, moves or
 * removes markers and draws route polylines. State shared across these paths includes dataList
 * (keys of the current layer), mapLayer, currentSourceId, googleMapMode, currenTrackKey and the
 * extras that onPause writes into the activity's own intent for the next resume or recreation.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallSettingPlace;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.Child;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Filter;
import acti.data.struct.GPSAttribute;
import acti.data.struct.GlobalItem;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.GoogleMapPlaybackStreamParameter;
import acti.data.struct.GoogleMapView;
import acti.data.struct.Item;
import acti.data.struct.ListenerGroup;
import acti.data.struct.MessageParameter;
import acti.data.struct.POS;
import acti.data.struct.PlaybackParameter;
import acti.data.struct.Preset;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.data.struct.SourceGPS;
import acti.data.struct.ToolbarPanel;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.channel.preview.Overview;
import acti.mobile.client.notification.NotificationHandler;
import acti.mobile.client.notification.NotificationSendFragmentDialog;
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
import acti.tool.quickaction.ActionItem;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.DateTimePickerDialog;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.GoogleMapFilterDialog;
import acti.tool.view.GoogleMapFilterDialog_new;
import acti.tool.view.GoogleMapSearchView;
import acti.tool.view.ListDialog;
import acti.tool.view.MapOnViewFilterFragmentDialog;
import acti.tool.view.PlaybackTool;
import acti.tool.view.SlideableToolBar;
import acti.tool.view.TouchableMapView;
import acti.xml.action.TVWallSettingAction;
import acti.xml.action.XmlHandler;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zendeza.connection.HttpGetTool;
import com.zendeza.connection.Stream;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zendeza.connection.GetSourceGPSTool;
import com.zendeza.connection.GoogleMapPlaybackStream;
import com.zendeza.connection.IPlayback;
import com.zendeza.connection.MapMessageStream;
import com.zendeza.data.MapIcon;
import com.zendeza.data.UrlManager;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import org.apache.commons.lang.StringUtils;

/**
 * Activity that shows a map view in live or playback mode. setParameter rebuilds every toolbar,
 * frame and title for the current mode, map layer and map mode.
 * <p>
 * Map screen showing devices on a Google map. It handles Live and Playback modes, two map layers
 * (0 and 1), and Free, Lock and Tracking camera modes. All button taps are routed through onClick.
 * <p>
 * Activity that shows sources, views and devices as markers on a Google map. It also offers a
 * searchable element list, live and playback streams, and Free, Lock and Tracking camera modes.
 * This class itself handles marker clicks, dialog choices and search callbacks.
 * <p>
 * Map screen activity. The two dialogs below are the action menus for a source marker and for a
 * view marker.
 * <p>
 * Map screen that shows devices as markers, with live and playback modes. Marker taps open an
 * action list, and the toolbar panels report their choices through onItemClick.
 * <p>
 * Map screen for map-on-view elements. It works in normal or tracking mode, in live or playback,
 * and can send its current camera and filters to a TV wall.
 * <p>
 * Map screen that draws one marker set per configured map entry and routes map, dialog, sensor and
 * connection callbacks to the marker logic below.
 * <p>
 * Map screen that places a GPS marker and a route polyline per map key, in both live and playback
 * modes. Map and UI updates are handed off as numbered messages through sendMessage, with their
 * data in a Bundle.
 */
public class GoogleMapOnView extends JActivity implements View.OnClickListener, GlobalMenuListListener,
        GoogleMap.OnMarkerClickListener, OnSlideableToolBarChangedListener, AdapterView.OnItemClickListener,
        OnMapReadyCallback, DialogInterface.OnClickListener, MapLiveListener, GoogleMap.OnCameraMoveListener,
        SearchViewListener, OnActionItemClickListener, OnTimetrackerChangedListener, OnConnectStatusChangeListener, GoogleMapSourceGPSListener,
        OnActionFinishedListener, OnDateTimeChangedListener, SensorEventListener, MapStatusChangeListener,
        View.OnTouchListener, PlaybackUILockListener, DialogFragmentReturnListener {

    /**
     * QuickAction popups for playback speed and the time-track scale; initShow gives each a
     * PanelId ordinal as its id, and onItemClick(QuickAction, ...) uses that id to tell them
     * apart.
     */
    private QuickAction playbackSpeedPanel, timeTrackScalePanel;
    private SlideableToolBar toolBar;
    private TouchableMapView mapView;
    /**
     * Layout frames that setParameter and changeMapLayer show or hide per mode and layer;
     * compassFrame is also hidden on short landscape screens when every other side button is
     * showing.
     */
    private RelativeLayout googleMapFrame, titleFrame, defaultViewFrame, backToSourceframe, reTrackingFrame, compassFrame;
    private ImageView routeDuration, playback, preset, back, timeTrackScale, dateTimePicker, playbackSpeed,
            goToCurrent, menu, search, mapMode;
    private Button compass, defaultView, backToSource, reTracking, playPauseButton;
    private TextView title, frameTimeText, noGPSavailable;
    private PlaybackTool playbackTool;
    /**
     * Private preferences named after the package; they keep the toolbar tip's dismissed state
     * under a key prefixed with the orientation, so each orientation remembers it separately.
     */
    private SharedPreferences sharedPreferences;
    /**
     * One listener is shared by filterDialog2 and any restored MapOnViewFilterFragmentDialog, so
     * both dialogs end in the same apply-and-close logic.
     */
    private FilterListener filterListener;
    private View toolbarTip, popWindowOutsidView;
    private GlobalMenuList mGlobalMenuList;
    /**
     * Item lists filled by GlobalMenuFactory in initGlobalItems; the menu shows one list per mode,
     * and setParameter edits the Send_To_TV_Wall entry of the live list in place.
     */
    private ArrayList<GlobalItem> mLiveGlobalItems;
    private ArrayList<GlobalItem> mPlaybackGlobalItems;
    /**
     * currenTrackKey is the map-config key of the tracked element and is "" when nothing is
     * tracked; currentSourceId is "" on the source/view layer and holds a source id on the device
     * layer.
     */
    private String currenTrackKey, currentSourceId;
    /**
     * Position each key was last registered at in DataManager's same-GPS lists, so a moving
     * element can be taken out of its old list before it is added to the new one.
     */
    private HashMap<String, LatLng> autoGPSList;
    /**
     * Ids and keys already handled after a GPS reply, so a source's devices get queued for markers
     * only once; in playback, addMarker also uses it to decide whether fixed-position elements may
     * be drawn yet.
     */
    private HashMap<String, Boolean> checkAddDevice;
    /**
     * Keys whose route the user asked to show; it is created from the intent on CMS servers only,
     * and showDialog creates it on demand.
     */
    private HashMap<String, Boolean> showRoteMap;
    /**
     * List popups for map presets and route durations; their ids are PanelId ordinals, and
     * onItemClick(AdapterView, ...) compares its id argument with those ordinals.
     */
    private ListDialog presetDialog, routeDurationDialog;
    private MapOnViewFilterFragmentDialog mapdialog;
    private GoogleMapFilterDialog filterDialog;
    private GoogleMapFilterDialog_new filterDialog2;
    private SingleDialog singleDialog;
    /**
     * The GoogleMapView element of this page; it supplies the defaults for filters, keyword, map
     * mode, layer, tracking target, route duration and camera, and it stores the chosen route
     * duration.
     */
    private GoogleMapView viewData;
    /**
     * Created in initShow on the thread running onCreate; sendMessage posts to it, so map and view
     * updates from callbacks run on that thread.
     */
    private MyHandler handler;
    //view
    private acti.tool.view.GoogleMapSearchView searchView;
    /**
     * Free, Lock or Tracking; the map-mode button, the target dialogs, back navigation and
     * retracking change it, and setParameter must run afterwards to match the toolbar.
     */
    private GoogleMapMode googleMapMode;
    //get the last data from db
    private DeviceHasGPSDBHelper mDeviceHasGPSDBHelper;
    /**
     * Map-config keys iterated by filter, marker cleanup and info-window logic; it holds sources
     * and views on layer 0, one source's elements on layer 1, and the whole table after
     * removeAllMarker.
     */
    private ArrayList<String> dataList;
    private DateTimePickerDialog dateTimePickerDialog;
    /**
     * On CMS, layer 0 lets marker clicks choose among sources and views. Layer 1 lets them choose
     * among the other elements that belong to currentSourceId.
     */
    //0:Source , 1:view
    private int mapLayer;//0 means main layer, 1 means device layer
    /**
     * True when the screen opened straight on the device layer; back then leaves the screen
     * instead of returning to layer 0.
     */
    private boolean isInitToDeviceLayer;
    /**
     * Ordinal of DetailView.Mode, Live or Playback, read from the "Mode Index" extra in onResume
     * and flipped by the playback button.
     */
    private int modeIndex;
    /**
     * CompassMode ordinal; the compass button cycles Manual to North, North to Follow and Follow
     * to North, while a user rotation of the map sets it back to Manual.
     */
    private int compassModeIndex;
    /**
     * onClick synchronizes on this object, so taps are handled one at a time.
     */
    private Object buttonLock;

    /**
     * isLeaveGoogleMap is set before finishing or opening another screen; onPause then stops the
     * streams and clears event state instead of parking them for a resume.
     */
    private boolean isLeaveGoogleMap, isEventAlert;
    /**
     * Set when "channel preview" is chosen in a source or view dialog; onFinish then returns the
     * id of the element under backElementKey.
     */
    private boolean isBackToView;
    /**
     * mCurrentBearing is the device azimuth in degrees, 0 to 360, from onSensorChanged;
     * mCurrentZoom follows the camera.
     */
    private float mCurrentBearing, mCurrentZoom;
    /**
     * Latest playback time in milliseconds; it drives the frame time label and is saved as
     * "PlaybackTime" or sent to the TV wall.
     */
    private long eventTime;
    private ProductInfo.ServerType mServerType;
    /**
     * isSetCurrentTime makes the next playback setParameter take its start from the "PlaybackTime"
     * extra; keepCurrentTrackTime makes the next leaving onPause save eventTime instead of -1.
     * Both are cleared once used.
     */
    private boolean isSetCurrentTime, keepCurrentTrackTime;
    /**
     * Carries the open streams and orientation through the intent across a recreation, so onResume
     * can reattach them rather than reconnect.
     */
    private DetailView.ToolSettings toolSettings;
    private String backElementKey;
    private boolean isPlayOn;
    /**
     * Six type filters, used by index: 0 Device, 1 NetworkDIO (DI/DO items), 2 Park (Station
     * items), 3 Door (Reader items), 4 POS, 5 View.
     */
    private boolean[] isEventCheck;
    /**
     * Case-insensitive name filter applied in adjustMarker and the search query; "" shows every
     * name.
     */
    private String keyWord;
    /**
     * Set when the user moves the camera while tracking; automatic re-centering on the target
     * stops until retracking clears it.
     */
    private boolean isMove;
    /**
     * Camera target saved when leaving live for playback, used to put the camera back on return to
     * live and kept through onPause.
     */
    private LatLng mLastLiveLatLng;
    private String lastTrackKey;
    private PlaybackParameter playbackParameter;
    /**
     * One route polyline per map key; drawRouteLine replaces an entry, and removeRoute removes it
     * from the map and the table.
     */
    private HashMap<String, Polyline> sourcePolyLine;
    /**
     * GPS points of the tracked key from the last drawn route; onPause saves them and setParameter
     * redraws them once after recreation.
     */
    private ArrayList<Event> trackSourceEvent;
    private Stream messageStream;
    private Stream playbackStream;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetic;
    /**
     * Current camera target, updated by onCameraMove; the compass button and Send_To_TV_Wall need
     * it set, which onMapReady does.
     */
    private LatLng mCurrentLatLng;
    /**
     * When true, onSensorChanged turns the map bearing to the device heading at most once every
     * 3000 ms.
     */
    private boolean followCompass;
    /**
     * Angle the compass button was last animated to; new animations start from it, and rotations
     * of 1 degree or less are skipped.
     */
    private float lastRotateDegree;
    /**
     * Time of the last bearing change made by the follow-compass mode; 0 forces the next sensor
     * event to apply at once.
     */
    private long lastAdjustBearingTime;
    /**
     * Runs the TV wall setting request; onPause puts it in the intent and onResume takes it back,
     * so loading stays visible while a request is still running.
     */
    private XmlHandler mXmlHandler;
    private HttpGetTool httpGetTool;
    /**
     * Set only when Play services report success; onResume checks it before touching mapView.
     */
    private boolean havePlayServices;
    private GoogleMap mapV2;
    /**
     * Shared marker factory; onMapReady binds it to this map before any marker is added.
     */
    private AddMarkerTool addMarkerTool;
    /**
     * Message codes handled by MyHandler; onEventStatusChange forwards the stream's state value as
     * message.what, so those states must use the same numbers.
     */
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
    /**
     * Screen height in pixels, compared with 260 dp in live and 360 dp in playback to decide
     * whether a landscape screen has room for the compass.
     */
    private int screenHeight;
    /**
     * Route durations in milliseconds, in the order of the route duration labels: 1800000 is 30
     * minutes, 3600000 one hour, 14400000 four hours, 28800000 eight hours. viewData's route
     * duration is the index.
     */
    private long routDurationTimeList[] = {
            1800000,//0
            3600000,//1
            14400000,//2
            28800000//3
    };
    /**
     * Latest raw accelerometer and magnetic readings; onSensorChanged needs both to compute a
     * heading.
     */
    private float[] magneticValues = new float[3];
    private float[] accelerometerValues = new float[3];
    /**
     * Read by onPause and onFinish so that an activity that never initialised the map skips map
     * and stream work.
     */
    private boolean isPlayServicesAvailable;// True => Google service available, false => not available

    /**
     * Called when the activity is first created.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every path below calls finish, restarts the app or calls initShow; all later lifecycle
        // code assumes initShow ran.
        super.onCreate(savedInstanceState);
        // With no DataManager instance there are no views or elements to show, so the activity
        // closes at once.
        if (DataManager.isInstanceNull()) {
            finish();
        } else {

            setContentView(R.layout.google_map_on_view);

            // Missing product info means there is no server session; the whole activity stack is
            // cleared and the main client screen starts as a new task.
            if (DataManager.getInstance().getProductInfo() == null) {
                AppManager.removeAllActivityStack();
                Intent mIntent = new Intent();
                mIntent.setClass(this, MainMobileClientActivity.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(mIntent);
            } else {
                // On failure the Play services check may show its own dialog; initShow is skipped,
                // and onResume then only cancels loading.
                if (isPlayServicesAvailable()) {
                    initShow(savedInstanceState);
                }
            }
        }

        // After a recreation the filter fragment dialog comes back through the FragmentManager
        // without its listener, so a listener and the current filter values are attached again
        // here.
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
     * Returns true and sets both Play services flags when the services are ready. A recoverable
     * error shows the services' own dialog, which cannot be cancelled; dismissing it finishes the
     * activity. An unrecoverable error just returns false.
     */
    protected boolean isPlayServicesAvailable() {
        // Check if Google Play Services is available
        int status = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, 1);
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
            havePlayServices = true;
            isPlayServicesAvailable = true;
            return true;
        }
    }

    /**
     * Binds every view and listener and builds all starting state from intent extras, which
     * onPause wrote earlier, falling back to the settings stored on viewData; onCreate calls it
     * only when Play services are available.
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
        // mapView must receive the activity's lifecycle calls; getMapAsync later calls onMapReady,
        // which is where camera placement and marker drawing begin.
        mapView.onCreate(bundle);
        mapView.getMapAsync(this);
        mapView.setListener(this);

        // Both list popups report through this activity's onItemClick(AdapterView, ...); the ids
        // set just below let it tell them apart.
        presetDialog = new ListDialog(this, this, null);
        routeDurationDialog = new ListDialog(this, this, null);
        singleDialog = new SingleDialog(this);

        // Created here so it is bound to this thread; every sendMessage call relies on it
        // existing.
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

        // Filter popup used by the Filter menu item; its apply and close buttons go to
        // filterListener.
        filterDialog2 = new GoogleMapFilterDialog_new(this, filterListener);

        // The server type decides whether the source and device layers exist (CMS), how playback
        // streams are built and how labels are formed.
        mServerType = DataManager.getInstance().getProductInfo().getProduct();

        autoGPSList = new HashMap<String, LatLng>();

        // The "Current Page" extra selects which child of the view is this map; the cast relies on
        // that child being a GoogleMapView.
        final acti.data.struct.View view = DataManager.getInstance().getView(getIntent().getStringExtra("ViewId"));
        int page = getIntent().getIntExtra("Current Page", 0);
        viewData = (GoogleMapView) view.getChildList().get(page).getElement();

        // Filters come from the saved extra first, then a copy of the view's filter, so later
        // edits do not change viewData, and otherwise all six types are on.
        isEventCheck = getIntent().getBooleanArrayExtra("isEventCheck");
        if (isEventCheck == null)
            if (viewData.getTypeFilterCheck() != null)
                isEventCheck = Arrays.copyOf(viewData.getTypeFilterCheck(), viewData.getTypeFilterCheck().length);
            else
                isEventCheck = new boolean[]{true, true, true, true, true, true};

        // Only CMS servers get a route map here; showDialog creates one on demand for other
        // servers.
        if (mServerType == ProductInfo.ServerType.CMS) {
            showRoteMap = (HashMap<String, Boolean>) getIntent().getSerializableExtra("showRoteMap");
            if (showRoteMap == null)
                showRoteMap = new HashMap<String, Boolean>();
        }

        // The keyword stays null when neither the intent nor the view supplies one; a copy of the
        // view's keyword is used so the view keeps its own string.
        if (getIntent().getStringExtra("keyword") != null)
            keyWord = getIntent().getStringExtra("keyword");
        else if (viewData.getFilterKeyWord() != null)
            keyWord = new String(viewData.getFilterKeyWord());

        isMove = getIntent().getBooleanExtra("isMapMove", false);

        // -1 is the "not saved" value for both coordinates; a position is restored only when both
        // differ from it.
        Double lastLatitude = getIntent().getDoubleExtra("LastLiveLatitude", -1);
        Double lastLongitude = getIntent().getDoubleExtra("LastLiveLongitude", -1);
        if (lastLatitude != -1 && lastLongitude != -1) {
            mLastLiveLatLng = new LatLng(lastLatitude, lastLongitude);
        }

        // The new filter dialog starts with the same values, so filter reads consistent state from
        // it before the fragment dialog exists.
        filterDialog2.setData(isEventCheck, keyWord);

        // Database of keys that have GPS data; dataList, the playback source list and the search
        // queries all come from it.
        mDeviceHasGPSDBHelper = new DeviceHasGPSDBHelper(this);

        // Mode comes from the saved ordinal, defaulting to the view's configured mode.
        googleMapMode = GoogleMapMode.getStatus(getIntent().getIntExtra("GoogleMapMode",
                viewData.getGoogleMapMode().ordinal()));

        // -1 means no layer was saved; the view's display page is used instead, and a page of 1
        // also marks the device layer as the starting layer.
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

        // "" means no source is selected, which CMS code treats as the source/view layer.
        if (getIntent().getStringExtra("CurrentSourceId") != null)
            currentSourceId = getIntent().getStringExtra("CurrentSourceId");
        else if (viewData.getDisplayTarget() != null)
            currentSourceId = viewData.getDisplayTarget();
        else
            currentSourceId = "";

        // A saved track key wins; otherwise the key is built from the view's tracking target in
        // the same form as map-config keys, its struct type string then its id, with an Item's
        // parent id in between.
        currenTrackKey = getIntent().getStringExtra("CurrenTrackKey");
        lastTrackKey = getIntent().getStringExtra("LastTrackKey");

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

        // On CMS a tracked element forces its own layer: sources and views live on layer 0, and
        // anything else moves the map to layer 1 of that element's source. The lookup assumes the
        // key exists in the map-on-view config.
        if (mServerType == ProductInfo.ServerType.CMS) {
            if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey != null && !currenTrackKey.equals("")) {

                acti.data.struct.GoogleMap map = DataManager.getInstance()
                        .getMapOnViewConfig().get(currenTrackKey);

                Element element = map.getElement();

                if (element.getStructType() == Element.StructType.Source || element.getStructType() == Element.StructType.View) {
                    mapLayer = 0;
                } else {
                    mapLayer = 1;
                    currentSourceId = element.getSourceId();
                }
            } else {
                // Without tracking, a selected source id alone is enough to open the device layer.
                if (!currentSourceId.equals("")) {
                    mapLayer = 1;
                }
            }

            // The key list follows the layer: sources and views for layer 0, every element of the
            // current source for layer 1, and the full table on non-CMS servers.
            if (mapLayer == 0)
                dataList = mDeviceHasGPSDBHelper.getDataFromTable_Source_View();
            else
                dataList = mDeviceHasGPSDBHelper.getDataFromTable_Source_AllDevice(currentSourceId);
        } else {
            dataList = mDeviceHasGPSDBHelper.getDataFromTable();
        }

        // Reset so onFinish only reports an element when a dialog explicitly chose channel
        // preview.
        isBackToView = false;

        // The title bar is shown only in portrait; in landscape the search view carries the title
        // instead.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            titleFrame.setVisibility(View.VISIBLE);
        } else {
            titleFrame.setVisibility(View.GONE);
        }

        sharedPreferences = getSharedPreferences(getPackageName() + " Preferences", Context.MODE_PRIVATE);
        // The tip stays visible until dismissed in this orientation; the key looks like the
        // orientation number followed by ":isToolBarTipVisible".
        if (sharedPreferences.getBoolean(orientation + ":isToolBarTipVisible", true)) {
            toolbarTip.setVisibility(View.VISIBLE);
        } else {
            toolbarTip.setVisibility(View.GONE);
        }

        // Labels must stay in the same order as routDurationTimeList, because the chosen position
        // is used as the index into it.
        ArrayList<String> routeDurationList = new ArrayList<String>();

        routeDurationList.add(getString(R.string.minutes_30));
        routeDurationList.add(getString(R.string.hour_1));
        routeDurationList.add(getString(R.string.hours_4));
        routeDurationList.add(getString(R.string.hours_8));

        routeDurationDialog.setList(routeDurationList);

        routeDuration.setVisibility(View.VISIBLE);

        // onPause stores the flag as the text "true" or "false"; a missing extra falls back to the
        // view's event-alert setting.
        String isEventalertToMAP = getIntent().getStringExtra("isEventAlert");

        if (isEventalertToMAP == null) {
            isEventAlert = new Boolean(viewData.getEventAlert());
        } else if (isEventalertToMAP.equals("true")) {
            isEventAlert = true;
        } else {
            isEventAlert = false;
        }

        // Needs isEventAlert and modeIndex, so it runs after both are known.
        initGlobalItems();

        timeTrackScalePanel = new QuickAction(this, QuickAction.NORMAL_ICON);
        playbackSpeedPanel = new QuickAction(this, QuickAction.SMALL_ICON);

        dateTimePickerDialog = new DateTimePickerDialog(this);

        playbackSpeedPanel.setOnActionItemClickListener(this);
        playbackSpeedPanel.setId(ToolbarPanel.PanelId.PlaybackSpeed.ordinal());

        timeTrackScalePanel.setOnActionItemClickListener(this);
        timeTrackScalePanel.setId(ToolbarPanel.PanelId.TimeTrackScale.ordinal());

        // onFinalDateTime receives the date and time the user picks.
        dateTimePickerDialog.setOnDateTimeChangedListener(this);

        // Must exist before the first tap, because onClick synchronizes on it.
        buttonLock = new Object();

        // In landscape the time scale panel grows from the right, and from the centre otherwise.
        int timeTrackAnimStyle = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? QuickAction.ANIM_GROW_FROM_RIGHT : QuickAction.ANIM_GROW_FROM_CENTER;
        timeTrackScalePanel.setAnimStyle(timeTrackAnimStyle);
        playbackSpeedPanel.setAnimStyle(QuickAction.ANIM_GROW_FROM_RIGHT);
        // Sensors may be missing; onResume registers only when the manager exists, and
        // onSensorChanged reads whichever readings arrived.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (mSensorManager != null) {
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);// sensor
            mMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);// sensor
        }
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Used only for the compass-hiding rule in setParameter and changeMapLayer.
        screenHeight = wm.getDefaultDisplay().getHeight();// Get Screen height

        // Restored so sources already handled in this session are not queued for markers again.
        if (getIntent().getSerializableExtra("CheckAddDevice") == null) {
            checkAddDevice = new HashMap<String, Boolean>();
        } else {
            checkAddDevice = (HashMap<String, Boolean>) getIntent().getSerializableExtra("CheckAddDevice");
        }
    }

    // the google map filter dialog listener
    public class FilterListener implements View.OnClickListener {

        /**
         * Any button of the filter dialog lands here; only apply re-filters, with info windows
         * enabled, and refreshes an open search list before the dialog closes.
         */
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.apply) {
                // 直接所有的GPS配置做處理
                filter(false, true);
                if (searchView.isShown()) {
                    setSearchViewData(false);
                }
            }

            // The dialog that is showing gets closed: the new filter dialog when it is up,
            // otherwise the fragment dialog found by its "dialog" tag, which is then dropped so
            // filter reads filterDialog2 again.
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
	
	/**
	 * Compass behaviour: Manual turns the icon with the map bearing, North fixes the bearing at 0,
	 * and Follow turns the map with the device heading. getStatus indexes values(), so stored
	 * ordinals must be 0 to 2.
	 */
	private enum CompassMode {
		Manual,
		North,
		Follow;
		private static CompassMode getStatus(int index) {
			return values()[index];  
		}
	}

	
	/**
	 * Runs both from the lifecycle and from onMapReady; the stream and toolbar part runs only once
	 * mapV2 exists, so the first lifecycle call before the map is ready only resumes mapView.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// A handler saved by onPause is taken back so a TV wall request still in flight keeps its
		// loading indicator; otherwise a new idle one is created.
		mXmlHandler = (XmlHandler) getIntent().getSerializableExtra("XmlHandler");
		if(mXmlHandler == null) {
			mXmlHandler = new XmlHandler();
		} 
		if(mXmlHandler.isRunning()) {
			showLoading();
		}
		mXmlHandler.setListener(this);
		if(havePlayServices) {
			mapView.onResume();
			if(mapV2 != null) {
				// Sensors are registered here and unregistered in onPause, so headings arrive only
				// while the screen is visible.
				if(mSensorManager != null) {
					mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
					mSensorManager.registerListener(this, mMagnetic, SensorManager.SENSOR_DELAY_NORMAL);
				}
				// Mode and compass state come from the extras onPause wrote, defaulting to Live
				// and Manual on first start.
				modeIndex = getIntent().getIntExtra("Mode Index", DetailView.Mode.Live.ordinal());
				compassModeIndex = getIntent().getIntExtra("CompassMode", CompassMode.Manual.ordinal());
				// Entering in playback makes setParameter take its start time from the
				// "PlaybackTime" extra instead of the playback tool.
				if(DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback) {
					isSetCurrentTime = true;
				}
				setParameter();
				// ToolSettings exist only when an earlier onPause parked the streams, such as on
				// rotation; they are reattached then, and otherwise new streams are opened.
				toolSettings = (DetailView.ToolSettings) getIntent().getParcelableExtra("ToolSettings");
				if (toolSettings == null) {
					toolSettings = new DetailView.ToolSettings();
					startShow();
				} else {
					if(DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
						messageStream = toolSettings.messageStream;
					} else {
						playbackStream = toolSettings.stream;
					}
					resumeShow();
				}
				// Loading stays up while a TV wall request is still running; its result or failure
				// removes it.
				if(!mXmlHandler.isRunning()) {
					cancelLoading();
				}
			}
		} else {
			cancelLoading();
		}
		isLeaveGoogleMap = false;
	}
	
	/**
	 * Opens a new connection for the current mode: in Live a MapMessageStream logged in with the
	 * site account that reports to this activity, in Playback the play button reset to its play
	 * icon and start_Playback.
	 */
	public void startShow() {
		if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
			SitesListData sitesListData = DataManager.getInstance().getSitesListData();
			MessageParameter paramter = new MessageParameter();
			paramter.userId = sitesListData.LoginAccount;
			paramter.password = sitesListData.LoginPassword;
			paramter.ip = sitesListData.LoginHost;
			paramter.port = sitesListData.LoginPort;
			paramter.connectTimeOut = sitesListData.TimeoutValue;
			paramter.MapLiveListener = this;
			paramter.ConnectStatusChangeListener = this;
			paramter.deviceHasGPSDBHelper = mDeviceHasGPSDBHelper;
			messageStream = new MapMessageStream(paramter);
			messageStream.start();
		} else {
			onPlaybackStatusChanged(false);
			start_Playback();
		}
	}
	
	/**
	 * Reattaches streams kept by onPause to this instance's listeners; a playback stream also
	 * refreshes the play button from the stream's own play state, and a missing playback stream is
	 * rebuilt.
	 */
	public void resumeShow() {
		if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
			if (messageStream != null) {
				ListenerGroup listenerGroup = new ListenerGroup();
				listenerGroup.MapLiveListener = this;
				messageStream.resume(listenerGroup);
			}
		} else {
			if (playbackStream != null) {
				playbackTool.setPlaybackStream((IPlayback)playbackStream);
				ListenerGroup listenerGroup = new ListenerGroup();
				listenerGroup.TimeChangedListener = playbackTool.getTimeChangedListener();
				listenerGroup.ConnectStatusChangeListener = this;
				listenerGroup.GoogleMapSourceGPSListener = this;
				playbackStream.resume(listenerGroup);
				isPlayOn = ((IPlayback) playbackStream).isPlay();
				if(!isPlayOn) {
					onPlaybackStatusChanged(false);
				} else {
					onPlaybackStatusChanged(true);
				}
			} else {
				start_Playback();
			}
		}
	}

	/**
	 * Saves state for the next resume and either stops or parks the streams depending on whether
	 * the user is leaving.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistered unconditionally, matching the registration in onResume.
		if(mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
		if (isPlayServicesAvailable) {
			
			closePopWindow(DetailViewContent.ButtonType.None);
			// Everything the next onCreate and onResume read is written into this activity's own
			// intent, which survives a recreation.
			getIntent().putExtra("Mode Index", modeIndex);
			getIntent().putExtra("GoogleMapMode", googleMapMode.ordinal());
			getIntent().putExtra("CompassMode", compassModeIndex);
			getIntent().putExtra("isEventCheck", isEventCheck);
			getIntent().putExtra("showRoteMap", showRoteMap);	
			getIntent().putExtra("keyword", keyWord);
			getIntent().putExtra("CurrenTrackKey", currenTrackKey);
			getIntent().putExtra("LastTrackKey", lastTrackKey);
			getIntent().putExtra("trackSourceEvent", trackSourceEvent);

			getIntent().putExtra("isEventAlert", String.valueOf(isEventAlert));
			getIntent().putExtra("XmlHandler", mXmlHandler);
			getIntent().putExtra("MapLayer", mapLayer);
			getIntent().putExtra("CurrentSourceId", currentSourceId);
			getIntent().putExtra("isInitToDeviceLayer", isInitToDeviceLayer);
			getIntent().putExtra("CheckAddDevice", checkAddDevice);

			// Only a real live position is saved, so the -1 default in initShow stays meaningful.
			if(mLastLiveLatLng != null) {
				getIntent().putExtra("LastLiveLatitude", mLastLiveLatLng.latitude);
				getIntent().putExtra("LastLiveLongitude", mLastLiveLatLng.longitude);
			}

			if(noGPSavailable.getVisibility() == View.VISIBLE) {
				getIntent().putExtra("isNoGPSavailable", true);
			} else {
				getIntent().putExtra("isNoGPSavailable", false);
			}

			// Camera position is saved only once the map exists; onMapReady restores it.
			if(mapV2 != null) {
				mCurrentLatLng = mapV2.getCameraPosition().target;
				getIntent().putExtra("CurrentLatitude", mCurrentLatLng.latitude);
				getIntent().putExtra("CurrentLongitude", mCurrentLatLng.longitude);
				getIntent().putExtra("CurrentZoom", mapV2.getCameraPosition().zoom);
			}
			
			// The moved flag is kept only for tracking, the only mode that reads it.
			if(googleMapMode == GoogleMapMode.Tracking) {
				getIntent().putExtra("isMapMove", isMove);
			}
			
			// Leaving for good, with the same orientation and isLeaveGoogleMap set: streams stop,
			// ToolSettings are cleared so the next resume reconnects, and per-key event state is
			// wiped. Anything else, such as a rotation, parks the streams in ToolSettings.
			if(orientation == getResources().getConfiguration().orientation && isLeaveGoogleMap) {

				if(DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback) {
					// One-shot: after a jump to a device screen the playback resumes at eventTime,
					// otherwise -1 means start at the current time.
					if(keepCurrentTrackTime) {
						keepCurrentTrackTime = false;
						getIntent().putExtra("PlaybackTime", eventTime);
					} else {
						getIntent().putExtra("PlaybackTime", -1);
					}
				}
				// A null ToolSettings makes the next onResume call startShow.
				getIntent().putExtra("ToolSettings", (DetailView.ToolSettings)null);
				getIntent().putExtra("evenetTime", -1);
				getIntent().putExtra("modeSwitchCurrentTime", -1);
				
				if(DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
					if(messageStream != null) {
						messageStream.stop();
					}
				} else {
					if(playbackStream != null) {
						playbackStream.stop();
					}
					if(playbackTool != null) {
						playbackTool.stop();
					}
				}

				removeAllMarkerStatus();
			} else {
				if(DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback) {
					getIntent().putExtra("PlaybackTime", eventTime);
				}
				// A paused, not stopped, stream is handed to the next instance through
				// ToolSettings.
				if (toolSettings != null) {
					toolSettings.orientation = orientation;
					toolSettings.messageStream = messageStream;
					toolSettings.stream = playbackStream;
					getIntent().putExtra("ToolSettings", toolSettings);
					if(DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
						if(messageStream != null) {
							messageStream.pause();
						} 
					} else {
						if(playbackStream != null) {
							playbackStream.pause();
						}
						if(playbackTool != null) {
							playbackTool.stop();
						}
					}
				}
			}			
			mapView.onPause();
			// After an orientation change this mapView will not be reused, so it is destroyed
			// here.
			if(getResources().getConfiguration().orientation != orientation) {
				mapView.onDestroy();
				System.gc();
			}
			
			cancelLoading();
		}
	}
    
	/**
	 * Clears per-key event state after leaving or after a disconnect. Notification and user-alarm
	 * keys are removed from dataList, the map config and their same-GPS list. Other keys lose
	 * events and status and get their icon redrawn; a temporary GPS position is dropped, so an
	 * Auto-GPS marker disappears and a Manual one returns to its configured place. Routes are
	 * removed and the database helper clears its other data.
	 */
	private synchronized void removeAllMarkerStatus() {
		for (int i = 0; i < dataList.size(); i++) {
			acti.data.struct.GoogleMap googleMap = DataManager.getInstance().getMapOnViewConfig().get(dataList.get(i));
			if(googleMap != null) {
				if(googleMap.getElement().getStructType() == Element.StructType.Notification || googleMap.getElement().getStructType() == Element.StructType.UserAlarm) {
					// The key is removed by value, and i is stepped back so the element moved into
					// slot i is not skipped.
					dataList.remove(googleMap.getKey());
					i--;
					googleMap.removeAllMarker();
					DataManager.getInstance().getMapOnViewConfig().remove(googleMap.getKey());
					
					// The same-GPS list is keyed by the element's configured position, so the
					// removed key is taken out of that list and the list is stored again.
					LatLng latLng = new LatLng(Double.valueOf(googleMap.getElement().getLatitude()), Double.valueOf(googleMap.getElement().getLongitude()));
					ArrayList<String> sameList = DataManager.getInstance().getSameGPSList(latLng);
					
					if(sameList != null) {
						for (int j = sameList.size() - 1; j >= 0; j--) {
							if(sameList.get(j).equals(googleMap.getKey())) {
								sameList.remove(j);
								break;
							}
						}
						DataManager.getInstance().putSameGPSList(latLng, sameList);
					}
				}
				
				googleMap.removeAllEvent();
				googleMap.removeAllStatus();
				
				this.updateMarker(googleMap, false, googleMap.hasDeniedEvent());
				
				// A temporary position comes from live or playback GPS updates; once it is
				// cleared, the marker must either go or return to the configured coordinates.
				if(googleMap.getTempLatLng() != null) {
					googleMap.setTempLatLng(null);
					if(googleMap.getElement().getGPSMode() == GPSAttribute.GPSMode.Auto) {
						googleMap.removeAllMarker();
						if(autoGPSList.get(googleMap.getKey()) != null) {
							ArrayList<String> sameList = DataManager.getInstance().getSameGPSList(autoGPSList.get(googleMap.getKey()));
							if(sameList != null) {
								for(int j = sameList.size() - 1; j >= 0; j--) {
									if(sameList.get(j).equals(googleMap.getKey())) {
										sameList.remove(j);
										break;
									}
								}
							}
						}
					} else if(googleMap.getElement().getGPSMode() == GPSAttribute.GPSMode.Manual) {
						googleMap.setAllMarkerGPSChange(new LatLng(Double.valueOf(googleMap.getElement().getLatitude()), Double.valueOf(googleMap.getElement().getLongitude())));
					}
				}
				
				removeRoute(googleMap.getKey());
			}
		}
		mDeviceHasGPSDBHelper.deleteOtherDataFromTable();

	}
	
		
	/**
	 * Rebuilds both menu lists from the factory with the current event-alert flag and shows the
	 * list for the current mode. An empty list hides the menu button: INVISIBLE in portrait keeps
	 * its space, GONE in landscape frees it.
	 */
	private void initGlobalItems() {
		mLiveGlobalItems = new ArrayList<GlobalItem>();
		mPlaybackGlobalItems = new ArrayList<GlobalItem>();
		mGlobalMenuList = GlobalMenuFactory.getInstance().createGoogleMapOnViewMenu(this, this, mLiveGlobalItems, mPlaybackGlobalItems, isEventAlert);
		if(DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
			mGlobalMenuList.setData(mLiveGlobalItems);
			if(mLiveGlobalItems.size() == 0) {
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					menu.setVisibility(View.INVISIBLE);
				} else {
					menu.setVisibility(View.GONE);
				}
			} else {
				menu.setVisibility(View.VISIBLE);
			}
		} else {
			mGlobalMenuList.setData(mPlaybackGlobalItems);
			if(mPlaybackGlobalItems.size() == 0) {
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					menu.setVisibility(View.INVISIBLE);
				} else {
					menu.setVisibility(View.GONE);
				}
			} else {
				menu.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Rebuilds the whole screen for the current modeIndex, mapLayer, googleMapMode and
	 * compassModeIndex; callers run it after changing any of them. Every mode-specific control is
	 * hidden first, then playback or live settings, layer, presets, map mode and compass are
	 * applied in turn. It calls mapV2.getUiSettings, so the map must be ready.
	 */
	public void setParameter() {
		dateTimePicker.setVisibility(View.GONE);			
		timeTrackScale.setVisibility(View.GONE);			
		goToCurrent.setVisibility(View.GONE);	
		playbackTool.setVisibility(View.GONE);
		playbackSpeed.setVisibility(View.GONE);
		playPauseButton.setVisibility(View.GONE);

		frameTimeText.setVisibility(View.GONE);	
		noGPSavailable.setVisibility(View.GONE);
		backToSourceframe.setVisibility(View.GONE);
		defaultViewFrame.setVisibility(View.GONE);
		reTrackingFrame.setVisibility(View.GONE);

		filterDialog2.setViewFrameVisibility(View.GONE);					
		playbackSpeedPanel.removeAllActionItem();
		timeTrackScalePanel.removeAllActionItem();
		// The route duration popup highlights the duration currently stored on the view.
		routeDurationDialog.setLastPosition(viewData.getRouteDuration());

		// The no-GPS overlay starts hidden; the tracking branch below may show it again.
		showNoGPSavailable(false);

		if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback) {
			dateTimePicker.setVisibility(View.VISIBLE);
			routeDuration.setVisibility(View.VISIBLE);
			timeTrackScale.setVisibility(View.VISIBLE);
			goToCurrent.setVisibility(View.VISIBLE);
			playback.setBackgroundResource(R.drawable.live_enable_2x);
			playbackSpeed.setVisibility(View.VISIBLE);
			playbackTool.setVisibility(View.VISIBLE);
			frameTimeText.setVisibility(View.VISIBLE);
			
			// In playback the map sits between the title and the playback tool, and in landscape
			// also left of the toolbar.
			RelativeLayout.LayoutParams layoutParams_playbackMode = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams_playbackMode.addRule(RelativeLayout.BELOW, R.id.camera_title_frame);
			layoutParams_playbackMode.addRule(RelativeLayout.ABOVE, R.id.playback_tool);
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				layoutParams_playbackMode.addRule(RelativeLayout.LEFT_OF, R.id.scroller);
			}
			googleMapFrame.setLayoutParams(layoutParams_playbackMode);
			
			playPauseButton.setVisibility(View.VISIBLE);
			
			playbackParameter = DataManager.getInstance().getPlaybackParameter();
			playbackSpeed.setOnClickListener(this);
			timeTrackScale.setOnClickListener(this);
			dateTimePicker.setOnClickListener(this);
			goToCurrent.setOnClickListener(this);
			playPauseButton.setOnClickListener(this);
			
			// The speed panel uses one column and the time scale panel three, laying out five and
			// six items.
			playbackSpeedPanel.setColumn(1);
			timeTrackScalePanel.setColumn(3);
			
			// Screen spans in milliseconds, matching the icon names: 5 min, 10 min, 30 min, 1 h, 2
			// h and 4 h. The stored duration index picks the highlighted item and the tool's
			// visible span.
			long timeScale[] = { 300000L, 600000L, 1800000L, 3600000L, 7200000L, 14400000L };
			int speedResourceNormal[] = { R.drawable.speed_x1_2_enable_2x, R.drawable.speed_x1_enable_2x, R.drawable.speed_x2_enable_2x, R.drawable.speed_x4_enable_2x, R.drawable.speed_x8_enable_2x };
			int speedResource[] = { R.drawable.speed_x1_2_focus_2x, R.drawable.speed_x1_focus_2x, R.drawable.speed_x2_focus_2x, R.drawable.speed_x4_focus_2x, R.drawable.speed_x8_focus_2x };
			int timeScaleResourceEnable[] = { R.drawable.duration_icon_05min_enable_2x, R.drawable.duration_icon_10min_enable_2x, R.drawable.duration_icon_30min_enable_2x, R.drawable.duration_icon_01hour_enable_2x, R.drawable.duration_icon_02hour_enable_2x, R.drawable.duration_icon_04hour_enable_2x };
			int timeScaleResourceFocus[] = { R.drawable.duration_icon_05min_focus_2x, R.drawable.duration_icon_10min_focus_2x, R.drawable.duration_icon_30min_focus_2x, R.drawable.duration_icon_01hour_focus_2x, R.drawable.duration_icon_02hour_focus__2x, R.drawable.duration_icon_04hour_focus_2x };

			// One loop builds six time scale items and, for the first five indexes, the five speed
			// items.
			for (int i = 0; i < timeScale.length; i++) {
				ActionItem timeScaleActionItem;
				if (i == playbackParameter.getDurationIndex()) {
					playbackTool.setScreenTime(timeScale[i]);
					timeScaleActionItem = new ActionItem(i, timeScaleResourceFocus[i], R.drawable.icon_bg_2x);
				}
				else {
					timeScaleActionItem = new ActionItem(i, timeScaleResourceEnable[i], R.drawable.icon_bg_2x);
				}
				timeTrackScalePanel.addActionItem(timeScaleActionItem);
				
				// Play rate is stored as item index plus one, and 0 means not set yet, which is
				// replaced by 2, the 1.0 item. For example, a stored rate of 3 highlights item 2
				// (x2) and stores 3 again.
				if (i < 5) {
					ActionItem speedActionItem;
					if (playbackParameter.getPlayRateIndex() == 0 && i == 1) {
						playbackParameter.setPlayRateIndex(2);
						playbackSpeed.setImageResource(speedResourceNormal[i]);
						speedActionItem = new ActionItem(i, speedResource[i]);
					}
					else if (playbackParameter.getPlayRateIndex() > 0 && i == playbackParameter.getPlayRateIndex() - 1) {
						playbackParameter.setPlayRateIndex(i+1);
						playbackSpeed.setImageResource(speedResourceNormal[i]);
						speedActionItem = new ActionItem(i, speedResource[i]);
					}
					else{
						speedActionItem = new ActionItem(i, speedResourceNormal[i]);
					}
					if (i == 4) {
						speedActionItem.setBackground(R.drawable.speed_menu_bg_2);
					}
					else {
						speedActionItem.setBackground(R.drawable.speed_menu_bg_1);
					}
					playbackSpeedPanel.addActionItem(speedActionItem);
				}
			}

			playbackTool.setOnTimetrackerChangedListener(this);
			// The tool is given this view's element; DisplayMode.Unknow is passed because a map
			// has no display mode of its own.
			playbackTool.setParameter(viewData, DisplayMode.Unknow);
			mGlobalMenuList.setData(mPlaybackGlobalItems);
			if (mPlaybackGlobalItems.size() == 0) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
					menu.setVisibility(View.INVISIBLE);
				}else{
					menu.setVisibility(View.GONE);
				}
				
			}
			else {
				menu.setVisibility(View.VISIBLE);
			}
			
			// The first call after entering playback starts at the "PlaybackTime" extra, where -1
			// or a missing extra mean now; later calls keep the tool's own time. The flag is
			// one-shot.
			long currentTime;
			if (isSetCurrentTime) {
				currentTime = getIntent().getLongExtra("PlaybackTime", System.currentTimeMillis());
				if (currentTime == -1) {
					currentTime = System.currentTimeMillis();
				}
				isSetCurrentTime = false;
			}
			else {
				currentTime = playbackTool.getCurrentTime();
			}
			// Updates eventTime and queues the frame time label refresh before playback starts.
			OnCurrentTimeChanged(currentTime);
			
			SitesListData siteList = DataManager.getInstance().getSitesListData();
			playbackTool.start(currentTime, siteList.LoginAccount);
		}
		else {
			// In live the map fills the space under the title, beside the toolbar in landscape and
			// above it in portrait.
			RelativeLayout.LayoutParams layoutParams_liveMode = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams_liveMode.addRule(RelativeLayout.BELOW, R.id.camera_title_frame);
			if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT){
				layoutParams_liveMode.addRule(RelativeLayout.LEFT_OF, R.id.scroller);
			}else{
			    layoutParams_liveMode.addRule(RelativeLayout.ABOVE, R.id.scroller);
			}
			googleMapFrame.setLayoutParams(layoutParams_liveMode);
			
			playback.setBackgroundResource(R.drawable.playback_enable_2x);
			mGlobalMenuList.setData(mLiveGlobalItems);
			if (mLiveGlobalItems.size() == 0) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
					menu.setVisibility(View.INVISIBLE);
				}else{
					menu.setVisibility(View.GONE);
				}
			}
			else {
				menu.setVisibility(View.VISIBLE);
			}
		}

		// The back-to-source button exists only on layer 1; the view type filter is offered only
		// on layer 0, where views are drawn.
		if (mapLayer == 0) {
			backToSourceframe.setVisibility(View.GONE);
			filterDialog2.setViewFrameVisibility(View.VISIBLE);
		}
		else {
			backToSourceframe.setVisibility(View.VISIBLE);
			filterDialog2.setViewFrameVisibility(View.GONE);
		}

		// Retracking becomes available once a track key has been remembered.
		if (lastTrackKey != null) {
			reTrackingFrame.setVisibility(View.VISIBLE);
		}

		// The preset button appears only when the server supplied presets; the popup lists their
		// names in the same order onItemClick uses to look them up.
		if (DataManager.getInstance().getMapPresetList() != null && DataManager.getInstance().getMapPresetList().size() > 0) {
			ArrayList<String> presetNameList = new ArrayList<String>();
			ArrayList<Preset> mapPreset = DataManager.getInstance().getMapPresetList();
			for (int i = 0; i < mapPreset.size(); i++) {
				presetNameList.add(mapPreset.get(i).Name);
			}
			presetDialog.setList(presetNameList);

			preset.setVisibility(View.VISIBLE);
			preset.setEnabled(true);
		}
		else {
			preset.setVisibility(View.GONE);
		}

		// Lock freezes the camera: gestures, search, presets, back-to-source and default view are
		// disabled, while the mode button shows the lock focus icon and retracking stays usable.
		if (googleMapMode == GoogleMapMode.Lock) {
			playback.setEnabled(true);
			if (mapLayer == 0) {
				title.setText(viewData.getName());
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					searchView.setTitle(viewData.getName());
				}
			}
			else {
				Source source = DataManager.getInstance().getSource(currentSourceId);
				title.setText(source.getId() + " " + source.getName());
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					searchView.setTitle(source.getId() + " " + source.getName());
				}
			}
			mapMode.setBackgroundResource(R.drawable.map_lock_focus_2x);
			search.setVisibility(View.VISIBLE);
			search.setEnabled(false);
			if (preset.getVisibility() == View.VISIBLE) {
				preset.setEnabled(false);
			}
			if (backToSourceframe.getVisibility() == View.VISIBLE) {
				backToSource.setEnabled(false);
			}
			mapV2.getUiSettings().setAllGesturesEnabled(false);
			defaultViewFrame.setVisibility(View.VISIBLE);
			defaultView.setEnabled(false);
			if (reTrackingFrame.getVisibility() == View.VISIBLE) {
				reTracking.setEnabled(true);
			}
			
			// On a short landscape screen the compass is hidden when all side buttons are shown
			if (orientation == Configuration.ORIENTATION_LANDSCAPE && ((DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live && screenHeight < JUtil.dip2px(GoogleMapOnView.this, 260)) || (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback && screenHeight < JUtil.dip2px(GoogleMapOnView.this, 360))) && backToSourceframe.getVisibility() == View.VISIBLE && reTrackingFrame.getVisibility() == View.VISIBLE && defaultViewFrame.getVisibility() == View.VISIBLE&& compassFrame.getVisibility() == View.VISIBLE) {
				  compassFrame.setVisibility(View.GONE);
			  }else{
			        compassFrame.setVisibility(View.VISIBLE);
			  }
		}
		else if (googleMapMode == GoogleMapMode.Tracking) {
			// Tracking keeps only the tracked element's info window.
			removeOtherInfoWindows();
			defaultViewFrame.setVisibility(View.GONE);
			if (backToSourceframe.getVisibility() == View.VISIBLE) {
				backToSource.setEnabled(true);
			}
			search.setVisibility(View.GONE);
			preset.setVisibility(View.GONE);
			if(presetDialog.isShowing()){
				presetDialog.dismiss();
			}
			mapMode.setBackgroundResource(R.drawable.map_free_enable_2x);
			routeDuration.setEnabled(true);
			reTrackingFrame.setVisibility(View.VISIBLE);
			if (orientation == Configuration.ORIENTATION_LANDSCAPE && ((DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live && screenHeight < JUtil.dip2px(GoogleMapOnView.this, 260)) || (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback && screenHeight < JUtil.dip2px(GoogleMapOnView.this, 360))) && backToSourceframe.getVisibility() == View.VISIBLE && reTrackingFrame.getVisibility() == View.VISIBLE && defaultViewFrame.getVisibility() == View.VISIBLE&& compassFrame.getVisibility() == View.VISIBLE) {
				  compassFrame.setVisibility(View.GONE);
			  }else{
			        compassFrame.setVisibility(View.VISIBLE);
			  }
			// A route saved by onPause is redrawn once; removing the extra stops later
			// setParameter calls from drawing stale points.
			if (currenTrackKey != null) {
				ArrayList gpsList = (ArrayList) getIntent().getSerializableExtra("trackSourceEvent");
				if (gpsList != null && gpsList.size() > 0) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("sourceGPSList", gpsList);
					bundle.putString("key", currenTrackKey);
					sendMessage(Draw_tracking, bundle);

					getIntent().removeExtra("trackSourceEvent");
				}
			}
			
			// Null when nothing is tracked ("") or the key is no longer in the map config; the
			// else branch below handles that.
			acti.data.struct.GoogleMap selectedGoogleMap = DataManager.getInstance().getMapOnViewConfig().get(currenTrackKey);
			if (selectedGoogleMap != null) {
				Element selectedElement = selectedGoogleMap.getElement();
				// The no-GPS overlay shows unless the target already has a marker, or it is in
				// live with an enabled Manual GPS position and live permission.
				if (selectedGoogleMap.getMarker("DefaultTarget") == null && !(DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live && selectedElement.getGPSMode() == GPSAttribute.GPSMode.Manual && selectedElement.getGPSEnable() && selectedGoogleMap.getElement().getLatitude() != null && selectedElement.getLongitude() != null && selectedGoogleMap.getLive())) {
					showNoGPSavailable(true);
				}
				else {
					showNoGPSavailable(false);
				}
				
				// Title is the view name, or "id name" of the current source, then "-" and the
				// element label; an element that has a source id shows its device id, otherwise
				// its own id, and an Item is prefixed with its parent.
				String titleString = "";
				if (mapLayer == 0) {
					titleString = titleString + viewData.getName() + "-";
				}
				else {
					Source source = DataManager.getInstance().getSource(currentSourceId);
					titleString = titleString + source.getId() + " " + source.getName() + "-";
				}

				if (selectedElement.getStructType() == Element.StructType.Item) {
					Item item = (Item) selectedElement;
					if (selectedElement.getSourceId() != null) {
						titleString = titleString + item.getParent().getDeviceId() + " " + item.getParent().getName() + " " + item.getName();
					}
					else {
						titleString = titleString + item.getParent().getId() + " " + item.getParent().getName() + " " + item.getName();
					}
				}
				else {
					if (selectedElement.getSourceId() != null) {
						titleString = titleString + selectedElement.getDeviceId() + " " + selectedElement.getName();
					}
					else {
						titleString = titleString + selectedElement.getId() + " " + selectedElement.getName();
					}
				}
				
				title.setText(titleString);
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					searchView.setTitle(titleString);
				}
				// Without a user-requested route, a fresh route search is started for the tracked
				// element; in playback it starts from the tool's time, or now minus 15000 ms when
				// the tool has no time yet, and it reaches 30 minutes back.
				if (!selectedGoogleMap.getIsShowTracking()) {
					removeRoute(selectedGoogleMap.getKey());
					selectedGoogleMap.clearSourceTrackList();

					long startTime;
					if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback) {
						if (playbackTool == null || playbackTool.getCurrentTime() == 0 ) {
							startTime = System.currentTimeMillis() - 15000L;
						}
						else {
							startTime = playbackTool.getCurrentTime();
						}
					}
					else {
						startTime = System.currentTimeMillis();
					}
					// In live a search starts only when the target already has a marker;
					// sourceGPSParser itself sends requests only in live.
					if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback || (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live && selectedGoogleMap.getMarker("DefaultTarget") != null)) {
						selectedGoogleMap.setFirstSearchTime(startTime);
						sourceGPSParser(selectedGoogleMap, String.valueOf(startTime), routDurationTimeList[0]);
					}
				}

				// The mode toggle is enabled only if the tracked element allows the other mode:
				// playback permission while live, live permission while in playback.
				if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
					if (selectedGoogleMap.getPlayback()) {
						playback.setBackgroundResource(R.drawable.playback_enable_2x);
						playback.setEnabled(true);
					}
					else {
						playback.setBackgroundResource(R.drawable.playback_disable_2x);
						playback.setEnabled(false);
					}
				}
				else {
					if (selectedGoogleMap.getLive()) {
						playback.setBackgroundResource(R.drawable.live_enable_2x);
						playback.setEnabled(true);
					}
					else {
						playback.setBackgroundResource(R.drawable.live_disable_2x);
						playback.setEnabled(false);
					}
				}
				
				// Send to TV wall is enabled on CMS with a TV wall list and permission, and only
				// for a target with live permission.
				if (mLiveGlobalItems != null) {
					GlobalItem sendToTVWall = getGlobalItemData(mLiveGlobalItems, GlobalMenuFactory.Send_To_TV_Wall);
					if (sendToTVWall != null && DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && JUtil.hasTvWallList()) {

						if (JUtil.hasTvWallPermission() && selectedElement != null) {
							if (selectedGoogleMap.getLive()) {
								sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_2x;
								sendToTVWall.isEnable = true;
							}
							else {
								sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
								sendToTVWall.isEnable = false;
							}
						}
						else {
							sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
							sendToTVWall.isEnable = false;
						}
					}
				}
			}
			else {
				// With no tracked element the title falls back to the source or view name, and in
				// live a message is queued to show the no-GPS overlay.
				if (currentSourceId != null && !currentSourceId.equals("")) {
					Source source = DataManager.getInstance().getSource(currentSourceId);
					title.setText(source.getId() + " " + source.getName());
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						searchView.setTitle(source.getId() + " " + source.getName());
					}
				}
				else {
					title.setText(viewData.getName());
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						searchView.setTitle(viewData.getName());
					}
				}
				
				
				if (noGPSavailable.getVisibility() == View.GONE && DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("isShow", true);
					sendMessage(No_GPS_Available, bundle);
				}

				if (mLiveGlobalItems != null) {
					GlobalItem sendToTVWall = getGlobalItemData(mLiveGlobalItems, GlobalMenuFactory.Send_To_TV_Wall);
					if (sendToTVWall != null) {
						sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
						sendToTVWall.isEnable = false;
					}
				}
			}
		}
		else {
			// Free mode enables every camera control and gesture and shows the lock icon for
			// switching.
			playback.setEnabled(true);
			if (mapLayer == 0) {
				title.setText(viewData.getName());
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					searchView.setTitle(viewData.getName());
				}
			}
			else {
				Source source = DataManager.getInstance().getSource(currentSourceId);
				title.setText(source.getId() + " " + source.getName());
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					searchView.setTitle(source.getId() + " " + source.getName());
				}
			}
			mapMode.setBackgroundResource(R.drawable.map_lock_enable_2x);
			search.setVisibility(View.VISIBLE);
			search.setEnabled(true);
			defaultViewFrame.setVisibility(View.VISIBLE);
			defaultView.setEnabled(true);
			compass.setEnabled(true);
			if (backToSourceframe.getVisibility() == View.VISIBLE) {
				backToSource.setEnabled(true);
			}
			routeDuration.setEnabled(true);
			if (reTrackingFrame.getVisibility() == View.VISIBLE) {
				reTracking.setEnabled(true);
			}
			mapV2.getUiSettings().setAllGesturesEnabled(true);
			if (orientation == Configuration.ORIENTATION_LANDSCAPE && ((DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live && screenHeight < JUtil.dip2px(GoogleMapOnView.this, 260)) || (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback && screenHeight < JUtil.dip2px(GoogleMapOnView.this, 360))) && backToSourceframe.getVisibility() == View.VISIBLE && reTrackingFrame.getVisibility() == View.VISIBLE && defaultViewFrame.getVisibility() == View.VISIBLE&& compassFrame.getVisibility() == View.VISIBLE) {
				  compassFrame.setVisibility(View.GONE);
			  }else{
			        compassFrame.setVisibility(View.VISIBLE);
			  }
		
			// The TV wall menu item is changed only on CMS servers with a TV wall list, where it
			// follows the permission.
			if(mGlobalMenuList != null){
				GlobalItem sendToTVWall = getGlobalItemData(mLiveGlobalItems, GlobalMenuFactory.Send_To_TV_Wall);
				if (sendToTVWall != null) {
					if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS&& JUtil.hasTvWallList() ){
						if( JUtil.hasTvWallPermission()){
							sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_2x;
							sendToTVWall.isEnable = true;
						}else{
							sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
							sendToTVWall.isEnable = false;
						}
					}
				}
			}
		}
		// followCompass is recomputed from the compass mode each time; Manual and North share one
		// background, and only Follow turns the sensor-driven rotation on.
		followCompass = false;

		if (CompassMode.getStatus(compassModeIndex) == CompassMode.Manual || CompassMode.getStatus(compassModeIndex) == CompassMode.North) {
			compass.setBackgroundResource(R.drawable.map_button_direction_background);
		}
		else if (CompassMode.getStatus(compassModeIndex) == CompassMode.Follow) {
			followCompass = true;
			compass.setBackgroundResource(R.drawable.map_button_direction_follow_2x);
		}
	}
;


    /**
     * Builds the playback request list for the current server type and starts playback.
     */
    public void start_Playback() {
        // CMS builds one stream parameter per GPS source in the database, with that source's own
        // address and credentials and the googlemapKey "Source <id>". With no source it adds a
        // parameter carrying only time data. NVR uses the site login. Other server types add no
        // parameter. The tool starts at its current time before the stream is created and
        // attached.
        SitesListData currentSite = DataManager.getInstance().getSitesListData();
        ArrayList<GoogleMapPlaybackStreamParameter> googleMapPlaybackStreamParameterArrayList = new ArrayList<GoogleMapPlaybackStreamParameter>();
        if (mServerType == ProductInfo.ServerType.CMS) {
            ArrayList sourceID = mDeviceHasGPSDBHelper.getSourceList();
            if (sourceID.size() > 0) {
                for (int i = 0; i < sourceID.size(); i++) {
                    Source deviceTable = (Source) DataManager.getInstance()
                            .getMapOnViewConfig().get(sourceID.get(i)).getElement();
                    GoogleMapPlaybackStreamParameter tmpMapParam = new GoogleMapPlaybackStreamParameter();
                    tmpMapParam.userId = deviceTable.getAccount();
                    tmpMapParam.password = deviceTable.getPassword();
                    tmpMapParam.ip = deviceTable.getIP();
                    tmpMapParam.port = deviceTable.getHTTPPort();
                    tmpMapParam.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue;
                    tmpMapParam.currentTime = playbackTool.getCurrentTime();
                    tmpMapParam.ConnectStatusChangeListener = this;
                    tmpMapParam.TimeChangedListener = playbackTool.getTimeChangedListener();
                    tmpMapParam.googleMapSourceGPSListener = this;
                    // Each request spans the route duration chosen for this view, the same index
                    // the route popup writes.
                    tmpMapParam.rangeTime = routDurationTimeList[viewData.getRouteDuration()];
                    tmpMapParam.googlemapKey = "Source " + deviceTable.getId();
                    googleMapPlaybackStreamParameterArrayList.add(tmpMapParam);
                }
            } else {
                //no source
                GoogleMapPlaybackStreamParameter tmpMapParam = new GoogleMapPlaybackStreamParameter();
                tmpMapParam.currentTime = playbackTool.getCurrentTime();
                tmpMapParam.TimeChangedListener = playbackTool.getTimeChangedListener();
                tmpMapParam.rangeTime = routDurationTimeList[viewData.getRouteDuration()];
                googleMapPlaybackStreamParameterArrayList.add(tmpMapParam);
            }
        } else if (mServerType == ProductInfo.ServerType.NVR) {
            GoogleMapPlaybackStreamParameter tmpMapParam = new GoogleMapPlaybackStreamParameter();
            tmpMapParam.userId = currentSite.LoginAccount;
            tmpMapParam.password = currentSite.LoginPassword;
            tmpMapParam.ip = currentSite.LoginHost;
            tmpMapParam.port = currentSite.LoginPort;
            tmpMapParam.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue;
            tmpMapParam.currentTime = playbackTool.getCurrentTime();
            tmpMapParam.ConnectStatusChangeListener = this;
            tmpMapParam.TimeChangedListener = playbackTool.getTimeChangedListener();
            tmpMapParam.googleMapSourceGPSListener = this;
            tmpMapParam.rangeTime = routDurationTimeList[viewData.getRouteDuration()];
            googleMapPlaybackStreamParameterArrayList.add(tmpMapParam);
        }

        playbackTool.start(playbackTool.getCurrentTime(), currentSite.LoginAccount);
        playbackStream = new GoogleMapPlaybackStream(googleMapPlaybackStreamParameterArrayList);
        playbackTool.setPlaybackStream((IPlayback) playbackStream);
        playbackStream.start();
    }


    /**
     * Dispatches toolbar and overlay buttons by view id.
     */
    @Override
    public void onClick(View v) {
        // Taps are serialized on buttonLock so mode switches and layer changes cannot interleave.
        synchronized (buttonLock) {
            int vid = v.getId();

            // Any button except the menu button closes the global menu first.
            if (vid != R.id.global_menu) {
                mGlobalMenuList.dismiss();
            }
            if (vid == R.id.global_menu) {
                closePopWindow(DetailViewContent.ButtonType.Global_Menu);
                if (!mGlobalMenuList.isShow()) {
                    mGlobalMenuList.show(menu, false);
                } else {
                    mGlobalMenuList.dismiss();
                }
            } else if (vid == R.id.back) {
                // Back closes the search view first; on layer 1 it either leaves, when the screen
                // opened there, or returns to layer 0; on layer 0 it leaves the screen.
                if (searchView.isShown()) {
                    searchView.dismiss();
                } else if (mapLayer == 1) {
                    if (isInitToDeviceLayer) {
                        isLeaveGoogleMap = true;
                        finish();
                    } else {
                        // The layer changes before tracking is left, so filter below works on the
                        // layer-0 key list.
                        changeMapLayer();

                        if (googleMapMode == GoogleMapMode.Tracking) {
                            acti.data.struct.GoogleMap googleMap = DataManager.getInstance()
                                    .getMapOnViewConfig().get(currenTrackKey);
                            if (currenTrackKey != null && !currenTrackKey.equals("")) {
                                // The key is kept so the retracking button can return to it.
                                lastTrackKey = currenTrackKey;
                            }
                            currenTrackKey = "";
                            googleMapMode = GoogleMapMode.Free;
                            isMove = false;
                            exitTrackPolyLineSetting();
                            if (googleMap != null) {
                                filter(false, googleMap, false);
                                if (!googleMap.getIsShowTracking()) {
                                    removeRoute(googleMap.getKey());
                                    googleMap.clearSourceTrackList();
                                }
                            }
                            if (trackSourceEvent != null) {
                                trackSourceEvent.clear();
                                trackSourceEvent = null;
                            }
                            // Returning to free mode restarts the 30-minute route search for every
                            // other key whose route is shown, in live only.
                            if (showRoteMap != null && googleMap != null) {
                                Set<String> keySet = showRoteMap.keySet();
                                for (String key : keySet) {
                                    if (!key.equals(googleMap.getKey())) {
                                        acti.data.struct.GoogleMap tempGM = DataManager.getInstance()
                                                .getMapOnViewConfig().get(key);
                                        if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                                            if (tempGM.getIsShowTracking()) {
                                                long longTime = System.currentTimeMillis();
                                                tempGM.setFirstSearchTime(longTime);
                                                sourceGPSParser(tempGM, String.valueOf(longTime), routDurationTimeList[0]);
                                            }
                                        }
                                    }
                                }
                            }
                            setParameter();
                        }
                    }
                } else {
                    isLeaveGoogleMap = true;
                    finish();
                }
            } else if (vid == R.id.playback) {
                // Switching mode clears every marker and event and sets the start-time flag for
                // the new playback. removeAllMarker replaces dataList with the whole table, which
                // is why layer 1 reloads its own key list below.
                removeAllMarker(false);
                isSetCurrentTime = true;
                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    // Live to playback: the camera target is saved for the way back, the live
                    // stream stops, and "PlaybackTime" -1 makes playback start at now.
                    mLastLiveLatLng = mapV2.getCameraPosition().target;
                    if (messageStream != null) {
                        messageStream.stop();
                        messageStream = null;
                    }
                    getIntent().putExtra("PlaybackTime", -1);
                    modeIndex = DetailView.Mode.Playback.ordinal();
                    if (mapLayer == 1) {
                        dataList = mDeviceHasGPSDBHelper.getDataFromTable_Source_AllDevice(currentSourceId);
                    }
                } else {
                    if (dateTimePickerDialog.isShowing()) {
                        dateTimePickerDialog.dismiss();
                    }
                    if (playbackStream != null) {
                        playbackStream.stop();
                        playbackStream = null;
                    }
                    modeIndex = DetailView.Mode.Live.ordinal();
                    // Playback to live while tracking: the camera goes to the target's Manual live
                    // position unless the user has moved the map; otherwise it returns to the
                    // saved live position.
                    if (googleMapMode == GoogleMapMode.Tracking) {
                        acti.data.struct.GoogleMap googleMap = DataManager.getInstance()
                                .getMapOnViewConfig().get(currenTrackKey);
                        if(googleMap != null) {
                            boolean liveTracking = false;
                            Element element = googleMap.getElement();
                            if (element.getGPSMode() == GPSAttribute.GPSMode.Manual) {
                                if (element.getGPSEnable()) {
                                    if (googleMap.getElement().getLatitude() != null && element.getLongitude() != null) {
                                        if (googleMap.getLive() && !isMove) {
                                            mapV2.moveCamera(
                                                    CameraUpdateFactory
                                                            .newLatLng(new LatLng(Double.valueOf(googleMap.getElement().getLatitude()), Double.valueOf(googleMap.getElement().getLongitude()))));
                                            liveTracking = true;
                                        }
                                    }
                                }
                            }
                            if (!liveTracking) {
                                if (mLastLiveLatLng != null) {
                                    mapV2.moveCamera(
                                            CameraUpdateFactory
                                                    .newLatLng(mLastLiveLatLng));
                                }
                            }
                        }
                    } else {
                        if (mLastLiveLatLng != null) {
                            mapV2.moveCamera(
                                    CameraUpdateFactory
                                            .newLatLng(mLastLiveLatLng));
                        }
                    }
                    if (mapLayer == 1) {
                        dataList = mDeviceHasGPSDBHelper.getDataFromTable_Source_AllDevice(currentSourceId);
                    }
                    // Cleared so the next GPS reply in a new playback queues its devices again.
                    checkAddDevice.clear();
                }
                // Markers are redrawn for the new mode, popups closed and the toolbar rebuilt
                // before startShow opens the new stream.
                filter(false, false);
                closePopWindow(DetailViewContent.ButtonType.None);
                setParameter();
                startShow();
            } else if (vid == R.id.toolbar_tip) {
                // The tip is hidden for good in this orientation through the preference key
                // checked in initShow.
                sharedPreferences
                        .edit()
                        .putBoolean(orientation + ":isToolBarTipVisible", false)
                        .commit();
                toolbarTip.setVisibility(View.GONE);
            } else if (vid == R.id.mylocation) {
                closePopWindow(DetailViewContent.ButtonType.None);

                // Acts only in Free mode. Target order: the view's saved camera with its zoom; the
                // site's Manual GPS unless a coordinate equals 404; the phone's GPS; otherwise 0,0
                // at the current zoom.
                if (googleMapMode == GoogleMapMode.Free) {
                    Double latitude = 0.0;
                    Double longitude = 0.0;
                    float zoomLevel = mapV2.getCameraPosition().zoom;
                    if (viewData.getLatitude() != null && viewData.getLongitude() != null && viewData.getZoom() != null) {
                        latitude = Double.valueOf(viewData.getLatitude());
                        longitude = Double.valueOf(viewData.getLongitude());
                        zoomLevel = Float.valueOf(viewData.getZoom());

                    } else if (DataManager.getInstance().getSitesListData().gpsMode == GPSAttribute.GPSMode.Manual
                            && DataManager.getInstance().getSitesListData().latitude != 404 && DataManager.getInstance().getSitesListData().longitude != 404) {
                        latitude = DataManager.getInstance().getSitesListData().latitude;
                        longitude = DataManager.getInstance().getSitesListData().longitude;
                    } else {
                        if (DataManager.getInstance().getMobileLocation().isGPSEnable()) {
                            latitude = Double.valueOf(DataManager.getInstance().getMobileLocation().getLatitude());
                            longitude = Double.valueOf(DataManager.getInstance().getMobileLocation().getLongitude());
                        }
                    }
                    mapV2.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                            latitude,
                            longitude), zoomLevel));
                }
            } else if (vid == R.id.map_mode) {
                closePopWindow(DetailViewContent.ButtonType.None);
                // The mode button toggles Free and Lock, and in Tracking it leaves tracking for
                // Free with the same cleanup as the back button.
                if (googleMapMode == GoogleMapMode.Free) {
                    googleMapMode = GoogleMapMode.Lock;
                } else if (googleMapMode == GoogleMapMode.Lock) {
                    googleMapMode = GoogleMapMode.Free;
                } else if (googleMapMode == GoogleMapMode.Tracking) {
                    acti.data.struct.GoogleMap googleMap = DataManager.getInstance()
                            .getMapOnViewConfig().get(currenTrackKey);
                    if (currenTrackKey != null && !currenTrackKey.equals("")) {
                        lastTrackKey = currenTrackKey;
                    }
                    currenTrackKey = "";
                    googleMapMode = GoogleMapMode.Free;
                    isMove = false;
                    if (googleMap != null) {
                        filter(false, googleMap, false);
                        exitTrackPolyLineSetting();
                        if (!googleMap.getIsShowTracking()) {
                            removeRoute(googleMap.getKey());
                            googleMap.clearSourceTrackList();
                        }
                    }
                    if (trackSourceEvent != null) {
                        trackSourceEvent.clear();
                        trackSourceEvent = null;
                    }
                    if (showRoteMap != null) {
                        if (googleMap != null) {
                            Set<String> keySet = showRoteMap.keySet();
                            for (String key : keySet) {
                                if (!key.equals(googleMap.getKey())) {
                                    acti.data.struct.GoogleMap tempGM = DataManager.getInstance()
                                            .getMapOnViewConfig().get(key);
                                    if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                                        if (tempGM.getIsShowTracking()) {
                                            long longTime = System.currentTimeMillis();
                                            tempGM.setFirstSearchTime(longTime);
                                            sourceGPSParser(tempGM, String.valueOf(longTime), routDurationTimeList[0]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                setParameter();
            } else if (vid == R.id.map_preset) {
                // The showing state is read before closePopWindow closes the popup, so a second
                // tap on the same button only closes it.
                boolean isShow = presetDialog.isShowing();
                closePopWindow(DetailViewContent.ButtonType.MapPreset);
                if (!isShow) {
                    presetDialog.reset();
                    presetDialog.show(toolBar);
                }
            } else if (vid == R.id.route_duration) {
                boolean isShow = routeDurationDialog.isShowing();
                closePopWindow(DetailViewContent.ButtonType.RouteDuration);
                if (!isShow) {
                    routeDurationDialog.show(toolBar);
                }
            } else if (vid == R.id.search) {
                closePopWindow(DetailViewContent.ButtonType.Search);
                setSearchViewData(true);
                searchView.show();
            } else if (vid == R.id.time_track_scale) {
                boolean isShow = timeTrackScalePanel.isShow();
                closePopWindow(DetailViewContent.ButtonType.TimeTrackScale);
                if (!isShow) {
                    timeTrackScalePanel.show(v);
                }
            } else if (vid == R.id.playback_speed) {
                boolean isShow = playbackSpeedPanel.isShow();
                closePopWindow(DetailViewContent.ButtonType.None);
                if (!isShow) {
                    playbackSpeedPanel.show(v);
                }
            } else if (vid == R.id.play) {
                if (isPlayOn) {
                    isPlayOn = false;
                    playbackTool.pause(true);
                } else {
                    isPlayOn = true;
                    playbackTool.play(true);
                }
                onPlaybackStatusChanged(isPlayOn);
            } else if (vid == R.id.to_current_time) {
                closePopWindow(DetailViewContent.ButtonType.GoToCurrentTime);
                // Jumps playback to now minus 15000 ms, the same offset used for route start times
                // when the tool has no time.
                long currentTime = System.currentTimeMillis() - 15000;
                playbackTool.setCurrentTime(currentTime);
            } else if (vid == R.id.date_time_picker) {
                closePopWindow(DetailViewContent.ButtonType.DateTimePicker);
                if (dateTimePickerDialog.isShowing()) {
                    dateTimePickerDialog.dismiss();
                } else {
                    dateTimePickerDialog.show(playbackTool
                            .getCurrentTime());
                }
            } else if (vid == R.id.compass) {
                closePopWindow(DetailViewContent.ButtonType.None);
                // Needs a known camera target, which onMapReady sets. Manual goes to North with
                // the icon animated back to 0; North goes to Follow; Follow returns to North.
                if (mCurrentLatLng != null) {
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.target(mCurrentLatLng);
                    builder.zoom(mCurrentZoom);
                    followCompass = false;
                    if (CompassMode.getStatus(compassModeIndex) == CompassMode.Manual) {
                        compassModeIndex = CompassMode.North.ordinal();

                        RotateAnimation rotateAnimation = new RotateAnimation(lastRotateDegree, 0, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                        rotateAnimation.setFillAfter(true);
                        compass.startAnimation(rotateAnimation);
                    } else if (CompassMode.getStatus(compassModeIndex) == CompassMode.North) {
                        compassModeIndex = CompassMode.Follow.ordinal();
                    } else if (CompassMode.getStatus(compassModeIndex) == CompassMode.Follow) {
                        compassModeIndex = CompassMode.North.ordinal();
                    }
                    if (CompassMode.getStatus(compassModeIndex) == CompassMode.North) {
                        compass.setBackgroundResource(R.drawable.map_button_direction_2x);
                        builder.bearing(0);
                        mapV2.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                    } else if (CompassMode.getStatus(compassModeIndex) == CompassMode.Follow) {
                        compass
                                .setBackgroundResource(R.drawable.map_button_direction_follow_2x);
                        followCompass = true;
                        // A zero time makes the next sensor event turn the map at once instead of
                        // waiting out the 3000 ms gap.
                        lastAdjustBearingTime = 0;
                    }
                }
            } else if (vid == R.id.back_to_source) {
                closePopWindow(DetailViewContent.ButtonType.None);
                // Setting layer 1 first makes changeMapLayer switch to layer 0, the source/view
                // layer.
                mapLayer = 1;
                changeMapLayer();

                if (googleMapMode == GoogleMapMode.Tracking) {
                    acti.data.struct.GoogleMap googleMap = DataManager.getInstance()
                            .getMapOnViewConfig().get(currenTrackKey);
                    if (currenTrackKey != null && !currenTrackKey.equals("")) {
                        lastTrackKey = currenTrackKey;
                    }
                    currenTrackKey = "";
                    googleMapMode = GoogleMapMode.Free;
                    isMove = false;
                    if (googleMap != null) {
                        filter(false, googleMap, false);
                        exitTrackPolyLineSetting();
                        if (!googleMap.getIsShowTracking()) {
                            removeRoute(googleMap.getKey());
                            googleMap.clearSourceTrackList();
                        }
                    }
                    if (trackSourceEvent != null) {
                        trackSourceEvent.clear();
                        trackSourceEvent = null;
                    }
                    if (showRoteMap != null) {
                        if (googleMap != null) {
                            Set<String> keySet = showRoteMap.keySet();
                            for (String key : keySet) {
                                if (!key.equals(googleMap.getKey())) {
                                    acti.data.struct.GoogleMap tempGM = DataManager.getInstance()
                                            .getMapOnViewConfig().get(key);
                                    if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                                        if (tempGM.getIsShowTracking()) {
                                            long longTime = System.currentTimeMillis();
                                            tempGM.setFirstSearchTime(longTime);
                                            sourceGPSParser(tempGM, String.valueOf(longTime), routDurationTimeList[0]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    setParameter();
                }
            } else if (vid == R.id.retracking) {
                closePopWindow(DetailViewContent.ButtonType.None);
                // While tracking, retracking re-centers on the target's marker and resumes
                // automatic following.
                if (googleMapMode == GoogleMapMode.Tracking) {
                    acti.data.struct.GoogleMap googleMap = DataManager.getInstance()
                            .getMapOnViewConfig().get(currenTrackKey);
                    if (googleMap != null && googleMap.getMarker("DefaultTarget") != null) {
                        mapV2.moveCamera(CameraUpdateFactory.newLatLng(googleMap
                                .getMarker("DefaultTarget").getPosition()));
                    }
                    isMove = false;
                    reTracking.setEnabled(false);
                } else {
                    // Otherwise the remembered key is tracked again; the camera goes to its
                    // marker, its temporary GPS position, or in live its configured position, in
                    // that order. The lookup assumes lastTrackKey is still in the map config.
                    googleMapMode = GoogleMapMode.Tracking;
                    currenTrackKey = lastTrackKey;
                    acti.data.struct.GoogleMap googleMap = DataManager.getInstance()
                            .getMapOnViewConfig().get(lastTrackKey);
                    Element e = googleMap.getElement();
                    LatLng latLng = null;
                    if (googleMap.getMarker("DefaultTarget") != null) {
                        latLng = googleMap.getMarker("DefaultTarget")
                                .getPosition();
                    } else if (googleMap.getTempLatLng() != null) {
                        latLng = googleMap.getTempLatLng();
                    } else if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                        if (googleMap.getLive()) {
                            if (e.getLatitude() != null && e.getLongitude() != null) {
                                latLng = new LatLng(Double.valueOf(e.getLatitude()), Double.valueOf(e.getLongitude()));
                            }
                        }
                    }
                    filter(false, googleMap, true);
                    if (latLng != null) {
                        mapV2.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                    }
                    // On CMS the map also changes to the layer that holds the target, setting the
                    // source id for elements other than sources and views.
                    if (mServerType == ProductInfo.ServerType.CMS) {
                        if (mapLayer == 1
                                && (e.getStructType() == Element.StructType.Source
                                || e.getStructType() == Element.StructType.View)) {
                            changeMapLayer();
                        } else if (mapLayer == 0
                                && (e.getStructType() != Element.StructType.Source
                                && e.getStructType() != Element.StructType.View)) {
                            currentSourceId = googleMap
                                    .getElement().getSourceId();
                            changeMapLayer();
                        }
                    }
                    setParameter();
                    // Only the tracked element keeps its route; the route points of every other
                    // key are dropped.
                    if (showRoteMap != null && currenTrackKey != null && !currenTrackKey.equals("")) {
                        Set<String> keySet = showRoteMap.keySet();
                        for (String key : keySet) {
                            if (!key.equals(currenTrackKey)) {
                                acti.data.struct.GoogleMap tempGM = DataManager.getInstance()
                                        .getMapOnViewConfig().get(key);
                                removeRoute(key);
                                tempGM.clearSourceTrackList();
                            }
                        }
                    }
                }
            }
        }
    }

    // Builds the search filter from the checked element types and the keyword.
    private void setSearchViewData(boolean isFirst) {
        // Builds a parameterized WHERE clause for the search list. Example on CMS with no source,
        // filters 0 and 5 on and no keyword: "( STRUCT_TYPE in (?) ) OR ( STRUCT_TYPE in (?,?) )"
        // with arguments Source, Device, View. With source "S1", filter 0 and keyword "cam": "(
        // SOURCEID in (?) AND STRUCT_TYPE in (?) AND NAME Like ?  )" with S1, Device, %cam%.
        String sqlwhere = "";
        ArrayList<String> data = new ArrayList<String>();
        if (mServerType == ProductInfo.ServerType.CMS) {
            // On the device layer the View filter (index 5) is ignored, since views are drawn only
            // on layer 0.
            if (isEventCheck[0] || isEventCheck[1] || isEventCheck[2]
                    || isEventCheck[3] || isEventCheck[4]
                    || (currentSourceId.equals("") && isEventCheck[5])) {
                if (currentSourceId.equals("")) {
                    sqlwhere += "( STRUCT_TYPE in (?) )";
                    data.add(Element.StructType.Source.toString());
                    sqlwhere += " OR ( STRUCT_TYPE in (";
                } else {
                    sqlwhere += "( SOURCEID in (?) AND STRUCT_TYPE in (";
                    data.add(currentSourceId);
                }
                if (isEventCheck[0]) {
                    sqlwhere += "?,";
                    data.add(Element.StructType.Device.toString());
                }
                if (isEventCheck[1]) {
                    sqlwhere += "?,";
                    data.add(ExtendedDevice.ExtendedDeviceType.NetworkDIO.toString());
                }
                if (isEventCheck[2]) {
                    sqlwhere += "?,";
                    data.add(ExtendedDevice.ExtendedDeviceType.Park.toString());
                }
                if (isEventCheck[3]) {
                    sqlwhere += "?,";
                    data.add(ExtendedDevice.ExtendedDeviceType.Door.toString());

                }
                if (isEventCheck[4]) {
                    sqlwhere += "?,";
                    data.add(Element.StructType.POS.toString());

                }
                if (isEventCheck[5] && currentSourceId.equals("")) {
                    sqlwhere += "?,";
                    data.add(Element.StructType.View.toString());
                }
                // Each type adds "?," so the last comma is cut before the list is closed.
                if (sqlwhere.endsWith(",")) {
                    sqlwhere = sqlwhere.substring(0, sqlwhere.length() - 1);
                }
                sqlwhere += ")";
                if (keyWord != null && !keyWord.equals("")) {
                    sqlwhere += " AND NAME Like ? ";
                    data.add("%" + keyWord + "%");
                }
                sqlwhere += " )";
            } else if (currentSourceId.equals("")) {
                sqlwhere += "( STRUCT_TYPE in (?) )";
                data.add(Element.StructType.Source.toString());
            }
        } else {
            if (isEventCheck[0] || isEventCheck[1] || isEventCheck[2]
                    || isEventCheck[3] || isEventCheck[4] || isEventCheck[5]) {
                sqlwhere += "( STRUCT_TYPE in (";
                if (isEventCheck[5]) {
                    sqlwhere += "?,";
                    data.add(Element.StructType.View.toString());
                }
                if (isEventCheck[0]) {
                    sqlwhere += "?,";
                    data.add(Element.StructType.Device.toString());
                }
                if (isEventCheck[1]) {
                    sqlwhere += "?,";
                    data.add(ExtendedDevice.ExtendedDeviceType.NetworkDIO.toString());
                }
                if (isEventCheck[2]) {
                    sqlwhere += "?,";
                    data.add(ExtendedDevice.ExtendedDeviceType.Park.toString());
                }
                if (isEventCheck[3]) {
                    sqlwhere += "?,";
                    data.add(ExtendedDevice.ExtendedDeviceType.Door.toString());
                }
                if (isEventCheck[4]) {
                    sqlwhere += "?,";
                    data.add(Element.StructType.POS.toString());
                }

                if (sqlwhere.endsWith(",")) {
                    sqlwhere = sqlwhere.substring(0, sqlwhere.length() - 1);
                }
                sqlwhere += ")";

                if (keyWord != null && !keyWord.equals("")) {
                    sqlwhere += " AND NAME Like ? ";
                    data.add("%" + keyWord + "%");
                }
                sqlwhere += " )";
            }
        }
        String[] datas = new String[data.size()];
        data.toArray(datas);

        // An empty clause yields an empty list; isFirst chooses setData for a freshly opened view
        // and changeData for a refresh.
        if (sqlwhere.equals("")) {
            if (isFirst) {
                searchView.setData(new ArrayList<>());
            } else {
                searchView.changeData(new ArrayList<>());
            }
        } else {
            if (isFirst) {
                searchView.setData(mDeviceHasGPSDBHelper
                        .getDataFromTableBySorting(sqlwhere, datas,
                                DetailView.Mode.getStatus(modeIndex)));
            } else {
                searchView.changeData(mDeviceHasGPSDBHelper
                        .getDataFromTableBySorting(sqlwhere, datas,
                                DetailView.Mode.getStatus(modeIndex)));
            }
        }
    }

    /**
     * Builds the result for the calling screen. Without DataManager only page 0 is returned.
     * Otherwise streams and requests stop, and the result names the element chosen through channel
     * preview or else returns the incoming page divided by 6, so page 13 returns 2. Markers and
     * route flags are then cleared.
     */
    @Override
    public void onFinish() {
        Intent intent = new Intent();
        if (DataManager.isInstanceNull()) {
            intent.putExtra("Current Page", 0);
        } else {
            if(this.isPlayServicesAvailable) {
                mXmlHandler.stop();
                closePopWindow(DetailViewContent.ButtonType.None);
                if (messageStream != null) {
                    messageStream.stop();
                    messageStream = null;
                }
                if (playbackStream != null) {
                    playbackStream.stop();
                    playbackStream = null;
                }
                if (playbackTool != null) {
                    playbackTool.stop();
                }
                // Set by a source or view dialog; the result carries that source's or view's id
                // and title.
                if (isBackToView) {
                    this.isLeaveGoogleMap = true;
                    acti.data.struct.GoogleMap map = DataManager.getInstance()
                            .getMapOnViewConfig().get(backElementKey);
                    Element element = map.getElement();
                    if (element != null) {
                        intent.putExtra("Current Page", 0);
                        intent.putExtra("Title", element.getName());
                        intent.putExtra("isFromGoogleMapOnView", true);
                        if (element.getStructType() == Element.StructType.Source) {
                            intent.putExtra("SourceId",
                                    ((Source) element).getId());
                        } else if (element.getStructType() == Element.StructType.View) {
                            acti.data.struct.View view = DataManager.getInstance().getView(
                                    element.getId());
                            if (view != null) {
                                intent.putExtra("ViewId", view.getId());
                            }
                        }
                    }
                } else {
                    intent.putExtra("Current Page",
                            getIntent().getIntExtra("Current Page", 0) / 6);
                }
                // true also clears every key's show-route flag, because the map is being left.
                removeAllMarker(true);
                DataManager.getInstance().setSingleChannelSettingHashMapIsNull();
            }
        }
        setResult(RESULT_OK, intent);
    }

    /**
     * Marker snippets are "key/kind"; the first part is the map-config key and the second selects
     * Target, Close or List handling. Clicks are ignored while the no-GPS overlay shows. Returning
     * true marks the event as handled, so the map's default click behaviour does not run.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        if (noGPSavailable.getVisibility() == View.GONE) {
            marker.showInfoWindow();
            if (marker.getSnippet() != null) {
                String[] iconInfo = marker.getSnippet().split("/");
                final LatLng markerlatlng = marker.getPosition();
                acti.data.struct.GoogleMap map = DataManager.getInstance().getMapOnViewConfig()
                        .get(iconInfo[0]);
                // Several keys at exactly this position get a choice dialog. On CMS the list is
                // first narrowed to keys drawn on this layer: layer 0 keeps keys naming a Source
                // or View, layer 1 keeps other keys whose element belongs to the current source.
                if (iconInfo[1].equals("Target")) {
                    if (DataManager.getInstance().getSameGPSList(markerlatlng) != null
                            && DataManager.getInstance()
                            .getSameGPSList(markerlatlng).size() > 1) {
                        if (mServerType == ProductInfo.ServerType.CMS) {
                            ArrayList<String> newSameGPSList = new ArrayList<String>();
                            for (int i = 0; i < DataManager.getInstance()
                                    .getSameGPSList(markerlatlng).size(); i++) {
                                if (mapLayer == 0
                                        && (DataManager.getInstance()
                                        .getSameGPSList(markerlatlng).get(i)
                                        .contains(Element.StructType.Source
                                                .toString()) || DataManager
                                        .getInstance()
                                        .getSameGPSList(markerlatlng).get(i)
                                        .contains(Element.StructType.View.toString()))) {
                                    newSameGPSList.add(DataManager.getInstance()
                                            .getSameGPSList(markerlatlng).get(i));
                                } else if (mapLayer == 1
                                        && !DataManager.getInstance()
                                        .getSameGPSList(markerlatlng).get(i)
                                        .contains(Element.StructType.Source.toString())
                                        && !(DataManager.getInstance()
                                        .getSameGPSList(markerlatlng).get(i)
                                        .contains(Element.StructType.View.toString()))
                                        && DataManager
                                        .getInstance()
                                        .getMapOnViewConfig()
                                        .get(DataManager.getInstance()
                                                .getSameGPSList(markerlatlng)
                                                .get(i))
                                        .getElement()
                                        .getSourceId()
                                        .equals(currentSourceId)) {
                                    newSameGPSList.add(DataManager.getInstance()
                                            .getSameGPSList(markerlatlng).get(i));
                                }
                            }
                            // More than one remaining key needs a choice; in Free mode the camera
                            // also centres on the marker first.
                            if (newSameGPSList.size() > 1) {
                                if (googleMapMode == GoogleMapMode.Free) {
                                    mapV2.moveCamera(CameraUpdateFactory
                                            .newLatLng(marker.getPosition()));
                                }
                                sameGPSDialog(newSameGPSList);
                            } else {
                                DeviceTargetClick(marker, map, iconInfo[0]);
                            }
                        } else {
                            if (googleMapMode == GoogleMapMode.Free) {
                                mapV2.moveCamera(CameraUpdateFactory
                                        .newLatLng(marker.getPosition()));
                            }
                            sameGPSDialog(DataManager.getInstance()
                                    .getSameGPSList(markerlatlng));
                        }
                    } else {
                        DeviceTargetClick(marker, map, iconInfo[0]);
                    }
                } else if (iconInfo[1].equals("Close")) {
                    // The Close marker of an info window closes that window only.
                    map.removeInfowWindow();
                } else if (iconInfo[1].equals("List")) {
                    // List opens the device screen in playback at the newest event, preferring
                    // regular events over notify events; sources have no list.
                    if (map.getElement().getStructType() != Element.StructType.Source) {
                        if (map.getEventListSize() > 0) {
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(),
                                    DetailView.class);
                            intent.putExtra("Current Page", 0);
                            intent.putExtra(
                                    "evenetTime",
                                    map.getEvent(map.getEventListSize() - 1).TimeInUTC);
                            intent.putExtra(
                                    "GoogleMapOnViewDeviceKey",
                                    map.getKey());
                            intent.putExtra("GoogleMapViewId", getIntent()
                                    .getStringExtra("ViewId"));
                            intent.putExtra("GoogleMapViewIndex", getIntent()
                                    .getIntExtra("Current Page", 0));
                            intent.putExtra(
                                    "Mode Index",
                                    DetailView.Mode.Playback.ordinal());
                            keepCurrentTrackTime = true;
                            isLeaveGoogleMap = true;
                            startActivity(intent);
                            showLoading();
                        } else if (map.getNotifyEventListSize() > 0) {
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(),
                                    DetailView.class);
                            intent.putExtra("Current Page", 0);
                            intent.putExtra(
                                    "evenetTime",
                                    map.getNotifyEvent(
                                            map.getNotifyEventListSize() - 1).TimeInUTC);
                            intent.putExtra(
                                    "GoogleMapOnViewDeviceKey",
                                    map.getKey());
                            intent.putExtra("GoogleMapViewId", getIntent()
                                    .getStringExtra("ViewId"));
                            intent.putExtra("GoogleMapViewIndex", getIntent()
                                    .getIntExtra("Current Page", 0));
                            intent.putExtra(
                                    "Mode Index",
                                    DetailView.Mode.Playback.ordinal());
                            keepCurrentTrackTime = true;
                            isLeaveGoogleMap = true;
                            startActivity(intent);
                            showLoading();
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Shared by direct clicks and the same-position dialog; does nothing for a null map. Outside
     * Lock the camera centres on the marker, and while tracking a click on another element stops
     * automatic following. The element type then picks the action dialog, and notifications open
     * none.
     */
    private void DeviceTargetClick(final Marker marker, acti.data.struct.GoogleMap map,
                                   final String key) {
        if (map != null) {
            Element element = map.getElement();
            if (googleMapMode != GoogleMapMode.Lock && marker != null) {
                mapV2.moveCamera(CameraUpdateFactory.newLatLng(marker
                        .getPosition()));
                if (googleMapMode == GoogleMapMode.Tracking) {
                    if (currenTrackKey != null
                            && !currenTrackKey.equals(map.getKey())) {
                        isMove = true;
                        reTracking.setEnabled(true);
                    }
                }
            }
            if (element.getStructType() == Element.StructType.Source) {
                showSourceDialog(map, marker.getPosition());
            } else if (element.getStructType() == Element.StructType.View) {
                showViewDialog(map);
            } else if (element.getStructType() == Element.StructType.Notification || element.getStructType() == Element.StructType.UserAlarm) {
                // notifications and user alarms open no dialog
            } else {
                showDialog(map, marker.getPosition());
            }
        }
    }

    /**
     * Turns keys at one position into labelled choices, skipping keys without a marker or without
     * a name. Two or more open a list dialog; exactly one goes straight to DeviceTargetClick; none
     * does nothing.
     */
    private void sameGPSDialog(ArrayList<String> sameGPSList) {
        final ArrayList<String> nameList = new ArrayList<String>();
        final ArrayList<String> finalSameGPSList = new ArrayList<String>();
        for (int i = 0; i < sameGPSList.size(); i++) {
            acti.data.struct.GoogleMap map = DataManager.getInstance().getMapOnViewConfig()
                    .get(sameGPSList.get(i));
            Element element = map != null ? map.getElement() : null;

            if (map != null && map.getMarkSize() > 0) {
                String name = "";

                if (element.getStructType() == Element.StructType.View) {
                    name = element.getName();
                } else if (mServerType == ProductInfo.ServerType.CMS
                        && element.getStructType() != Element.StructType.Source) {
                    if (element.getStructType() == Element.StructType.Item) {
                        Item item = (Item) element;
                        String sourceID = item.getParent()
                                .getSourceId();
                        // CMS labels for elements under a source start with the source's id and
                        // name, then the device id; an Item also includes its parent.
                        Source source = DataManager.getInstance().getSource(sourceID);
                        name = source.getId() + " " + source.getName()
                                + " " + item.getParent().getDeviceId()
                                + " " + item.getParent().getName() + " "
                                + element.getName();
                    } else {
                        String sourceID = element.getSourceId();
                        Source source = DataManager.getInstance()
                                .getSource(sourceID);
                        name = source.getId() + " " + source.getName()
                                + " " + element.getDeviceId() + " "
                                + element.getName();
                    }
                } else {
                    if (element.getStructType() == Element.StructType.Item) {
                        Item item = (Item) element;
                        name = item.getParent().getId() + " "
                                + item.getParent().getName() + " "
                                + element.getName();
                    } else {
                        name = element.getId() + " " + element.getName();
                    }
                }
                if (!name.equals("")) {
                    nameList.add(name);
                    finalSameGPSList.add(sameGPSList.get(i).toString());
                }
            }
        }
        if (finalSameGPSList.size() > 1) {
            singleDialog.showListDialog(R.string.ListAlertDialogTitle,
                    nameList.toArray(new String[]{}),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is checked against the list, and out-of-range values just
                            // close the dialog.
                            if (which >= 0 && which < nameList.size()) {
                                singleDialog.setListShowing(false);
                                acti.data.struct.GoogleMap map = DataManager.getInstance()
                                        .getMapOnViewConfig()
                                        .get(finalSameGPSList.get(which));
                                if (map != null) {
                                    Marker marker = map.getMarker("DefaultTarget");
                                    DeviceTargetClick(marker, map, map.getKey());
                                } else {
                                    DeviceTargetClick(null, map,
                                            finalSameGPSList.get(which));
                                }
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
        } else if (finalSameGPSList.size() == 1) {
            acti.data.struct.GoogleMap map = DataManager.getInstance().getMapOnViewConfig()
                    .get(finalSameGPSList.get(0));
            if (map != null) {
                DeviceTargetClick(map.getMarker("DefaultTarget"), map,
                        map.getKey());
            } else {
                DeviceTargetClick(null, map, finalSameGPSList.get(0));
            }
        }
    }

    /**
     * Items and itemEnable are parallel lists and must grow together. Tracking is disabled for the
     * element already tracked, the route toggle is disabled in Tracking mode, CMS adds zoom-in
     * (disabled in Lock), and live CMS with a TV wall list adds send-to-TV-wall. The choice is
     * matched by its text, since positions differ between cases.
     */
    private void showSourceDialog(final acti.data.struct.GoogleMap _gmap, LatLng markerlatlng)
    {

        ArrayList<String> items = new ArrayList<String>();
        ArrayList<Boolean> itemEnable = new ArrayList<Boolean>();
        items.add(getResources().getString(R.string.tracking_target));

        if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey != null
                && currenTrackKey.equals(_gmap.getKey()))
        {
            itemEnable.add(false);
        }
        else
        {
            itemEnable.add(true);
        }

        if (!_gmap.getIsShowTracking())
        {
            items.add(getResources().getString(R.string.show_route));
        }
        else
        {
            items.add(getResources().getString(R.string.hide_route));
        }

        if (googleMapMode == GoogleMapMode.Tracking)
        {
            itemEnable.add(false);
        }
        else
        {
            itemEnable.add(true);
        }

        if (mServerType == ProductInfo.ServerType.CMS)
        {
            items.add(getResources().getString(R.string.zoom_in));
            if (googleMapMode == GoogleMapMode.Lock)
            {
                itemEnable.add(false);
            }
            else
            {
                itemEnable.add(true);
            }
        }

        items.add(getResources().getString(R.string.ChannelPreviewMenu_Item_Str));
        itemEnable.add(true);

        if (mServerType == ProductInfo.ServerType.CMS
                && JUtil.hasTvWallList() &&
                DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live)
        {
            items.add(getResources().getString(R.string.send_to_tv_wall));
            // enabled only with TV wall permission and a source that may be sent
            itemEnable.add(
                    JUtil.hasTvWallPermission() && ((Source) _gmap
                            .getElement()).getCanSendToTVWall());
        }

        if (_gmap.getInfoWindowIsShow())
        {
            items.add(getResources().getString(R.string.close_message));
            itemEnable.add(true);
        }

        singleDialog.showListDialog(
                R.string.ListAlertDialogTitle,
                items.toArray(new String[0]),
                itemEnable,
                new android.content.DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // An out-of-range position does nothing after the dialog closes.
                        if (which < 0 || which >= items.size())
                            return;

                        String status = items.get(which);

                        if (status
                                .equals(getResources()
                                        .getString(
                                                R.string.ChannelPreviewMenu_Item_Str)))
                        {
                            // Channel preview selects this source's devices in DataManager and
                            // finishes, with isBackToView set, so onFinish returns the source id.
                            showLoading();
                            DataManager.getInstance().setDevicesList(DataManager.Type.Source,
                                    _gmap.getElement().getId());
                            isBackToView = true;
                            backElementKey = _gmap.getKey();
                            finish();

                        }
                        else if (status.equals(getResources().getString(
                                R.string.tracking_target)))
                        {
                            // Tracking starts at the marker's position, which is also saved as the
                            // element's temporary position until GPS data arrives.
                            googleMapMode = GoogleMapMode.Tracking;
                            currenTrackKey = _gmap.getKey();
                            isMove = false;
                            mapV2.moveCamera(CameraUpdateFactory.newLatLng(markerlatlng));
                            _gmap.setTempLatLng(markerlatlng);
                            setParameter();

                            // Without a route map there is nothing else to clear.
                            if (showRoteMap == null || currenTrackKey == null ||
                                    currenTrackKey.equals(""))
                                return;

                            // Tracking shows a single route, so every other key's route and points
                            // are dropped.
                            for (String key : showRoteMap.keySet())
                            {
                                if (!key.equals(currenTrackKey))
                                {
                                    acti.data.struct.GoogleMap gmap = DataManager
                                            .getInstance().getMapOnViewConfig()
                                            .get(key);
                                    removeRoute(key);
                                    gmap.clearSourceTrackList();
                                }
                            }

                        }
                        else if (status.equals(getResources().getString(
                                R.string.show_route)))
                        {
                            // Route start is now in live; in playback it is the tool's time, or
                            // now minus 15000 ms when the tool has none. The first chunk reaches
                            // 30 minutes back, and onFinished fetches further chunks up to the
                            // selected duration.
                            _gmap.setIsShowTracking(true);
                            long _firstTime = System.currentTimeMillis();
                            if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback)
                            {
                                if (playbackTool == null || playbackTool.getCurrentTime() == 0)
                                    _firstTime -= 15000;
                                else
                                    _firstTime = playbackTool.getCurrentTime();

                            }
                            _gmap.setFirstSearchTime(_firstTime);
                            sourceGPSParser(_gmap, String.valueOf(_firstTime),
                                    routDurationTimeList[0]);
                            showRoteMap.put(_gmap.getKey(), true);
                        }
                        else if (status.equals(getResources().getString(
                                R.string.hide_route)))
                        {
                            _gmap.setIsShowTracking(false);
                            removeRoute(_gmap.getKey());
                            _gmap.clearSourceTrackList();
                            showRoteMap.remove(_gmap.getKey());
                        }
                        else if (status.equals(getResources().getString(
                                R.string.send_to_tv_wall)))
                        {
                            // Sending a source passes a null display mode; the request result
                            // opens the TV wall list through onFinished.
                            DataManager.getInstance().setTVWallData(_gmap.getElement(),
                                    null);
                            getIntent().putExtra("TVWallDeviceId",
                                    _gmap.getElement().getId());
                            getTvWallSettingXml();
                        }
                        else if (status.equals(getResources().getString(
                                R.string.close_message)))
                        {

                            _gmap.removeInfowWindow();

                        }
                        else if (status.equals(getResources().getString(
                                R.string.zoom_in)))
                        {
                            // Zoom-in opens this source's device layer and hides every route line;
                            // if tracking was on, tracking is left the same way the back button
                            // leaves it.
                            currentSourceId = _gmap.getElement().getId();
                            changeMapLayer();
                            closeAllTrackPolyLine();

                            if (googleMapMode == GoogleMapMode.Tracking)
                            {
                                if (currenTrackKey != null && !currenTrackKey.equals(""))
                                {
                                    lastTrackKey = currenTrackKey;
                                }
                                currenTrackKey = "";
                                googleMapMode = GoogleMapMode.Free;
                                isMove = false;
                                filter(false, _gmap, false);
                                exitTrackPolyLineSetting();
                                if (!_gmap.getIsShowTracking())
                                {
                                    removeRoute(_gmap.getKey());
                                    _gmap.clearSourceTrackList();
                                }
                                if (trackSourceEvent != null)
                                {
                                    trackSourceEvent.clear();
                                    trackSourceEvent = null;
                                }

                                if (showRoteMap != null)
                                {
                                    for (String key : showRoteMap.keySet())
                                    {
                                        if (!key.equals(_gmap.getKey()))
                                        {
                                            acti.data.struct.GoogleMap gmap = DataManager
                                                    .getInstance().getMapOnViewConfig()
                                                    .get(key);
                                            if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live &&
                                                    gmap.getIsShowTracking())
                                            {
                                                long firstTime = System.currentTimeMillis();
                                                gmap.setFirstSearchTime(firstTime);
                                                sourceGPSParser(gmap,
                                                        String.valueOf(firstTime),
                                                        routDurationTimeList[0]);
                                            }
                                        }
                                    }
                                }
                                setParameter();
                            }
                        }
                    }
                });

    }

    private void showViewDialog(final acti.data.struct.GoogleMap _gmap)
    {
        // Only the key is captured, and the element is looked up again when an item is chosen.
        final String key = _gmap.getKey();

        ArrayList<String> items = new ArrayList<String>();
        ArrayList<Boolean> itemEnable = new ArrayList<Boolean>();
        items.add(getResources().getString(R.string.ChannelPreviewMenu_Item_Str));
        itemEnable.add(true);

        // TV wall sending is offered only in live CMS with a TV wall list, and only for a view
        // whose getHasTVWall is false.
        if (mServerType == ProductInfo.ServerType.CMS &&
                !((acti.data.struct.View) _gmap.getElement()).getHasTVWall() &&
                JUtil.hasTvWallList() &&
                DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live)
        {
            items.add(getResources().getString(R.string.send_to_tv_wall));
            // enabled only with TV wall permission and a view that may be sent
            itemEnable.add(JUtil.hasTvWallPermission()
                    && ((acti.data.struct.View) _gmap.getElement()).getCanSendToTVWall());
        }

        singleDialog.showListDialog(R.string.ListAlertDialogTitle,
                items.toArray(new String[0]),
                itemEnable, new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        if (which < 0 || which >= items.size())
                            return;

                        // the element is looked up again when the item is clicked
                        final Element element = DataManager
                                .getInstance().getMapOnViewConfig()
                                .get(key).getElement();

                        String status = items.get(which);

                        if (status
                                .equals(getResources()
                                        .getString(
                                                R.string.ChannelPreviewMenu_Item_Str)))
                        {

                            // Channel preview selects this view's devices and finishes, with
                            // isBackToView set so onFinish returns the view id.
                            showLoading();
                            DataManager.getInstance().setDevicesList(DataManager.Type.View,
                                    element.getId());
                            isBackToView = true;
                            backElementKey = key;
                            finish();

                        }
                        else if (status.equals(getResources().getString(
                                R.string.send_to_tv_wall)))
                        {
                            DataManager.getInstance().setTVWallData(element,
                                    DisplayMode.Unknow);
                            getIntent().putExtra("TVWallDeviceId", element.getId());
                            getTvWallSettingXml();
                        }
                    }
                });
    }

	/**
	 * Action list for devices and other element types. Devices take Live and Playback from their
	 * device permissions; Playback stays enabled on ERCServer even without that permission. Other
	 * types use the map entry's live and playback flags. Send notification needs an SNS site and
	 * live mode; send to TV wall needs CMS and a TV wall list.
	 */
	private void showDialog( final acti.data.struct.GoogleMap gm, final LatLng markerlatlng ) {
		final ArrayList<String> list = new ArrayList<String>();
		final ArrayList<Boolean> flagList = new ArrayList<Boolean>();
		final Element element = gm.getElement();
		final String key = gm.getKey();
		// Tracking
		list.add( getResources().getString( R.string.tracking_target ) );
		if ( this.googleMapMode == GoogleMapMode.Tracking && this.currenTrackKey != null && this.currenTrackKey.equals( gm.getKey() ) ) {
			flagList.add( false );
		}
		else {
			flagList.add( true );
		}
		// Show/Hide Track
		if ( !gm.getIsShowTracking() ) {
			list.add( getResources().getString( R.string.show_route ) );
		}
		else {
			list.add( getResources().getString( R.string.hide_route ) );
		}
		if ( this.googleMapMode == GoogleMapMode.Tracking ) {
			flagList.add( false );
		}
		else {
			flagList.add( true );
		}
		if ( element.getStructType() == Element.StructType.Device ) {
			Device device = (Device)element;
			// Live
			list.add( getResources().getString( R.string.ListAlertDialogLiveItemStr ) );
			flagList.add( device.getDevicePermission().getLive() );
			// Playback
			list.add( getResources().getString( R.string.playback ) );
			if ( !device.getDevicePermission().getPlayback() && this.mServerType != ProductInfo.ServerType.ERCServer ){
				flagList.add( false );
			}
			else{
				flagList.add( true );
			}
			// Send notification
			if (DataManager.getInstance().getSitesListData().bHasSNS && DetailView.Mode.getStatus(this.modeIndex)== DetailView.Mode.Live) {
				list.add( getResources().getString( R.string.notification_send ) );
				// Sending a notification also needs live permission and server permission
				// PermitSendNotification equal to 1.
				flagList.add( device.getDevicePermission().getLive() && DataManager.getInstance().getServerPermission().PermitSendNotification == 1 );
			}
			// Send to TVWall
			if (this.mServerType == ProductInfo.ServerType.CMS && JUtil.hasTvWallList()) {
				list.add( getResources().getString( R.string.send_to_tv_wall ) );
				// In live the TV wall needs live permission, in playback playback permission.
				if(DetailView.Mode.getStatus(this.modeIndex)== DetailView.Mode.Live) {
					flagList.add(JUtil.hasTvWallPermission() && device.getDevicePermission().getLive());
				} else {
					flagList.add(JUtil.hasTvWallPermission() && device.getDevicePermission().getPlayback());
				}
			}

		}
		else { // Other element types
			// Live
			list.add( getResources().getString( R.string.ListAlertDialogLiveItemStr ) );
			flagList.add( gm.getLive() );
			// Playback
			list.add( getResources().getString( R.string.playback ) );
			flagList.add( gm.getPlayback() );
			// Send notification
			if (DataManager.getInstance().getSitesListData().bHasSNS && DetailView.Mode.getStatus(this.modeIndex)== DetailView.Mode.Live) {
				list.add( getResources().getString( R.string.notification_send ) );
				flagList.add( gm.getLive() && DataManager.getInstance().getServerPermission().PermitSendNotification == 1 );
			}
			// Send to TVWall
			if (this.mServerType == ProductInfo.ServerType.CMS && JUtil.hasTvWallList() && DetailView.Mode.getStatus(this.modeIndex) == DetailView.Mode.Live) {
				list.add( getResources().getString( R.string.send_to_tv_wall ) );
				flagList.add( JUtil.hasTvWallPermission() && gm.getLive() );
			}
		}
		// Close message
        if (gm.getInfoWindowIsShow()) {
			// Close message is offered when an info window shows and the track key is null, or
			// when it is "" and event alert is on.
			if (this.currenTrackKey == null) {
				list.add(getResources().getString(R.string.close_message));
				flagList.add(true);
			// EventAlert
			} else if (this.currenTrackKey.equals("") && this.isEventAlert) {
				list.add(getResources().getString(R.string.close_message));
				flagList.add(true);
			}
		}
		this.singleDialog.showListDialog( R.string.ListAlertDialogTitle, list.toArray( new String[0] ), flagList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface view, int position ) {
				view.dismiss();
				if ( position >= 0 && position < list.size() ) {
					String selected = list.get( position );
					// Live or Playback opens the device screen for this key with the view id and
					// page for the way back; keepCurrentTrackTime and isLeaveGoogleMap make
					// onPause save the playback time and stop the streams.
					if ( selected.equals( getResources().getString( R.string.ListAlertDialogLiveItemStr ) ) ) { // Live
						Intent intent = new Intent();
						intent.setClass( getApplicationContext(), DetailView.class );
						intent.putExtra( "Current Page", 0 );
						intent.putExtra( "Mode Index", DetailView.Mode.Live.ordinal() );
						intent.putExtra( "GoogleMapOnViewDeviceKey", key );
						intent.putExtra( "GoogleMapViewId", getIntent().getStringExtra( "ViewId" ) );
						intent.putExtra( "GoogleMapViewIndex", getIntent().getIntExtra( "Current Page", 0 ) );
						GoogleMapOnView.this.keepCurrentTrackTime = true;
						isLeaveGoogleMap = true;
						startActivity( intent );
						GoogleMapOnView.this.showLoading();
					}
					else if ( selected.equals( getResources().getString( R.string.playback ) ) ) { // Playback
						Intent intent = new Intent();
						intent.setClass( getApplicationContext(), DetailView.class );
						intent.putExtra( "Current Page", 0 );
						intent.putExtra( "Mode Index", DetailView.Mode.Playback.ordinal() );
						intent.putExtra( "GoogleMapOnViewDeviceKey", key );
						intent.putExtra( "GoogleMapViewId", getIntent().getStringExtra( "ViewId" ) );
						intent.putExtra( "GoogleMapViewIndex", getIntent().getIntExtra( "Current Page", 0 ) );
						GoogleMapOnView.this.keepCurrentTrackTime = true;
						isLeaveGoogleMap = true;
						startActivity( intent );
						GoogleMapOnView.this.showLoading();
					}
					else if (selected.equals(getResources().getString(R.string.close_message))) {
						DataManager.getInstance().getMapOnViewConfig().get(key).removeInfowWindow();
					}
					else if (selected.equals(getResources().getString(R.string.send_to_tv_wall))) {
						// The element goes to the TV wall with its default display mode, and the
						// request result opens the TV wall list.
						Element data = DataManager.getInstance().getMapOnViewConfig().get(key).getElement();
						DataManager.getInstance().setTVWallData(data, data.getDefaultDisplayMode());
						getIntent().putExtra("TVWallDeviceId", data.getId());
						getTvWallSettingXml();
					}
					else if ( selected.equals( getResources().getString( R.string.tracking_target ) ) ) { // Tracking target
						// Tracking starts at the clicked marker's position, and every other key's
						// route is then dropped.
						GoogleMapOnView.this.googleMapMode = GoogleMapMode.Tracking;
						GoogleMapOnView.this.currenTrackKey = key;
						GoogleMapOnView.this.isMove = false;
						GoogleMapOnView.this.mapV2.moveCamera( CameraUpdateFactory.newLatLng( markerlatlng ) );
						DataManager.getInstance().getMapOnViewConfig().get( key ).setTempLatLng( markerlatlng );
						setParameter();
						// Drop the routes of every other target
						if(showRoteMap != null){
							for (String routeKey : showRoteMap.keySet()){
								if(!routeKey.equals(currenTrackKey)){
									acti.data.struct.GoogleMap googleMap = DataManager.getInstance().getMapOnViewConfig().get(routeKey);
									GoogleMapOnView.this.removeRoute(routeKey);
									googleMap.clearSourceTrackList();
								}
							}
						}
					}
					else if ( selected.equals( getResources().getString( R.string.show_route ) ) ) { // Show route
						// Route start uses the tool's playback time when set, now minus 15000 ms
						// in playback without it, and now in live; the route map is created on
						// demand.
						DataManager.getInstance().getMapOnViewConfig().get( key ).setIsShowTracking( true );

						long current = System.currentTimeMillis();
						if ( DetailView.Mode.getStatus( GoogleMapOnView.this.modeIndex ) == DetailView.Mode.Playback ) {
							if ( GoogleMapOnView.this.playbackTool != null && GoogleMapOnView.this.playbackTool.getCurrentTime() != 0 ) {
								current = GoogleMapOnView.this.playbackTool.getCurrentTime();
							}
							else {
								current = System.currentTimeMillis() - 15000;
							}
						}
						DataManager.getInstance().getMapOnViewConfig().get( key ).setFirstSearchTime( current );
						sourceGPSParser( DataManager.getInstance().getMapOnViewConfig().get( key ), String.valueOf( current ),
								GoogleMapOnView.this.routDurationTimeList[0] );

						if(showRoteMap == null)
							showRoteMap = new HashMap<String, Boolean>();
						showRoteMap.put( DataManager.getInstance().getMapOnViewConfig().get( key ).getKey(), true );
					}
					else if ( selected.equals( getResources().getString( R.string.hide_route ) ) ) { // Hide route
						DataManager.getInstance().getMapOnViewConfig().get( key ).setIsShowTracking( false );
						removeRoute( DataManager.getInstance().getMapOnViewConfig().get( key ).getKey() );
						DataManager.getInstance().getMapOnViewConfig().get(key).clearSourceTrackList();
						showRoteMap.remove( DataManager.getInstance().getMapOnViewConfig().get( key ).getKey());
					}
					else if ( selected.equals( getResources().getString( R.string.notification_send ) ) ) { // Send notification
						// Each topic, user group and user in the notification lists gets a fresh
						// filter of its type before the send dialog opens.
						for ( int i = 0; i < NotificationHandler.getInstance().getTopicList().size(); i++ ) {
							NotificationHandler.getInstance().getTopicList().get( i ).setFilter( new Filter( Element.StructType.Topic ) );
						}
						for ( int i = 0; i < NotificationHandler.getInstance().getGroupList().size(); i++ ) {
							NotificationHandler.getInstance().getGroupList().get( i ).setFilter( new Filter( Element.StructType.UserGroup ) );
						}
						for ( int i = 0; i < NotificationHandler.getInstance().getUserList().size(); i++ ) {
							NotificationHandler.getInstance().getUserList().get( i ).setFilter( new Filter( Element.StructType.User ) );
						}

						NotificationSendFragmentDialog dialog = new NotificationSendFragmentDialog();
						Bundle bundle = new Bundle();
						Element element = DataManager.getInstance().getMapOnViewConfig().get(key).getElement();
						// Items are addressed through their parent device's id and UID with the
						// type "ExtendedDevice"; other elements use their own id and UID, with a
						// type of "Camera", "ExtendedDevice" or "POS".
						if (element.getStructType() == Element.StructType.Item) {
							Item item = (Item)element;
							bundle.putString("deviceId", item.getParent().getId());
							bundle.putString("deviceUID", item.getParent().getUID());
							bundle.putString("itemId", item.getId());
							bundle.putString("itemUID", item.getUID());
							bundle.putString("deviceType", "ExtendedDevice");
						} else {
							bundle.putString("deviceId", element.getId());
							bundle.putString("deviceUID", element.getUID());
							if(element.getStructType() == Element.StructType.Device){
								bundle.putString("deviceType", "Camera");
							}else if(element.getStructType() == Element.StructType.ExtendedDevice){
								bundle.putString("deviceType", "ExtendedDevice");
							}else if(element.getStructType() == Element.StructType.POS) {
								bundle.putString("deviceType", "POS");
							}
						}
						dialog.setArguments(bundle);
						dialog.show(getFragmentManager().beginTransaction(), "NotificationSendDialog");
					}
				}
			}
		} );
	}

	/**
	 * Requests the TV wall settings with the site login; onFinished receives the result. Loading
	 * stays up until the TV wall fragment reports back or the failure message arrives.
	 */
	public void getTvWallSettingXml() {
		showLoading();
		TVWallSettingAction action = new TVWallSettingAction();
		SitesListData sl = DataManager.getInstance().getSitesListData();
		action.setParameter(UrlManager.getInstance().getTVWallSettingUrl(sl.LoginHost, sl.LoginPort), sl.LoginAccount, sl.LoginPassword, this);
		this.mXmlHandler.start(action);
	}

	/**
	 * Creates the HttpGetTool on first use and reuses it for later requests.
	 */
	private void executeHttpGet( String url, String account, String pwd ) {
		if ( this.httpGetTool == null ) {
			this.httpGetTool = new HttpGetTool();
		}
		this.httpGetTool.execute( url, account, pwd );
	}

	/**
	 * Starting a toolbar scroll closes every popup, including the global menu.
	 */
	@Override
	public void onStartScroll() {
		closePopWindow( DetailViewContent.ButtonType.StartScroll );
	}

	/**
	 * Closes the popups: the global menu unless the menu button itself called, the speed, preset,
	 * route and time scale popups, and the list dialog when it is open over the filter dialog.
	 */
	public void closePopWindow( DetailViewContent.ButtonType buttonType ) {
		if ( buttonType != DetailViewContent.ButtonType.Global_Menu && this.mGlobalMenuList.isShow() ) {
			this.mGlobalMenuList.dismiss();
		}
		if ( buttonType == DetailViewContent.ButtonType.Search && this.mGlobalMenuList.isShow() ) {
			this.mGlobalMenuList.dismiss();
		}
		if ( this.playbackSpeedPanel.isShow() ) {
			this.playbackSpeedPanel.dismiss();
		}
		if ( this.presetDialog.isShowing() ) {
			this.presetDialog.dismiss();
		}
		if ( this.routeDurationDialog.isShowing() ) {
			this.routeDurationDialog.dismiss();
		}
		if ( this.filterDialog2.isShow() && this.singleDialog.isListShowing() ) {
			this.singleDialog.dissmissList();
		}
		if ( this.timeTrackScalePanel.isShow() ) {
			this.timeTrackScalePanel.dismiss();
		}
	}

	@Override
	public void onItemClick( AdapterView<?> arg0, View view, int position, long id ) {
		// A preset moves the camera to its stored latitude, longitude and zoom, which are parsed
		// from text; position is the index in the preset list built by setParameter.
		if ( id == ToolbarPanel.PanelId.MapPreset.ordinal() ) {
			Preset preset = DataManager.getInstance().getMapPresetList().get( position );
			this.mapV2.moveCamera( CameraUpdateFactory.newLatLngZoom( new LatLng( Double.valueOf( preset.Latitude ), Double.valueOf( preset.Longitude ) ), Float.valueOf( preset.Zoom ) ) );
		}
		else if ( id == ToolbarPanel.PanelId.RouteDuration.ordinal() ) {
			// The chosen duration is stored on the view, so later route searches and playback
			// requests use it, and a running playback stream gets the new range at once.
			this.viewData.setRouteDuration( position );
			this.routeDurationDialog.setLastPosition( position );
			if (DetailView.Mode.getStatus(this.modeIndex) == DetailView.Mode.Playback && this.playbackStream != null) {
				((GoogleMapPlaybackStream)this.playbackStream).setRangeTime( this.routDurationTimeList[this.viewData.getRouteDuration()]);
			}
		}
	}

    @Override
    public void onItemClick(int which) {
        // Navigation clears the map and detail screens from the stack; needChangePage tells the
        // remaining screen which page to show, 1 for sites and 2 for view selection.
        if (which == GlobalMenuFactory.Navigation_Menu) {
            final Intent intent = new Intent(this, GoogleMapOnView.class);
            closePopWindow(DetailViewContent.ButtonType.NavigationMenu);
            String[] items = {getResources().getString(R.string.SiteMenu_item_Str),
                    getResources().getString(R.string.ViewSelectionMenu_Item_Str),
                    getResources().getString(R.string.ChannelPreviewMenu_Item_Str)};
            singleDialog.showListDialog(R.string.ListMenuAlertDialogTitle, items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    dialog.dismiss();
                    if (position == 0) {
                        // back to the site menu
                        DialogFragmentManager.needChangePage = 1;
                        AppManager.finishActivity(GoogleMapOnView.class);
                        AppManager.finishActivity(MapLiveView.class);
                        AppManager.finishActivity(DetailView.class);
                        AppManager.finishActivity(Overview.class);
                        AppManager.finishActivity(ViewSelectionActivity.class);
                    } else if (position == 1) {
                        // back to the view selection
                        DialogFragmentManager.needChangePage = 2;
                        AppManager.finishActivity(GoogleMapOnView.class);
                        AppManager.finishActivity(MapLiveView.class);
                        AppManager.finishActivity(DetailView.class);
                        AppManager.finishActivity(Overview.class);
                        // When view selection was added on top and "isViewSelect" is not set, this
                        // screen is relaunched with changeGoogleMapView -1 instead.
                        if (getIntent().getIntExtra("addViewSelect", 0) == 1
                                && !sharedPreferences.getBoolean("isViewSelect", false)) {
                            isLeaveGoogleMap = true;
                            AppManager.finishActivity(ViewSelectionActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("changeGoogleMapView", -1);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    } else if (position == 2) {
                        // back to the channel preview
                        AppManager.finishActivity(GoogleMapOnView.class);
                        AppManager.finishActivity(MapLiveView.class);
                        AppManager.finishActivity(DetailView.class);
                    }
                }
            });
        } else if (which == GlobalMenuFactory.Filter) {
            // Visibility is read before closePopWindow, so tapping Filter again only closes it;
            // opening reloads the current filters and queues an update message that runs after the
            // dialog shows.
            boolean isShow = filterDialog2.isShow();
            closePopWindow(DetailViewContent.ButtonType.Filter);
            if (!isShow) {
                filterDialog2.setData(isEventCheck, keyWord);
                filterDialog2.show();
                sendMessage(UpdateFilterDialog);
            }
        } else if (which == GlobalMenuFactory.Event_Alert_On) {
            isEventAlert = true;
            initGlobalItems();
        } else if (which == GlobalMenuFactory.Event_Alert_Off) {
            // Turning event alert off closes every info window before the menu is rebuilt with the
            // On item.
            isEventAlert = false;
            // remove info windows first
            for (int i = 0; i < dataList.size(); i++) {
                acti.data.struct.GoogleMap map = DataManager.getInstance()
                        .getMapOnViewConfig().get(dataList.get(i));
                if (map != null) {
                    map.removeInfowWindow();
                }
            }
            initGlobalItems();
        } else if (which == GlobalMenuFactory.Send_To_TV_Wall) {
            // The TV wall receives a snapshot of this map: name, camera, mode, tracked element and
            // its label, event alert, filters, layer and source. The device id "1" is passed for
            // this map.
            GoogleMapView googleMapData = new GoogleMapView();
            googleMapData.setName(viewData.getName());
            if (mapV2 != null) {
                mCurrentLatLng = mapV2.getCameraPosition().target;
                mCurrentZoom = mapV2.getCameraPosition().zoom;
            }
            // mCurrentLatLng is non-null after onMapReady, so this item is usable only once the
            // map is ready.
            googleMapData.setLatitude(String.valueOf(mCurrentLatLng.latitude));
            googleMapData.setLongitude(String.valueOf(mCurrentLatLng.longitude));
            googleMapData.setZoom(String.valueOf(mCurrentZoom));
            googleMapData.setGoogleMapMode(googleMapMode);

            if (currenTrackKey != null && DataManager.getInstance().getMapOnViewConfig().get(currenTrackKey) != null) {
                Element currentTrackElement = DataManager.getInstance()
                        .getMapOnViewConfig().get(currenTrackKey).getElement();
                googleMapData.setTrackingTarget(currentTrackElement);
                String name = viewData.getName() + "-";
                if (currentTrackElement.getStructType() == Element.StructType.Item) {
                    Item item = (Item) currentTrackElement;
                    if (currentTrackElement.getSourceId() != null) {
                        name = name + item.getParent().getDeviceId() + " " + item.getParent().getName() + " " + item.getName();
                    } else {
                        name = name + item.getParent().getId() + " " + item.getParent().getName() + " " + item.getName();
                    }
                } else {
                    if (currentTrackElement.getSourceId() != null) {
                        name = name + currentTrackElement.getDeviceId() + " " + currentTrackElement.getName();
                    } else {
                        name = name + currentTrackElement.getId() + " " + currentTrackElement.getName();
                    }
                }
                googleMapData.setName(name);
            }
            googleMapData.setEventAlert(isEventAlert);
            googleMapData.setTypeFilterCheck(isEventCheck);
            googleMapData.setDisplayPage(mapLayer);
            googleMapData.setDisplayTarget(currentSourceId);

            DataManager.getInstance().setTVWallData(googleMapData, DisplayMode.Map);
            getIntent().putExtra("TVWallDeviceId", "1");
            getTvWallSettingXml();
        }
    }

    /**
     * Called once the Google map exists. Markers left from an earlier map are removed, listeners
     * and UI settings are set, and onResume runs again so the stream and toolbar set-up skipped
     * earlier now happens. The camera is then placed, markers are filtered in and info windows
     * drawn when event alert is on.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        removeAllMarkerList();
        mapV2 = map;
        mapView.setGoogleMap(mapV2);

        mapV2.setOnCameraMoveListener(this);

        mapV2.setOnMarkerClickListener(this);
        // Built-in zoom, compass, location, indoor picker and map toolbar are off; this screen
        // supplies its own buttons.
        mapV2.getUiSettings().setZoomControlsEnabled(false);

        if (mapV2.getUiSettings().isCompassEnabled()) {
            mapV2.getUiSettings().setCompassEnabled(false);
        }
        mapV2.getUiSettings().setMyLocationButtonEnabled(false);
        mapV2.getUiSettings().setIndoorLevelPickerEnabled(false);
        mapV2.getUiSettings().setMapToolbarEnabled(false);

        // The shared marker factory is pointed at this map before anything calls addMarker.
        addMarkerTool = AddMarkerTool.getInstance();
        addMarkerTool.setGoogleMap(mapV2, this);

        onResume();

        // Tracking camera order, used when no camera was saved (both -1): the target's marker, its
        // live Manual GPS position, the view's saved camera, the site's Manual GPS position when
        // neither coordinate is 404, the phone's GPS, then 0,0. Zoom defaults to 15 or the view's
        // zoom. The no-GPS overlay shows only when the target itself has no position.
        if (googleMapMode == GoogleMapMode.Tracking) {
            acti.data.struct.GoogleMap trackView = DataManager.getInstance()
                    .getMapOnViewConfig().get(currenTrackKey);
            if (trackView != null) {
                float zoom = getIntent().getFloatExtra("CurrentZoom", 15.0f);
                Double lat = getIntent().getDoubleExtra("CurrentLatitude", -1.0);
                Double lng = getIntent().getDoubleExtra("CurrentLongitude", -1.0);
                mCurrentZoom = zoom;

                // set camera target
                if (lat == -1.0 && lng == -1.0) {
                    // target marker already placed
                    if (trackView.getMarker("DefaultTarget") != null) {
                        lat = trackView.getMarker("DefaultTarget").getPosition().latitude;
                        lng = trackView.getMarker("DefaultTarget").getPosition().longitude;
                        if (viewData.getZoom() != null) {
                            zoom = (Float.valueOf(viewData.getZoom()));
                        }
                        showNoGPSavailable(false);
                    }
                    // live mode with a manual gps location on the element
                    else if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live
                            && trackView.getElement().getGPSMode() == GPSAttribute.GPSMode.Manual
                            && trackView.getElement().getGPSEnable() && trackView.getElement().getLatitude() != null
                            && trackView.getElement().getLongitude() != null) {
                        lat = Double.valueOf(trackView.getElement().getLatitude());
                        lng = Double.valueOf(trackView.getElement().getLongitude());
                        if (viewData.getZoom() != null) {
                            zoom = (Float.valueOf(viewData.getZoom()));
                        }
                        showNoGPSavailable(false);
                    }
                    // camera position saved with the google map on view
                    else if (viewData.getLatitude() != null && viewData.getLongitude() != null && viewData.getZoom() != null) {
                        lat = Double.valueOf(viewData.getLatitude());
                        lng = Double.valueOf(viewData.getLongitude());
                        zoom = (Float.valueOf(viewData.getZoom()));
                    } else {
                        showNoGPSavailable(true);
                        // site setting location
                        if (DataManager.getInstance().getSitesListData().gpsMode == GPSAttribute.GPSMode.Manual &&
                                DataManager.getInstance().getSitesListData().latitude != 404.0 &&
                                DataManager.getInstance().getSitesListData().longitude != 404.0) {

                            lat = DataManager.getInstance().getSitesListData().latitude;
                            lng = DataManager.getInstance().getSitesListData().longitude;
                        }
                        // mobile phone gps information
                        else if (DataManager.getInstance().getMobileLocation().isGPSEnable()) {
                            lat = Double.valueOf(DataManager.getInstance().getMobileLocation().getLatitude());
                            lng = Double.valueOf(DataManager.getInstance().getMobileLocation().getLongitude());
                        }
                        // all gps information is unavailable, set to the origin point of sphere
                        else {
                            lat = 0.0;
                            lng = 0.0;
                        }
                    }
                } else {
                    // A saved camera also restores whether the no-GPS overlay was showing.
                    if (getIntent().getBooleanExtra("isNoGPSavailable", false)) {
                        showNoGPSavailable(true);
                    } else {
                        showNoGPSavailable(false);
                    }
                }
                mCurrentLatLng = new LatLng(lat, lng);
                mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, zoom));
            }
        } else {
            // Free and Lock use the saved camera first, then the view's camera, then the site's
            // Manual GPS (404 meaning not set), then the phone's GPS, then 0,0, at zoom 15 unless
            // a zoom was saved.
            if (getIntent().getDoubleExtra("CurrentLatitude", -1.0) != -1.0 &&
                    getIntent().getDoubleExtra("CurrentLongitude", -1.0) != -1.0 &&
                    getIntent().getFloatExtra("CurrentZoom", -1.0f) != -1.0f) {
                mCurrentLatLng = new LatLng(getIntent().getDoubleExtra("CurrentLatitude", -1.0),
                        getIntent().getDoubleExtra("CurrentLongitude", -1.0));
                mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, getIntent().getFloatExtra("CurrentZoom", 0.0f)));
            } else if ((viewData.getLatitude() != null) && (viewData.getLongitude() != null) && (viewData.getZoom() != null)) {
                mCurrentLatLng = new LatLng(Double.valueOf(viewData.getLatitude()),
                        Double.valueOf(viewData.getLongitude()));
                mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, Float.valueOf(viewData.getZoom())));
            } else if (DataManager.getInstance().getSitesListData().gpsMode == GPSAttribute.GPSMode.Manual &&
                    DataManager.getInstance().getSitesListData().latitude != 404.0 &&
                    DataManager.getInstance().getSitesListData().longitude != 404.0) {
                mCurrentLatLng = new LatLng(Double.valueOf(DataManager.getInstance().getSitesListData().latitude),
                        Double.valueOf(DataManager.getInstance().getSitesListData().longitude));
                mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, 15.0f));
            } else if (DataManager.getInstance().getMobileLocation().isGPSEnable()) {
                mCurrentLatLng = new LatLng(Double.valueOf(DataManager.getInstance().getMobileLocation().getLatitude()),
                        Double.valueOf(DataManager.getInstance().getMobileLocation().getLongitude()));
                mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, 15.0f));
            } else {
                mCurrentLatLng = new LatLng(0.0, 0.0);
                mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, 15.0f));
            }
        }

        // isOnStop true makes adjustMarker redraw markers even where a DefaultTarget still exists.
        filter(true, false);
        if (isEventAlert) {
            adjustAllInfoMarker();
        }
        cancelLoading();
    }

    /**
     * Redraws info windows for keys that have one, have markers and are marked shown; in Tracking
     * mode only the tracked key's window is drawn.
     */
    public void adjustAllInfoMarker(){
        for (int i = 0; i < dataList.size(); i++) {
            acti.data.struct.GoogleMap map = DataManager.getInstance()
                    .getMapOnViewConfig().get(dataList.get(i));
            if (map.getHasInfoWindow() && map.getMarkSize() > 0 && map.getInfoWindowIsShow()) {
                if ((googleMapMode != GoogleMapMode.Tracking)
                        || (googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey()))) {
                    adjustInfoMarker(map);
                }
            }
        }
    }

    /**
     * Draws or replaces one element's marker; nothing happens before the map is ready. A temporary
     * GPS position wins in playback, and in live when the element has GPS enabled. Otherwise a
     * configured position that is not Auto is used: always in live, and in playback only for
     * views, or on CMS once the element's source has been seen, or on other servers once any GPS
     * reply has arrived.
     */
    private synchronized void addMarker(acti.data.struct.GoogleMap map) {
        if(mapV2 != null) {
            Element element = map.getElement();
            LatLng latLng = null;
            if (((DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live && map.getIsGPSEnable())
                    || DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback)
                    && map.getTempLatLng() != null) {
                latLng = map.getTempLatLng();
                // A moving element is taken out of the same-GPS list of its previous position
                // before the new position is recorded.
                if (autoGPSList.get(map.getKey()) != null) {
                    ArrayList<String> list = DataManager.getInstance().getSameGPSList(autoGPSList.get(map.getKey()));
                    if (list != null) {
                        for (int i = list.size() - 1; i >= 0; i--) {
                            if (list.get(i).equals(map.getKey())) {
                                list.remove(i);
                                break;
                            }
                        }
                    }
                    autoGPSList.put(map.getKey(), map.getTempLatLng());
                } else {
                    autoGPSList.put(map.getKey(), map.getTempLatLng());
                }
            } else if (element.getGPSEnable() && element.getGPSMode() != GPSAttribute.GPSMode.Auto &&
                    element.getLatitude() != null && element.getLongitude() != null) {

                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    latLng = new LatLng(Double.valueOf(element.getLatitude()),
                            Double.valueOf(element.getLongitude()));
                } else if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback) {
                    if (mServerType == ProductInfo.ServerType.CMS) {
                        // && binds tighter than ||, so three separate cases pass: an element whose
                        // source id is in checkAddDevice, a Source whose own id is there, or any
                        // View.
                        if (element.getSourceId() != null && checkAddDevice.containsKey(element
                                .getSourceId()) || element.getStructType() == Element.StructType.Source
                                && checkAddDevice.containsKey(element.getId()) ||
                                element.getStructType() == Element.StructType.View) {

                            latLng = new LatLng(Double.valueOf(element.getLatitude()),
                                    Double.valueOf(element.getLongitude()));
                        }
                    } else {
                        if (checkAddDevice.size() > 0 || element.getStructType() == Element.StructType.View) {

                            latLng = new LatLng(Double.valueOf(element.getLatitude()),
                                    Double.valueOf(element.getLongitude()));
                        }
                    }
                }
            }
            if (latLng != null) {
                String label;
                // Labels follow the dialog naming: views, notifications and user alarms show their
                // name; CMS elements under a source show the source, device id and name; others
                // show id and name, with an Item's parent first.
                if (element.getStructType() == Element.StructType.View ||
                        element.getStructType() == Element.StructType.Notification ||
                        element.getStructType() == Element.StructType.UserAlarm) {
                    label = element.getName();
                } else if (mServerType == ProductInfo.ServerType.CMS && element.getStructType() != Element.StructType.Source) {
                    if (element.getStructType() == Element.StructType.Item) {
                        String sourceId = ((Item) element).getParent().getSourceId();
                        Source source = DataManager.getInstance().getSource(sourceId);
                        label = source.getId() + " " + source.getName() + " " +
                                ((Item) element).getParent().getDeviceId() + " " +
                                ((Item) element).getParent().getName() + " " +
                                element.getName();
                    } else {
                        String sourceId = element.getSourceId();
                        Source source = DataManager.getInstance().getSource(sourceId);
                        label = source.getId() + " " + source.getName() + " " +
                                element.getDeviceId() + " " + element.getName();
                    }
                } else {
                    if (element.getStructType() == Element.StructType.Item) {
                        label = ((Item) element).getParent().getId() + " " +
                                ((Item) element).getParent().getName() + " " +
                                element.getName();
                    } else {
                        label = element.getId() + " " + element.getName();
                    }
                }
                // The event icon is used when events exist and the status does not contain
                // "Network"; the status icon comes from the status text.
                boolean isEvent = map.getEventListSize() > 0 ? true : false;
                int icon = MapIcon.getInstance().googleMapDeviceIcon(element,
                        isEvent && !map.getStatus().contains("Network"), true);

                int statusIcon = MapIcon.getInstance().googleMapStatusIcon(map.getStatus());
                // Notifications and user alarms are stored under their own key, everything else
                // under "DefaultTarget"; the snippet "key/Target" is what onMarkerClick splits.
                String key = (element.getStructType() == Element.StructType.Notification ||
                        element.getStructType() == Element.StructType.UserAlarm) ? map.getKey() : "DefaultTarget";
                map.removeMarker(key);
                map.putMarker(key, addMarkerTool.addTargetDefaultIcon(latLng, icon, label, map.getKey() + "/Target", statusIcon));

                // A tracked element that gets a marker hides the no-GPS overlay.
                if (noGPSavailable.getVisibility() == View.VISIBLE && googleMapMode == GoogleMapMode.Tracking &&
                        currenTrackKey.equals(map.getKey())) {
                    showNoGPSavailable(false);
                }
                // Tracking a Source in live without a user route starts a 30-minute route search
                // as soon as its marker appears.
                if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())
                        && DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    acti.data.struct.GoogleMap trackingMap = DataManager.getInstance()
                            .getMapOnViewConfig().get(currenTrackKey);
                    if (!trackingMap.getIsShowTracking()) {
                        if (trackingMap.getElement().getStructType() == Element.StructType.Source) {
                            long date = System.currentTimeMillis();
                            trackingMap.setFirstSearchTime(date);
                            sourceGPSParser(trackingMap, String.valueOf(date), routDurationTimeList[0]);
                        }
                    }
                }
            }
        }
    }

    //update the default marker and its info window
    private synchronized void updateMarker(acti.data.struct.GoogleMap map, boolean hasChange , boolean isEnable) {
        // Rebuilds the same label as addMarker; on CMS an element whose source is missing keeps an
        // empty title. Only an existing DefaultTarget icon is updated, and hasChange selects the
        // event icon. Info windows are redrawn when event alert is on and the key has events or
        // notifications, while tracking only for the target.
        Element element = map.getElement();
        String title="";
        if (element.getStructType()==Element.StructType.View){
            title = element.getName();
        }else if (mServerType == ProductInfo.ServerType.CMS && element.getStructType() != Element.StructType.Source) {
            if (element.getStructType() == Element.StructType.Item){
                String deviceId = ((Item)element).getParent().getSourceId();
                Source source = DataManager.getInstance().getSource(deviceId);
                title = source.getId() +" "+ source.getName()+" "+((Item)element).getParent().getDeviceId()+" "+((Item)element).getParent().getName()+" "+element.getName();

            }else{
                String deviceId = element.getSourceId();
                Source source = DataManager.getInstance().getSource(deviceId);
                if (source!=null)
                    title = source.getId() +" "+ source.getName()+" "+element.getDeviceId()+" "+element.getName();

            }

        } else {
            if (element.getStructType() == Element.StructType.Item){
                title = ((Item)element).getParent().getId() + " " + ((Item)element).getParent().getName()+" "+element.getName();
            }else{
                title = element.getId() + " " + element.getName();
            }
        }

        if (mapV2 != null ) {

            if(map.getMarker("DefaultTarget") != null) {
                int resourceId = MapIcon.getInstance().googleMapDeviceIcon(element,hasChange&&!map.getStatus().contains("Network"),true);
                int altResourceId = MapIcon.getInstance().googleMapStatusIcon(map.getStatus());
                addMarkerTool.updateDefaultIcon(map.getMarker("DefaultTarget"), resourceId, title, altResourceId);
            }
        }


        if ((map.getHasInfoWindow()||map.hasNotifyEvent())&&isEventAlert&&(googleMapMode!=GoogleMapMode.Tracking||(googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey()))))
            adjustInfoMarker(map);
    }


    /**
     * dataList is replaced by the whole table, across every layer, before every entry loses its
     * markers, events, positions, routes and status; isOnStop also clears the show-route flags.
     */
    private  synchronized void  removeAllMarker(boolean isOnStop){
        dataList = mDeviceHasGPSDBHelper.getDataFromTable();

        for (int i = 0; i < dataList.size(); i++) {
            acti.data.struct.GoogleMap map = DataManager.getInstance().getMapOnViewConfig().get(dataList.get(i));
           if (map != null) {
                map.removeAllMarker();
                map.removeAllEvent();
                map.setTempLatLng(null);
                map.setLastTempLatLng(null);
                if (isOnStop)
                    map.setIsShowTracking(false);
                map.clearSourceTrackList();
                removeRoute(map.getKey());
                map.setStatus("");
            }
        }



    }


    /**
     * Removes markers only; events, positions and routes stay on the entries.
     */
    private  synchronized void  removeAllMarkerList(){
        for (int i = 0; i < dataList.size(); i++) {
            acti.data.struct.GoogleMap map = DataManager.getInstance().getMapOnViewConfig().get(dataList.get(i));
            if (map != null) {
                map.removeAllMarker();

            }

        }

    }



    /**
     * Closes every info window except the tracked key's.
     */
    private  synchronized void  removeOtherInfoWindows(){
        for (int i = 0; i < dataList.size(); i++) {
            acti.data.struct.GoogleMap map = DataManager.getInstance().getMapOnViewConfig().get(dataList.get(i));
            if (map != null)
                if(!map.getKey().equals(currenTrackKey))
                    map.removeInfowWindow();
        }
    }




    /**
     * The window is drawn when it is marked shown and there is content: events for keys that have
     * an info window, notify events for keys that do not. Close, list and main markers are created
     * once and the main one is refreshed later; otherwise the whole window is removed.
     */
    private synchronized void adjustInfoMarker(acti.data.struct.GoogleMap map){

        if (((map.getHasInfoWindow()&&map.getEventListSize()>0)||(!map.getHasInfoWindow()&&map.getNotifyEventListSize() >0))&&map.getInfoWindowIsShow()) {
            map.setInfoWindowIsShow(true);
            if (map.getMarker("close") == null) {
                Marker m = addMarkerTool.addInfoCloseMarker(map);
                if (m != null) {
                    map.putMarker("close", m);
                }

            }
            if (map.getMarker("list") == null) {
                Marker m1 = addMarkerTool.addInfoListMarker(map);
                if (m1 != null) {
                    map.putMarker("list", m1);
                }
            }
            if (map.getMarker("Info") == null) {
                Marker m2 = addMarkerTool.addInfoMainMarker(map);
                if (m2!=null){
                        map.putMarker("Info", m2);

                }

            }else{


                addMarkerTool.updateInfoMainMarker(map.getMarker("Info"), map);

            }
        }else
            map.removeInfowWindow();
    }

    /**
     * Reads the filters from the fragment dialog when one is attached, otherwise from
     * filterDialog2, then applies them to every key of the current layer. isOnStop forces markers
     * to be redrawn, and isEnable also opens info windows.
     */
    private void filter(boolean isOnStop , boolean isEnable) {

        if(mapdialog!= null) {
            isEventCheck = mapdialog.getEventCheck();
            keyWord = mapdialog.getKeyword();
        }else {

            isEventCheck = filterDialog2.getEventCheck();
            keyWord = filterDialog2.getKeyword();
        }

        for (int i = 0; i < dataList.size(); i++) {
            acti.data.struct.GoogleMap map = DataManager.getInstance().getMapOnViewConfig().get(dataList.get(i));
            filter(isOnStop,map, isEnable);
        }

    }


  /**
   * Decides per element type whether the marker belongs on the map: the type filter, the layer
   * (CMS only) and the permission for the current mode must all allow it. The tracked target
   * ignores its type filter. Notifications and user alarms are always passed to addMarker. For
   * example, on CMS layer 1 with Door filters off, a Reader item is removed unless it is tracked.
   */
  private void filter(boolean isOnStop , acti.data.struct.GoogleMap map , boolean isEnable) {
        Element element = map.getElement();

        //view   source  device   exdevice   item   pos  userAlarm
        if (mServerType == ProductInfo.ServerType.CMS) {
            if (element.getStructType() == Element.StructType.Source) {
                boolean isSetting;
                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = map.getLive();
                } else {
                    isSetting = map.getPlayback();
                }
                // Sources ignore the type filters and show only on layer 0 when the mode's flag
                // allows.
                adjustMarker((isSetting&&mapLayer==0), map, isOnStop, isEnable);
            } else if (element.getStructType() == Element.StructType.View) {
                boolean isSetting;
                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = map.getLive();
                } else {
                    isSetting = map.getPlayback();
                }
                adjustMarker(isEventCheck[5]&&isSetting&&(mapLayer==0), map, isOnStop, isEnable);

            } else if (element.getStructType() == Element.StructType.Device) {
                // Device permissions are read from DataManager's device record for this id.
                Device device = DataManager.getInstance().getDevice(element.getId());

                boolean isSetting;

                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = device.getDevicePermission().getLive();
                } else {
                    isSetting = device.getDevicePermission().getPlayback();
                }

                 // The tracked device stays visible whatever the filter, but only on layer 1.
                 if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())) {
                     adjustMarker((mapLayer==1&&isSetting), map, isOnStop, isEnable);
                }else {
                     adjustMarker((isEventCheck[0]&&(mapLayer==1)&&isSetting), map, isOnStop, isEnable);
                }

            }  else if (element.getStructType() == Element.StructType.ExtendedDevice) {
                boolean isSetting;

                ExtendedDevice device = (ExtendedDevice) element;

                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = device.getExtendedDevicePermission().Live;
                } else {
                    isSetting = device.getExtendedDevicePermission().Playback;
                }

                if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())) {
                    adjustMarker((mapLayer==1&&isSetting), map, isOnStop, isEnable);
                }else{
                    if (device.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO)
                        adjustMarker((isEventCheck[1]&&(mapLayer==1)&&isSetting), map, isOnStop, isEnable);
                    else if (device.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park)
                        adjustMarker((isEventCheck[2]&&(mapLayer==1)&&isSetting), map, isOnStop, isEnable);
                    else if (device.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door)
                        adjustMarker((isEventCheck[3]&&(mapLayer==1)&&isSetting), map, isOnStop, isEnable);

                }
            }  else if (element.getStructType() == Element.StructType.Item) {
                Item item = (Item) element;

                boolean isSetting;

                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = item.getParent().getExtendedDevicePermission().Live;
                } else {
                    isSetting = item.getParent().getExtendedDevicePermission().Playback;
                }

                if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())) {
                    adjustMarker((mapLayer==1&&isSetting), map, isOnStop, isEnable);
                }else{
                    if (item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO)
                        adjustMarker((isEventCheck[1]&&(mapLayer==1)&&isSetting), map, isOnStop, isEnable);
                    else if (item.getItemType() == Item.ItemType.Station)
                        adjustMarker((isEventCheck[2]&&(mapLayer==1)&&isSetting), map, isOnStop, isEnable);
                    else if (item.getItemType() == Item.ItemType.Reader)
                        adjustMarker((isEventCheck[3]&&(mapLayer==1)&&isSetting), map, isOnStop, isEnable);
                }

            } else if (element.getStructType() == Element.StructType.POS) {
                boolean isSetting;

                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = ((POS) element).getPOSPermission().Live;
                } else {
                    isSetting = ((POS) element).getPOSPermission().Playback;
                }

                if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())) {
                    adjustMarker((mapLayer==1&&isSetting), map, isOnStop, isEnable);
                }else {
                    adjustMarker((isEventCheck[4]&&(mapLayer==1)&&isSetting), map, isOnStop, isEnable);
                }


            } else if (element.getStructType() == Element.StructType.Notification|| element.getStructType() == Element.StructType.UserAlarm){

                    addMarker(map);

            }

        } else {
            // Non-CMS servers have no layers, so only the filters, permissions and tracking
            // decide.
            if (element.getStructType() == Element.StructType.View) {
                boolean isSetting;
                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = map.getLive();
                } else {
                    isSetting = map.getPlayback();
                }
                adjustMarker((isEventCheck[5]&&isSetting), map, isOnStop, isEnable);

            } else if (element.getStructType() == Element.StructType.Device) {
                Device device = DataManager.getInstance().getDevice(element.getId());

                boolean isSetting;

                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = device.getDevicePermission().getLive();
                } else {
                    isSetting = device.getDevicePermission().getPlayback();
                }

                if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())) {
                    adjustMarker(isSetting, map, isOnStop , isEnable);
                }else {
                    adjustMarker((isEventCheck[0]&&isSetting), map, isOnStop, isEnable);
                }

            }  else if (element.getStructType() == Element.StructType.ExtendedDevice) {
                boolean isSetting;

                ExtendedDevice device = (ExtendedDevice) element;

                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = device.getExtendedDevicePermission().Live;
                } else {
                    isSetting = device.getExtendedDevicePermission().Playback;
                }

                if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())) {
                    adjustMarker((isSetting), map, isOnStop, isEnable);
                }else{
                    if (device.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO)
                        adjustMarker((isEventCheck[1]&&isSetting), map, isOnStop, isEnable);
                    else if (device.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park)
                        adjustMarker((isEventCheck[2]&&isSetting), map, isOnStop, isEnable);
                    else if (device.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door)
                        adjustMarker((isEventCheck[3]&&isSetting), map, isOnStop, isEnable);
                }
            }  else if (element.getStructType() == Element.StructType.Item) {
                Item item = (Item) element;

                boolean isSetting;

                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = item.getParent().getExtendedDevicePermission().Live;
                } else {
                    isSetting = item.getParent().getExtendedDevicePermission().Playback;
                }

                if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())) {
                    adjustMarker((isSetting), map, isOnStop, isEnable);
                }else {
                    if (item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO)
                        adjustMarker((isEventCheck[1]&&isSetting), map, isOnStop, isEnable);
                    else if (item.getItemType() == Item.ItemType.Station)
                        adjustMarker((isEventCheck[2]&&isSetting), map, isOnStop, isEnable);
                    else if (item.getItemType() == Item.ItemType.Reader)
                        adjustMarker((isEventCheck[3]&&isSetting), map, isOnStop, isEnable);
                }

            } else if (element.getStructType() == Element.StructType.POS) {
                boolean isSetting;

                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = ((POS) element).getPOSPermission().Live;
                } else {
                    isSetting = ((POS) element).getPOSPermission().Playback;
                }

                if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())) {
                    adjustMarker((isSetting), map, isOnStop, isEnable);
                }else {
                    adjustMarker((isEventCheck[4]&&isSetting), map, isOnStop, isEnable);
                }


            } else if (element.getStructType() == Element.StructType.Notification|| element.getStructType() == Element.StructType.UserAlarm){


                    addMarker(map);


            }
        }

    }


    /**
     * Adds a marker when it is missing or redraw is forced, and the element passes: next is true
     * and it is a Source, the keyword is "", or the name contains the keyword ignoring case; the
     * tracked element passes regardless. It removes the markers when next is false or a
     * non-source, untracked name misses the keyword. Example: keyword "gate" keeps "North Gate
     * Cam" and removes "Lobby".
     */
    public void adjustMarker(boolean next , acti.data.struct.GoogleMap map ,  Boolean isOnStop , boolean isEnable) {


        if ((isOnStop || map.getMarker("DefaultTarget") == null) &&(next&&(map.getElement().getStructType() == Element.StructType.Source||keyWord.equals("") || StringUtils.containsIgnoreCase(map.getElement().getName(), keyWord))||(googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())))) {

            // On CMS an element inherits the "Network" status of its parent source, whose key is
            // "Source " plus the source id, so its icon shows that status.
            if (mServerType == ProductInfo.ServerType.CMS) {
                String key = map.getElement().getSourceId();
                if (map.getElement().getStructType()==Element.StructType.Item)
                    key = ((Item)map.getElement()).getParent().getSourceId();
                String key2 = Element.StructType.Source.toString() + " " + key;
                acti.data.struct.GoogleMap src_map = DataManager.getInstance().getMapOnViewConfig().get(key2);


                if (src_map != null && src_map.getStatus().equals("Network")) {
                    map.setStatus("Network");
                }
            }

            // isEnable marks the info window shown, so adjustInfoMarker draws it after the marker
            // exists.
            if (isEnable)
                map.setInfoWindowIsShow(true);

            addMarker(map);

            if (isEnable)
                map.setInfoWindowIsShow(true);

            if (isEnable&&isEventAlert&&(googleMapMode!=GoogleMapMode.Tracking||(googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())))) {

                adjustInfoMarker(map);
            }
        }else if (!next||(!keyWord.equals("") && map.getElement().getStructType() != Element.StructType.Source && !StringUtils.containsIgnoreCase(map.getElement().getName(), keyWord)&&!(googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())))) {

            map.removeAllMarker();

        }
    }








    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        filter(false,true);
        if (searchView.isShown()) {
            setSearchViewData(false);
        }
    }

    /**
     * Map and view updates are posted to the handler made in initShow; the bundle carries each
     * message's key or data.
     */
    private void sendMessage(int what,Bundle bundle)
    {
        Message message = new Message();
        message.what = what;
        message.setData(bundle);
        handler.sendMessage(message);
    }

    private void sendMessage(int what)
    {
        Message message = new Message();
        message.what = what;
        handler.sendMessage(message);
    }

    /**
     * While tracking, a camera change in both zoom and target counts as a user move and stops
     * automatic following. Manual compass mode then turns the compass icon against the bearing: a
     * bearing of 30 animates the icon to -30 when it differs from the last angle by more than 1
     * degree.
     */
    @Override
    public void onCameraMove() {


        CameraPosition cameraPosition = mapV2.getCameraPosition();

        if (googleMapMode == GoogleMapMode.Tracking && mCurrentLatLng != null && cameraPosition.zoom != mCurrentZoom &&
                (cameraPosition.target.latitude != mCurrentLatLng.latitude || cameraPosition.target.longitude != mCurrentLatLng.longitude)) {
            isMove = true;
            reTracking.setEnabled(true);
        }

        mCurrentLatLng = cameraPosition.target;
        mCurrentZoom = cameraPosition.zoom;



        if (CompassMode.getStatus(compassModeIndex) == CompassMode.Manual) {
            float degree = -cameraPosition.bearing;
            if (Math.abs(degree - lastRotateDegree) > 1) {
                RotateAnimation ra = new RotateAnimation(lastRotateDegree, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                ra.setFillAfter(true);
                compass.startAnimation(ra);
                lastRotateDegree = degree;
            }
        }

    }

    @Override
    public void onEventStatusChange(int state, Bundle bundle) {
        sendMessage(state,bundle);
    }

    @Override
    public void onItemClick(QuickAction source, int pos, int actionId) {
        if (source.getId() == ToolbarPanel.PanelId.TimeTrackScale.ordinal()) {
            if (playbackParameter.getDurationIndex() != pos) {
                int[] enableIcons = new int[]{R.drawable.duration_icon_05min_enable_2x, R.drawable.duration_icon_10min_enable_2x, R.drawable.duration_icon_30min_enable_2x,
                        R.drawable.duration_icon_01hour_enable_2x, R.drawable.duration_icon_02hour_enable_2x, R.drawable.duration_icon_04hour_enable_2x};
                int[] focusIcons = new int[]{R.drawable.duration_icon_05min_focus_2x, R.drawable.duration_icon_10min_focus_2x,
                        R.drawable.duration_icon_30min_focus_2x, R.drawable.duration_icon_01hour_focus_2x,
                        R.drawable.duration_icon_02hour_focus__2x, R.drawable.duration_icon_04hour_focus_2x};
                long[] time_scalar = new long[]{5 * 1 * 60 * 1000, 5 * 2 * 60 * 1000, 5 * 6 * 60 * 1000, 5 * 12 * 60 * 1000, 5 * 24 * 60 * 1000, 5 * 48 * 60 * 1000};
                for (int i = 0; i < 6; i++) {
                    if (i == pos) {
                        timeTrackScalePanel.setActionItemIcon(i, focusIcons[i]);
                        playbackParameter.setDurationIndex(i);
                        playbackTool.setScreenTime(time_scalar[i]);
                    } else {
                        timeTrackScalePanel.setActionItemIcon(i, enableIcons[i]);
                    }
                }
            }
        } else if (source.getId() == ToolbarPanel.PanelId.PlaybackSpeed.ordinal()) {
            // Speed texts "0.5" to "8.0" match the five speed items; the stored play rate is the
            // position plus one.
            int[] enableIcons = new int[]{R.drawable.speed_x1_2_enable_2x, R.drawable.speed_x1_enable_2x, R.drawable.speed_x2_enable_2x,
                    R.drawable.speed_x4_enable_2x, R.drawable.speed_x8_enable_2x};
            int[] focusIcons = new int[]{R.drawable.speed_x1_2_focus_2x, R.drawable.speed_x1_focus_2x,
                    R.drawable.speed_x2_focus_2x, R.drawable.speed_x4_focus_2x,
                    R.drawable.speed_x8_focus_2x};
            String[] textToSet = new String[]{"0.5", "1.0", "2.0", "4.0", "8.0"};
            for (int i = 0; i < 5; i++) {
                if (i == pos) {
                    playbackSpeedPanel.setActionItemIcon(i, focusIcons[i]);
                    playbackSpeed.setImageResource(enableIcons[i]);
                    playbackTool.setPlayMode("Forward", textToSet[i]);
                    playbackSpeed.setTag(pos);
                } else {
                    playbackSpeedPanel.setActionItemIcon(i, enableIcons[i]);
                }
            }
            playbackParameter.setPlayRateIndex(pos + 1);
        }
    }

    @Override
    public void OnCurrentTimeChanged(long sec) {
        // The time is stored and the label refresh is queued on the handler.
        eventTime = sec;
        sendMessage(Update_Event_Time);
    }

    @Override
    public void onPlaybackStatusChanged(boolean isStart) {
        // The tag keeps the shown state next to the icon.
        if (!isStart) {
            playPauseButton.setBackgroundResource(R.drawable.map_playback_play_2x);
        } else {
            playPauseButton.setBackgroundResource(R.drawable.map_playback_pause_2x);
        }
        playPauseButton.setTag(isStart);
    }

    @Override
    public void onConnectStatusChange(OnConnectStatusChangeListener.ConnectStatus connectionStatus) {
        // Only a disconnect is acted on; it queues clearing of every key's event state.
        if (connectionStatus == OnConnectStatusChangeListener.ConnectStatus.Disconnection) {
            sendMessage(Disconnection);
        }
    }

    @Override
    public void onGoogleMapSourceGPSReceived(String sourceId, HashMap<String, ArrayList<SourceGPS>> gpsList) {
        if (sourceId != null) {
            if (gpsList != null && gpsList.size() > 0) {
                for (String key : gpsList.keySet()) {
                    Bundle parammeter = new Bundle();
                    parammeter.putSerializable("sourceGPSList", gpsList.get(key));
                    parammeter.putString("key", key);
                    acti.data.struct.GoogleMap map = null;
                    if (mServerType == ProductInfo.ServerType.CMS) {
                        if (mapLayer == 0) {
                            map = DataManager.getInstance().getMapOnViewConfig().get(sourceId);
                        } else {
                            map = DataManager.getInstance().getMapOnViewConfig().get(key);
                        }
                    }
                    if (mServerType == ProductInfo.ServerType.CMS) {
                        if (map != null) {
                            // On layer 0 the entry is the source's own; on layer 1 it is the key's
                            // own entry.
                            boolean isgo = (mapLayer == 0) && map.getElement().getStructType() == Element.StructType.Source && sourceId.equals(key);
                            if (isgo || (mapLayer == 1 && map.getElement().getStructType() != Element.StructType.Source && map.getElement().getSourceId() != null && map.getElement().getSourceId().equals(currentSourceId))) {
                                if (gpsList.get(key).size() > 1) {
                                    sendMessage(Draw_tracking, parammeter);
                                } else if (gpsList.get(key).size() == 1) {
                                    if (gpsList.get(key).get(0).CurrentPostionState.equals("deleteMark")) {
                                        parammeter.putString("key", key);
                                        sendMessage(RemoveMarker, parammeter);
                                    } else {
                                        sendMessage(Draw_tracking, parammeter);
                                    }
                                }
                            }
                        }
                    } else {
                        if (gpsList.get(key).size() > 1) {
                            sendMessage(Draw_tracking, parammeter);
                        } else if (gpsList.get(key).size() == 1) {
                            if (gpsList.get(key).get(0).CurrentPostionState.equals("deleteMark")) {
                                parammeter.putString("key", key);
                                sendMessage(RemoveMarker, parammeter);
                            } else {
                                sendMessage(Draw_tracking, parammeter);
                            }
                        }
                    }
                    if (key.equals(currenTrackKey)) {
                        if (googleMapMode == GoogleMapMode.Tracking && map != null) {
                            if (map.getMarker("DefaultTarget") != null && noGPSavailable.getVisibility() == View.VISIBLE) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("isShow", false);
                                sendMessage(No_GPS_Available, bundle);
                            } else if (map.getMarker("DefaultTarget") == null && noGPSavailable.getVisibility() != View.VISIBLE) {
                                if (trackSourceEvent != null) {
                                    trackSourceEvent.clear();
                                    trackSourceEvent = null;
                                }
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("isShow", true);
                                sendMessage(No_GPS_Available, bundle);
                            }
                        }
                    }
                }
            } else if (gpsList == null || (gpsList != null && gpsList.size() == 0)) {
                acti.data.struct.GoogleMap map = DataManager.getInstance().getMapOnViewConfig().get(sourceId);
                if (map != null) {
                    Bundle parammeter = new Bundle();

                    if (map.getElement().getGPSMode() == GPSAttribute.GPSMode.Auto) {
                        if (map.getMarker("DefaultTarget") != null) {
                            parammeter.putString("key", sourceId);
                            sendMessage(RemoveMarker, parammeter);
                        }
                    }
                    if (sourceId.equals(currenTrackKey)) {
                        if (googleMapMode == GoogleMapMode.Tracking && noGPSavailable.getVisibility() == View.GONE) {
                            if (map.getMarker("DefaultTarget") == null) {
                                if (trackSourceEvent != null) {
                                    trackSourceEvent.clear();
                                    trackSourceEvent = null;
                                }
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("isShow", true);
                                sendMessage(No_GPS_Available, bundle);
                            }
                        }
                    }
                }
            }
            // The first reply per source, checked by checkAddDevice, queues markers for its
            // elements that were not in the reply and fit the current layer: its own Manual marker
            // on layer 0 and its devices on the matching layer 1. Every element is then marked
            // handled. The cast assumes sourceId names a Source entry.
            if (mServerType == ProductInfo.ServerType.CMS) {
                acti.data.struct.GoogleMap googleMap = DataManager.getInstance().getMapOnViewConfig().get(sourceId);
                Source source = (Source) googleMap.getElement();
                if (source != null) {
                    if (checkAddDevice.get(source.getId()) == null) {
                        checkAddDevice.put(source.getId(), true);
                        if (googleMap.getElement().getGPSMode() == GPSAttribute.GPSMode.Manual && googleMap.getMarker("DefaultTarget") == null && mapLayer == 0) {
                            Bundle bundle = new Bundle();
                            bundle.putString("googlemapKey", sourceId);
                            sendMessage(Add_Marker, bundle);
                        }

                        ArrayList<String> list = mDeviceHasGPSDBHelper.getDataFromTable_Source_AllDevice(source.getId());

                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i) != null) {
                                if (gpsList != null) {
                                    if (!gpsList.containsKey(list.get(i))) {
                                        acti.data.struct.GoogleMap newGoogleMap = DataManager.getInstance().getMapOnViewConfig().get(list.get(i));
                                        Element.StructType type = newGoogleMap.getElement().getStructType();
                                        boolean isgo = ((mapLayer == 0) && (type == Element.StructType.Source || type == Element.StructType.View) || (mapLayer == 1 && (type != Element.StructType.Source && type != Element.StructType.View) && currentSourceId.equals(source.getId())));
                                        if (isgo) {
                                            Bundle parammeter = new Bundle();
                                            parammeter.putString("googlemapKey", list.get(i));
                                            sendMessage(Add_Marker, parammeter);
                                        }
                                        checkAddDevice.put(list.get(i), true);
                                    }

                                } else {
                                    acti.data.struct.GoogleMap newGoogleMap = DataManager.getInstance().getMapOnViewConfig().get(list.get(i));
                                    Element.StructType type = newGoogleMap.getElement().getStructType();
                                    boolean isgo = ((mapLayer == 0) && (type == Element.StructType.Source || type == Element.StructType.View) || (mapLayer == 1 && (type != Element.StructType.Source && type != Element.StructType.View) && currentSourceId.equals(source.getId())));
                                    if (isgo) {
                                        Bundle parammeter = new Bundle();
                                        parammeter.putString("googlemapKey", list.get(i));
                                        sendMessage(Add_Marker, parammeter);
                                    }
                                    checkAddDevice.put(list.get(i), true);
                                }
                            }
                        }
                    }
                }

            } else {
                // Other servers queue every table key missing from the first reply for sourceId.
                ArrayList<String> list = mDeviceHasGPSDBHelper.getDataFromTable();
                if (checkAddDevice.get(sourceId) == null) {
                    checkAddDevice.put(sourceId, true);
                    for (int i = 0; i < list.size(); i++) {
                        if (gpsList == null || !gpsList.containsKey(list.get(i))) {
                            Bundle parammeter = new Bundle();
                            parammeter.putString("googlemapKey", list.get(i));
                            sendMessage(Add_Marker, parammeter);
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks for the GPS route between end minus range and end, both in milliseconds, and stores the
     * start as the current search time; for example an end of 10:00 with the 30-minute range asks
     * for 09:30 to 10:00. Only live sends a request; in playback only the two flags change. The
     * tool's own range is the view's route duration, not timeRang.
     */
    public void sourceGPSParser(acti.data.struct.GoogleMap googleMap, String currentMillisString, long timeRang) {
        // Set before the tool starts: its onFinished (on the tool's thread) reads them to decide on the next chunk.
        googleMap.setCurrentSearchTime(Long.parseLong(currentMillisString) - timeRang);
        googleMap.setGettingTracking(true);

        if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
            long reGetServerTime = Long.parseLong(currentMillisString) - timeRang;
            String startTime = String.valueOf(reGetServerTime);
            GetSourceGPSTool getSourceGPSTool;
            // On CMS the request goes to the element's source, or to the element itself when it is
            // a Source, with that source's credentials; other servers use the site login.
            if (mServerType == ProductInfo.ServerType.CMS) {
                Source source = null;
                if (googleMap.getElement().getStructType() == Element.StructType.Source) {
                    source = (Source) googleMap.getElement();
                } else {
                    source = DataManager.getInstance().getSourceConfig().get(googleMap.getElement().getSourceId());
                }
                String url = UrlManager.getInstance().getSourceGPS(source.getIP(), source.getHTTPPort(), startTime, currentMillisString);
                getSourceGPSTool = new GetSourceGPSTool(url, source.getAccount(), source.getPassword(), this);
            } else {
                String url = UrlManager.getInstance().getSourceGPS(DataManager.getInstance().getSitesListData().LoginHost,
                        DataManager.getInstance().getSitesListData().LoginPort, startTime, currentMillisString);
                getSourceGPSTool = new GetSourceGPSTool(url, DataManager.getInstance().getSitesListData().LoginAccount,
                        DataManager.getInstance().getSitesListData().LoginPassword, this);
            }
            getSourceGPSTool.setSourceKey(googleMap.getKey());
            getSourceGPSTool.setRangeTime(routDurationTimeList[viewData.getRouteDuration()]);
            getSourceGPSTool.setIsLive(true);
            getSourceGPSTool.setEndTime(Long.parseLong(currentMillisString));
            getSourceGPSTool.start();
        }
    }

    /**
     * Runs on the handler. It finds the key's current point: the last point in live, the point
     * flagged isCurrentPlaceMarker in playback. Routes that should show, a user route outside
     * Tracking mode or the tracked key, get their marker moved and their polyline replaced. Other
     * playback keys only have their marker moved or created when they fit the layer.
     */
    private void drawRouteLine(ArrayList<Event> list, String ParentKey) {
        acti.data.struct.GoogleMap googleMap = DataManager.getInstance().getMapOnViewConfig().get(ParentKey);
        PolylineOptions polylineOptions = new PolylineOptions();
        ArrayList<LatLng> latlngList = new ArrayList<LatLng>();

        if (sourcePolyLine == null) {
            sourcePolyLine = new HashMap<String, Polyline>();
        }
        // The tracked route points are rebuilt from scratch on every call.
        if (trackSourceEvent == null) {
            trackSourceEvent = new ArrayList<Event>();
        } else {
            trackSourceEvent.clear();
        }
        if (list != null && list.size() > 0) {
            if (googleMap != null) {
                LatLng currLatLng = null;
                String currState = null;
                for (int i = 0; i < list.size(); i++) {
                    final SourceGPS gps = (SourceGPS) list.get(i);
                    latlngList.add(new LatLng(gps.Latitude.doubleValue(), gps.Lonitude.doubleValue()));

                    if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                        if (i == list.size() - 1) {
                            currLatLng = new LatLng(gps.Latitude, gps.Lonitude);
                        }
                    } else if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback) {
                        if (gps.isCurrentPlaceMarker) {
                            currLatLng = new LatLng(gps.Latitude, gps.Lonitude);
                            currState = gps.CurrentPostionState;
                        }
                    }

                    if (googleMapMode == GoogleMapMode.Tracking) {
                        // The ParentKey must end with currenTrackKey for its points to be kept as
                        // the tracked route.
                        if (ParentKey.endsWith(currenTrackKey)) {
                            trackSourceEvent.add(gps);
                        }
                    }
                }

                if ((googleMapMode != GoogleMapMode.Tracking && googleMap.getIsShowTracking()) || (googleMapMode == GoogleMapMode.Tracking && ParentKey.equals(currenTrackKey))) {
                    if (currLatLng != null) {
                        googleMap.setTempLatLng(currLatLng);
                        if (googleMap.getMarker("DefaultTarget") == null) {
                            addMarker(googleMap);
                        } else {
                            googleMap.setAllMarkerGPSChange(currLatLng);
                        }

                        // In playback a state of "A" clears a "GPS" status, any other state sets
                        // "GPS"; a "Network" status is never overwritten here. A changed status
                        // queues an icon update.
                        if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback) {
                            Bundle bundle = new Bundle();
                            if (!googleMap.getStatus().equals("Network")) {
                                if (currState != null && currState.equals("A")) {
                                    if (!googleMap.getStatus().equals("")) {
                                        googleMap.setStatus("");
                                        bundle.putString("key", ParentKey);
                                        sendMessage(UpdateTargetEventStatus, bundle);
                                    }
                                } else if (googleMap.getStatus().equals("")) {
                                    googleMap.setStatus("GPS");
                                    bundle.putString("key", ParentKey);
                                    sendMessage(UpdateTargetEventStatus, bundle);
                                }

                            }
                        }

                        // The camera follows the tracked key unless the user moved the map.
                        if (googleMapMode == GoogleMapMode.Tracking && ParentKey.equals(currenTrackKey)) {
                            if (!isMove) {
                                mapV2.moveCamera(CameraUpdateFactory.newLatLng(currLatLng));
                            }
                        }

                    }
                    // The route is drawn 10 pixels wide in the configured route colour and stored
                    // as this key's polyline.
                    polylineOptions.addAll(latlngList);
                    polylineOptions.color(Color.parseColor(DataManager.getInstance().getRouteColor()));
                    Polyline currentPolyLine = sourcePolyLine.get(ParentKey);
                    if (currentPolyLine != null) {
                        if (currentPolyLine.isVisible()) {
                            currentPolyLine.remove();
                        }
                    }
                    currentPolyLine = mapV2.addPolyline(polylineOptions);
                    currentPolyLine.setWidth(10);
                    sourcePolyLine.put(ParentKey, currentPolyLine);
                } else if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback) {
                    if (currLatLng != null) {
                        googleMap.setTempLatLng(currLatLng);
                        // NVR accepts every key; CMS accepts the source on layer 0 and elements of
                        // the current source on layer 1.
                        boolean isgo = mServerType == ProductInfo.ServerType.NVR || (mapLayer == 0 && googleMap.getElement().getStructType() == Element.StructType.Source) || (mapLayer == 1 && googleMap.getElement().getStructType() != Element.StructType.Source && googleMap.getElement().getSourceId() != null && googleMap.getElement().getSourceId().equals(currentSourceId));
                        if (isgo) {
                            if (googleMap.getMarker("DefaultTarget") == null) {
                                // A new marker goes through filter so type and permission rules
                                // still apply, and the key joins dataList so later filters and
                                // cleanups include it.
                                filter(false, googleMap, false);
                                if (mServerType == ProductInfo.ServerType.NVR) {
                                    dataList.add(googleMap.getKey());
                                } else {
                                    if ((mapLayer == 0 && googleMap.getElement().getStructType() == Element.StructType.Source) || (mapLayer == 1 && googleMap.getElement().getStructType() != Element.StructType.Source && googleMap.getElement().getSourceId() != null && googleMap.getElement().getSourceId().equals(currentSourceId))) {
                                        dataList.add(googleMap.getKey());
                                    }
                                }

                            } else {
                                Bundle messageBundle = new Bundle();
                                googleMap.setAllMarkerGPSChange(currLatLng);
                                if (!googleMap.getStatus().equals("Network")) {
                                    if (currState != null && currState.equals("A")) {
                                        if (!googleMap.getStatus().equals("")) {
                                            googleMap.setStatus("");
                                            messageBundle.putString("key", ParentKey);
                                            sendMessage(UpdateTargetEventStatus, messageBundle);
                                        }
                                    } else if (googleMap.getStatus().equals("")) {
                                        googleMap.setStatus("GPS");
                                        messageBundle.putString("key", ParentKey);
                                        sendMessage(UpdateTargetEventStatus, messageBundle);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the key's polyline from the map and from the table; unknown keys are ignored.
     */
    private void removeRoute(String parentKey) {
        if (sourcePolyLine != null) {

            if (sourcePolyLine.containsKey(parentKey)) {
                Polyline pl = sourcePolyLine.get(parentKey);
                pl.remove();
                sourcePolyLine.remove(parentKey);
            }

        }
    }

    /**
     * Hides every route line while keeping it in the table.
     */
    private void closeAllTrackPolyLine() {
        if (sourcePolyLine != null) {
            for (String key : sourcePolyLine.keySet()) {
                sourcePolyLine.get(key).setVisible(false);
            }
        }
    }

    /**
     * Hides every route line except the given key's.
     */
    private void trackPolyLineSetting(String ParentKey) {

        if (sourcePolyLine != null) {
            for (String Key : sourcePolyLine.keySet()) {
                if (!Key.equals(ParentKey)) {
                    sourcePolyLine.get(Key).setVisible(false);
                }
            }
        }
    }

    /**
     * Leaving tracking shows the routes of keys still flagged to show and removes the others from
     * the map.
     */
    private void exitTrackPolyLineSetting() {
        if (sourcePolyLine != null) {

            for (String key : sourcePolyLine.keySet()) {
                acti.data.struct.GoogleMap googleMap = DataManager.getInstance().getMapOnViewConfig().get(key);
                if (googleMap.getIsShowTracking()) {
                    sourcePolyLine.get(key).setVisible(true);
                } else {
                    sourcePolyLine.get(key).remove();
                }
            }
        }
    }
	
	/**
	 * Appends the current temporary position, stamped with the current time, to the key's route,
	 * drops the oldest points until the span fits the selected duration, and redraws. Example with
	 * one hour selected: points at 09:00, 09:40 and 10:05 span 65 minutes, so 09:00 is dropped and
	 * the 25-minute span is kept.
	 */
	private void changeTrackPolyLine(acti.data.struct.GoogleMap googlemap) {

		if (googlemap.getTempLatLng() != null) {
			Event e = new SourceGPS();
			e.TimeInUTC = System.currentTimeMillis();
			((SourceGPS) e).Latitude = googlemap.getTempLatLng().latitude;
			((SourceGPS) e).Lonitude = googlemap.getTempLatLng().longitude;
			googlemap.addSourceTrackEvent(e);

			ArrayList<Event> trackList = googlemap.getSourceTrackList();

			boolean isSearching = false;
			long first = 0;
			long last = 0;

			// The span is checked only with two or more points; isSearching is set once the span
			// fits and the selected duration is longer than 30 minutes.
			if (trackList.size() > 1) {

				// drop the oldest points until the track fits the selected route duration
				do {
					first = trackList.get(0).TimeInUTC;
					last = trackList.get(trackList.size() - 1).TimeInUTC;
					long duration = last - first;

					if (duration <= routDurationTimeList[viewData.getRouteDuration()]) {

						if (viewData.getRouteDuration() > 0) {
							isSearching = true;
						}

						break;

					}
					else {

						trackList.remove(0);

					}

				} while (trackList.size() > 1);

			}

			Draw_tracking(googlemap.getKey(), trackList);

			// When no fetch is running, the missing time decides the next chunk. In the example
			// above, 60 minus 25 leaves 2100000 ms, which is under an hour and at least 1795000,
			// so a 30-minute chunk before the first point is requested; an hour or more left asks
			// for a one-hour chunk.
			if (isSearching && !googlemap.getIsGettingTrack()) {
				long durationStart = (last - first);
				long durationEnd = routDurationTimeList[viewData.getRouteDuration()] - durationStart;

				if (durationEnd / 3600000 != 0) {
					sourceGPSParser(googlemap, String.valueOf(first), routDurationTimeList[1]);
				}
				else {
					if (durationEnd >= 1795000) {
						sourceGPSParser(googlemap, String.valueOf(first), routDurationTimeList[0]);
					}

				}
			}
		}

	}

	/**
	 * Queues the list as a Draw_tracking message so drawRouteLine runs on the handler.
	 */
	private void Draw_tracking(String googlemapKey,
			ArrayList<Event> sourceGPSList) {

		Bundle b = new Bundle();
		b.putSerializable("sourceGPSList", sourceGPSList);
		b.putString("key", googlemapKey);
		sendMessage(Draw_tracking, b);
	}

	@Override
	public void onFinished(XmlHandler.XmlType type, boolean result, Object obj) {
		// A GPS reply appends the key's known points with a positive time to the fetched list,
		// stores the merged list and draws it. On CMS it is drawn only for sources on layer 0 and
		// other elements on layer 1.
		if (type == XmlHandler.XmlType.GetSourceGPS) {

			if (result) {

				HashMap<?, ?> resultMap = (HashMap<?, ?>) obj;
				HashMap<String, ArrayList<Event>> hashMap = (HashMap<String, ArrayList<Event>>) resultMap.get("gpsData");
				String googlemapKey = (String) resultMap.get("googlemapKey");
				acti.data.struct.GoogleMap GMap = DataManager.getInstance().getMapOnViewConfig().get(googlemapKey);

				if (hashMap.get(googlemapKey) != null) {

					if (GMap.getSourceTrackList() != null && GMap.getSourceTrackList().size() != 0) {
						ArrayList<Event> temp = GMap.getSourceTrackList();

						for (int i = 0; i < temp.size(); i++) {
							if (temp.get(i).TimeInUTC > 0) {
								hashMap.get(googlemapKey).add(temp.get(i));
							}
						}
						GMap.setSourceTrackList((hashMap.get(googlemapKey)));
					}
					else {
						GMap.setSourceTrackList((hashMap.get(googlemapKey)));
					}

					if (mServerType == ProductInfo.ServerType.CMS) {

						if (((mapLayer == 0) &&
							 (GMap.getElement().getStructType() == Element.StructType.Source)) ||
								((mapLayer == 1) &&
							 (GMap.getElement().getStructType() != Element.StructType.Source))) {
							Draw_tracking(googlemapKey, (hashMap.get(googlemapKey)));
						}

					}
					else {
						Draw_tracking(googlemapKey, (hashMap.get(googlemapKey)));
					}

					// For shown routes, and whenever tracking, earlier chunks are fetched until
					// the span from the first to the current search time reaches the duration.
					// Example with 4 h selected: first 10:00, current 09:30 leaves 12600000 ms, 3
					// whole hours, so a one-hour chunk is asked; under an hour but at least
					// 1800000 asks for 30 minutes; otherwise the fetch ends.
					if (GMap.getIsShowTracking() || googleMapMode == GoogleMapMode.Tracking) {

						long durationStart = (GMap.getFirstSearchTime() -
											  GMap.getCurrentSearchTime());

						if (durationStart < routDurationTimeList[viewData.getRouteDuration()]) {

							long durationEnd = routDurationTimeList[viewData.getRouteDuration()] - durationStart;

							if (durationEnd / 3600000 != 0) {
								sourceGPSParser(GMap, String.valueOf(GMap.getCurrentSearchTime()), routDurationTimeList[1]);
							} else {
								if (durationEnd >= 1800000) {
									sourceGPSParser(GMap, String.valueOf(GMap.getCurrentSearchTime()), routDurationTimeList[0]);
								} else {
									GMap.setGettingTracking(false);
								}
							}

						} else {
							GMap.setGettingTracking(false);
						}

					} else {
						GMap.setGettingTracking(false);
					}
				}

			}

		} else if(type == XmlHandler.XmlType.TVWallSetting){

			// Success builds the TV wall request data: the device id saved before the request, the
			// mode, and eventTime, or now when no playback time is known. The handler shows the TV
			// wall list fragment. Failure posts the error message.
			if(result){

				final TvWallIntentData sendData = new TvWallIntentData();
				sendData.fromActivity = TvWallSettingPlace.OverView;
				sendData.deviceIdInCMS = getIntent().getStringExtra("TVWallDeviceId");
				sendData.pageNumberInActivity = 0;
				sendData.mode = modeIndex;
				if (eventTime != 0) {
					sendData.currentTime = String.valueOf(eventTime);
				} else {
					sendData.currentTime = String.valueOf(System.currentTimeMillis());
				}
				// Keeps the playback time if this screen is left for the TV wall flow.
				keepCurrentTrackTime = true;

				final Bundle b = new Bundle();
				Message msg = new Message();
				b.putParcelable("TVWall Data", sendData);
				msg.what = CreateDialogFragment;
				msg.setData(b);
				handler.sendMessage(msg);

			}else{

				Message msg = new Message();
				msg.what = SendToTVWall_Failed;
				handler.sendMessage(msg);

			}

		}
	}


	@Override
	public void OnSearchViewItemClick(String id) {
		boolean isMoveToEvent = false;
		acti.data.struct.GoogleMap GMap = DataManager.getInstance().getMapOnViewConfig().get(id);
		if (GMap != null) {
			Element object = GMap.getElement();
			
			if (!(DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback && mServerType != ProductInfo.ServerType.CMS && GMap.getMarker("DefaultTarget") == null)) {
				if (GMap.getTempLatLng() != null) {
					mapV2.moveCamera(CameraUpdateFactory.newLatLng(GMap.getTempLatLng()));
					isMoveToEvent = true;
				} else if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live
						&& GMap.getLastTempLatLng() != null) {
					mapV2.moveCamera(CameraUpdateFactory.newLatLng(GMap
							.getLastTempLatLng()));
					isMoveToEvent = true;
				} else if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live
						&& object.getGPSEnable() && object.getLatitude() != null
						&& object.getLongitude() != null) {
					mapV2.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
							Double.valueOf(object.getLatitude()), Double
									.valueOf(object.getLongitude()))));
					isMoveToEvent = true;
				} else if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback) {
					if (mServerType == ProductInfo.ServerType.CMS
							&& GMap.getElement().getSourceId() != null) {
						if (DataManager.getInstance().getSource(
								GMap.getElement().getSourceId()) != null) {
							Element.StructType type = object.getStructType();
							
							// In CMS playback the layer is switched before the position check, so
							// the element's layer is shown even when no position is found.
							if (mapLayer != 0
									&& (type == Element.StructType.Source || type == Element.StructType.View)) {
								changeMapLayer();
							} else if (mapLayer != 1
									&& (type != Element.StructType.Source && type != Element.StructType.View)) {
								currentSourceId = GMap.getElement().getSourceId();
								changeMapLayer();
							}
							
							if (checkAddDevice.get(id) != null
									&& GMap.getMarker("DefaultTarget") != null) {
								if (object.getGPSEnable()
										&& object.getLatitude() != null
										&& object.getLongitude() != null) {
									mapV2.moveCamera(CameraUpdateFactory
											.newLatLng(new LatLng(Double.valueOf(object.getLatitude()),
													Double.valueOf(object.getLongitude()))));
									isMoveToEvent = true;
								} 
							} 
						}
					} else {
						
						if (object.getStructType() == Element.StructType.View || mServerType != ProductInfo.ServerType.CMS) {
							if (object.getLatitude() != null && object.getLongitude() != null && object.getGPSEnable()) {
								mapV2.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
										Double.valueOf(object.getLatitude()),
										Double.valueOf(object.getLongitude()))));
								isMoveToEvent = true;
							}
						}
					}
				}
			}
			
			// After a successful move on CMS the map changes to the element's layer: sources and
			// views on 0, anything else on 1 with its source id.
			if(isMoveToEvent){
				if(mServerType == ProductInfo.ServerType.CMS){
					Element.StructType type = object.getStructType();
					
					if(mapLayer != 0 && (type == Element.StructType.Source||type == Element.StructType.View)){
						changeMapLayer();
					}else if(mapLayer != 1 && (type != Element.StructType.Source && type != Element.StructType.View)){
						currentSourceId = GMap.getElement().getSourceId();
						changeMapLayer();	
					}
				}
			}else{
				showToastLong(getString(R.string.gps_not_found));
			}
			
		}
	}

	@Override
	public void onFinalDateTime(String date, String time) {
		long timeToLong = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		try {
			timeToLong = sdf.parse(date + " " + time).getTime();
		} catch (ParseException e) {
			// an unparsable date falls back to time 0
		}
		playbackTool.setCurrentTime(timeToLong);

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Keeps the latest reading of each sensor and computes the azimuth from both. Math.toDegrees
	 * gives -180 to 180, which is moved into 0 to 360: -90 becomes 270.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelerometerValues = event.values.clone();
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticValues = event.values.clone();
		}

		float[] R = new float[9];
		float[] values = new float[3];

		SensorManager.getRotationMatrix(R, null, accelerometerValues,
				magneticValues);
		SensorManager.getOrientation(R, values);
		mCurrentBearing = (float) Math.toDegrees(values[0]);

		if (mCurrentBearing < 0) {
			mCurrentBearing = 360 + mCurrentBearing;
		}

		// In Follow mode the camera keeps its target and zoom and takes the heading as bearing, at
		// most once every 3000 ms.
		if (mapV2 != null && followCompass) {

			if (System.currentTimeMillis() - lastAdjustBearingTime > 3000) {
				CameraPosition pos = new CameraPosition.Builder()
						.target(mapV2.getCameraPosition().target)
						.zoom(mapV2.getCameraPosition().zoom)
						.bearing(mCurrentBearing).build();
				mapV2.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
				lastAdjustBearingTime = System.currentTimeMillis();
			}

		}
	}

	@Override
	public void onMapRotate() {
		if (CompassMode.getStatus(compassModeIndex) != CompassMode.Manual) {
			compassModeIndex = CompassMode.Manual.ordinal();
			compass.setBackgroundResource(R.drawable.map_button_direction_2x);
			followCompass = false;
		} else if (CompassMode.getStatus(compassModeIndex) == CompassMode.Manual) {
			// 地圖旋轉 _ 指南針方向調整
			float compassDegree = -mapV2.getCameraPosition().bearing;
			if (Math.abs(compassDegree - lastRotateDegree) > 1) {
				RotateAnimation mAnimation = new RotateAnimation(lastRotateDegree,
						compassDegree, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				mAnimation.setFillAfter(true);
				compass.startAnimation(mAnimation);
				lastRotateDegree = compassDegree;
			}
		}

	}

	@Override
	public void onMapMove() {
		if (googleMapMode == GoogleMapMode.Tracking) {
			isMove = true;
			reTracking.setEnabled(true);
		}
	}
	
	@Override
	public void onDialogFragmentReturnListener(String fragmentTag, Intent data) {
		if(fragmentTag.equals(DialogFragmentManager.FragmentType.TvWallList.name())){
			cancelLoading();
		}
	}

	/**
	 * The overlay disables gestures, route duration, compass, default view and retracking; hiding
	 * it re-enables them, except retracking stays disabled while tracking without a user move. It
	 * needs the map to exist.
	 */
	private void showNoGPSavailable(boolean isNoGPS) {
		if (isNoGPS) {
			noGPSavailable.setVisibility(View.VISIBLE);
			mapV2.getUiSettings().setAllGesturesEnabled(false);
			routeDuration.setEnabled(false);
			compass.setEnabled(false);
			defaultView.setEnabled(false);

			if (reTrackingFrame.getVisibility() == View.VISIBLE) {
				reTracking.setEnabled(false);
			}

		} else {
			noGPSavailable.setVisibility(View.GONE);
			mapV2.getUiSettings().setAllGesturesEnabled(true);
			routeDuration.setEnabled(true);
			compass.setEnabled(true);
			defaultView.setEnabled(true);

			if (reTrackingFrame.getVisibility() == View.VISIBLE) {
				if (googleMapMode == GoogleMapMode.Tracking && isMove == false) {
					reTracking.setEnabled(false);
				} else {
					reTracking.setEnabled(true);
				}
			}

		}
	}

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) || (event.getAction() == KeyEvent.KEYCODE_BACK)) {
			if (searchView.isShown()) {
				searchView.dismiss();
				return true;
			} else if (mapLayer == 1 && !isInitToDeviceLayer) {
				changeMapLayer();

				if (googleMapMode == GoogleMapMode.Tracking) {
					acti.data.struct.GoogleMap lastMap = DataManager.getInstance().getMapOnViewConfig().get(currenTrackKey);

					if (currenTrackKey != null && !currenTrackKey.equals("")) {
						lastTrackKey = currenTrackKey;
					}
					currenTrackKey = "";
					googleMapMode = GoogleMapMode.Free;
					isMove = false;
					exitTrackPolyLineSetting();

					if (lastMap != null) {
						filter(false, lastMap, false);

						if (!lastMap.getIsShowTracking()) {
							removeRoute(lastMap.getKey());
							lastMap.clearSourceTrackList();
						}
					}

					if (trackSourceEvent != null) {
						trackSourceEvent.clear();
						trackSourceEvent = null;
					}

					if (showRoteMap != null && lastMap != null) {
						Iterator<?> itr = showRoteMap.keySet().iterator();

						for (; itr.hasNext();) {
							String key = (String) itr.next();

							if (!key.equals(lastMap.getKey())) {
								acti.data.struct.GoogleMap temp = DataManager.getInstance().getMapOnViewConfig().get(key);

								if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
									if (temp.getIsShowTracking()) {
										long lastTime = System.currentTimeMillis();
										temp.setFirstSearchTime(lastTime);
										sourceGPSParser(temp,String.valueOf(lastTime), routDurationTimeList[0]);
									}
								}
							}
						}
					}
					
					setParameter();
				}

				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns the first item with the given id, or null when the list has none.
	 */
	@SuppressWarnings("unused")
	private GlobalItem getGlobalItemData(ArrayList<GlobalItem> data, int itemId) {
		GlobalItem item = null;

		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).itemId == itemId) {
				item = data.get(i);
				break;
			}
		}
		return item;

	}

	
	/**
	 * Switches between the view layer (mapLayer 0) and the device layer of the
	 * current source (mapLayer 1).
	 * */
	private void changeMapLayer() {
		// The old layer's markers are removed from every current key before the key list changes.
		for (int i = 0; i < dataList.size(); i++) {

			acti.data.struct.GoogleMap temp = DataManager.getInstance().getMapOnViewConfig().get(dataList.get(i));
			if(temp.getMarker("DefaultTarget") != null){
				temp.getMarker("DefaultTarget").remove();
			}
			temp.removeAllMarker();

		}

		// Layer 1 returns to layer 0; otherwise layer 1 opens for currentSourceId, which callers
		// set before calling.
		if (mapLayer == 1) {
			mapLayer = 0;
			currentSourceId = "";
			isInitToDeviceLayer = false;
			dataList = mDeviceHasGPSDBHelper.getDataFromTable_Source_View();
			title.setText(viewData.getName());
			
			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
				searchView.setTitle(viewData.getName());
			}
			
			backToSourceframe.setVisibility(View.GONE);
			filterDialog2.setViewFrameVisibility(View.VISIBLE);
		
			compassFrame.setVisibility(View.VISIBLE);
			
		} else {
			mapLayer = 1;
			dataList = mDeviceHasGPSDBHelper.getDataFromTable_Source_AllDevice(currentSourceId);
			Source source = DataManager.getInstance().getSource(currentSourceId);
			title.setText(source.getId() + " " + source.getName());
			
			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
				searchView.setTitle(source.getId() + " " + source.getName());
			}
			
			backToSourceframe.setVisibility(View.VISIBLE);
			filterDialog2.setViewFrameVisibility(View.GONE);
						
			// On a short landscape screen the compass is hidden when every other side button
			// shows: below 260 dp in live or 360 dp in playback.
			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
				
				if(((DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live && screenHeight < JUtil.dip2px(GoogleMapOnView.this, 260)) || 
					(DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback && screenHeight < JUtil.dip2px(GoogleMapOnView.this, 360))) &&
					backToSourceframe.getVisibility() == View.VISIBLE && reTrackingFrame.getVisibility()== View.VISIBLE && defaultViewFrame.getVisibility()== View.VISIBLE &&
					compassFrame.getVisibility()== View.VISIBLE){
					compassFrame.setVisibility(View.GONE);
					
				}else{
					compassFrame.setVisibility(View.VISIBLE);
				}
			}else{
				compassFrame.setVisibility(View.VISIBLE);
			}
			
		}

		// Markers of the new layer are drawn with redraw forced and info windows enabled.
		filter(true, true);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		closePopWindow(DetailViewContent.ButtonType.None);
		return false;
	}

	/**
	 * Lock and unlock requests from the playback tool are not acted on, and getLockUIStatus
	 * reports unlocked.
	 */
	@Override
	public void LockUI(int LockStatus) {
		
	}

	@Override
	public void UnLockUI() {
		
	}

	@Override
	public boolean getLockUIStatus() {
		return false;
	}

	/**
	 * Applies queued map updates on the thread that created it in initShow; handleMessage is
	 * synchronized, so messages are handled one at a time.
	 */
	public class MyHandler extends Handler {

		/**
		 * Picks the icon for a key's event state: keys with an info window use regular events,
		 * others use regular or notify events, and those lose their window when no notify events
		 * remain.
		 */
		private void updateTargetEventStatus(acti.data.struct.GoogleMap map){

			if (map.getHasInfoWindow()) {
				if (map.getEventListSize() == 0) {
					updateMarker(map, false, false);
				} else {
					updateMarker(map, true, map.hasDeniedEvent());
				}
			} else {
				if (map.getEventListSize() == 0 && map.getNotifyEventListSize() == 0) {
					updateMarker(map, false, false);
				} else {
					updateMarker(map, true, map.hasDeniedEvent());
				}
				if (map.getNotifyEventListSize() == 0) {
					map.removeInfowWindow();
				}
			}
		}

		@Override
		public synchronized void handleMessage(Message msg) {
			switch (msg.what) {
			// Refreshes a key's icon after its status or events changed, when its marker exists.
			case UpdateTargetEventStatus: {
				// For event mark color change

				String MGPS = msg.getData().getString("key");
				acti.data.struct.GoogleMap map = DataManager.getInstance()
						.getMapOnViewConfig().get(MGPS);

				if (map != null) {

					if (map.getMarker("DefaultTarget") != null) {

						updateTargetEventStatus(map);
					}
				}

			}
				break;

			// The key's temporary position must already be set. The first position draws a marker
			// when the key fits the layer; later ones refresh the icon, move all its markers and
			// move its entry between same-GPS lists. The camera and route then follow it.
			case GPSChange: {
				// GPS is moving

				String key = msg.getData().getString("key");

				acti.data.struct.GoogleMap map = DataManager.getInstance()
						.getMapOnViewConfig().get(key);

				if (map != null) {

					if (map.getMarker("DefaultTarget") == null) { // first
						// time
						// do

						map.setStatus("");
						if (mapLayer == 0
								&& map.getElement().getStructType() == Element.StructType.Source) {
							addMarker(map);
						} else if (mapLayer == 1
								&& map.getElement().getStructType() != Element.StructType.Source) {
							if (map.getElement().getSourceId() != null
									&& map.getElement().getSourceId()
									.equals(currentSourceId)) {
								addMarker(map);
							}
						}
					} else { // after init

						if (map.getMarker("DefaultTarget") != null) {

							updateTargetEventStatus(map);
						}

						map.setAllMarkerGPSChange(map.getTempLatLng());

						// old gps
						if (autoGPSList.get(key) != null) {

							ArrayList<String> list = DataManager.getInstance()
									.getSameGPSList(autoGPSList.get(key));
							if (list != null) {
								int size = list.size();
								for (int i = size - 1; i >= 0; i--) {
									if (list.get(i).equals(key)) {
										list.remove(i);
										break;
									}
								}
							}

							autoGPSList.put(key, map.getTempLatLng()); // remove
							// old
							// gps
						} else {

							autoGPSList.put(key, map.getTempLatLng());
						}
					}

					// new gps
					ArrayList<String> list = DataManager.getInstance()
							.getSameGPSList(map.getTempLatLng());

					if (list == null) {
						list = new ArrayList<String>();
					}

					// The key is added to the list for its new position and the list is stored
					// again.
					list.add(key);

					DataManager.getInstance().putSameGPSList(
							map.getTempLatLng(), list);
					// follow mode

					if (googleMapMode == GoogleMapMode.Tracking) {

						if (currenTrackKey != null
								&& currenTrackKey.equals(map.getKey())) {

							// The tracked key moves the camera unless the user moved the map, and
							// its route gets a new point.
							if (!isMove && map.getTempLatLng() != null) {
								mapV2.moveCamera(CameraUpdateFactory
										.newLatLng(map.getTempLatLng()));
							}

							changeTrackPolyLine(map);
						}

					} else {
						// multi tracking mode

						if (map.getIsShowTracking()) {
							if (mServerType == ProductInfo.ServerType.CMS) {
								// && binds tighter than ||, so a Source on layer 0 passes without
								// a source check, while layer-1 elements must belong to the
								// current source.
								if ((mapLayer == 0 && map.getElement()
										.getStructType() == Element.StructType.Source)
										|| (mapLayer == 1
										&& map.getElement()
										.getStructType() != Element.StructType.Source && map
										.getElement().getSourceId() != null)
										&& (map.getElement().getSourceId()
										.equals(currentSourceId))) {
									changeTrackPolyLine(map);
								}

							} else {
								changeTrackPolyLine(map);
							}
						}

					}
				}
			}
				break;
			// Registers a new key at its temporary or configured position. Keys other than Devices
			// are also stored in the database and dataList. A Device gets a marker only with
			// permission for the mode, its filter on, and on CMS layer 1 of its own source; other
			// types are drawn directly.
			case AddTarget: {
				// For initialization

				String key = msg.getData().getString("key");
				acti.data.struct.GoogleMap map = DataManager.getInstance()
						.getMapOnViewConfig().get(key);

				if (map != null) {

					if (map.getElement().getStructType() != Element.StructType.Device) {
						mDeviceHasGPSDBHelper.addDataToTable(map.getElement(),
								key);
					}

					LatLng latLng = null;

					if (map.getTempLatLng() != null) {
						latLng = map.getTempLatLng();

					} else {

						latLng = new LatLng(
								Double.valueOf(map.getElement().getLatitude()),
								Double.valueOf(map.getElement().getLongitude()));

					}

					ArrayList<String> list = DataManager.getInstance()
							.getSameGPSList(latLng);

					if (list == null) {
						list = new ArrayList<String>();
					}

					list.add(key);

					if (map.getElement().getStructType() != Element.StructType.Device) {
						dataList.add(key);
					}
					DataManager.getInstance().putSameGPSList(latLng, list);

					if (map.getElement().getStructType() == Element.StructType.Device) {

						Device device = DataManager.getInstance()
								.getDevice(map.getElement().getId());

						if (device != null) {

							boolean isRegister = false;
							if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
								isRegister = device.getDevicePermission()
										.getLive();
							} else {
								isRegister = device.getDevicePermission()
										.getPlayback();
							}

							if (isRegister) {
								if (mServerType == ProductInfo.ServerType.CMS) {
									if (isEventCheck[0] && mapLayer == 1
											&& map.getElement()
											.getStructType() != Element.StructType.Source
											&& map.getElement().getSourceId() != null
											&& map.getElement().getSourceId()
											.equals(currentSourceId)) {
										// Only show marker on filter map

										addMarker(map);
									}
								} else {
									// server

									if (isEventCheck[0]) {
										addMarker(map);
									}
								}
							}
						}
					} else {

						addMarker(map);
					}

				}
			}
				break;
			// Handles an element losing GPS: its markers go and its key leaves the same-GPS list.
			// Keys other than Devices are also removed from the config, the database and dataList,
			// but only when a position was known.
			case RemoveTarget: {
				// For non GPS.

				String key = msg.getData().getString("key");

				acti.data.struct.GoogleMap map = DataManager.getInstance()
						.getMapOnViewConfig().get(key);
				if (map != null) {

					map.removeAllMarker();

					LatLng latLng = null;

					if (map.getTempLatLng() != null) {

						latLng = map.getTempLatLng();

					} else if (map.getElement() != null) {
						if (map.getElement().getLatitude() != null
								&& map.getElement().getLongitude() != null) {
							latLng = new LatLng(Double.valueOf(map
									.getElement().getLatitude()), Double
									.valueOf(map.getElement().getLongitude()));
						}
					}

					if (latLng != null) {

						ArrayList<String> list = DataManager.getInstance()
								.getSameGPSList(latLng);

						if (list != null) {
							int size = list.size();

							for (int i = size - 1; i >= 0; i--) {
								if (list.get(i).equals(key)) {
									list.remove(i);
									break;
								}
							}

							DataManager.getInstance().putSameGPSList(latLng,
									list);

						}

						map.setTempLatLng(null);

						if (map.getElement().getStructType() != Element.StructType.Device) {
							// delete key
							DataManager.getInstance().getMapOnViewConfig()
									.remove(key);
							mDeviceHasGPSDBHelper.deleteDataFromTable(key);
							dataList.remove(key);
						}
					}
				}
			}
				break;
			// The playback time label shows date, time and milliseconds.
			case Update_Event_Time: {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss SSS");
				frameTimeText
						.setText(sdf.format((new Date(eventTime)).getTime()));
			}

			break;
			case Draw_tracking: {
				Bundle bundle = msg.getData();
				ArrayList logList = (ArrayList) bundle
						.getSerializable("sourceGPSList");
				String _key = bundle.getString("key");

				// The serialized point list and key come from Draw_tracking.
				drawRouteLine(logList, _key);
			}

			break;
			// Removes one key's markers, status, temporary position and route; a Device key also
			// leaves dataList.
			case RemoveMarker: {

				String key = msg.getData().getString("key");
				acti.data.struct.GoogleMap map = DataManager.getInstance()
						.getMapOnViewConfig().get(key);
				if (map != null) {
					map.removeAllMarker();

					// For the map status change
					map.setStatus("");
					map.setTempLatLng(null);

					removeRoute(key);

					if (map.getElement().getStructType() == Element.StructType.Device) {

						for (int i = 0; i < dataList.size(); i++) {
							if (dataList.get(i).equals(key)) {

								dataList.remove(i);
								break;
							}
						}
					}
				}
			}
				break;
			case Disconnection: {
				// A lost connection clears every key's event state and temporary positions.
				removeAllMarkerStatus();
			}
				break;
			case SendToTVWall_Failed: {

				// Ends the loading started for the TV wall request and reports the failure.
				cancelLoading();
				handleError(
						getResources().getString(
								R.string.unable_to_retrieve_tv_wall_list), null);
			}
				break;
			case No_GPS_Available: {
				Bundle b = msg.getData();
				boolean isShow = b.getBoolean("isShow");
				showNoGPSavailable(isShow);
			}
				break;
			// Runs filter for one key with info windows enabled, so type, layer and permission
			// rules decide whether it gets a marker.
			case Add_Marker: {
				Bundle data = msg.getData();
				if (data.get("googlemapKey") != null) {
					acti.data.struct.GoogleMap gmap = DataManager.getInstance()
							.getMapOnViewConfig().get(data.get("googlemapKey"));
					filter(false, gmap, true);
				}
			}
				break;
			// Opens the TV wall list with the data built in onFinished.
			case CreateDialogFragment:
				Bundle bundle = msg.getData();
				DialogFragmentManager.getInstance().showDialogFragment(getFragmentManager(), DialogFragmentManager.FragmentType.TvWallList, bundle);
				break;

			case UpdateFilterDialog:
				// Runs after the filter dialog was shown, since the message is handled on a later
				// pass of the queue.
				if (filterDialog2 != null) {
					filterDialog2.update();
				}
				break;
			}
		}
	}
}
