/*
 * Plots three levels of content on a Google map: saved sites (mapPage 1), the sources and views of
 * the logged-in site (page 2), and the devices, I/O items, doors and POS terminals of one overview
 * (page 3). checkMapPage rebuilds the menu, title and markers for each page. Missing site
 * coordinates are fetched one request at a time through xmlHandler, and the answers come back in
 * onFinished, which writes them to the site database. On pages 2 and 3, messageHandler feeds
 * event-stream lines to getMessage, which fills the concurrent event maps, and a CheckIconTimeOut
 * thread expires timed entries after 10 seconds. Every marker change is posted to MyHandler, which
 * runs it on the UI thread; onPause saves the page, event maps and search in the intent and shared
 * preferences for onCreate, initView and onMapReady to restore.
 */
package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallSettingPlace;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DI;
import acti.data.struct.DO;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Door;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.POS;
import acti.data.struct.Park;
import acti.data.struct.ProductInfo;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.Reader;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.data.struct.UserDefinedItem;
import acti.data.struct.VideoServer;
import acti.mobile.client.channel.preview.Overview;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.detail.view.GoogleMapOnView;
import acti.mobile.client.detail.view.MapLiveView;
import acti.mobile.client.detail.view.SubItemDetailView;
import acti.mobile.client.notification.ActivityDispatcher;
import acti.mobile.client.notification.NotificationHandler;
import acti.mobile.client.notification.NotificationSend;
import acti.mobile.client.search.SearchResult;
import acti.mobile.client.site.DeviceConnectionHandler;
import acti.mobile.client.site.LoginConnection;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.mobile.client.site.SiteEdit;
import acti.mobile.client.tvwallmapper.TvWallLayoutSelect;
import acti.mobile.client.tvwallmapper.TvWallList;
import acti.mobile.client.tvwallmapper.TvWallScreenSelect;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.MapFilterDialog;
import acti.tool.view.MapFilterFragmentDialog;
import acti.xml.action.DeviceLocationAction;
import acti.xml.action.MessageAction;
import acti.xml.action.ServerLocationAction;
import acti.xml.action.TVWallSettingAction;
import acti.xml.action.XmlHandler;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zendeza.data.MapIcon;
import com.zendeza.data.UrlManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

/**
 * Activity showing sites, devices, I/O points and POS terminals as markers on a Google map (v2).
 * When paused, it stores its state in its own intent and in shared preferences.
 * <p>
 * The map of Google Map
 * There are three map pages.
 * One is show site information.
 * One is show device information in site.
 * One is show overview information.
 * <p>
 * Map screen that turns the server's line-by-line XML event stream into per-source state maps and
 * posts updates through sendMessage; mapPage selects which events are read.
 * <p>
 * <p/>
 * GoogleMap Page 
 * <p>
 * PermissionsDispatcher reads this annotation to generate the permission-request helper for the
 * activity.
 */
@RuntimePermissions
public class G_Map extends JActivity implements View.OnClickListener,OnActionFinishedListener,GoogleMap.OnMarkerClickListener,OnActionItemClickListener,AdapterView.OnItemClickListener,View.OnTouchListener,View.OnKeyListener,TextWatcher,GlobalMenuListListener,GoogleMap.OnMyLocationChangeListener,NotificationSendedListener, OnMapReadyCallback,DialogFragmentReturnListener  {

	// variable for google map (v2)
	/**
	 * For google map.
	 */
	//map
	private GoogleMap mapV2;
	// message handler
	/**
	 * Handler of the device location action.
	 */
	private XmlHandler xmlHandler;
	// message handler
	/**
	 * Handler of the message action.
	 */
	private XmlHandler messageHandler;
	/**
	 * Extras of the launching intent, read in onCreate to choose the page. It is cleared when the
	 * user steps back a page, by BackBtn or the back key, and in onPause when Play services are
	 * present, so old values are not read again later.
	 */
	private Bundle bundle;
	/**
	 * Used only to test whether the GPS or network location provider is enabled before the
	 * my-location button moves the camera; with both off a settings dialog is shown instead.
	 */
	private LocationManager locationManager;
	/* 緯經度 */
	private Double lat, lng;
	/**
	 * Last own position reported by onMyLocationChange. The my-location button animates the camera
	 * here, and it does so only after ismyplace has been set by a first fix.
	 */
	private LatLng latLng;
	/**
	 * Anchor view for the global menu popup. A click on it shows the menu when hidden and
	 * dismisses it when shown; any other click dismisses it.
	 */
	private ImageView menu;
	// search UI
	/**
	 * The search term.
	 */
	private EditText searchAutoComplete;
	/**
	 * The result of searching.
	 */
	private ListView searchDropDownList;
	/**
	 * The view of search bar at menu.
	 */
	private RelativeLayout dropDownLaout;
	/**
	 * Clear icon drawn at the right end of the search field. onTouch treats a tap whose x lies
	 * within this drawable's intrinsic width of the right padding as a tap on the icon, which is
	 * why its bounds are set once in initView.
	 */
	private Drawable clear;
	// keyboard manage to close or open
	private InputMethodManager keyboardManager;
	/**
	 * Message codes dispatched by MyHandler.handleMessage. Every value must differ from the others
	 * and from the literal cases 400 and 401 handled there, or two meanings would share one switch
	 * branch; NetworkDIOFilter, for one, sits at 30 out of sequence.
	 */
	private final int SettingError = 0;
	private final int Search_not_found = 1;
	private final int ChangeToLiveView = 2;
	private final int GetMapData = 3;
	private final int DropDownList = 4;
	private final int Re_Mark_Site_On_Map = 5;
	private final int closeKeyboard = 6;
    private final int DeviceConnectedFail = 7;
    private final int NetworkDIOFilter = 30;
    private final int NetworkDIOPress = 8;
    private final int ParkPress = 9;
    private final int ChangePosition = 10;
	private final int ChangeSearchText = 11;
	private final int SearchMarkerSet = 12;
	private final int ClearnSearch = 13;
    private final int GetSiteToMap = 14;
    private final int DrawMark = 15;
    private final int cancelLoding = 16;
    private final int getNextSiteLocation = 17;
    private final int AccessPress = 18;
    private final int PressRemovie = 19;
    private final int DevcieEvent = 20;
    private final int DevcieEventRemovie = 21;
    private final int DevciechangeIcon = 22;
    private final int SourceEventChange = 23;
    private final int AllNetworkEventChange = 24;
    private final int ServerMarkerChange = 25;
    private final int NotifiyMsg = 26;
    private final int POSEventChange = 27;
    private final int ParkTimeOutPress = 28;
    private final int SendToTVWall_Failed = 29;
    private final int CreateDialogFragment = 31;
    /**
     * These two equal the numbers the code writes into a site's coordinates: onFinished stores 404
     * in both after a failed location lookup, and getSiteToMap treats 410 in both as a site still
     * without GPS data.
     */
    private final int Error_Location = 404;
    private final int Never_updata_Location = 410;
    // Share preference for UI state
    /**
     * Stored search and map state.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Title-bar back arrow, hidden on page 1 because there is no lower page to return to, and
     * shown on pages 2 and 3.
     */
    private ImageView BackBtn;
    private TextView ManagerTitle;
    /**
     * Shown while the search view is closed and hidden while it is open, as CloseSearchView
     * switches it together with the search views.
     */
    private Button myLocationBut;
    /**
     * The view of drop down search bar.
     */
    private View search_view, search_view_bg, search_toolbar_bg;
    /**
     * Can do Menu action in map.
     */
    /**
     * Whether the detail view was opened from the map.
     */
    /**
     * Set when the activity finishes.
     */
    private boolean firstIn = false, canAction, isToLiveView = false, isAccessEvent, isGPSParser = false, isFinish = false, getNoGPSData = false,isNotification = false,isNotifyMarkerTag,isMyNotification;
    /**
     * Monitor for the ChangePosition and GetSiteToMap handler cases, so a source move and a site
     * rebuild never run interleaved. It is created in initView rather than at its declaration.
     */
    private Object GPSLock;
    /**
     * Guards the test and clear of canAction for the global menu's List item, so one tap changes
     * mode once even when taps arrive before the flag has been cleared.
     */
    private Object canActionLock = new Object();
    /* 水滴尖端位置距離地面多少 */
    private double anchor;
    /**
     * record on which map to show.
     */
    private int siteToMapPage = 0,mapPage,progressUpdateNum = 0,UpdateNum = 0,num = 0;
	/* 所有點位的集合 */
	private ArrayList<MarkerData> searchList = new ArrayList<>();
	/* Listview上的資料 */
	private List<HashMap<String, Object>> data = new ArrayList<>();

	LatLng searchNode, center;
    /**
     * App version text shown in the dialog opened by the global menu's Version item.
     */
    private String versionName;

	/**
	 * Non-fragment filter dialog opened by the NetworkDIOFilter message; it reports its apply and
	 * back buttons through FilterListener2.
	 */
	private MapFilterDialog mapFilterDialog;
    /**
     * To record Marker list with the same GPS.
     */
    private HashMap<LatLng, ArrayList<MarkerData>> sameGPSGroup = new HashMap<>();
    /* 所有設備的名字與ID映對表 */
    private HashMap<String,String> deviceMap = new HashMap<>();
    /**
     * Filter flags as the dialog last set them. The code reads index 0 for devices, 1 for
     * NetworkDIO with its DI and DO items, 2 for park devices and stations, 5 for doors and
     * readers and 6 for POS, while 3 and 4 are the server and device site types of page 1.
     * getOverViewToMap and the press cases of MyHandler read this array.
     */
    private boolean[] initFilter = {true,true,true,true,true,true,true};
    /**
     * Filter flags last applied to the map. The filter listeners compare the dialog's result
     * against it so nothing is redrawn when the choice did not change, and reMarkSiteOnMap reads
     * indexes 3 and 4 from it.
     */
    private boolean[] newFilter = {true,true,true,true,true,true,true};
	/**
	 * Cleared each time page 1 is built.
	 */
	private ArrayList<MarkerData> saveMark = new ArrayList<>();

    /**
     * Connection to the selected site.
     */
    private LoginConnection loginConn;
    /**
     * Static, so one instance is created for the whole process and shared by every instance of
     * this activity; each onCreate points it at the newest activity through setBaseView.
     */
    private static DeviceConnectionHandler mDeviceConnectionHandler = null;
    /**
     * Database object to get and send data to sqlite.
     */
    private SiteDBHelper helper;
    /**
     * Monitor object for changeEventlist, created on the first call to it.
     */
    private Object cEventList;
    /**
     * The item can display when click item on map or overview.
     */
    private SingleDialog singleDialog,overViewDialog;
    /**
     * Filter fragment found by the tag map_dialog. After recreation onCreate looks it up again and
     * reattaches its listener, data and page, since those live only in fields of this activity.
     */
    private MapFilterFragmentDialog dialog;
    /**
     * device event for real-time refresh.
     */
    /**
     * Active event ids per key. An empty or absent list means no active events.
     */
    //icon
    private ConcurrentHashMap<String, ArrayList<String>> devcieEvent = new ConcurrentHashMap<>();
    /**
     * device event for real-time refresh.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> networkEvent = new ConcurrentHashMap<>();
    /**
     * device event for real-time refresh.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> parkEvent = new ConcurrentHashMap<>();
    /**
     * device event time out for real-time refresh.
     */
    private ConcurrentHashMap<String, TimeOutMsg> posEvent = new ConcurrentHashMap<>();
    /**
     * device event time out for real-time refresh.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> parkTimeOutEvent = new ConcurrentHashMap<>();
    /**
     * device event time out for real-time refresh.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> accessEvent = new ConcurrentHashMap<>();
    /**
     * Pending notifications, keyed first by notify type, such as Notify, Camera, Source or
     * ExtendedDevice, and then by notify id, each with the time it arrived. getMessage adds
     * entries at a notification's closing Event line and CheckIconTimeOut undoes them after 10
     * seconds.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> notifacationEvent = new ConcurrentHashMap<>();
    /**
     * Events that end on their own: per device key, the AccessControl, VideoAnalytic and
     * RFIDDetection event ids with the time they were seen. CheckIconTimeOut passes each entry
     * older than 10 seconds to changeEventlist with off.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> deviceTimeOutEvent = new ConcurrentHashMap<>();
    /**
     * Extended device elements.
     */
    private HashMap<String, Element> ExtendedDeviceHashMap = new HashMap<>();
    /**
     * Device elements.
     */
    private HashMap<String, Element> DeviceHashMap = new HashMap<>();
    /**
     * Markers of devices.
     */
    private HashMap<String, Marker> deviceMarker = new HashMap<>();
    /**
     * Markers of extended devices.
     */
    private HashMap<String, Marker> ExtendedMarker = new HashMap<>();
    /**
     * Keyed like ExtendedDeviceHashMap; an entry and its marker on the map are always removed
     * together.
     */
    //for press
    private HashMap<String, Marker> pressMarker = new HashMap<>();
    /**
     * Page 2 markers of sources, keyed by source id, and of views, keyed by view_ plus the view
     * id.
     */
    private HashMap<String, Marker> SourceMarker = new HashMap<>();
    /**
     * Last PositionState applied per source, so changeSourcePosition rebuilds a source icon only
     * when the state actually changes.
     */
    private HashMap<String, String> SourcePositionState = new HashMap<>();
    /**
     * Markers of POS.
     */
    private HashMap<String, Marker> POSMarker = new HashMap<>();
    /**
     * Markers placed for Notify notifications that carry coordinates, keyed by notify id;
     * CheckIconTimeOut removes them through a runnable posted to the UI thread.
     */
    private HashMap<String, Marker> NotifiyMarker = new HashMap<>();
    /**
     * Last event per source id on page 2, plus the key server for the logged-in site itself.
     * drawSourceEvent compares a new event against it, and it is cleared whenever a page other
     * than 2 is built.
     */
    private HashMap<String, String> SourceEvent = new HashMap<>();
    /**
     * Notification id to the item suffix it matched, such as input plus a port, station plus an
     * id, NetworkDIO or Park, so the timeout thread can write the matching notify_ entry back with
     * 102.
     */
    private HashMap<String, String> notifyEvent = new HashMap<>();
    /**
     * Source ids whose page 3 markers currently show NetworkLoss; AllNetworkEventChange uses it to
     * apply a loss once per source and to restore icons only after a loss was applied.
     */
    private ConcurrentHashMap<String, String> networkLossMarker = new ConcurrentHashMap<>();
    /**
     * Page 2 marker name, the source id and name or the view name, to its current position;
     * changeSourcePosition uses it to find the sameGPSGroup list the marker sits in before moving
     * it.
     */
    private HashMap<String, LatLng> SourcePositionData = new HashMap<>();
    /**
     * Show record status.
     */
    private HashMap<String, Boolean> recordStatus = new HashMap<>();
    /**
     * show video loss icon.
     */
    private HashMap<String, Boolean> VideoLoss = new HashMap<>();
    /**
     * Ports reported off by VideoStatus events, keyed by device key, _p and the port; a device
     * stays in video loss while any key for it remains here.
     */
    private HashMap<String, Boolean> checkVideoLoss = new HashMap<>();
    /**
     * Listener for a button-style filter dialog; it applies the filter or reverts it through
     * initFilter and newFilter.
     */
    private FilterListener filterListener;
    /**
     * Listener for the filter fragment and for MapFilterDialog; onCreate reattaches it to a
     * restored fragment.
     */
    private FilterListener2 filterListener2;
    /**
     * Show all sites or show by filter.
     */
    //filter
    private boolean isSiteFilterEnable[];
    // Secondary module
    /**
     * The global menu list.
     */
    private GlobalMenuList mGlobalMenuList;
    /**
     * Count from the last filter result. The search view shows the drop-down list only while this
     * is above zero, and the delayed check in onTextChanged reads it as well.
     */
    private int filterResultSize = 0;
    /**
     * select site.
     */
    private SitesListData SLData;
    /**
     * Set by the first own-location fix; until then the my-location button does not move the
     * camera.
     */
    private boolean ismyplace = false;
    private ArrayList<UserDefinedItem> userDefinedList = new ArrayList<UserDefinedItem>();
    /**
     * The element of device and extendedDevice.
     */
    private ArrayList<Element> D_ElementList = new ArrayList<Element>();
    /* 鏡頭索引和它所對應的type */
    /**
     * The data type of each user defined item.
     */
    private HashMap<String, DataManager.Type> selectServer = new HashMap<>();

    /**
     * Handler for messages of the login connection.
     */
    public MyHandler handler;
    /**
     * Drop-down adapter, replaced by reflashSearchList each time the search list is rebuilt, so
     * its filter snapshot always matches the current page.
     */
    private MyAdapter Adapter;
    /**
     * True while lookups for sites without GPS data are pending. onFinished follows the no-GPS
     * path while it is set and the refresh path otherwise; getSiteToMap sets it for each such
     * site.
     */
    private boolean update = false;
    /**
     * Current login server type.
     */
    private ProductInfo.ServerType loginServerType;
    /**
     * State of the notification being read across event-stream lines: its source, type,
     * coordinates and id, filled by getMessage until the closing Event line.
     */
    private String notificationSrc,notifyType,notifyLat,notifyLng,notifyId,notityItemId;
    /**
     * Code and src of the last door event, kept for a following line that names its reader through
     * an Interface tag.
     */
    private String AccessMsgCode, AccessMsgSrc;
    /**
     * Search text read back from shared preferences by checkMapPage and put into the field by
     * message ChangeSearchText.
     */
    private String AutoCompleteText;
    /**
     * Position computed by gpsLineParser when a GPS event closes, before it is handed to the
     * handler.
     */
    private LatLng messagePosition;
    /**
     * Source id from the opening line of a GPS event; gpsLineParser reports a position only while
     * it is set and clears it after reporting.
     */
    private String messageSourceID;
    /**
     * Current selected device gps.
     */
    private LatLng currentDevice;
    // progress dilog for Update Server
    /**
     * show dialog message.
     */
    private ProgressDialog progressDialog;
    /**
     * Scratch views filled by convertViewToBitmap on every call.
     */
    private TextView iconName;
    /**
     * Last PositionState parsed from a GPS event, passed on in message ChangePosition.
     */
    private String PositionState;
    /* 圖示背景 */
    private ImageView tIcon, statusIcon;
    /**
     * Page 2 marker of the logged-in site. Its title is current with device data and lockCurrent
     * otherwise, which resetMarkerOnMap and ServerMarkerChange read back.
     */
    private Marker serverMark;
    /**
     * The google marker which show searched position.
     */
    private Marker searchMarker;
    /**
     * Type of the search marker, saved in onPause so the marker's icon can be restored after
     * recreation.
     */
    private String searchMarkerType;
    /**
     * The name of overview.
     */
    private String toOverviewTitle;
    /**
     * Number of location answers counted while firstIn is set.
     */
    private int firstInListNum = 0;
    /**
     * Iterators walked one key per request by getNextNoGPSData and getNextSiteLocation.
     */
    private Iterator<String> noGPSDataKeySet,siteDataKeySet;
    /**
     * Key of the site whose location request is outstanding. onFinished uses it to know which site
     * an answer belongs to, since the answer itself names no site.
     */
    private String noGPSDataKey,siteDataKey;

    /**
     * For google play service is available.
     */
    private boolean havePlayServices = false;
	/**
	 * Hemisphere strings of the GPS event being parsed, and its code or command. GPS events span
	 * several lines, so these persist between gpsLineParser calls.
	 */
	private String NorthOrSouth,EastOrWest,gpsCode,gpsCommand;
	/**
	 * Sites whose coordinates are both 410, built by getSiteToMap and walked by getNextNoGPSData.
	 */
	private HashMap<String, SitesListData> noGPSDataMap;
    /* 從後台取得的Sites資料 */
    /**
     * To record site list.
     */
    private HashMap<String, SitesListData> sitesDataMap;

    public G_Map(){
    }
	
	/**
	 * Forwards the permission result to the generated G_MapPermissionsDispatcher, which calls
	 * locationPermissionCheck once the location permissions have been granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		G_MapPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}
    
    /**
     * Wires the shared handler, the login connection and the device connection handler, picks the
     * page from the intent, and builds the views when Play services are present; the map content
     * itself waits for onMapReady.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.site_google_map);
        
        // Without a DataManager instance the data this screen reads is gone, so the app is
        // restarted and this activity finished.
        if ( DataManager.isInstanceNull() ) {
        	JUtil.restartApp(G_Map.this);
        	this.finish();
        } else {
        	//--------------------------Activity Manager Init----------------------------//
        	handler = new MyHandler();

            MapsInitializer.initialize(this);
        	// onPause stores the connection in the intent, so a recreated activity continues with
        	// the same one; only a first start creates a new one in map mode.
        	loginConn = (LoginConnection)getIntent().getSerializableExtra("LoginConnection");
        	if ( loginConn == null ) {
        		loginConn = new LoginConnection(LoginConnection.ActivityMode.Map);
        	}
        	loginConn.setHandler(handler);
            SiteDBHelper helper = new SiteDBHelper(this);
            DeviceHasGPSDBHelper dbHelper = new DeviceHasGPSDBHelper(this);
            loginConn.setDBHelper(helper,dbHelper);
            // set current activity to device listen to open device connection
            if ( mDeviceConnectionHandler == null) {
            	mDeviceConnectionHandler = new DeviceConnectionHandler(G_Map.this);
            }
        	mDeviceConnectionHandler.setBaseView(G_Map.this);
        	loginConn.setDeviceConnectionHandler(mDeviceConnectionHandler);

            //--------------------------Activity Manager End----------------------------//
        	
        	this.bundle = getIntent().getExtras();
            // A value of -1 is what onPause writes when leaving for a detail view; the page then
            // comes from BackMapView and is written back under changeGoogleMapView. Example:
            // pausing on page 3 for live view saves -1 and BackMapView 3, so mapPage becomes 3
            // here.
            siteToMapPage = this.bundle.getInt("changeGoogleMapView");
            if (this.bundle.getInt("changeGoogleMapView") == -1) {
                mapPage = this.bundle.getInt("BackMapView");
                changeGoogleMap = this.bundle.getInt("BackMapView");
                this.bundle.putInt("changeGoogleMapView", mapPage);
            } else {
                mapPage = this.bundle.getInt("changeGoogleMapView");
            }
            // isPlayServicesAvailable also sets havePlayServices. Without Play services initView
            // never runs, so only the title bar is set up, and onPause, onResume, onDestroy and
            // onFinish skip the work that needs those views.
            if (isPlayServicesAvailable()) {
                initView();

            } else {
                adjustTitleBar(mapPage);
            }
            versionName = JUtil.getVersionName(this);
        }

        // restore the filter dialog after the activity was recreated
        if (bundle != null) {
            // Here bundle is the saved-instance parameter, not the field. The fragment survives
            // recreation but its listener, data and page do not, so they are set again.
            dialog = (MapFilterFragmentDialog) getFragmentManager().findFragmentByTag("map_dialog");
            if (dialog != null) {
                if (this.filterListener2 == null) {
                    filterListener2 = new FilterListener2();
                }
                dialog.setfilterListener(filterListener2);
                dialog.setData(initFilter);
                dialog.setPage(String.valueOf(mapPage));
            }
        }
    }

    /**
     * Binds the views, restores the event maps that onPause saved as intent extras, each falling
     * back to an empty map, loads the saved sites, asks for the map asynchronously and copies the
     * stored site filter into both filter arrays.
     */
    public void initView() {
        BackBtn = (ImageView) findViewById(R.id.BackBtn);
        BackBtn.setOnClickListener(this);
        ManagerTitle = (TextView) findViewById(R.id.ManagerTitle);
        menu = (ImageView) findViewById(R.id.global_menu);
        menu.setOnClickListener(this);
        myLocationBut = (Button) findViewById(R.id.mylocation);
        myLocationBut.setOnClickListener(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        isSiteFilterEnable = DataManager.getInstance().getSiteFilter();

        // A fresh handler for location and TV wall requests; the event-stream handler is restored
        // instead, so a running stream survives a pause.
        xmlHandler = new XmlHandler();
        messageHandler = (XmlHandler) getIntent().getSerializableExtra("MsgHandler");
        if(messageHandler == null){
            messageHandler = new XmlHandler();
        }
        messageHandler.setListener(this);
        // Each map comes back from the extra onPause wrote, or starts empty when that extra is
        // absent.
        devcieEvent = (ConcurrentHashMap<String, ArrayList<String>>) getIntent().getSerializableExtra("devcieEvent");
        if(devcieEvent == null){
            devcieEvent = new ConcurrentHashMap<String, ArrayList<String>>();
        }
        networkEvent = (ConcurrentHashMap<String, ConcurrentHashMap<String, String>>) getIntent().getSerializableExtra("networkEvent");
        if(networkEvent == null){
            networkEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>();
        }
        parkEvent = (ConcurrentHashMap<String, ConcurrentHashMap<String, String>>) getIntent().getSerializableExtra("parkEvent");
        if(parkEvent == null){
            parkEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>();
        }
        parkTimeOutEvent = (ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>) getIntent().getSerializableExtra("parkTimeOutEvent");
        if(parkTimeOutEvent == null){
            parkTimeOutEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();
        }
        accessEvent = (ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>) getIntent().getSerializableExtra("accessEvent");
        if(accessEvent == null){
            accessEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();
        }
        notifacationEvent = (ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>) getIntent().getSerializableExtra("notifacationEvent");
        if(notifacationEvent == null){
            notifacationEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();
        }
        posEvent = (ConcurrentHashMap<String, TimeOutMsg>) getIntent().getSerializableExtra("posEvent");
        if (posEvent == null) {
            posEvent = new ConcurrentHashMap<String, TimeOutMsg>();
        }
        deviceTimeOutEvent = (ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>) getIntent().getSerializableExtra("deviceTimeOutEvent");
        if (deviceTimeOutEvent == null) {
            deviceTimeOutEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();
        }
        // Filled by getSiteDB below and keyed by SITE_ID.
        sitesDataMap = new HashMap<>();
        search_view = findViewById(R.id.map_search_view);
        search_view_bg = findViewById(R.id.search_listview_bg);
        search_view.setOnTouchListener(this);
        searchAutoComplete = (EditText) findViewById(R.id.autoCompleteTextView);
        searchDropDownList = (ListView) findViewById(R.id.dropdownlistView);
        searchAutoComplete.setAlpha((float) 0.90);

        searchDropDownList.setOnItemClickListener(this);

        searchAutoComplete.setOnTouchListener(this);
        searchAutoComplete.setOnKeyListener(this);
        searchAutoComplete
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // consume the editor action only while the search text is empty
                        return searchAutoComplete.getText().length() <= 0;
                    }
                });
        searchAutoComplete.addTextChangedListener(this);
        // The drop-down starts hidden; filter results and touches on the search view show it.
        searchDropDownList.setVisibility(View.INVISIBLE);
        dropDownLaout = (RelativeLayout) findViewById(R.id.dropdownlaout);
        dropDownLaout.setVisibility(View.INVISIBLE);
        clear = getResources().getDrawable(R.drawable.clear2x);
        clear.setBounds(0, 0, clear.getIntrinsicWidth(),
                clear.getIntrinsicHeight());

        // The map arrives in onMapReady, and mapV2 stays null until then, which is why the marker
        // helpers test it before use.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);
        // Must run before refreshSite below, because the progress dialog takes its max from the
        // number of loaded sites.
        getSiteDB();
        singleDialog = new SingleDialog(this);

        overViewDialog = new SingleDialog(this);
        sharedPreferences = getSharedPreferences(getPackageName() + " Preferences", Context.MODE_PRIVATE);
        // UpdateNum is the progress onPause saved while a refresh dialog was showing. A value of 0
        // or more restarts the refresh and skips that many sites; the extra is removed so a later
        // recreation does not repeat the restart.
        progressUpdateNum = getIntent().getIntExtra("UpdateNum",-1);
        if (progressUpdateNum >= 0) {
            getIntent().removeExtra("UpdateNum");
            refreshSite();
        }

        // isViewSelect is written only while it is false: entering at page 2 or 3 sets it,
        // entering at page 1 writes false.
        if (!sharedPreferences.getBoolean("isViewSelect", false)) {
            if (siteToMapPage == 2) {
                sharedPreferences.edit().putBoolean("isViewSelect", true).commit();
            } else if (siteToMapPage == 1) {
                sharedPreferences.edit().putBoolean("isViewSelect", false).commit();
            } else if (siteToMapPage == 3) {
                sharedPreferences.edit().putBoolean("isViewSelect", true).commit();
            }
        }
        // Both arrays start as copies of the stored site filter, so the first apply compares
        // against what was stored.
        initFilter[0] = isSiteFilterEnable[0];
        initFilter[1] = isSiteFilterEnable[1];
        initFilter[2] = isSiteFilterEnable[2];
        initFilter[3] = isSiteFilterEnable[3];
        initFilter[4] = isSiteFilterEnable[4];
        initFilter[5] = isSiteFilterEnable[5];
        initFilter[6] = isSiteFilterEnable[6];
        newFilter[0] = isSiteFilterEnable[0];
        newFilter[1] = isSiteFilterEnable[1];
        newFilter[2] = isSiteFilterEnable[2];
        newFilter[3] = isSiteFilterEnable[3];
        newFilter[4] = isSiteFilterEnable[4];
        newFilter[5] = isSiteFilterEnable[5];
        newFilter[6] = isSiteFilterEnable[6];

        // Menu actions are allowed from the start; each handled message sets canAction back to
        // true after work that cleared it.
        canAction = true;
        MapLiveView maps = new MapLiveView();

        maps.setMapElementNull();

        filterListener = new FilterListener();
        if (filterListener2 == null) {
            filterListener2 = new FilterListener2();
        }
        // Created here rather than at declaration; the ChangePosition and GetSiteToMap handler
        // cases synchronize on it.
        GPSLock = new Object();

    }

	/**
	 * An event code with the System.currentTimeMillis time it was recorded; CheckIconTimeOut
	 * compares that time against a 10 second limit.
	 */
	private class TimeOutMsg {
		String code;
		long time;
	}

	/**
	 * One searchable marker: index is its position in the element list on page 3, markKey its key
	 * in the marker maps, name the label searched and shown, node its position and type the name
	 * MapIcon uses for its icon.
	 */
	public class MarkerData {
		public int index;
		public String markKey;
		public String name;
		public LatLng node;
		public String type;
	}

	/**
	 * Any click other than on the menu icon dismisses the menu first. The my-location button acts
	 * only while canAction is set, BackBtn steps down one page the way the back key does, and the
	 * menu icon toggles the menu.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id != R.id.global_menu) {
			if (this.mGlobalMenuList != null) {
				this.mGlobalMenuList.dismiss();
			}
			if (id == R.id.mylocation) {
				if (this.canAction) {
					// With both the GPS and the network provider off, a dialog offers the location
					// settings; its ignore button only closes it.
					if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
							&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						DialogInterface.OnClickListener accpetListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						};

						DialogInterface.OnClickListener ignoreListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						};

						new AlertDialog.Builder(this, 4).setTitle(R.string.location_services_disable)
								.setMessage(R.string.google_map_Location_dialog).setCancelable(false)
								.setPositiveButton(R.string.map_Location_setting, accpetListener)
								.setNegativeButton(R.string.map_Location_dialog_ignore, ignoreListener).show();
					} else if (this.ismyplace) {
						// Otherwise the camera animates to the last own fix at a fixed zoom, and
						// only once a fix has arrived.
						this.mapV2.animateCamera(CameraUpdateFactory.newLatLngZoom(this.latLng, 14.636328F));
					}
				}
			} else if (id == R.id.BackBtn) {
				// Stepping back: the map, the search and the SourceId and ViewId extras are
				// cleared before checkMapPage, so the lower page and its menu are built without
				// the selections of the page being left.
				if (mapPage > 1) {
					bundle.clear();
					mapV2.clear();
					mapPage--;
					if (!sharedPreferences.getString("searchAutoComplete", "").equals("")) {
						sharedPreferences.edit().remove("searchAutoComplete").commit();
					}
					searchAutoComplete.setText("");
					if(getIntent().getStringExtra("SourceId")!=null){
						getIntent().removeExtra("SourceId");
					}
					if(getIntent().getStringExtra("ViewId")!=null){
						getIntent().removeExtra("ViewId");
					}
					checkMapPage(mapPage);
					CloseSearchView(true);
					if (keyboardManager != null) {
						if (keyboardManager.isActive()) {
							sendMessageCloseKeyboard();
						}
					}
					searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
					if (searchDropDownList.getVisibility() == View.VISIBLE) {
						searchDropDownList.setVisibility(View.INVISIBLE);
						dropDownLaout.setVisibility(View.INVISIBLE);
					}
					// siteToMapPage is the page the activity was entered at; once the user leaves
					// that page it is reset to 0, which clickChangeMode reads when deciding
					// whether to reopen Overview.
					if (siteToMapPage > 0) {
						if (siteToMapPage != mapPage) {
							siteToMapPage = 0;
						}
					}

					// mapPage + 1 == 2 means page 1 was just reached from page 2, so isViewSelect
					// is cleared.
					if (mapPage + 1 == 2) {
						if (sharedPreferences.getBoolean("isViewSelect", false))
							sharedPreferences.edit().putBoolean("isViewSelect", false).commit();
					}
				}
			}
		} else if(!this.mGlobalMenuList.isShow()) {
			// Menu icon: show the menu under the icon when hidden, dismiss it otherwise.
			this.mGlobalMenuList.show(this.menu, true);
		}else {
			this.mGlobalMenuList.dismiss();
		}

	}


	/**
	 * Starts a refresh of every site's location. The progress max is the number of sites; each
	 * answer handled by onFinished adds one step and asks for the next site, until message
	 * Re_Mark_Site_On_Map ends the walk.
	 */
	private void refreshSite() {
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.progressDialog.setMessage(getString(R.string.loading_data));
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();
		this.progressDialog.setMax(sitesDataMap.size());

		siteDataKeySet = this.sitesDataMap.keySet().iterator();
		getNextSiteLocation();
	}

	/**
	 * Both overloads post a new Message to MyHandler, so the UI work for the code runs on the UI
	 * thread, where MyHandler was created, and in the order posted.
	 */
	private void sendMessage(int code) {
		Message msg = new Message();
		msg.what = code;
		handler.sendMessage(msg);
	}
	private void sendMessage(int code, Bundle bundle) {
		Message msg = new Message();
		msg.what = code;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Walks the site keys one per call: the first progressUpdateNum keys are only skipped, then
	 * the bar gains progressUpdateNum in one step and each later key is looked up. Finishing is
	 * signalled by message Re_Mark_Site_On_Map once progress reaches max; during skipping, message getNextSiteLocation is sent
	 * instead.
	 */
	private void getNextSiteLocation() {
			if (G_Map.this.siteDataKeySet.hasNext()) {
				// Skipping phase: the key is taken and no request is made. Example: with
				// progressUpdateNum 3, the first three calls take three keys and raise UpdateNum
				// to 3.
				if (progressUpdateNum > 0 && UpdateNum < progressUpdateNum) {
					G_Map.this.siteDataKey = G_Map.this.siteDataKeySet.next();
					UpdateNum++;
				} else {
					// The first call after skipping adds every skipped step to the bar at once and
					// moves UpdateNum past progressUpdateNum, so this runs once. In the example
					// above, the fourth call adds 3 to the progress and requests the fourth site.
					if (progressUpdateNum > 0 && UpdateNum == progressUpdateNum) {
						UpdateNum++;
						G_Map.this.progressDialog.incrementProgressBy(progressUpdateNum);
					}

					G_Map.this.siteDataKey = G_Map.this.siteDataKeySet.next();
					SitesListData sitesListData = G_Map.this.sitesDataMap
							.get(G_Map.this.siteDataKey);
					ProductInfo.ServerType type = ProductInfo.ServerType
							.getType(sitesListData.type_id);
					// Device and Cam sites are asked directly. A VideoServer site needs the value
					// of the fourth DeviceServerTable field from its joined row, passed as the
					// device id, and with no row no request is made. Any other type is asked
					// through its system info.
					if ((type == ProductInfo.ServerType.Device)
							|| (type == ProductInfo.ServerType.Cam)) {
						G_Map.this.DeviceGPSParser(sitesListData.LoginHost,
								sitesListData.LoginPort, sitesListData.LoginAccount,
								sitesListData.LoginPassword);
					} else if (type == ProductInfo.ServerType.VideoServer) {
						SiteDBHelper helper = new SiteDBHelper(G_Map.this);
						Cursor deviceCursor = helper
								.selectWithJoin(sitesListData.SITE_ID);
						String deviceIp = null;
						if (deviceCursor.getCount() > 0) {
							deviceCursor.moveToPosition(0);
							deviceIp = deviceCursor.getString(deviceCursor
									.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[3]));
						}
						deviceCursor.close();
						helper.close();
						if (deviceIp != null)
							G_Map.this
									.DeviceGPSParser(sitesListData.LoginHost,
											sitesListData.LoginPort,
											sitesListData.LoginAccount,
											sitesListData.LoginPassword,
											deviceIp);
					} else {
						G_Map.this.ServerGPSParser(sitesListData.LoginHost,
								sitesListData.LoginPort, sitesListData.LoginAccount,
								sitesListData.LoginPassword);
					}
				}
			}
			// Checked after every call. With no sites at all, max and progress are both 0, so the
			// page is redrawn at once. While still skipping, message getNextSiteLocation makes the
			// next call from the handler; after that, answers arriving in onFinished make the
			// calls.
			if (progressDialog.getProgress() == progressDialog.getMax()) {
				progressUpdateNum = 0;
				UpdateNum = 0;
				sendMessage(Re_Mark_Site_On_Map);
			}else {
				if ((progressUpdateNum>0)&&(UpdateNum<=progressUpdateNum)){
					sendMessage(getNextSiteLocation);
				}
			}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press is handled; repeats from a held key go to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && 0== event.getRepeatCount()) {
			if(mGlobalMenuList.isShow()){
				mGlobalMenuList.dismiss();
			}
			// With the search closed on pages 2 and 3, back steps down one page the same way
			// BackBtn does, and the key is consumed.
			if(mapPage > 1 && search_view.getVisibility() == View.GONE){
				bundle.clear();
				mapV2.clear();
				if(!sharedPreferences.getString("searchAutoComplete", "").equals(""))
					sharedPreferences.edit().remove("searchAutoComplete").commit();
				searchAutoComplete.setText("");
				mapPage--;
				if(getIntent().getStringExtra("SourceId")!=null){
					getIntent().removeExtra("SourceId");
				}
				if(getIntent().getStringExtra("ViewId")!=null){
					getIntent().removeExtra("ViewId");
				}
				checkMapPage(mapPage);
				if(siteToMapPage > 0){
					if(siteToMapPage != mapPage)
						siteToMapPage = 0;
				}

				if(mapPage + 1 == 2){
					if(sharedPreferences.getBoolean("isViewSelect",false))
					{
						sharedPreferences.edit().putBoolean("isViewSelect",false).commit();
					}
				}

				return true;
			}else {
				// On page 1 with the search closed, MainMobileClientActivity is finished and the
				// key falls through to super.onKeyDown for the default back handling.
				if(mapPage == 1 && search_view.getVisibility() == View.GONE){
					AppManager.finishActivity(MainMobileClientActivity.class);
				}else{
					// With the search open, back only closes it: the search marker, keyboard, text
					// and drop-down are cleared and the key is consumed.
					if(searchMarker!= null){
						searchMarker.remove();
						searchMarker = null;
					}
					CloseSearchView(true);
					if (keyboardManager != null) {
						if (keyboardManager.isActive()) {
							sendMessageCloseKeyboard();
						}
					}
					// The right compound drawable is the clear icon; the text is cleared only
					// while that icon shows.
					if(searchAutoComplete.getCompoundDrawables()[2] != null)
						searchAutoComplete.setText("");
					searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x,0,0,0);
					if(searchDropDownList.getVisibility() == View.VISIBLE){
						searchDropDownList.setVisibility(View.INVISIBLE);
						dropDownLaout.setVisibility(View.INVISIBLE);
					}
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Used only when Play services are missing and initView did not run, so the title views are
	 * looked up here; page 3 needs no break as the last case.
	 */
	private void adjustTitleBar(int page) {
		BackBtn = (ImageView) findViewById(R.id.BackBtn);
		ManagerTitle = (TextView) findViewById(R.id.ManagerTitle);

		switch (page){
			case 1:
				BackBtn.setVisibility(View.INVISIBLE);
				ManagerTitle.setText(R.string.SitesLoginStr);
				break;

			case 2:
			{
				BackBtn.setVisibility(View.VISIBLE);
				ManagerTitle.setText(R.string.ViewSectionTitleStr);
				break;
			}

			case 3:{
				BackBtn.setVisibility(View.VISIBLE);
				ManagerTitle.setText("Map View");
			}

		}
	}

	/**
	 * Builds page m: a new global menu, the title and hint, and the page's markers. It then
	 * restores a saved search once, stops the event stream off pages 2 and 3, starts a timeout
	 * thread on them, and forgets source states off page 2. Most callers set mapPage to m first;
	 * onActivityResult and onDialogFragmentReturnListener may pass 3 directly.
	 */
	public void checkMapPage(int m){
		// The server type is read once from DataManager; the new menu receives it with the page
		// and the current SourceId and ViewId extras, so removing those extras before this call
		// changes the menu.
		if(loginServerType==null)
		{
			if (DataManager.getInstance().getProductInfo()!= null) {
				loginServerType = DataManager.getInstance().getProductInfo().getProduct();
			}
		}
		mGlobalMenuList = GlobalMenuFactory.getInstance().createGMapMenu(
				this, this, m, loginServerType,getIntent().getStringExtra("SourceId"),getIntent().getStringExtra("ViewId"));
		if(searchAutoComplete.getText().length()>0){
			searchAutoComplete.setText("");
			searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
		}

		switch(m){
			// Sites page: the map is cleared now, and the sites are drawn later by the
			// GetSiteToMap message.
			case 1:
				BackBtn.setVisibility(View.INVISIBLE);
				if(mapV2!=null){
					mapV2.clear();
				}
				saveMark.clear();
				ManagerTitle.setText(R.string.SitesLoginStr);
				searchAutoComplete.setHint("Search Server / Device");

				// The sites data is handed to the handler before message GetSiteToMap is sent.
				handler.setSitesData(sitesDataMap);
				Message siteMsg = new Message();
				siteMsg.what = GetSiteToMap;
				handler.sendMessage(siteMsg);

				sharedPreferences.edit().putBoolean("isViewSelect",false).commit();
				finishTheEndActivity(m);
				// Entering the sites page turns the device, NetworkDIO, park and door filters back
				// on in both the stored site filter and initFilter; indexes 3, 4 and 6 keep their
				// values.
				isSiteFilterEnable[0] = true;
				isSiteFilterEnable[1] = true;
				isSiteFilterEnable[2] = true;
				isSiteFilterEnable[5] = true;
				initFilter[0] = true;
				initFilter[1] = true;
				initFilter[2] = true;
				initFilter[5] = true;

				if(deviceMarker!=null)
				{
					if(!deviceMarker.isEmpty())
						deviceMarker.clear();
				}

				if(getIntent().getStringExtra("SourceId")!=null){
					getIntent().removeExtra("SourceId");
				}
				break;
			// Page 2: the logged-in site's marker first, then one marker per source or view with
			// GPS.
			case 2:
				BackBtn.setVisibility(View.VISIBLE);
				ManagerTitle.setText(R.string.ViewSectionTitleStr);

				finishTheEndActivity(m);
				searchAutoComplete.setHint("Search Source / View");
				if(mapV2!=null){
					mapV2.clear();
				}
				searchList.clear();

				// The site's coordinates come from sitesDataMap under the SITE_ID of the current
				// SitesListData.
				double tmplat=sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).latitude;
				double tmplng=sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).longitude;

				if(serverMark!=null) serverMark =null;
				// Only a latitude of at most 90 and a longitude of at most 180 place the marker,
				// so the 404 and 410 values keep a site without a location off the map. Example:
				// 25.0 and 121.5 pass, while 410 and 410 fail.
				if((tmplat <= 90) && (tmplng <= 180)){
					LatLng tmplatLng = new LatLng(tmplat, tmplng);
					String current_device = "";
					String marker_name = "";

					// With device data the title is current and the icon name self plus the type
					// id; otherwise the title is lockCurrent and the icon lock plus the type id.
					if(DataManager.getInstance().hasDeviceData()){
						// Device
						current_device = "current";
						marker_name = "self"+sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).type_id;
					}else{
						// Server
						current_device = "lockCurrent";
						marker_name = "lock"+sitesDataMap.get(DataManager.getInstance()
								.getSitesListData().SITE_ID).type_id;
					}

					// currentDevice is the position getViewSelectToMap gives its current entry in
					// sameGPSGroup.
					currentDevice = tmplatLng;
					BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(
							convertViewToBitmap(
									LayoutInflater.from(this).inflate(R.layout.map_icon_view,null),
									MapIcon.getInstance().googleMapDeviceIcon(marker_name),
									sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).name,
									true,
									null
							)
					);
					serverMark = mapV2.addMarker(new MarkerOptions()
							.position(tmplatLng)
							.title(current_device)
							.snippet(sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).name)
							.icon(icon)
							.anchor(0.5F, (float) anchor));
					serverMark.hideInfoWindow();
				}

				getViewSelectToMap(DataManager.getInstance().getUserDefinedList(this));

				// On page 2 the event stream is started only for CMS servers, and only when it is
				// not already running.
				if(!messageHandler.isRunning())
				{
					if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
						StartMessage();
				}

				if(deviceMarker!=null)
				{
					if(!deviceMarker.isEmpty())
						deviceMarker.clear();
				}

				break;
			// Page 3: the element list is copied into D_ElementList, whose indexes are the marker
			// titles contentDevice parses back.
			case 3:
				D_ElementList.clear();
				BackBtn.setVisibility(View.VISIBLE);
				ManagerTitle.setText("Map View");
				searchAutoComplete.setHint("Search Device");

				Bundle outems = getIntent().getExtras();
				finishTheEndActivity(m);
				// titleName from the intent, when present, names the overview that clickChangeMode
				// reopens.
				String titleName = outems.getString("titleName");
				if (titleName != null) {
					toOverviewTitle = titleName;
				}
				if(DataManager.getInstance().getElementList()!=null)
				{
					for (int i = 0; i < DataManager.getInstance().getElementList().size(); i++) {
						D_ElementList.add(DataManager.getInstance().getElementList().get(i));
					}
					getOverViewToMap(DataManager.getInstance().getElementList());
				}

				// On page 3 every server type except BKS starts the event stream.
				if(!messageHandler.isRunning())
				{
					if(DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.BKS)
						StartMessage();
				}
				break;
		}


		AutoCompleteText = new String(sharedPreferences.getString("searchAutoComplete", ""));
		if(!sharedPreferences.getString("searchAutoComplete", "").equals(""))
			sharedPreferences.edit().remove("searchAutoComplete").commit();
		if (AutoCompleteText != null) {
			if(AutoCompleteText.length()>0) {
				Message msg = new Message();
				msg.what = ChangeSearchText;
				handler.sendMessage(msg);

				// Without a saved marker title, only the search view is closed. With one, the
				// saved marker is restored through message SearchMarkerSet.
				if(sharedPreferences.getString("searchMarkerTitle", "").equals(""))
				{
					CloseSearchView(false);
				}else {
					if(filterResultSize > 0){
						CloseSearchView(false);
					}
					//filter view
					String searchMarkerTitle = sharedPreferences.getString("searchMarkerTitle", "");
					String searchMarkerType = sharedPreferences.getString("searchMarkerType", "");
					// The stored coordinates are strings written by onPause with String.valueOf,
					// so they parse back to the same doubles.
					Double searchMarkerLat = Double.parseDouble(sharedPreferences.getString("searchMarkerLat", ""));
					Double searchMarkerLng = Double.parseDouble(sharedPreferences.getString("searchMarkerLng", ""));

					// The saved marker keys are removed before message SearchMarkerSet is sent, so a later page
					// change does not restore the marker again.
					sharedPreferences.edit().remove("searchMarkerTitle").commit();
					sharedPreferences.edit().remove("searchMarkerLat").commit();
					sharedPreferences.edit().remove("searchMarkerLng").commit();
					sharedPreferences.edit().remove("searchMarkerType").commit();
					msg = new Message();
					msg.what = SearchMarkerSet;

					handler.setTitle(searchMarkerTitle);
					handler.setType(searchMarkerType);
					handler.setLatLng(new LatLng(searchMarkerLat, searchMarkerLng));

					handler.sendMessage(msg);
				}
			}
		}

		// Only pages 2 and 3 keep the event stream running; page 1 stops it.
		if((m !=3)&&(m !=2)){
			messageHandler.stop();
		}

		// Each build of page 2 or 3 starts a new timeout thread. Its loop tests
		// messageHandler.isRunning before each pass, so with no stream running it ends at once.
		if((m == 2)||(m==3)){
			Thread checkIcon = new Thread(new CheckIconTimeOut());
			checkIcon.start();
		}

		// Leaving page 2 forgets the source events and position states, so they are not compared
		// against old values when page 2 is built again.
		if(m !=2){
			// Clean Source Position
			if(SourceEvent!=null){
				if(SourceEvent.size()>0)
					SourceEvent.clear();
			}

			if(SourcePositionState!=null){
				if(SourcePositionState.size()>0)
					SourcePositionState.clear();
			}
		}
	}

	/**
	 * Receives every request result: location answers for the refresh and no-GPS walks, the TV
	 * wall setting answer, and each line of the event stream.
	 */
	@Override
	public void onFinished(XmlHandler.XmlType type, boolean result, Object ret) {
		if(type == XmlHandler.XmlType.GetDeviceLocation || type == XmlHandler.XmlType.GetServerLocation) {
			// While firstIn is set, answers are counted, and firstIn ends once every site has
			// answered; update is cleared here as well.
			if(firstIn) {
				firstInListNum++;
				if(firstInListNum == sitesDataMap.size()) {
					firstIn = false;
				}
				update = false;
			}

			/*批次解析*/
			if(!update && progressDialog != null) {
				// Only the refresh walk, with update false, moves the progress bar.
				progressDialog.incrementProgressBy(1);
			}
			// The answer is matched to a site through the current key of whichever walk is
			// running, so only one location request may be outstanding at a time.
			SitesListData sitesData = new SitesListData();
			if(!getNoGPSData) {
				sitesData = sitesDataMap.get(siteDataKey);
			}
			else {
				sitesData = noGPSDataMap.get(noGPSDataKey);
			}
			// A successful answer is a double array of latitude then longitude; a failure stores
			// 404 in both, which keeps the site off the map.
			if(result) {
				double[] location = (double[])ret;
				sitesData.latitude = location[0];
				sitesData.longitude = location[1];
			}
			else {
				sitesData.latitude = 404.0;
				sitesData.longitude = 404.0;
			}

			// The coordinates are written to the site database, so the next getSiteDB starts from
			// them.
			ContentValues values = new ContentValues();
			values.put("LATITUDE", sitesData.latitude);
			values.put("LONGITUDE", sitesData.longitude);
			helper.update(values, sitesData.SITE_ID);

			// Refresh walk: ask for the next site.
			if(!update) {
				getNextSiteLocation();
			}
			else {

				// Num counts the no-GPS lookups still pending. At zero, message cancelLoding ends the batch.
				// Otherwise, the next lookup runs with update set again.
				num--;
				update = false;

				/*Any device has GPS data*/
				if(sitesData.latitude != 404.0 && sitesData.longitude != 404.0 && sitesData.latitude != 410.0 && sitesData.longitude != 410.0) {
					Message msg = new Message();
					msg.what = DrawMark;
					msg.obj = sitesData;
					handler.sendMessage(msg);
				}

				// Example: with two sites lacking GPS, num starts at 2; the first answer leaves 1
				// and starts the second lookup, and the second answer leaves 0 and sends
				// cancelLoding.
				if(num == 0) {
					getNoGPSData = false;
					Message msg = new Message();
					msg.what = cancelLoding;
					handler.sendMessage(msg);
				}
				else if(getNoGPSData && num > 0) {
					update = true;
					getNextNoGPSData();
				}
			}
		}
		else if(type == XmlHandler.XmlType.TVWallSetting) {
			// On success the page is saved as BackMapView and mapPage set to -1, as onPause does
			// for a detail view, and the TV wall list opens through message CreateDialogFragment;
			// a failure is reported by message SendToTVWall_Failed.
			if(result) {
				getIntent().putExtra("BackMapView", mapPage);
				mapPage = -1;
				TvWallIntentData tvWallIntentData = new TvWallIntentData();
				tvWallIntentData.fromActivity = TvWallSettingPlace.OverView;
				tvWallIntentData.deviceIdInCMS = getIntent().getStringExtra("TVWallDeviceId");
				tvWallIntentData.pageNumberInActivity = 0;
				// With no TV wall target chosen yet, the SourceId extra, or else the ViewId extra,
				// becomes both the target and the device id.
				if(DataManager.getInstance().getTVWallTarget() == null) {
					if(getIntent().getStringExtra("SourceId") != null) {
						DataManager.getInstance().setTVWallData(DataManager.getInstance().getSource(getIntent().getStringExtra("SourceId")), DisplayMode.Unknow);
						tvWallIntentData.deviceIdInCMS = getIntent().getStringExtra("SourceId");
					}
					else if(getIntent().getStringExtra("ViewId") != null) {
						DataManager.getInstance().setTVWallData(DataManager.getInstance().getView(getIntent().getStringExtra("ViewId")), DisplayMode.Unknow);
						tvWallIntentData.deviceIdInCMS = getIntent().getStringExtra("ViewId");
					}
				}

				Bundle bundle = new Bundle();
				bundle.putParcelable("TVWall Data", tvWallIntentData);
				Message msg = new Message();
				msg.what = CreateDialogFragment;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
			else {
				Message msg = new Message();
				msg.what = SendToTVWall_Failed;
				handler.sendMessage(msg);
			}
		}
		else if(type == XmlHandler.XmlType.MessageEvent) {
			// Event-stream lines go to getMessage one at a time, in arrival order.
			if(result && ret != null) {
				getMessage((String)ret);
			}
		}
	}

	/**
	 * 在地圖上打一個標記點
	 */
	public void addMarkOnMap(LatLng pLatLng, String pTitle, String pType, String name) {
		// No marker is added before the map is ready or when MapIcon gives 0 for the type.
		// convertViewToBitmap sets anchor, so it must run before the marker options read anchor.
		if(mapV2 != null) {
			if(0 != MapIcon.getInstance().googleMapDeviceIcon(pType)) {
				View v = LayoutInflater.from(this).inflate(R.layout.map_icon_view, null);
				Bitmap bmp = convertViewToBitmap(v, MapIcon.getInstance().googleMapDeviceIcon(pType), name, true, null);
				BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bmp);
				mapV2.addMarker(new MarkerOptions()
						.position(pLatLng)
						.title(pTitle)
						.icon(icon).anchor(0.5f, (float)anchor));

				bmp.recycle();
			}
		}
	}
	/**
	 * 在地圖上打一個標記點
	 */
	public Marker makeMark(LatLng pLatLng, String pTitle, String pType, String name, boolean isViewList) {
		// Returns null before the map is ready or when MapIcon has no icon for the type; callers
		// store the result in their marker maps as it is.
		if(mapV2 != null) {
			if(0 != MapIcon.getInstance().googleMapDeviceIcon(pType)) {
				View v = LayoutInflater.from(this).inflate(R.layout.map_icon_view, null);
				Bitmap bmp = convertViewToBitmap(v, MapIcon.getInstance().googleMapDeviceIcon(pType), name, isViewList, null);
				BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bmp);
				Marker marker = mapV2.addMarker((new MarkerOptions()).position(pLatLng)
						.title(pTitle)
						.icon(icon).anchor(0.5f, (float)anchor));

				bmp.recycle();

				return marker;
			}
		}

		return null;
	}

	/**
	 * 將裝置名稱(Text)與背景icon合倂
	 * @param paramView
	 * @param pBGIndex: 圖示背景的id
	 * @param pName: 裝置名稱(Text)
	 * @param showText : whether the name text is shown
	 * @param status : 裝置的狀態, 若是null表示沒有錯誤訊息
	 * */
	public Bitmap convertViewToBitmap(View paramView, int pBGIndex, String pName, boolean showText,
									  String status) {
		// The scratch fields iconName and tIcon are overwritten on every call, so they only ever
		// refer to the last view built.
		iconName = (TextView)paramView.findViewById(R.id.map_textView1);
		if(showText) {
			iconName.setText(pName);
			/*透明的背景邊*/
			iconName.setShadowLayer(2, 0f, 0f, Color.BLACK);
		}
		iconName.setTextSize(12);
		tIcon = (ImageView)paramView.findViewById(R.id.map_imageView1);
		tIcon.setImageResource(pBGIndex);
		
		// A null status leaves the status image as the layout has it; NetworkLoss uses the Network
		// icon, and the four disk failure statuses share the NoDisk icon.
		if(status != null) {
			statusIcon = (ImageView)paramView.findViewById(R.id.map_status);
			if(status.equals("NetworkLoss")) {
				statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("Network"));
			}
			else if(status.equals("DiskFull")) {
				statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("DiskFull"));
			}
			else if(status.equals("NoDisk") ||
					status.equals("DiskSmartBad") ||
					status.equals("DiskUnknowFileSystem") ||
					status.equals("DiskWriteFailure")) {
				statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("NoDisk"));
			}
			else if(status.equals("VideoLoss")) {
				statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("Video"));
			}
			else if(status.equals("Stop")) {
				statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("Stop"));
			}
			else if(status.equals("GPS")) {
				statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("GPS"));
			}
		}

		// UNSPECIFIED lets the view take its natural size; it has to be measured and laid out
		// before its drawing cache can hold anything.
		paramView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		paramView.layout(0, 0, paramView.getMeasuredWidth(), paramView.getMeasuredHeight());

		paramView.buildDrawingCache();
		
		/*水滴尖端位置距離地面多少: 圖示背景(水滴)底 / 整個圖示View(含Text與水滴)*/
		anchor = (float)(tIcon.getHeight() / 2) / paramView.getHeight();
		// Example: a 61 px icon in a view 90 px tall gives 30 / 90, about 0.33, since half the
		// icon height is an integer division.
		if(anchor == 0) {
			/*default anchor when the view has no size yet*/
			anchor = 0.45;
		}

		// The bitmap is the drawing cache of the view passed in; each caller inflates a new view
		// for it.
		return paramView.getDrawingCache();
	}
	
	/**
	 * 取得從後台取得的Sites列表資料
	 */
	public void getSiteToMap(HashMap<String, SitesListData> data) {
		if(null != data) {
			searchList.clear();
			sameGPSGroup.clear();

			ArrayList<MarkerData> deviceWithSameGPSPosition = new ArrayList<MarkerData> ();
			noGPSDataMap = new HashMap<String, SitesListData>();
			Iterator<String> iterator = data.keySet().iterator();
			int sitesDataSize = data.size();
			while(iterator.hasNext()) {
				String key = iterator.next();
				
				/*No GPS data*/
				if(data.get(key).latitude == 410.0 && data.get(key).longitude == 410.0) {
					// num counts the queued sites, and update sends their answers down the no-GPS
					// path of onFinished; the loading dialog is shown once, for the first site.
					num++;
					update = true;
					siteDataKey = key;
					if(num == 1) {
						showLoading();
					}
					noGPSDataMap.put(key, data.get(key));
				}
				else if(data.get(key).latitude != 404.0 && data.get(key).longitude != 404.0 &&
						data.get(key).latitude != 410.0 && data.get(key).longitude != 410.0){
					LatLng lng = new LatLng(data.get(key).latitude, data.get(key).longitude);
					MarkerData mData = new MarkerData();
					mData.node = lng;
					mData.name = data.get(key).name;
					mData.type = data.get(key).type_id;
					searchList.add(mData);
					// Groups the entry with others at exactly the same LatLng, for the list dialog
					// a tap at that spot opens.
					setSameGPSDialogData(mData);
					// deviceMap turns a name picked in that dialog back into the site id used as
					// the marker title.
					deviceMap.put(data.get(key).name, data.get(key).SITE_ID);
					addMarkOnMap(lng, data.get(key).SITE_ID, data.get(key).type_id, data.get(key).name);
				}
			}

			// The walk starts with the first key; each answer in onFinished starts the next until
			// num reaches 0.
			if(num > 0 && !firstIn) {
				noGPSDataKeySet = noGPSDataMap.keySet().iterator();
				getNoGPSData = true;
				getNextNoGPSData();
			}

			// Rebuilds the drop-down from the new searchList.
			reflashSearchList();
		}
	}

	/**
	 * 看view的gps資料
	 */
	public void getViewSelectToMap(ArrayList<UserDefinedItem> target) {
		searchList.clear();
		sameGPSGroup.clear();
		MarkerData mData = new MarkerData();
		/*For加入自己作為未顯示的flag*/
		mData.node = currentDevice;
		mData.name = "current";
		ArrayList<MarkerData> deviceWithSameGPSPosition = new ArrayList<MarkerData> ();
		deviceWithSameGPSPosition.add(mData);

		// The current entry sits first in the group at the site's position, so a source at the
		// same spot opens a list that includes the all-cameras entry.
		sameGPSGroup.put(mData.node, deviceWithSameGPSPosition);

		// Markers are drawn only on page 2, but the search list is rebuilt either way.
		if(target != null && mapPage == 2) {
			for(int i=0;i<target.size();i++) {
				if(target.get(i).getType().toString().equals("Source")) {
					Source source = DataManager.getInstance().getSource(target.get(i).getId());
					if(source.getGPSEnable()) {
						try {
							LatLng lng = new LatLng(Double.parseDouble(source.getLatitude()), Double.parseDouble(source.getLongitude()));
							MarkerData nData = new MarkerData();
							nData.node = lng;
							// Source names are the id and the name, views use the name alone; the
							// same text keys deviceMap and SourcePositionData.
							nData.name = target.get(i).getId() + " " + target.get(i).getName();
							nData.type = target.get(i).getType().toString();
							searchList.add(nData);
							setSameGPSDialogData(nData);
							deviceMap.put(target.get(i).getId() + " " + target.get(i).getName(), String.valueOf(i));
							selectServer.put(String.valueOf(i), target.get(i).getType());
							Marker marker = makeMark(lng, String.valueOf(i), target.get(i).getType().toString(),
									target.get(i).getId() + " " + target.get(i).getName(), true);
							// Source markers are keyed by source id, which changeSourcePosition
							// and drawSourceEvent look up.
							SourceMarker.put(source.getId(), marker);
							SourcePositionData.put(nData.name, nData.node);
						}
						catch(NumberFormatException nullx) {
							/*unparsable coordinates: no marker*/
						}
					}
				} else if(target.get(i).getType().toString().equals("View")) {
					acti.data.struct.View source = DataManager.getInstance().getView(target.get(i).getId());
					try {
						if(source.getGPSEnable() && source.getLatitude() != null && source.getLongitude() != null) {
						LatLng lng = new LatLng(Double.parseDouble(source.getLatitude()), Double.parseDouble(source.getLongitude()));
						MarkerData nData = new MarkerData();
						nData.node = lng;
						nData.name = target.get(i).getName();
						nData.type = target.get(i).getType().toString();
						searchList.add(nData);
						setSameGPSDialogData(nData);
						deviceMap.put(target.get(i).getName(), String.valueOf(i));
						selectServer.put(String.valueOf(i), target.get(i).getType());
						Marker marker = makeMark(lng, String.valueOf(i), target.get(i).getType().toString(),
								target.get(i).getName(), true);
						// View markers are keyed by view_ plus the id, so they never collide with
						// a source id.
						SourceMarker.put("view_"+source.getId(), marker);
						SourcePositionData.put(nData.name, nData.node);
					}
					}
					catch(NumberFormatException nullx) {
						/*unparsable coordinates: no marker*/
					}
				}
			}
		}

		// The ViewId extra is dropped once page 2 has been built.
		if(getIntent().getStringExtra("ViewId") != null) {
			getIntent().removeExtra("ViewId");
		}

		reflashSearchList();
	}
	
	/**
	 * Places a marker for every element of the list that passes the filters and has GPS enabled,
	 * and rebuilds the search list.
	 * 
	 * @param elements overview elements
	 */
	@SuppressWarnings("unchecked")
	public void getOverViewToMap(ArrayList<Element> elements) {
		
		// k holds the index of the current device element; markers take their element index as
		// title, which contentDevice parses to find the element again.
		int k=0;
		searchList.clear();
		sameGPSGroup.clear();
		
		if (elements != null && mapPage == 3) {
			for (int i = 0; i < elements.size(); i++) {
				// Devices need filter 0.
				if(elements.get(i).getStructType() == Element.StructType.Device && initFilter[0]) {
					
					Device d = (Device)elements.get(i);
					String deviceId = null;
					String serverName = null;
					String deviceName = null;
					
					// The label is source id, source name and device id for a device under a
					// source, or the element id alone.
					if(d.getSourceId() != null) {
						serverName = DataManager.getInstance().getSource(d.getSourceId()).getName();
						deviceId = d.getSourceId() + " " + serverName + " " + d.getDeviceId();
					} else {
						deviceId = d.getId();
					}
					
					HashMap<String,Device> deviceConfig = new HashMap<String, Device>();
					deviceConfig = DataManager.getInstance().getDeviceConfig();
					// checkPoint gives null for a missing or unparsable coordinate, which skips
					// the marker.
					String latitude = checkPoint(deviceConfig.get(d.getId()).getLatitude());
					String longitude = checkPoint(deviceConfig.get(d.getId()).getLongitude());
					boolean gpsEnable = deviceConfig.get(d.getId()).getGPSEnable();
					
					if (latitude != null && longitude != null && gpsEnable) {
						Marker DeviceName;
						LatLng nodeA = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
						k=i;
						
						String markKey = d.getId();
						
						// markKey is the plain id, except on CMS and BKS, where it is Device: plus
						// the id; getMessage builds event src values the same way, so events find
						// these markers.
						if(DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.CMS &&
								DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.BKS) {
							deviceName = String.valueOf(d.getName());
						} else {
							markKey = "Device:" + markKey;
							deviceName = d.getName();
						}
						
						// A device with active events gets the DeviceEvent icon; a record-status
						// loss then replaces it with the Device icon and NetworkLoss, and
						// otherwise a video loss adds VideoLoss.
						if(devcieEvent != null && devcieEvent.get(markKey) != null && 
								devcieEvent.get(markKey).size() > 0) {
							DeviceName = makeMark(nodeA, String.valueOf(k), "DeviceEvent", deviceId + " " + deviceName, true);						

							if (recordStatus != null && recordStatus.get(markKey) != null && 
									recordStatus.get(markKey) == true) {

								DeviceName.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
										LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), 
										MapIcon.getInstance().googleMapDeviceIcon("Device"), 
										deviceId + " " + deviceName, true, "NetworkLoss")));

							} else if (VideoLoss != null && VideoLoss.get(markKey) != null && 
									VideoLoss.get(markKey) == true) {

								DeviceName.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
										LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), 
										MapIcon.getInstance().googleMapDeviceIcon("DeviceEvent"), 
										deviceId + " " + deviceName, true, "VideoLoss")));
							}
						} else {
							DeviceName = makeMark(nodeA, String.valueOf(k), String.valueOf(ProductInfo.ServerType.Device), 
									deviceId + " " + deviceName, true);						

							if (recordStatus != null && recordStatus.get(markKey) != null && 
									recordStatus.get(markKey) == true) {

								DeviceName.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
										LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), 
										MapIcon.getInstance().googleMapDeviceIcon("Device"), 
										deviceId + " " + deviceName, true, "NetworkLoss")));

							} else if (VideoLoss != null && VideoLoss.get(markKey) != null && 
									VideoLoss.get(markKey) == true) {

								DeviceName.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
										LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), 
										MapIcon.getInstance().googleMapDeviceIcon("Device"), 
										deviceId + " " + deviceName, true, "VideoLoss")));
							}
						}
						
						
						// DeviceHashMap and deviceMarker share markKey, as drawDeviceEvent and
						// removeDeviceEvent expect.
						DeviceHashMap.put(markKey, d);
						deviceMarker.put(markKey, DeviceName);

						MarkerData s2 = new MarkerData();
						s2.node = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
						s2.name = deviceId + " " + deviceName;
						s2.type = String.valueOf(ProductInfo.ServerType.Device);
						s2.index = k;
						s2.markKey = markKey;
						searchList.add(s2);
						
						setSameGPSDialogData(s2);
					}
				} else if(elements.get(i).getStructType() == Element.StructType.ExtendedDevice) {

					ExtendedDevice d = (ExtendedDevice)elements.get(i);
					
					HashMap<String,ExtendedDevice> deviceConfig = 
							new HashMap<String,ExtendedDevice>();
					deviceConfig = DataManager.getInstance().getExtendedDeviceConfig();
					
					
					ExtendedDevice.ExtendedDeviceType type =
							deviceConfig.get(d.getId()).getExtendedDeviceType();
					
					// NetworkDIO needs filter 1, Park filter 2 and Door filter 5; other extended
					// types get no marker.
					if((type == ExtendedDevice.ExtendedDeviceType.NetworkDIO && initFilter[1]) || 
							(type == ExtendedDevice.ExtendedDeviceType.Park && initFilter[2]) ||
							(type == ExtendedDevice.ExtendedDeviceType.Door) && initFilter[5]) {
						
						String latitude =
								deviceConfig.get(d.getId()).getLatitude();
						String longitude =
								deviceConfig.get(d.getId()).getLongitude();
						boolean gpsEnable =
								deviceConfig.get(d.getId()).getGPSEnable();
						String serverId = null;
						String deviceId = null;
						Source source = null;
						Marker DeviceName;
						LatLng nodeA;
						String gPSEnable;
						String markKey;
						
						// The label is source id, source name, device id and element name under a
						// source, or element id and name.
						if(deviceConfig.get(d.getId()).getSourceId() != null) {
							serverId = deviceConfig.get(d.getId()).getSourceId();
							source = DataManager.getInstance().getSource(serverId);
							
							deviceId = source.getId() + " " + source.getName() + " " + 
									 deviceConfig.get(d.getId()).getDeviceId() + 
									 " " + elements.get(i).getName();
						}  else {
							deviceId = elements.get(i).getId() + " " + d.getName();
						}
						
						if(latitude != null && longitude != null && gpsEnable){
							
							if(type == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
								gPSEnable = "NetworkDIO";
							} else if(type == ExtendedDevice.ExtendedDeviceType.Park) {
								gPSEnable = "Park";
							} else {
								gPSEnable = "Door";
							}
							
							nodeA = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
							
							// Same markKey rule as for devices: Device: is prepended on CMS and
							// BKS.
							markKey = d.getId();
							if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS ||
									DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
								markKey = "Device:" + markKey;
							}
							
							DeviceName = makeMark(nodeA, String.valueOf(i), gPSEnable, deviceId, true);						
							ExtendedDeviceHashMap.put(markKey, d);
							ExtendedMarker.put(markKey, DeviceName);
							
							MarkerData s2 = new MarkerData();
							s2.node = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
							s2.name = deviceId;
							s2.type = gPSEnable;
							s2.index = i;
							s2.markKey = markKey;
							searchList.add(s2);
							
							setSameGPSDialogData(s2);
						}
					}
				} else if(elements.get(i).getStructType() == Element.StructType.Item) {
					Item item = (Item)elements.get(i);
					// DI and DO items need filter 1, stations filter 2 and readers filter 5.
					if(((item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO) &&
							initFilter[1]) || (item.getItemType() == Item.ItemType.Station && initFilter[2]) ||
							(item.getItemType() == Item.ItemType.Reader && initFilter[5])) {
						
						String itemId = null, gPSEnable = null, deviceId = null;
						LatLng nodeA;
						Marker DeviceName;
						
						String markKey = null;
						String latitude = item.getLatitude();
						String longitude = item.getLongitude();
						boolean GPSEnable = item.getGPSEnable();
						ExtendedDevice ed = item.getParent();
						int id = Integer.parseInt(item.getId());
						
						// Labels follow the same pattern as their parent's, with the item name
						// appended.
						if(ed.getSourceId() != null) {
							String serverId = ed.getSourceId();
							Source source = DataManager.getInstance().getSource(serverId);

							deviceId = source.getId() + " " + source.getName() + " " + ed.getDeviceId() +
									   " " + ed.getName() + " " + item.getName();
						} else {
							deviceId = ed.getId() + " " + ed.getName() + " " + item.getName();
						}
						
						// Item keys are the parent id followed by input or output plus the port,
						// or station or reader plus the item id, with Device: in front on CMS and
						// BKS. Example: DI port 2 of extended device 7 on CMS is Device:7input2,
						// which pressEvent rebuilds from the device key Device:7 and an io and
						// port of input and 2.
						if(item.getItemType() == Item.ItemType.DI) {
							itemId = ((DI)item).getPort();
							
							if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS ||
									DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
								markKey = "Device:" + ed.getId() + "input" + itemId;
							} else {
								markKey = ed.getId() + "input" + itemId;
							}
							
							gPSEnable = "NetworkDI";
						} else if(item.getItemType() == Item.ItemType.DO) {
							itemId = ((DO)item).getPort();
							
							if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS ||
									DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
								markKey = "Device:" + ed.getId() + "output" + itemId;
							} else {
								markKey = ed.getId() + "output" + itemId;
							}
							
							gPSEnable = "NetworkDO";
						} else if(item.getItemType() == Item.ItemType.Station) {
							itemId = String.valueOf(id);
							
							if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS ||
									DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
								markKey = "Device:" + ed.getId() + "station" + itemId;
							} else {
								markKey = ed.getId() + "station" + itemId;
							}
							
							gPSEnable = "Station";
						} else if(item.getItemType() == Item.ItemType.Reader) {
							itemId = String.valueOf(id);
							
							if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS ||
									DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
								markKey = "Device:" + ed.getId() + "reader" + itemId;
							} else {
								markKey = ed.getId() + "reader" + itemId;
							}
							
							gPSEnable = "Reader";
						}

						// Items without GPS or without coordinates are left off the map.
						if (latitude != null && longitude != null && GPSEnable) {
							nodeA = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
							DeviceName = makeMark(nodeA, String.valueOf(i), gPSEnable, deviceId, true);						
							ExtendedDeviceHashMap.put(markKey, item);
							ExtendedMarker.put(markKey, DeviceName);
							MarkerData s2 = new MarkerData();
							s2.node = nodeA;
							s2.name = deviceId;
							s2.type = gPSEnable;
							s2.markKey = markKey;
							s2.index = i;
							searchList.add(s2);
							
							setSameGPSDialogData(s2);
						}
					}
				} else if(elements.get(i).getStructType() == Element.StructType.POS) {
					POS p = (POS)elements.get(i);
					HashMap<String,POS> deviceConfig = 
							new HashMap<String,POS>();
					deviceConfig = DataManager.getInstance().getPOSConfig();
					
					// POS elements need filter 6. Their markers are keyed by the plain id on every
					// server type and carry the label as snippet, which POSChangeIcon reuses.
					if(initFilter[6]) {
						String latitude =
								deviceConfig.get(p.getId()).getLatitude();
						String longitude =
								deviceConfig.get(p.getId()).getLongitude();
						boolean gpsEnable =
								deviceConfig.get(p.getId()).getGPSEnable();
						String serverId = null;
						String deviceId = null;
						Source source = null;
						LatLng nodeA;
						String gPSEnable = "POS";
						Marker marker;
						
						if(deviceConfig.get(p.getId()).getSourceId() != null) {
							serverId = deviceConfig.get(p.getId()).getSourceId();
							source = DataManager.getInstance().getSource(serverId);
							
							deviceId = source.getId() + " " + source.getName() + " " + 
									 deviceConfig.get(p.getId()).getDeviceId() + 
									 " " + elements.get(i).getName();
						}  else {
							deviceId = elements.get(i).getId() + " " + p.getName();
						}
						
						if(latitude != null && longitude != null && gpsEnable){
							
							nodeA = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
							marker = makeMark(nodeA, String.valueOf(i), gPSEnable, deviceId, true);
							
							if(marker != null) {
								marker.setSnippet(deviceId);
							}
							
							String markKey = p.getId();
							
							MarkerData s2 = new MarkerData();
							s2.node = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
							s2.name = deviceId;
							s2.type = gPSEnable;
							
							POSMarker.put(markKey, marker);
							
							s2.index = i;
							s2.markKey = markKey;
							searchList.add(s2);
							
							setSameGPSDialogData(s2);
						}
					}
				}
			}
			// Stored events are replayed through the handler so press markers reappear on the
			// rebuilt map; ParkPress is sent even when there are no park events.
			if(networkEvent != null && networkEvent.size() > 0) {
				sendMessage(NetworkDIOPress);
			}
			
			sendMessage(ParkPress);
			
			if(parkEvent != null && parkEvent.size() > 0 && 
					parkTimeOutEvent != null && parkTimeOutEvent.size() > 0) {
				sendMessage(ParkTimeOutPress);
			}
			
			if(accessEvent != null && accessEvent.size() > 0) {
				sendMessage(AccessPress);
			}
			
			reflashSearchList();
			
		}
	}
	
	/**
	 * Saves everything needed to rebuild this screen into the intent and shared preferences:
	 * connection, refresh progress, filters, camera, search and its marker, page and the event
	 * maps.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		getIntent().putExtra("LoginConnection", loginConn);
		
		// An interrupted refresh is saved as its progress; initView restarts it and skips that
		// many sites.
		if(progressDialog != null && progressDialog.isShowing()) {
			progressUpdateNum = progressDialog.getProgress();
			getIntent().putExtra("UpdateNum", progressUpdateNum);
		}
		
		if(!DataManager.isInstanceNull()) {
			DataManager.getInstance().setSiteFilter(isSiteFilterEnable);
		}

		if (keyboardManager != null && keyboardManager.isActive()) {
			sendMessageCloseKeyboard();
		}
		
		if(havePlayServices) {
			xmlHandler.stop();
			getIntent().putExtra("MsgHandler", messageHandler);
			
			bundle.clear();
			
			if(mGlobalMenuList != null) {
				mGlobalMenuList.dismiss();
			}
		}
		
		// The camera is saved unless it is still at zoom 2 over 0,0, which this check treats as a
		// map not yet moved; onMapReady restores the saved camera.
		if (mapV2 != null && (mapV2.getCameraPosition().zoom != 2.0f || 
				mapV2.getCameraPosition().target.latitude != 0.0 || 
				mapV2.getCameraPosition().target.longitude != 0.0)) {
			sharedPreferences.edit().putFloat("lastZoomLevel", mapV2.getCameraPosition().zoom).commit();
			sharedPreferences.edit().putString("lastLat", String.valueOf(mapV2.getCameraPosition().target.latitude)).commit();
			sharedPreferences.edit().putString("lastLng", String.valueOf(mapV2.getCameraPosition().target.longitude)).commit();
		}
		
		// Non-empty search text is saved, with the search marker's title, position and type when a
		// marker exists; otherwise any saved search is removed.
		if (searchAutoComplete != null && searchAutoComplete.getText().length() > 0) {
			sharedPreferences.edit().putString("searchAutoComplete", searchAutoComplete.getText().toString()).commit();
			if (searchMarker != null) {
				sharedPreferences.edit().putString("searchMarkerTitle", searchMarker.getTitle()).commit();
				sharedPreferences.edit().putString("searchMarkerLat", 
						String.valueOf(searchMarker.getPosition().latitude)).commit();
				sharedPreferences.edit().putString("searchMarkerLng", 
						String.valueOf(searchMarker.getPosition().longitude)).commit();
				sharedPreferences.edit().putString("searchMarkerType", searchMarkerType).commit();
			}
		} else {
			if (sharedPreferences != null) {
				if (!sharedPreferences.getString("searchAutoComplete", "").equals("")) {
					sharedPreferences.edit().remove("searchAutoComplete").commit();
				}
				if (!sharedPreferences.getString("searchMarkerTitle", "").equals("")) {
					sharedPreferences.edit().remove("searchMarkerTitle").commit();
					sharedPreferences.edit().remove("searchMarkerLat").commit();
					sharedPreferences.edit().remove("searchMarkerLng").commit();
					sharedPreferences.edit().remove("searchMarkerType").commit();
				}
			}
		}
		
		// Leaving for a detail view: the page goes to BackMapView and -1 is saved under
		// changeGoogleMapView, which onCreate and onActivityResult recognise.
		if(isToLiveView) {
			getIntent().putExtra("BackMapView", mapPage);
			mapPage = -1;
			isToLiveView = false;
		}
		
		getIntent().putExtra("changeGoogleMapView", mapPage);
		
		// The event maps travel as serializable extras, so initView can restore them.
		if(devcieEvent != null) {
			getIntent().putExtra("devcieEvent", devcieEvent);
		}
		
		if(networkEvent != null) {
			getIntent().putExtra("networkEvent", networkEvent);
		}
		if(parkEvent != null) {
			getIntent().putExtra("parkEvent", parkEvent);
		}
		if(parkTimeOutEvent != null) {
			getIntent().putExtra("parkTimeOutEvent", parkTimeOutEvent);
		}
		if(accessEvent != null) {
			getIntent().putExtra("accessEvent", accessEvent);
		}
		if(notifacationEvent != null) {
			getIntent().putExtra("notifacationEvent", notifacationEvent);
		}
		if(posEvent != null) {
			getIntent().putExtra("posEvent", posEvent);
		}
		if(deviceTimeOutEvent != null) {
			getIntent().putExtra("deviceTimeOutEvent", deviceTimeOutEvent);
		}
	}

    /**
     * Hide the empty drop down search bar and check google play service.
     * Start the message action for the overview page and the CMS device page.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(havePlayServices){
            // An open drop-down with no text is hidden on return.
            if (searchAutoComplete.getText().length()==0 && searchDropDownList.getVisibility()==View.VISIBLE){
                search_view.setVisibility(View.GONE);
                dropDownLaout.setVisibility(View.GONE);
                searchDropDownList.setVisibility(View.GONE);
            }
            if (isPlayServicesAvailable()){
                canAction=true;
                // The stream restarts on page 3 for every server type but BKS and on page 2 for
                // CMS, unless it is already running.
                if(((((DataManager.getInstance().getProductInfo()!=null && mapPage==3 && DataManager.getInstance().getProductInfo().getProduct()!=ProductInfo.ServerType.BKS) || (mapPage==2 && DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.CMS)) && !messageHandler.isRunning() )))
                    StartMessage();
                // A Play services status other than SUCCESS shows the library's error dialog.
                int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
                if (status != ConnectionResult.SUCCESS) {
                    GooglePlayServicesUtil.getErrorDialog(status, this, 1).show();
                }
            }
            // Screens above this page are finished on each resume.
            finishTheEndActivity(mapPage);
        }
    }

    /**
     * Dismiss the progress dialog.
     * If the activity finished, remove the stored search data.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        if(havePlayServices) {
            // The saved search and isViewSelect survive recreation and are dropped only when the
            // activity really finishes.
            if (isFinish) {
                if (!sharedPreferences.getString("searchAutoComplete", "").equals(""))
                    sharedPreferences.edit().remove("searchAutoComplete").commit();
                if (!sharedPreferences.getString("searchMarkerTitle", "").equals("")) {
                    sharedPreferences.edit().remove("searchMarkerTitle").commit();
                    sharedPreferences.edit().remove("searchMarkerLat").commit();
                    sharedPreferences.edit().remove("searchMarkerLng").commit();
                    sharedPreferences.edit().remove("searchMarkerType").commit();
                }
                sharedPreferences.edit().remove("isViewSelect").commit();
            }
        }
    }

    /**
     * Stop query data from server.
     * Reset filter data to DataManager and set the result.
     */
    @Override
    public void onFinish() {
        super.onFinish();
        // isFinish lets onDestroy drop the saved search.
        isFinish = true;
        if(havePlayServices) {
            xmlHandler.stop();
            messageHandler.stop();
            if (!DataManager.isInstanceNull())
                DataManager.getInstance().setSiteFilter(isSiteFilterEnable);
        }
        // The result tells the caller whether the session data still exists.
        if (!DataManager.isInstanceNull())
            setResult(RESULT_OK, new Intent());
        else
            setResult(RESULT_CANCELED, new Intent());
    }

    /**
     * To set DataManager and NotificationHandler ready.
     * Dismiss dialog if it's exist.
     * Move the camera to the marker and handle the marker.
     *
     * @param marker Selected marker object
     * @return true if finish this method
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // A tap on page 1 starts a new site login, so DataManager and the notification handler are
        // reset first.
        if (mapPage == 1){
            DataManager.getInstance().init();
            NotificationHandler.getInstance().init(this);
            NotificationHandler.getInstance().setSendedListener(this);
            NotificationHandler.getInstance().setBaseView(this);
        }
        if(mGlobalMenuList!=null)
            mGlobalMenuList.dismiss();
        marker.hideInfoWindow();
        // While the search view is open, scroll gestures are off, so marker taps do nothing then.
        // Returning true suppresses the map's default centring and info window.
        if (mapV2.getUiSettings().isScrollGesturesEnabled() && canAction){
            mapV2.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            resetMarkerOnMap(marker,mapPage);
        }
        return true;
    }
    /**
     * Check there is item at marker, then to see if there are items with the same position.
     * There are some marker which had the same GPS for 3 map pages.
     * One is show site information.
     * One is show device information in site.
     * One is show overview information.
     *
     * @param marker Selected marker object
     * @param page The page of map
     */
    public void resetMarkerOnMap(Marker marker, int page){
        // Page 1 responds only to markers titled with a known site id; a spot shared by several
        // sites opens a list instead.
        if (page == 1 && sitesDataMap.get(marker.getTitle())!=null){
            if (sameGPSGroup.get(marker.getPosition())!=null && sameGPSGroup.get(marker.getPosition()).size()>1){
                ArrayList<String> list = new ArrayList<>();
                for (int i=0;i<sameGPSGroup.get(marker.getPosition()).size();i++){
                    list.add(sameGPSGroup.get(marker.getPosition()).get(i).name);
                }
                sameGPSDialog(null, list, marker.getPosition());
            }else
                contentDevice(marker.getTitle(), marker.getPosition());
        }else if (page == 2 && DataManager.getInstance().hasDeviceData()){
            // Page 2 responds only to markers titled with an index or current, so the search
            // marker, titled with a name, is ignored.
            if (StringToInteger(marker.getTitle().toString()) || marker.getTitle().equals("current")){
                if (sameGPSGroup.get(marker.getPosition())!=null && sameGPSGroup.get(marker.getPosition()).size()>1){
                    ArrayList<String> list = new ArrayList<>();
                    for (int i=0;i<sameGPSGroup.get(marker.getPosition()).size();i++){
                        list.add(sameGPSGroup.get(marker.getPosition()).get(i).name);
                    }
                    sameGPSDialog(null, list, marker.getPosition());
                }else
                    contentDevice(marker.getTitle(), marker.getPosition());
            }
        }else if(page == 3){
            // Page 3 passes MarkerData lists, so the entry chosen from the list carries its
            // element index.
            if (StringToInteger(marker.getTitle().toString())){
                if (sameGPSGroup.get(marker.getPosition()).size()>1){
                    ArrayList<MarkerData> list = new ArrayList<>();
                    for (int i=0;i<sameGPSGroup.get(marker.getPosition()).size();i++){
                        list.add(sameGPSGroup.get(marker.getPosition()).get(i));
                    }
                    sameGPSDialog(list, null, null);
                }else
                    contentDevice(marker.getTitle(), marker.getPosition());
            }
        }
    }
    /**
     * Site page: connect to the selected site.
     * Device page: open the overview of the selected item.
     * Overview page: show the actions of the selected element.
     */
    private void contentDevice(String title, LatLng position){
        // Page 1: the site is selected and logged into; gestures and actions stay off until a
        // handler message re-enables them.
        if (mapPage == 1){
            setMapUiSetting(false);
            canAction = false;
            SLData = sitesDataMap.get(title);
            loginServerType = ProductInfo.ServerType.getType(SLData.type_id);
            DataManager.getInstance().setSitesListData(SLData);
            SiteDBHelper helper = new SiteDBHelper(this);
            DeviceHasGPSDBHelper deviceGpsHelper = new DeviceHasGPSDBHelper(this);
            // The modification service is stopped for the old site; message GetMapData starts it
            // again.
            stopService(new Intent(this,GetModificationDataService.class));
            Cursor cursor = helper.selectWithJoin(SLData.SITE_ID);
            if (cursor.getCount()>0){
                cursor.moveToPosition(0);
                String protocol = cursor.getString(cursor.getColumnIndex("PROTOCOL"));
                // A missing protocol defaults to 0 for the server types listed and to 1 for
                // others; a stored one is parsed as a byte.
                if (protocol==null){
                    if(loginServerType == ProductInfo.ServerType.MediaServer || loginServerType == ProductInfo.ServerType.ENR || loginServerType == ProductInfo.ServerType.ERCServer || loginServerType == ProductInfo.ServerType.NVR || loginServerType == ProductInfo.ServerType.CMS || loginServerType == ProductInfo.ServerType.BKS || loginServerType == ProductInfo.ServerType.Cloud
                            ){
                        SLData.protocol = 0;
                    }else {
                        SLData.protocol = 1;
                    }
                }else{
                    SLData.protocol = Byte.valueOf(protocol);
                }
            }
            SLData.uri = cursor.getString(cursor.getColumnIndex("URI"));
            cursor.close();
            helper.close();
            // Cam and Device sites go straight to system info. A VideoServer site first loads
            // name, channel count and selected channel into DataManager. Other types show loading
            // and ask for product info unless device data is already there.
            if (loginServerType == ProductInfo.ServerType.Cam ||loginServerType == ProductInfo.ServerType.Device) {
                loginConn.setParameter(loginServerType, SLData);
                loginConn.setHandler(handler);
                loginConn.setDBHelper(helper, deviceGpsHelper);
                loginConn.startCamSystemInfoAction();
            }else if(loginServerType == ProductInfo.ServerType.VideoServer){
                SiteDBHelper deviceServerDB = new SiteDBHelper(this);
                Cursor c = helper.selectWithJoin(SLData.SITE_ID);
                VideoServer videoServer = new VideoServer();
                if (c.getCount()>0){
                    c.moveToPosition(0);
                    videoServer.name = c.getString(c.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[1]));
                    videoServer.channels = Integer.valueOf(c.getString(c.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[2])));
                    videoServer.selectedChannel = Integer.valueOf(c.getString(c.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[3])));
                }
                c.close();
                deviceServerDB.close();
                DataManager.getInstance().setVideoServer(videoServer);
                loginConn.setParameter(loginServerType, SLData);
                loginConn.setHandler(handler);
                loginConn.setDBHelper(helper, deviceGpsHelper);
                loginConn.startCamSystemInfoAction();
            }else{
                showLoading();
                if (!DataManager.getInstance().hasDeviceData()){
                    loginConn.setParameter(loginServerType, SLData);
                    loginConn.setHandler(handler);
                    loginConn.setDBHelper(helper, deviceGpsHelper);
                    loginConn.startProductionInfoAction();
                }
                // currentDevice remembers the site's position for page 2.
                currentDevice = position;
            }
        }else if (mapPage == 2){
            // Page 2: the search is cleared, the chosen source, only for NVR products, or view is
            // recorded as SourceId or ViewId, and the overview for it opens as page 3.
            searchAutoComplete.setText("");
            if (searchMarker!=null){
                searchMarker.remove();
                searchMarker = null;
            }
            if (!sharedPreferences.getString("searchAutoComplete", "").equals(""))
                sharedPreferences.edit().remove("searchAutoComplete").commit();
            searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
            if (!title.equals("current")){
                UserDefinedItem item = DataManager.getInstance().getUserDefinedList(this).get(Integer.parseInt(title));
                if (item.getType() == DataManager.Type.Source){
                    Source source = DataManager.getInstance().getSource(item.getId());
                    if (source.getProductId().contains("NVR"))
                        getIntent().putExtra("SourceId", item.getId());
                } else if (item.getType() == DataManager.Type.View)
                    getIntent().putExtra("ViewId", item.getId());
            }
            // checkMapPage runs first for the title, menu and stream; the map is then cleared and
            // its markers rebuilt from the list that setDevicesList selects.
            mapPage = 3;
            checkMapPage(mapPage);
            mapV2.clear();
            if (title.equals("current")){
                // current means all devices, titled with the all-cameras string.
                DataManager.getInstance().setDevicesList(DataManager.Type.All, null);
                toOverviewTitle = getResources().getString(R.string.AllcameraSectionStr);
            }else {
                UserDefinedItem item = DataManager.getInstance().getUserDefinedList(this).get(Integer.parseInt(title));
                DataManager.getInstance().setDevicesList(selectServer.get(title), item.getId());
                toOverviewTitle = DataManager.getInstance().getUserDefinedList(this).get(Integer.parseInt(title)).getName();
				if (item.getType() == DataManager.Type.Source){
					Source source = DataManager.getInstance().getSource(item.getId());
					if (source.getProductId().contains("NVR"))
						getIntent().putExtra("SourceId", item.getId());
				} else if (item.getType() == DataManager.Type.View)
					getIntent().putExtra("ViewId", item.getId());
            }
            // Saved so clickChangeMode can name the overview it reopens.
            sharedPreferences.edit().putString("OverviewTitle", toOverviewTitle).commit();
            for (int i=0;i<DataManager.getInstance().getElementList().size();i++)
                D_ElementList.add(DataManager.getInstance().getElementList().get(i));
            // Events tied to the previous overview's markers are dropped before the new markers
            // are built.
            cleanEventData();
            getOverViewToMap(DataManager.getInstance().getElementList());
        }else if (mapPage == 3){
            // Page 3: the title is an element index. A list of Live, Playback and, on CMS with a
            // TV wall list, Send to TV wall is built, each with an enabled flag taken from the
            // element's permissions.
            HashMap<String, Device> dev_item = DataManager.getInstance().getDeviceConfig();
            ArrayList<String> list = new ArrayList<>();
            ArrayList<Boolean> boolList = new ArrayList<>();
            int index = Integer.parseInt(title);
            if (D_ElementList.get(index)!=null && (D_ElementList.get(index).getStructType() == Element.StructType.Device)){
                list.add(getResources().getString(R.string.ListAlertDialogLiveItemStr));
                boolList.add(dev_item.get(D_ElementList.get(index).getId()).getDevicePermission().getLive());
                list.add(getResources().getString(R.string.playback));
                // Playback stays enabled without playback permission only on ERCServer.
                if (!dev_item.get(D_ElementList.get(index).getId()).getDevicePermission().getPlayback() && DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.ERCServer)
                    boolList.add(false);
                else
                    boolList.add(true);
                if (DataManager.getInstance().getProductInfo().getProduct()==ProductInfo.ServerType.CMS && JUtil.hasTvWallList()){
                    list.add(getResources().getString(R.string.send_to_tv_wall));
                    boolList.add(JUtil.hasTvWallPermission() && dev_item.get(D_ElementList.get(index).getId()).getDevicePermission().getLive());
                }
                // On BKS a device opens straight in playback instead of showing the list.
                if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS){
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), DetailView.class);
                    intent.putExtra("Current Page", index);
                    intent.putExtra("Mode Index", DetailView.Mode.Playback.ordinal());
                    intent.putExtra("Map Index", getIntent().getIntExtra("Current Page", -1));
                    isToLiveView = true;
                    if (getIntent().getStringExtra("ViewId") != null)
                        intent.putExtra("ViewId",getIntent().getStringExtra("ViewId"));
                    else if (getIntent().getStringExtra("SourceId") != null)
                        intent.putExtra("SourceId",getIntent().getStringExtra("SourceId"));
                    startActivityForResult(intent, 0);
                    if(searchAutoComplete.getText().length()>0){
                        searchAutoComplete.setText("");
                        searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
                    }
                    if (searchMarker!=null){
                        searchMarker.remove();
                        searchMarker = null;
                    }
                }else{
                    ShowDialog(overViewDialog, list, boolList, index);
                }
            }else if (D_ElementList.get(index)!=null && (D_ElementList.get(index).getStructType() == Element.StructType.ExtendedDevice)){
                list.add(getResources().getString(R.string.ListAlertDialogLiveItemStr));
                boolList.add(((ExtendedDevice)D_ElementList.get(index)).getExtendedDevicePermission().Live);
                list.add(getResources().getString(R.string.playback));
                boolList.add(((ExtendedDevice)D_ElementList.get(index)).getExtendedDevicePermission().Playback);
                if (DataManager.getInstance().getProductInfo().getProduct()==ProductInfo.ServerType.CMS && JUtil.hasTvWallList()){
                    ExtendedDevice ext_dev = (ExtendedDevice)D_ElementList.get(index);
                    list.add(getResources().getString(R.string.send_to_tv_wall));
                    boolList.add(JUtil.hasTvWallPermission() && ext_dev.getExtendedDevicePermission().Live);
                }
                ShowDialog(overViewDialog, list, boolList, index);
            }else if (D_ElementList.get(index)!=null && (D_ElementList.get(index).getStructType() == Element.StructType.Item)){
                Item item = (Item)D_ElementList.get(index);
                if(item.getItemType() == Item.ItemType.DO|| item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.Station || item.getItemType() == Item.ItemType.Reader){
                    list.add(getResources().getString(R.string.ListAlertDialogLiveItemStr));
                    boolList.add(item.getParent().getExtendedDevicePermission().Live);
                    list.add(getResources().getString(R.string.playback));
                    boolList.add(item.getParent().getExtendedDevicePermission().Playback);
                    if (DataManager.getInstance().getProductInfo().getProduct()==ProductInfo.ServerType.CMS && JUtil.hasTvWallList()){
                        list.add(getResources().getString(R.string.send_to_tv_wall));
                        boolList.add(JUtil.hasTvWallPermission() && item.getParent().getExtendedDevicePermission().Live);
                    }
                    ShowDialog(overViewDialog, list, boolList, index);
                }
            }else if (D_ElementList.get(index)!=null && (D_ElementList.get(index).getStructType() == Element.StructType.POS)){
                list.add(getResources().getString(R.string.ListAlertDialogLiveItemStr));
                boolList.add(((POS)D_ElementList.get(index)).getPOSPermission().Live);
                list.add(getResources().getString(R.string.playback));
                boolList.add(((POS)D_ElementList.get(index)).getPOSPermission().Playback);
                if (DataManager.getInstance().getProductInfo().getProduct()==ProductInfo.ServerType.CMS && JUtil.hasTvWallList()){
                    POS pos = (POS)D_ElementList.get(index);
                    list.add(getResources().getString(R.string.send_to_tv_wall));
                    boolList.add(JUtil.hasTvWallPermission() && pos.getPOSPermission().Live);
                }
                ShowDialog(overViewDialog, list, boolList, index);
            }
        }
    }
    /**
     * Clears the marker and event maps of the overview page, including the event maps that onPause
     * saves.
     */
    private void cleanEventData(){
        DeviceHashMap.clear();
        deviceMarker.clear();
        ExtendedDeviceHashMap.clear();
        ExtendedMarker.clear();
        POSMarker.clear();
        devcieEvent.clear();
        networkEvent.clear();
        accessEvent.clear();
        parkEvent.clear();
        parkTimeOutEvent.clear();
        posEvent.clear();
        VideoLoss.clear();
        recordStatus.clear();
    }
    /**
     * Both DeviceGPSParser overloads and ServerGPSParser start a request on xmlHandler with this
     * activity as listener, so the answer arrives in onFinished as a location result.
     */
    public void DeviceGPSParser(String protocol, String uri, String username, String password){
        String url = UrlManager.getInstance().getDeviceLocationUrl(protocol, uri);
        DeviceLocationAction action = new DeviceLocationAction();
        action.setParameter(url, username, password, this);
        xmlHandler.start(action);
    }
    
  //////////////////////////////server Location///////////////////////////////////
    public void DeviceGPSParser(String SystemHost, String systemPort, String account, String password, String DeviceId) {
        DeviceLocationAction action = new DeviceLocationAction();
        action.setParameter(UrlManager.getInstance().getDeviceLocationUrl(SystemHost, systemPort, DeviceId),
                account,
                password,
                this);
        xmlHandler.start(action);
    }
    public void ServerGPSParser(String SystemHost, String systemPort, String account, String password) {
        ServerLocationAction action = new ServerLocationAction();
        action.setParameter(UrlManager.getInstance().getSystemInfoUrl(SystemHost, systemPort),
                account,
                password,
                this);
        xmlHandler.start(action);
    }
    
    /**
     * Redraws page 1 from sitesDataMap: server-type sites need filter 3 and device-type sites
     * filter 4, and sites at 404 or 410 are left off. Types in neither group are not drawn.
     */
    private void reMarkSiteOnMap(){
		mapV2.clear();
    	searchList.clear();
    	sameGPSGroup.clear();
    	for (String key : sitesDataMap.keySet()) {
    		SitesListData data = sitesDataMap.get(key);
    		ProductInfo.ServerType serverType = ProductInfo.ServerType.getType(data.type_id);
    		
    		//filter servertype
    		if(newFilter[3] && (     serverType == ProductInfo.ServerType.MediaServer ||
    						serverType == ProductInfo.ServerType.CMS ||
    						serverType == ProductInfo.ServerType.BKS ||
    						serverType == ProductInfo.ServerType.ENR ||
    						serverType == ProductInfo.ServerType.NVR ||
    						serverType == ProductInfo.ServerType.ERCServer)){
		        	// 404 and 410 mark a site without a valid location
		        	if(data.latitude  != 404.0 && data.longitude != 404.0 &&
		        			data.latitude  != 410.0 && data.longitude != 410.0) {
		        		LatLng node = new LatLng(data.latitude, data.longitude);
		        		addMarkOnMap(node,data.SITE_ID,data.type_id,data.name);
		        		//put site on search dropdown
	        			MarkerData markerData = new MarkerData();
		    			markerData.node = node;
		        		markerData.name = data.name;
		    			markerData.type = data.type_id;
		    			searchList.add(markerData);
		        	    setSameGPSDialogData(markerData);  
		        	}
    		}else if(newFilter[4] && (     serverType == ProductInfo.ServerType.Device ||
    						serverType == ProductInfo.ServerType.Cam ||
    						serverType == ProductInfo.ServerType.VideoServer)){
		        	if(data.latitude  != 404.0 && data.longitude != 404.0 &&
		        			data.latitude  != 410.0 && data.longitude != 410.0) {
		        		LatLng node = new LatLng(data.latitude, data.longitude);
		        		addMarkOnMap(node,data.SITE_ID,data.type_id,data.name);
		        		//put site on search dropdown
	        			MarkerData markerData = new MarkerData();
		    			markerData.node = node;
		        		markerData.name = data.name;
		    			markerData.type = data.type_id;
		    			searchList.add(markerData);
	        			setSameGPSDialogData(markerData);  
		        	}
    		}
        }
    	reflashSearchList();
    }
    
    
    
    /**
     * DataManager is released after the default back handling.
     */
    @Override
    public void onBackPressed() {
    		super.onBackPressed();
         DataManager.setInstanceNull();
     }

    /**
     * Loads every saved site into sitesDataMap, keyed by SITE_ID.
     */
    public void getSiteDB() {
      	helper = new SiteDBHelper(this);
      	Cursor cu = helper.selectAll();
      	for (int i = 0; i < cu.getCount(); i++) {
        	cu.moveToPosition(i);
        	SitesListData data = new SitesListData();
        	data.SITE_ID = cu.getString(cu.getColumnIndex("SITE_ID"));
        	data.name = cu.getString(cu.getColumnIndex("NAME"));
        	data.type_id = cu.getString(cu.getColumnIndex("TYPE_ID"));
        	data.LoginHost= cu.getString(cu.getColumnIndex("HOST"));
        	data.LoginPort= cu.getString(cu.getColumnIndex("PORT"));
        	data.LoginAccount= cu.getString(cu.getColumnIndex("ACCOUNT"));
        	data.LoginPassword= cu.getString(cu.getColumnIndex("PASSWORD"));
        	data.TimeoutValue= cu.getString(cu.getColumnIndex("TIMEOUT"));      
        	String LAT = String.valueOf(cu.getDouble(cu.getColumnIndex("LATITUDE")));
        	String LNG = String.valueOf(cu.getDouble(cu.getColumnIndex("LONGITUDE")));
        	if(LAT != null && LNG != null) {
            	data.latitude = Double.valueOf(LAT);
            	data.longitude = Double.valueOf(LNG);
        	}else {
        		data.latitude = 404;
        		data.longitude = 404;
        	}
        	// updateData writes TYPE_ID as the type id, a slash and isLocal, so a stored value
        	// containing true marks a local site.
        	if(data.type_id.contains("true")){
        		data.isLocal = "true";
        	}else{
        		data.isLocal = "false";
        	}
        	sitesDataMap.put(data.SITE_ID, data);
      	}
      	cu.close();
      	helper.close();
    }
    
	/**
	 * The adapter hands out copies, so the chosen entry is found in searchList by name and
	 * position; a search marker is placed there, the camera moves to it and the search closes.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		MarkerData text = (MarkerData) adapterView.getAdapter().getItem(i); 
        searchAutoComplete.setText(text.name);
        for(int index = 0;index < searchList.size();index++){
        	if(searchList.get(index).name.equals(text.name) && 
        	      searchList.get(index).node.equals(text.node)){
        		if(searchMarker !=null){
        			searchMarker.remove();
        			searchMarker = null;
        		}
	        	addSearchMarkerIconOnMap(searchList.get(index).name,searchList.get(index).node,searchList.get(index).type,true);
	        	searchMarkerType = searchList.get(index).type;
				CloseSearchView(true);
				if(keyboardManager !=null){
			        if(keyboardManager.isActive()){
			        	sendMessageCloseKeyboard();
			        }
				}    
        		return;
        	}
        }
    }
    
    /**
     * Handles taps on the search view and on the search field. It returns false so the views still
     * get their normal touch handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	// Tapping the search view reopens the drop-down while a filter result exists.
    	if(v.getId() == R.id.map_search_view) {
    		if(searchAutoComplete.getText().length()>0 
    			|| searchAutoComplete.getText().length()==0 ){
	    		if(filterResultSize>0){
		    		dropDownLaout.setVisibility(View.VISIBLE);
		    		searchDropDownList.setVisibility(View.VISIBLE);
	    		}
    		}
    	} else if(v.getId() == R.id.autoCompleteTextView) {
    		// Touching the field shows the clear icon and black text; everything below acts only
    		// on ACTION_UP.
    		searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, R.drawable.clear2x, 0);
			searchAutoComplete.setTextColor(Color.BLACK);
			keyboardManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			searchDropDownList.setSelection(0); // 選在第0項
			if(searchAutoComplete.getCompoundDrawables()[2] == null) return false;
            if(event.getAction() != MotionEvent.ACTION_UP) return false;
            // A hidden drop-down is refilled for the current text.
            if(searchDropDownList.getVisibility() != View.VISIBLE){
            	Adapter.getFilter().filter(searchAutoComplete.getText());
            }

            // touch on the clear icon at the right end of the field
            if(event.getX()>(searchAutoComplete.getWidth() -
            		searchAutoComplete.getPaddingRight() - clear.getIntrinsicWidth())){
            	// With the search open, the clear icon first empties the text; a tap with empty
            	// text closes the search and drops the marker.
            	if(search_view.getVisibility()==View.VISIBLE){
            		if(searchAutoComplete.getText().length()>0){
            			searchAutoComplete.setText("");
            		} else {
            			searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
            			if(searchMarker !=null){
                			searchMarker.remove();
                			searchMarker = null;
                		}
						if(keyboardManager !=null){
							if(keyboardManager.isActive()){
						        sendMessageCloseKeyboard();
							}
						}
    					CloseSearchView(true);
            		}
            	}else if(search_view.getVisibility()==View.GONE){
            		// With the search closed, the clear icon clears the text and the marker;
            		// otherwise the tap reopens the search view and its list.
            		if(searchAutoComplete.getCompoundDrawables()[2] != null &&
            				searchAutoComplete.getText().length()>0){
	            		searchAutoComplete.setText("");
	            		searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
	            		searchMarker.remove();
	            		searchMarker = null;
						if(keyboardManager !=null){
							if(keyboardManager.isActive()){
						        sendMessageCloseKeyboard();
							}
						}
            		}else{
	            	    CloseSearchView(false);
	                	dropDownLaout.setVisibility(View.VISIBLE);
			    		searchDropDownList.setVisibility(View.VISIBLE);
            		}
            	}
            } else {
        	    // A tap elsewhere in the field opens the search view and shows results when there
        	    // are any.
        	    CloseSearchView(false);
        	    if(filterResultSize>0){
		    		if(searchAutoComplete.getText().length()>0 
		    				|| searchAutoComplete.getText().length()==0 ){
        	    		dropDownLaout.setBackgroundColor(Color.parseColor("#FFbbbbbb"));
        	    		dropDownLaout.setVisibility(View.VISIBLE);
        	    		searchDropDownList.setVisibility(View.VISIBLE);
        	    	}
        	    }else{
        	    	dropDownLaout.setBackgroundColor(0);
        	    }
			}
			// Any handled tap on the field drops the search marker.
			if(searchMarker !=null){
    			searchMarker.remove();
    			searchMarker = null;
    		}
    	}
		return false;
    }
    
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
    	// Enter closes the keyboard; returning false lets the field handle the key as well.
    	if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
			if(keyboardManager !=null){
		        if(keyboardManager.isActive()){
		        	sendMessageCloseKeyboard();
		        }
			}
		}
		return false;
    }
    
	/**
	 * Sorts searchList by name and wraps it in a new adapter, then resets the field: an open
	 * search keeps showing results with empty text, a closed one is cleared.
	 */
	public void reflashSearchList() {
		data.clear();
		// Names are compared with compareTo, so the order is case-sensitive and uppercase sorts
		// before lowercase.
		Collections.sort(searchList, new Comparator<MarkerData>(){
	         @Override
	         public int compare(MarkerData a, MarkerData b){
	             return a.name.compareTo(b.name);
	         }
	     });
		Adapter = new MyAdapter(this, searchList);
		searchDropDownList.setAdapter(Adapter);
		
        if(search_view.getVisibility()==View.VISIBLE){
			searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, R.drawable.clear2x, 0);    	
        	searchAutoComplete.setText("");
	    	//seach_view keep active
        	if(filterResultSize>0){
	        	if(searchDropDownList.getVisibility()!=View.VISIBLE)
	        		searchDropDownList.setVisibility(View.VISIBLE);
	        	if(dropDownLaout.getVisibility()!=View.VISIBLE)
	        		dropDownLaout.setVisibility(View.VISIBLE);
	        	dropDownLaout.setBackgroundColor(Color.parseColor("#FFbbbbbb"));
        	}else{
        		dropDownLaout.setBackgroundColor(0);
        	}
        }else{
			if(searchAutoComplete.getText().length()>0){
				searchAutoComplete.setText("");
				searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
			}
        }
	}
	
	/**
	 * Replaces the search marker at node. Restoring passes false so the camera stays where it is;
	 * a search pick passes true and centres the camera at the current zoom. The icon is drawn
	 * without its name text.
	 */
	public void addSearchMarkerIconOnMap(String name,LatLng node,String type ,boolean isSearchMap){
		if(isSearchMap){
			mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(node,mapV2.getCameraPosition().zoom));
		}
		int serverIcon = MapIcon.getInstance().MapSearchIcon(type);		
		if(searchMarker !=null){
			searchMarker.remove();
			searchMarker = null;
		}

		searchMarker = mapV2.addMarker(new MarkerOptions()
					.position(node)
                	.title(name)
                	.icon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null),
                	        serverIcon,
							name,
                            false,
                            null)))
					.anchor(0.5F,(float)anchor));
	}
	
	  /**
	   * Check Google Play Service, if it's available return true 
	   * @return boolean, if GPService is available
	   */
	protected boolean isPlayServicesAvailable() {
		  GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();  
		  final int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);  
		        
		  if (resultCode != ConnectionResult.SUCCESS){  
		      // A recoverable error shows a dialog that finishes this activity when dismissed; any
		      // error returns false.
		      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)){  
		      final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1);  
		      dialog.setCancelable(false);
		          dialog.setCanceledOnTouchOutside(false);
		          dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
			              G_Map.this.finish();
					}
				});
		          dialog.show(); 
		      }
		      return false;  
		  }  
		  // havePlayServices is set only here, on success.
		  havePlayServices = true;
		return true;  
	}  
	
	/**
	 * Posted through the handler so the keyboard is hidden on the UI thread.
	 */
	private void sendMessageCloseKeyboard(){
		sendMessage(closeKeyboard);
	}
	
	/**
	 * true closes the search view and re-enables map gestures; false opens it and disables them,
	 * so the map does not move under the list.
	 */
	public void CloseSearchView(boolean close){
		if(close){
			this.search_view.setVisibility(View.GONE);
	    	this.myLocationBut.setVisibility(View.VISIBLE);
			this.dropDownLaout.setVisibility(View.GONE);
			this.searchDropDownList.setVisibility(View.GONE);
			this.searchAutoComplete.clearFocus();
		}else{
			this.search_view.setVisibility(View.VISIBLE);
	    	this.myLocationBut.setVisibility(View.INVISIBLE);
			this.dropDownLaout.setVisibility(View.VISIBLE);
			this.searchDropDownList.setVisibility(View.VISIBLE);
		}

		setMapUiSetting(close);
	}
	
	/**
	 * Reads mapV2, so it works only after onMapReady.
	 */
	public void setMapUiSetting(boolean close){
		mapV2.getUiSettings().setScrollGesturesEnabled(close);
		mapV2.getUiSettings().setZoomGesturesEnabled(close);
		mapV2.getUiSettings().setRotateGesturesEnabled(close);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 comes back from the detail view, request 1 from the live view opened by
		// ChangeToLiveView.
		switch (requestCode) {
			case 0 :					
				if (resultCode == RESULT_OK) {
					cancelLoading();
					//Set up return MapPage
					int tempNeedChangPage = 0;

					if(data.getStringExtra("mapPage") !=null) {
						tempNeedChangPage = Integer.parseInt(data.getStringExtra("mapPage"));
					}

					// A mapPage extra of 1 or 2 jumps to that page. Otherwise page 3 is rebuilt,
					// unless mapPage is still -1 from onPause, in which case it is only set to 3.
					// Example: extra 2 rebuilds page 2; no extra with mapPage 3 rebuilds page 3.
					if(tempNeedChangPage > 0 && tempNeedChangPage <3){
						mapPage = Integer.parseInt(data.getStringExtra("mapPage"));
						checkMapPage(mapPage);
					}else if(mapPage != -1) {
						checkMapPage(3);
					}else{
						mapPage = 3;
					}
					sendMessage(ClearnSearch);
				}
				break;
			case 1 :					
				if (resultCode == RESULT_OK) {
					// A successful result from the live view returns to page 1.
					mapPage = 1;
					sendMessage(ClearnSearch);
					checkMapPage(mapPage);
				}
				break;
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each text change refilters the drop-down.
		if (s != null) {
			if(Adapter != null){
				Adapter.getFilter().filter(s.toString());
			}
		}
		
		if (s.length() == 0 &&
			this.search_view.getVisibility() == View.VISIBLE){
			
            // The filter runs asynchronously, so the result count is checked again 100 ms later,
            // and message DropDownList is sent only if the search view is still open and has results.
            handler.postDelayed(new Runnable(){
                @Override
                public void run(){
              	if(filterResultSize>0){
               		if(search_view.getVisibility() == View.VISIBLE)
               			sendMessage(DropDownList);
              	}
                }
            }, 100);
		}
	}
	
    /**
     * Handles the List menu item and finishes this activity. Page 1 leaves a change request in
     * DialogFragmentManager; page 2 finishes and requests page 2 unless isViewSelect is set and
     * exactly three activities are open; page 3 reopens Overview unless it was the entry page and
     * more than three activities are open.
     */
    public void clickChangeMode(){
    	Bundle bundleData = new Bundle();
    	// changeGoogleMapView 400 goes into the extras handed to Overview.
    	bundleData.putInt("changeGoogleMapView", 400);

    	Log.e("peter","mapPage:"+mapPage);

  	  	switch(mapPage){
  	  		case 1:
  	  			DialogFragmentManager.needChangePage = 1;
  	  			break;
  	  		case 2:
  	  			if(!sharedPreferences.getBoolean("isViewSelect", false) 
  	  					|| AppManager.getActivitySize() != 3 ){
  	  				this.finish();
  	  				DialogFragmentManager.needChangePage = 2;
  	  			}
  	  			break;
  	  		case 3:
  	  			if(siteToMapPage == mapPage && 
  	  					AppManager.getActivitySize() > 3 ){
  	  				break;
  	  			}
  	  			AppManager.finishActivity(Overview.class);
  				Intent intent1 = new Intent(G_Map.this, Overview.class);
			  	// Without a remembered title, the one saved in preferences is used, or the text
			  	// null.
			  	if(toOverviewTitle == null)
					bundleData.putString("titleName", sharedPreferences.getString("OverviewTitle", "null"));
			  	else
					bundleData.putString("titleName", toOverviewTitle);
				intent1.putExtras(bundleData);
				if(getIntent().getStringExtra("ViewId") != null)
					intent1.putExtra("ViewId", getIntent().getStringExtra("ViewId"));
				if(getIntent().getStringExtra("SourceId") != null)
					intent1.putExtra("SourceId", getIntent().getStringExtra("SourceId"));
				startActivity(intent1);
				break;
  	  	}

  	  	AppManager.finishActivity(G_Map.class);
    }

	/**
	 * Rewrites the site row, with the type id recomputed as the server type's id, a slash and
	 * isLocal; a VideoServer also saves DataManager's video server.
	 */
	private void updateData(SitesListData data, ProductInfo.ServerType serverType) {
		ContentValues values = new ContentValues();
		data.type_id = ProductInfo.ServerType.getTypeId(serverType) + "/" + data.isLocal;
		values.put("SITE_ID", data.SITE_ID);
		values.put("NAME", data.name);
		values.put("TYPE_ID", data.type_id);
		values.put("HOST", data.LoginHost);
		values.put("PORT", data.LoginPort);
		values.put("ACCOUNT", data.LoginAccount);
		values.put("PASSWORD", data.LoginPassword);
		values.put("TIMEOUT", data.TimeoutValue);
		values.put("LATITUDE", data.latitude);
		values.put("LONGITUDE", data.longitude);
		
		SiteDBHelper helper = new SiteDBHelper(G_Map.this);
		if(serverType == ProductInfo.ServerType.VideoServer)
			helper.update(values,data.SITE_ID,DataManager.getInstance().getVideoServer());
		else
			helper.update(values,data.SITE_ID);
		
		helper.close();
  	}

    /**
     * Finishes the screens that sit above the given page, then the screens that every page closes.
     */
    private void finishTheEndActivity(int page) {
    	switch (page) {
		case 3:
			AppManager.finishActivity(DetailView.class);
			break;
		case 2:
			AppManager.finishActivity(Overview.class);
			AppManager.finishActivity(DetailView.class);
			break;
		case 1:
			AppManager.finishActivity(ViewSelectionActivity.class);
			AppManager.finishActivity(Overview.class);
			AppManager.finishActivity(DetailView.class);
			break;
		default:
			break;
		}
    	
		AppManager.finishActivity(SiteEdit.class);
		AppManager.finishActivity(MapLiveView.class);
		AppManager.finishActivity(SearchResult.class);
		AppManager.finishActivity(TvWallList.class);
		AppManager.finishActivity(TvWallScreenSelect.class);
		AppManager.finishActivity(TvWallLayoutSelect.class);
		AppManager.finishActivity(SubItemDetailView.class);
		AppManager.finishActivity(PushVideo.class);
		AppManager.finishActivity(NotificationSend.class);
		AppManager.finishActivity(GoogleMapOnView.class);
	}

    /**
     * True when the value parses as an int. Example: 3 gives true, while current or a search name
     * gives false.
     */
    private boolean StringToInteger(String value){
    	boolean isStringToInteger = false;
    	
    	try {  
    		Integer.parseInt(value.toString());      
    		
    		isStringToInteger = true;
    	} catch (Exception e) {   
    	isStringToInteger = false;
    	}
    	
    	return isStringToInteger;
    }

    /**
     * Row views cached by MyAdapter.getView in each recycled row's tag.
     */
    private class ViewHolder {
        TextView markName;
        ImageView markerIcon;
    }

    /**
     * Shows the action list for element index; a click is matched by label text, so the labels
     * must differ. Live and Playback open DetailView for the index; Send to TV wall sets the TV
     * wall target and asks for the setting, whose answer arrives in onFinished.
     */
    private void ShowDialog(SingleDialog dialog,
                            final ArrayList<String> list,
                            ArrayList<Boolean> listExtra,
                            final int index) {

        dialog.showListDialog(R.string.ListAlertDialogTitle,
                list.toArray(new String[0]),
                listExtra,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        if (which >= 0 && which < list.size()) {
                            String name = list.get(which);
                            Intent intent = null;
                            if (name.equals(getResources().getString(R.string.ListAlertDialogLiveItemStr))) {

                                intent = new Intent();
                                intent.setClass(G_Map.this.getApplicationContext(), DetailView.class);
                                intent.putExtra("Current Page", index);
                                intent.putExtra("Mode Index",
                                        DetailView.Mode.Live.ordinal());
                            } else if (name.equals(getResources().getString(R.string.playback))) {

                                intent = new Intent();
                                intent.setClass(G_Map.this.getApplicationContext(), DetailView.class);
                                intent.putExtra("Current Page", index);
                                intent.putExtra("Mode Index",
                                        DetailView.Mode.Playback.ordinal());
                                intent.putExtra("Map Index", G_Map.this.getIntent().getIntExtra("Current Page", -1));
                            } else if (name.equals(getResources().getString(R.string.send_to_tv_wall))) {
                                Element element = D_ElementList.get(index);
                                DataManager.getInstance().setTVWallData(element, element.getDefaultDisplayMode());
                                getIntent().putExtra("TVWallDeviceId", element.getId());
                                getTvWallSettingXml();
                            }
                            if(intent != null) {
                                // isToLiveView makes onPause save the page as BackMapView.
                                isToLiveView = true;
                                if (getIntent().getStringExtra("ViewId") != null) {
                                    intent.putExtra("ViewId",getIntent().getStringExtra("ViewId"));
                                } else if (getIntent().getStringExtra("SourceId") != null){
                                    intent.putExtra("SourceId",getIntent().getStringExtra("SourceId"));
                                }

                                startActivityForResult(intent, 0);
                                if (searchAutoComplete.getText().length() > 0) {

                                    searchAutoComplete.setText("");
                                    searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(
                                            R.drawable.search_2x,
                                            0,
                                            0,
                                            0);
                                }

                                if (searchMarker != null) {

                                    searchMarker.remove();
                                    searchMarker = null;
                                }
                            }
                        }
                    }
                });
    }

    public void getTvWallSettingXml(){

        showLoading();
        TVWallSettingAction action = new TVWallSettingAction();
        SitesListData sitesListData = DataManager.getInstance().getSitesListData();
        action.setParameter(UrlManager.getInstance().getTVWallSettingUrl(sitesListData.LoginHost,
                sitesListData.LoginPort),
                sitesListData.LoginAccount,
                sitesListData.LoginPassword,
                this);
        xmlHandler.start(action);
    }

    /**
     * Lists everything at one spot. Page 3 passes MarkerData, whose index becomes the title; pages
     * 1 and 2 pass names, mapped back through deviceMap, with current passed on as it is. The pick
     * goes to contentDevice.
     */
    private void sameGPSDialog(final ArrayList<MarkerData> samePointList,
                               final ArrayList<String> sameGPS,
                               final LatLng node) {

        String[] ItemList = null;

        if (samePointList != null) {
            ItemList = new String[samePointList.size()];
            for (int i = 0; i < samePointList.size(); i++) {

                ItemList[i] = samePointList.get(i).name;
            }
        } else if (sameGPS != null) {
            ItemList = new String[sameGPS.size()];
            for (int i = 0; i < sameGPS.size(); i++) {
                // current is shown as the all-cameras string.
                if (sameGPS.get(i).equals("current")) {
                    ItemList[i] = getString(R.string.AllcameraSectionStr);
                } else {
                    ItemList[i] = sameGPS.get(i);
                }
            }
        }

        final String[] items = ItemList;
        ArrayAdapter<String> _adapter = getListAdapter(items);

        // Build Alert Dialog

        AlertDialog.Builder builder = new AlertDialog.Builder(G_Map.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle(R.string.ListAlertDialogTitle);
        builder.setAdapter(_adapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface alertDialog, int position) {

                        String nodeIndex = null;
                        LatLng currentDevice = null;
                        if (position >= 0
                                && ((samePointList != null
                                && position < samePointList.size())
                                || (sameGPS != null
                                && position < sameGPS.size()))) {
                            if (samePointList != null) {
                                nodeIndex = String
                                        .valueOf(samePointList.get(position).index);
                                currentDevice = samePointList.get(position).node;
                            }
                            if (sameGPS != null) {
                                if (sameGPS.get(position).equals("current")) {
                                    nodeIndex = sameGPS.get(position);
                                } else {
                                    nodeIndex = deviceMap.get(sameGPS.get(position));
                                }
                                currentDevice = node;
                            }
                            contentDevice(nodeIndex, currentDevice);
                        }
                    }
                });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Adapter for the rows of sameGPSDialog; each recycled row keeps its text view in its tag.
     */
    private ArrayAdapter<String> getListAdapter(final String[] items) {
        ArrayAdapter<String> _adapter = new ArrayAdapter<String>(
                this.getApplicationContext(),
                R.layout.google_map_dialog,
                items) {

            ViewHolder holder;

            class ViewHolder {
                TextView title;
            }

            public View getView(int position, View convertView, ViewGroup parent) {

                LayoutInflater mInflater = (LayoutInflater) G_Map.this.getApplicationContext()
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.google_map_dialog, null);
                    holder = new ViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.text);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.title.setText(items[position]);

                return convertView;
            }
        };

        return _adapter;
    }

    /**
     * Opens the event stream for the current site; each line arrives in onFinished as
     * MessageEvent.
     */
    private void StartMessage() {

        MessageAction action = new MessageAction();
        action.setParameter(UrlManager.getInstance().getDeviceEventMessageUrl(
                DataManager.getInstance().getSitesListData().LoginHost,
                DataManager.getInstance().getSitesListData().LoginPort
        ),
                DataManager.getInstance().getSitesListData().LoginAccount,
                DataManager.getInstance().getSitesListData().LoginPassword,
                this);
        messageHandler.start(action);
        messageHandler.setListener(this);
    }

    /**
     * Reads one line of the event stream. Events may span lines, so flags such as isGPSParser,
     * isNotification and isAccessEvent carry state to the next call; parsed results are stored in
     * the event maps and posted to MyHandler.
     */
    public void getMessage(String message) {
        if(mapPage==2) {

            // Page 2 tracks the server's connection: a Disconnection line marks it once, and the
            // first other line after it clears the mark.
            if(!message.equals("Disconnection")&&SourceEvent!=null&&SourceEvent.get("server")!=null&&SourceEvent.get("server").equals("Disconnection")) {

                SourceEvent.remove("server");
                Bundle bundle = new Bundle();
                bundle.putString("type", null);
                sendMessage(ServerMarkerChange, bundle);

            }

            if(message.equals("Disconnection")&&SourceEvent!=null&&(SourceEvent.get("server")==null||!SourceEvent.get("server").equals("Disconnection"))){

                SourceEvent.put("server", "Disconnection");

                Bundle bundle = new Bundle();
                bundle.putString("type", "Disconnection");
                sendMessage(ServerMarkerChange, bundle);

            }
        }
        // A Disconnection line also restarts the stream.
        if(message.equals("Disconnection")) {
            messageHandler.stop();
            StartMessage();
        }


        // A line with Message resets the door interface state, so an Interface line is tied only
        // to the door event before it.
        if(message.contains("Message")) {
            isAccessEvent =false;
            AccessMsgCode = "";
            AccessMsgSrc = "";
        }

        //AccessControl + Interface
        //Read message <Interface>
        if(isAccessEvent&&message.contains("<Interface>")) {

            // Example: <Interface>2</Interface> gives 2, which selects the door's readers whose
            // interface is 2.
            String interfaceLine = message.substring(message.indexOf("<Interface>")+"<Interface>".length());
            String byInterface = interfaceLine.substring(0,interfaceLine.indexOf("</Interface>"));

            String DoorId = AccessMsgSrc;
            // A Source: src is mapped to the extended device id through DataManager.
            if(DoorId.contains("Source")) {
                String sourceId = DoorId.replace("Source:","");
                DoorId = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice + "," + sourceId);
            }

            if(DataManager.getInstance().getExtendedDeviceConfig().get(DoorId)!=null&&DataManager.getInstance().getExtendedDeviceConfig().get(DoorId).getExtendedDeviceType()==ExtendedDevice.ExtendedDeviceType.Door) {

                Door door = (Door)DataManager.getInstance().getExtendedDeviceConfig().get(DoorId);

                ConcurrentHashMap<String, TimeOutMsg> event = new ConcurrentHashMap<String, TimeOutMsg>();
                if(accessEvent.get(DoorId)!=null){
                    event = accessEvent.get(DoorId);
                }

                TimeOutMsg msg = new TimeOutMsg();
                msg.time = System.currentTimeMillis();
                msg.code = AccessMsgCode;

                // Each matching reader gets the event under reader plus its id; codes 1004 and
                // 1005 also go under status_reader.
                if(door.getItems().size()>0){
                    for (int i = 0;i<door.getItems().size();i++) {
                        Reader reader = (Reader)door.getItems().get(i);
                        if(event!=null&&reader.getInterface().equals(byInterface)){
                            if(AccessMsgCode.equals("1005")||AccessMsgCode.equals("1004")){
                                event.put("status_reader"+reader.getId(),msg);
                            }
                            event.put("reader"+reader.getId(),msg);
                            accessEvent.put(DoorId,event);
                            sendMessage(AccessPress);
                        }
                    }
                }
            }
        }

        //device
        if(message.indexOf(" id=")!=-1&& !isNotification){
            // A line with an id attribute opens an event, unless a notification is being read.
            // Example: an id of Motion1 gives Motion1.
            String idLine = message.substring(message.indexOf(" id="));
            idLine = idLine.substring(" id=\"".length());
            String Id = idLine.substring(0, idLine.indexOf("\""));

            String srctype = null;
            if(message.indexOf("srctype=")!=-1) {
                String srctypeLine = message.substring(message.indexOf("srctype="));
                srctypeLine = srctypeLine.substring("srctype=\"".length());
                srctype = srctypeLine.substring(0, srctypeLine.indexOf("\""));
            }

            if(mapPage!=2){

                // Generic device events on pages other than 2; the ids excluded here have their
                // own branches below. AccessControl stays here only without a srctype or with
                // srctype Camera.
                if(!Id.equals("NETWORKDIO")&&!Id.equals("PARK")&&!Id.equals("DOOR")&&(!Id.equals("AccessControl")||srctype==null||srctype.equals("Camera"))) {

                    if (!Id.equals("POS") && !Id.equals("NetworkRecovery") && !Id.equals("NetworkLoss") && !Id.equals("Notification")) {
                        int startEventLength = 0;

                        // each <Event ...> tag of the message is handled on its own
                        while (true) {
                            // The loop leaves getMessage by return once no Event tag is left, so
                            // later branches never run for these lines.
                            int start = message.indexOf("<Event", startEventLength);
                            if (start == -1)
                                return;
                            String eventLines = message.substring(start, message.indexOf(">", start));
                            startEventLength = message.indexOf(">", start);

                            String eventIdLine = eventLines.substring(eventLines.indexOf(" id="));
                            eventIdLine = eventIdLine.substring(" id=\"".length());
                            Id = eventIdLine.substring(0, eventIdLine.indexOf("\""));

                            String src = null;
                            if (eventLines.indexOf(" src=") != -1) {
                                String srcLine = eventLines.substring(eventLines.indexOf(" src="));
                                srcLine = srcLine.substring(" src=\"".length());
                                src = srcLine.substring(0, srcLine.indexOf("\""));
                                // On CMS and BKS, src becomes Device: plus the device id, the form
                                // of getOverViewToMap's keys.
                                if(DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.CMS||DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.BKS) {
                                    if(src.contains("Source")) {
                                        src = src.replace("Source:", "");
                                        src = "Device:" + DataManager.getInstance().getDeviceIdToID(Element.StructType.Device + "," + src);
                                    }else if(!src.contains("Device:")){
                                        src = "Device:" + src;
                                    }
                                }
                            }

                            String active = null;
                            if (eventLines.indexOf(" active=") != -1) {
                                String activeLine = eventLines.substring(eventLines.indexOf(" active="));
                                activeLine = activeLine.substring(" active=\"".length());
                                active = activeLine.substring(0, activeLine.indexOf("\""));
                            }

                            if (Id != null && Id.contains("Motion") && src != null) {
                                changeEventlist(src, Id, active, false);
                            } else if (Id != null && Id.contains("PIR") && src != null) {
                                changeEventlist(src, Id, active, false);
                            }else if (Id != null && Id.contains("DI") && !Id.equals("NETWORKDIO") && src != null) {
                                // Only DI numbers below 17 count. Example: DI3 passes, DI20 is
                                // dropped.
                                if(Integer.parseInt(Id.substring(2))<17){
                                    changeEventlist(src, Id, active, false);
                                }
                            } else if (Id != null && Id.contains("AccessControl") && src != null) {
                                // AccessControl has no off event: it is turned on and timed, and
                                // CheckIconTimeOut turns it off after 10 seconds.
                                changeEventlist(src, Id, "on",true);

                                ConcurrentHashMap<String, TimeOutMsg> event = new ConcurrentHashMap<String, TimeOutMsg>();
                                TimeOutMsg msg = new TimeOutMsg();
                                msg.time = System.currentTimeMillis();
                                if(deviceTimeOutEvent!=null&&deviceTimeOutEvent.get(src)!=null){
                                    event = deviceTimeOutEvent.get(src);
                                }
                                event.put(Id,msg);
                                deviceTimeOutEvent.put(src,event);
                            }else if (Id != null && Id.equals("VideoAnalytic") && src != null) {
                                if(eventLines.indexOf(" port=")!=-1){
                                    String portLine = eventLines.substring(eventLines.indexOf(" port="));
                                    portLine = portLine.substring(" port=\"".length());
                                    String port = portLine.substring(0, portLine.indexOf("\""));

                                    String codeLine = eventLines.substring(eventLines.indexOf(" code="));
                                    codeLine = codeLine.substring(" code=\"".length());
                                    String code = codeLine.substring(0, codeLine.indexOf("\""));

                                    // Codes 57, 62 and 63 follow the active flag; the codes in the
                                    // next test are turned on with a timeout unless active is off,
                                    // with active in the key so each state times out on its own.
                                    if(code.equals("57")||code.equals("62")||code.equals("63")){
                                        changeEventlist(src,Id+"_"+port+"_"+code,active,false);
                                    }else if(code.equals("41")||code.equals("42")||code.equals("43")||code.equals("44")||
                                            code.equals("47")||code.equals("48")||code.equals("50")||code.equals("52")||
                                            code.equals("55")||code.equals("64")){
                                        if(active==null||(active!=null&&!active.equals("off"))) {
                                            changeEventlist(src, Id + "_" + port + "_" + code + "_" + active, "on", true);

                                            ConcurrentHashMap<String, TimeOutMsg> event = new ConcurrentHashMap<String, TimeOutMsg>();
                                            TimeOutMsg msg = new TimeOutMsg();
                                            msg.time = System.currentTimeMillis();
                                            if(deviceTimeOutEvent!=null&&deviceTimeOutEvent.get(src)!=null){
                                                event = deviceTimeOutEvent.get(src);
                                            }
                                            event.put(Id+"_"+port+"_"+code+"_"+active,msg);
                                            deviceTimeOutEvent.put(src,event);
                                        }
                                    }
                                }
                            }else if (Id != null && Id.equals("RFIDDetection") && src != null) {
                                // RFIDDetection is always turned on with a timeout.
                                String portLine = eventLines.substring(eventLines.indexOf(" port="));
                                portLine = portLine.substring(" port=\"".length());
                                String port = portLine.substring(0, portLine.indexOf("\""));

                                String codeLine = eventLines.substring(eventLines.indexOf(" code="));
                                codeLine = codeLine.substring(" code=\"".length());
                                String code = codeLine.substring(0, codeLine.indexOf("\""));

                                changeEventlist(src, Id + "_" + port + "_" + code + "_" + active, "on", true);

                                ConcurrentHashMap<String, TimeOutMsg> event = new ConcurrentHashMap<String, TimeOutMsg>();
                                TimeOutMsg msg = new TimeOutMsg();
                                msg.time = System.currentTimeMillis();
                                if(deviceTimeOutEvent!=null&&deviceTimeOutEvent.get(src)!=null){
                                    event = deviceTimeOutEvent.get(src);
                                }
                                event.put(Id+"_"+port+"_"+code+"_"+active,msg);
                                deviceTimeOutEvent.put(src,event);
                            }else if (Id != null && (Id.equals("AudioIn") || Id.equals("AudioStatus")) && src != null) {
                                // AudioIn and AudioStatus share one event id, so either turns the
                                // same entry on or off.
                                changeEventlist(src, "AudioIn", active, false);
                            } else if (Id != null && Id.equals("RecordStatus") && src != null) {
                                if (active != null) {
                                    // A first comma field of 0 sets the flag. Example: active 0,1
                                    // gives true. A message is sent only on a change, or on a
                                    // first true.
                                    String[] status = active.split(",");
                                    boolean is = false;
                                    if (active != null && status != null && status[0].equals("0"))
                                        is = true;

                                    if ((!recordStatus.containsKey(src) && is) || (recordStatus.containsKey(src) && recordStatus.get(src) != is)) {
                                        recordStatus.put(src, is);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("src", src);
                                        bundle.putString("lossType", "recordStatus");
                                        sendMessage(DevciechangeIcon, bundle);
                                    }
                                }
                            } else if (Id != null && Id.equals("NetworkStatus") && src != null) {

                                // NetworkStatus off sets the same recordStatus flag as
                                // RecordStatus.
                                boolean is = false;

                                if (active != null && active.equals("off"))
                                    is = true;

                                if ((!recordStatus.containsKey(src) && is) || (recordStatus.containsKey(src) && recordStatus.get(src) != is)) {

                                    recordStatus.put(src, is);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("src", src);
                                    bundle.putString("lossType", "recordStatus");
                                    sendMessage(DevciechangeIcon, bundle);
                                }
                            } else if (Id != null && (Id.contains("VideoLoss") || Id.contains("VideoRecovery"))&& src != null) {
                                // Only devices on the map are tracked; VideoLoss is ignored while
                                // recordStatus is true.
                                if (DeviceHashMap.containsKey(src)) {
                                    boolean is = false;

                                    if (Id.contains("VideoLoss") && (recordStatus == null || (!recordStatus.containsKey(src) || !recordStatus.get(src))))
                                            is = true;

                                    if ((!VideoLoss.containsKey(src) && is) || (VideoLoss.containsKey(src) && VideoLoss.get(src) != is)) {
                                        VideoLoss.put(src, is);

                                        Bundle bundle = new Bundle();
                                        bundle.putString("src", src);
                                        bundle.putString("lossType", "videoLoss");
                                        sendMessage(DevciechangeIcon, bundle);
                                    }
                                }
                            } else if (Id != null && Id.equals("VideoStatus") && src != null) {
                                // VideoStatus counts only while recordStatus is not true. Off
                                // without a port marks the device directly; off with a port is
                                // kept per port in checkVideoLoss, and any other state clears that
                                // port.
                                if ((recordStatus == null || (!recordStatus.containsKey(src) || !recordStatus.get(src)))) {
                                    String port = null;
                                    boolean is = false;
                                    if (DeviceHashMap.containsKey(src)) {

                                        if (eventLines.indexOf(" port=") != -1) {
                                            String portLine = eventLines.substring(eventLines.indexOf(" port="));
                                            portLine = portLine.substring(" port=\"".length());
                                            port = portLine.substring(0, portLine.indexOf("\""));
                                        }

                                        if (active != null && active.equals("off")) {
                                            if (port == null)
                                                is = true;
                                            else
                                                checkVideoLoss.put(src + "_p" + port, true);

                                        } else if (port != null && checkVideoLoss.containsKey(src + "_p" + port))
                                            checkVideoLoss.remove(src + "_p" + port);

                                        // a lost port of this device keeps the device in video loss
                                        if (checkVideoLoss != null && checkVideoLoss.size() > 0) {

                                            // Example: keys Device:4_p1 and Device:4_p2 give a
                                            // count of 2 for Device:4, so it stays in loss until
                                            // both ports clear.
                                            int i = 0;
                                            for (String key : checkVideoLoss.keySet()) {
                                                if (key.contains(src + "_p"))
                                                    i++;
                                            }
                                            if (i > 0)
                                                is = true;
                                            else
                                                is = false;
                                        }

                                        if ((!VideoLoss.containsKey(src) && is) || (VideoLoss.containsKey(src) && VideoLoss.get(src) != is)) {
                                            VideoLoss.put(src, is);

                                            Bundle bundle = new Bundle();
                                            bundle.putString("src", src);
                                            bundle.putString("lossType", "videoLoss");
                                            sendMessage(DevciechangeIcon, bundle);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }

            // NetworkDIO events: the same loop, keyed by io plus port with the code as value.
            if(mapPage!=2&&Id.equals("NETWORKDIO")){//NetworkDIO
                int startEventLength = 0;

                while (true) {
                    int start = message.indexOf("<Event", startEventLength);
                    if(start==-1)
                        return;

                    String eventLines = message.substring(start, message.indexOf(">",start));
                    startEventLength = message.indexOf(">",start);

                    String eventIdLine = eventLines.substring(eventLines.indexOf(" id="));
                    eventIdLine = eventIdLine.substring(" id=\"".length());
                    Id = eventIdLine.substring(0, eventIdLine.indexOf("\""));

                    String src = null;
                    if(eventLines.indexOf(" src=")!=-1) {
                        String srcLine = eventLines.substring(eventLines.indexOf(" src="));
                        srcLine = srcLine.substring(" src=\"".length());
                        src = srcLine.substring(0, srcLine.indexOf("\""));

                        if(DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.CMS||DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.BKS) {
                            if(src.contains("Source")) {
                                src = src.replace("Source:", "");
                                src = "Device:" + DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice + "," + src);
                            }else
                                src = "Device:" + src;
                        }
                    }

                    if (Id != null && Id.equals("NETWORKDIO") && src != null) {
                        // A src containing null means the id lookup failed, and handling stops.
                        if(src.contains("null")) {
                            return;
                        }

                        if (DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:", "")) != null&&DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:", "")).getExtendedDeviceType()==ExtendedDevice.ExtendedDeviceType.NetworkDIO){

                            String pin = null;
                            if(eventLines.indexOf(" io=")!=-1){
                                String pinLine = eventLines.substring(eventLines.indexOf(" io="));
                                pinLine = pinLine.substring(" io=\"".length());
                                pin = pinLine.substring(0,pinLine.indexOf("\""));
                            }

                            String port = null;
                            if(eventLines.indexOf(" port=")!=-1){
                                String portLine = eventLines.substring(eventLines.indexOf(" port="));
                                portLine = portLine.substring(" port=\"".length());
                                port = portLine.substring(0,portLine.indexOf("\""));
                            }

                            String code = null;
                            if(eventLines.indexOf(" code=")!=-1){
                                String codeLine = eventLines.substring(eventLines.indexOf(" code="));
                                codeLine = codeLine.substring(" code=\"".length());
                                code = codeLine.substring(0,codeLine.indexOf("\""));
                            }

                            // Codes 2 to 5 with no io are device statuses and go under status;
                            // other codes go under io plus port.
                            if (networkEvent.get(src) == null) {
                                ConcurrentHashMap<String, String> event = new ConcurrentHashMap<String, String>();
                                if(code.equals("2")||code.equals("3")||code.equals("4")||code.equals("5")) {
                                    if(pin==null||(pin!=null&&pin.equals(""))){
                                        if(code.equals("2")||code.equals("3")||code.equals("4")||code.equals("5")) {

                                            event.put("status", code);
                                        }
                                    }

                                }else
                                    event.put(pin + port, code);


                                networkEvent.put(src, event);

                            }else {
                                ConcurrentHashMap<String, String> event = new ConcurrentHashMap<String, String>();
                                event = networkEvent.get(src);

                                if(code.equals("2")||code.equals("3")||code.equals("4")||code.equals("5")) {
                                    if(pin==null||(pin!=null&&pin.equals(""))){
                                        if(code.equals("2")||code.equals("3")||code.equals("4")||code.equals("5")) {
                                            String status = event.get("status");

                                            // A status is kept unless replaced by priority: none
                                            // yet, 5 by 4, or 3 by 2 or 5. Example: status 5 and
                                            // code 4 stores 4; status 2 and code 5 keeps 2.
                                            if(status==null||(status.equals("5")&&code.equals("4"))||(status.equals("3")&&(code.equals("2")||code.equals("5"))))
                                                event.put("status", code);
                                        }
                                    }
                                }else
                                    event.put(pin+port,code);

                                networkEvent.put(src,event);
                            }
                            sendMessage(NetworkDIOPress);
                        }
                    }

                }
            }

            // Park events: in Mode1, code 101 is stored with a timeout under station plus the item
            // id; in Mode2 the code is stored under that key as a state.
            if(mapPage!=2&&Id.equals("PARK")&&message.indexOf(" itemid=")!=-1) {
                String itemid = null;
                if (message.indexOf(" itemid=") != -1) {
                    String itemidLine = message.substring(message.indexOf(" itemid="));
                    itemidLine = itemidLine.substring(" itemid=\"".length());
                    itemid = itemidLine.substring(0, itemidLine.indexOf("\""));
                }

                String code = null;
                if (message.indexOf(" code=") != -1) {
                    String codeLine = message.substring(message.indexOf(" code="));
                    codeLine = codeLine.substring(" code=\"".length());
                    code = codeLine.substring(0, codeLine.indexOf("\""));
                }

                String src = null;
                if (message.indexOf(" src=") != -1) {
                    String srcLine = message.substring(message.indexOf(" src="));
                    srcLine = srcLine.substring(" src=\"".length());
                    src = srcLine.substring(0, srcLine.indexOf("\""));
                }

                if (src != null) {

                    if(DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.CMS||DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.BKS) {
                        if(src.contains("Source")) {
                            src = src.replace("Source:", "");
                            src = "Device:" + DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice + "," + src);
                        }else
                            src = "Device:" + src;
                    }

                    if (DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:", "")) != null && DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:", "")).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) {

                        Park park = (Park) DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:", ""));
                        long time = System.currentTimeMillis();

                        if(park!=null&&park.getMode().equals("Mode1")&&code.equals("101")){
                            ConcurrentHashMap<String, TimeOutMsg> event ;
                            if (parkTimeOutEvent.get(src) != null) {
                                event = parkTimeOutEvent.get(src);
                            }else
                                event = new ConcurrentHashMap<String, TimeOutMsg>();

                            TimeOutMsg msg = new TimeOutMsg();
                            msg.code = code;
                            msg.time = time;
                            event.put("station"+itemid,msg);

                            parkTimeOutEvent.put(src, event);
                            sendMessage(ParkTimeOutPress);
                        }else if(park!=null&&park.getMode().equals("Mode2")) {

                            if (parkEvent.get(src) == null) {
                                ConcurrentHashMap<String, String> event = new ConcurrentHashMap<String, String>();
                                event.put("station" + itemid, code);
                                parkEvent.put(src, event);
                            } else {
                                ConcurrentHashMap<String, String> event = new ConcurrentHashMap<String, String>();
                                event = parkEvent.get(src);
                                event.put("station" + itemid, code);
                                parkEvent.put(src, event);
                            }
                            sendMessage(ParkPress);
                        }
                    }
                }
            }else if(mapPage!=2&&(Id.equals("AccessControl")||Id.equals("DOOR"))){ //DoorEvent

                String DoorMsgItmeId = null;
                if(message.indexOf(" itemid=")!=-1){
                    String itemidLine = message.substring(message.indexOf(" itemid="));
                    itemidLine = itemidLine.substring(" itemid=\"".length());
                    DoorMsgItmeId = itemidLine.substring(0,itemidLine.indexOf("\""));
                }

                String DoorMsgCode = null;
                if(message.indexOf(" code=")!=-1) {
                    String codeLine = message.substring(message.indexOf(" code="));
                    codeLine = codeLine.substring(" code=\"".length());
                    DoorMsgCode = codeLine.substring(0, codeLine.indexOf("\""));
                    AccessMsgCode = DoorMsgCode;
                }

                String DoorMsgSrc = null;
                if(message.indexOf(" src=")!=-1) {
                    String srcLine = message.substring(message.indexOf(" src="));
                    srcLine = srcLine.substring(" src=\"".length());
                    DoorMsgSrc = srcLine.substring(0, srcLine.indexOf("\""));
                    AccessMsgSrc = DoorMsgSrc;
                }

                String DoorMsgType = null;
                if(message.indexOf(" type=")!=-1) {
                    String typeLine = message.substring(message.indexOf(" type="));
                    typeLine = typeLine.substring(" type=\"".length());
                    DoorMsgType = typeLine.substring(0, typeLine.indexOf("\""));
                }

                // the reader of an event without item id is given by a following <Interface> line
                if(DoorMsgItmeId==null&&DoorMsgType.equals("Event")){
                    isAccessEvent=true;
                }

                // Only lines of type Event are stored, and only for doors in the extended device
                // config.
                if(DoorMsgSrc!=null&&DoorMsgType.equals("Event")){
                    if(DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.CMS||DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.BKS) {
                        if(DoorMsgSrc.contains("Source")) {
                            DoorMsgSrc = DoorMsgSrc.replace("Source:", "");
                            DoorMsgSrc = "Device:" + DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice + "," + DoorMsgSrc);
                        }else
                            DoorMsgSrc = "Device:" + DoorMsgSrc;
                    }

                    long time = System.currentTimeMillis();

                    if (DataManager.getInstance().getExtendedDeviceConfig().get(DoorMsgSrc.replace("Device:", "")) != null &&DataManager.getInstance().getExtendedDeviceConfig().get(DoorMsgSrc.replace("Device:", "")).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
                        if (accessEvent.get(DoorMsgSrc) == null) {
                            ConcurrentHashMap<String, TimeOutMsg> event = new ConcurrentHashMap<String, TimeOutMsg>();
                            TimeOutMsg msg = new TimeOutMsg();
                            msg.code = DoorMsgCode;
                            msg.time = time;

                            // Reader codes go under reader plus the item id, 1004 and 1005 under
                            // status_reader, and 1002, 1003, 4 and 5 under status; 1004 or 1005
                            // without an item id is not stored.
                            if(DoorMsgItmeId!=null&&!DoorMsgCode.equals("1002")&&!DoorMsgCode.equals("1003")&&!DoorMsgCode.equals("1004")&&!DoorMsgCode.equals("1005")&&!DoorMsgCode.equals("4")&&!DoorMsgCode.equals("5")) {
                                event.put("reader" + DoorMsgItmeId, msg);
                            }else if(DoorMsgItmeId!=null&&(DoorMsgCode.equals("1004")||DoorMsgCode.equals("1005")))
                                event.put("status_reader"+DoorMsgItmeId,msg);
                            else if(DoorMsgCode.equals("1002")||DoorMsgCode.equals("1003")||DoorMsgCode.equals("4")||DoorMsgCode.equals("5")){
                                event.put("status", msg);
                            }

                            if(DoorMsgItmeId==null&&(DoorMsgCode.equals("1004")||DoorMsgCode.equals("1005"))){

                            }else
                                accessEvent.put(DoorMsgSrc, event);
                        } else {
                            ConcurrentHashMap<String, TimeOutMsg> event = new ConcurrentHashMap<String, TimeOutMsg>();
                            TimeOutMsg msg = new TimeOutMsg();
                            msg.code = DoorMsgCode;
                            msg.time = time;

                            event = accessEvent.get(DoorMsgSrc);


                            if(DoorMsgItmeId!=null&&!DoorMsgCode.equals("1002")&&!DoorMsgCode.equals("1003")&&!DoorMsgCode.equals("1004")&&!DoorMsgCode.equals("1005")&&!DoorMsgCode.equals("4")&&!DoorMsgCode.equals("5")){
                                event.put("reader"+DoorMsgItmeId,msg);
                            }else if(DoorMsgItmeId!=null&&(DoorMsgCode.equals("1004")||DoorMsgCode.equals("1005")))
                                event.put("status_reader"+DoorMsgItmeId,msg);
                            else if(DoorMsgCode.equals("1002")||DoorMsgCode.equals("1003")||DoorMsgCode.equals("4")||DoorMsgCode.equals("5")){
                                TimeOutMsg tmp = event.get("status");

                                // An existing status is replaced only when none exists, 5 by 4, or
                                // 1003 by 1002.
                                if(tmp==null||(tmp.code.equals("5")&&DoorMsgCode.equals("4"))||(tmp.code.equals("1003")&&DoorMsgCode.equals("1002")))
                                    event.put("status", msg);
                            }

                            if(DoorMsgItmeId==null&&(DoorMsgCode.equals("1004")||DoorMsgCode.equals("1005"))){

                            }else
                                accessEvent.put(DoorMsgSrc, event);
                        }

                        sendMessage(AccessPress);
                    }
                }
            }else if(mapPage!=2&&Id.equals("POS")) { //POSEvent
                // POS events: an entry is stored on first sight; later, a stored 1003 is replaced
                // only by 1002, and any other stored code by any listed code. Each store posts
                // POSEventChange.
                String codeLine = message.substring(message.indexOf("code=")).substring("code=\"".length());
                String code = codeLine.substring(0,codeLine.indexOf("\""));
                if(message.contains("src")){
                    String srcLine = message.substring(message.indexOf(" src=")).substring(" src=\"".length());
                    String src = srcLine.substring(0,srcLine.indexOf("\""));
                    long time = System.currentTimeMillis();

                    if (code.equals("1108")||code.equals("1109")||code.equals("1112")||code.equals("1202")||code.equals("1351")||code.equals("1352")||code.equals("1312")||code.equals("1002")||code.equals("1003")) {
                        TimeOutMsg msg = new TimeOutMsg();
                        msg.time = time;
                        msg.code = code;
                        if (posEvent.get(src) == null) {
                            posEvent.put(src, msg);
                            Bundle bundle =new Bundle();
                            bundle.putString("src",src);
                            bundle.putString("code",code);
                            sendMessage(POSEventChange,bundle);
                        }else if(posEvent.get(src).code.equals("1003")&&code.equals("1002")||!posEvent.get(src).code.equals("1003")) {
                            posEvent.put(src, msg);
                            Bundle bundle =new Bundle();
                            bundle.putString("src",src);
                            bundle.putString("code",code);
                            sendMessage(POSEventChange,bundle);
                        }
                    }
                }
            }else if(mapPage== 2&&Id.equals("GPS")){ //GPS data

                // GPS events span lines: isGPSParser sends the following lines to gpsLineParser
                // until the Event closes.
                isGPSParser=true;
                String code;
                String command;
                // Only Source GPS events are read; the code or command chooses the coordinate
                // conversion.
                if(message.indexOf(" src=\"Source:")!=-1){
                    String sourceLine = message.substring(message.indexOf(" src=\"Source:"));
                    sourceLine = sourceLine.substring(" src=\"Source:".length());
                    messageSourceID = sourceLine.substring(0,sourceLine.indexOf("\""));

                    if(message.indexOf(" code=")!=-1){
                        String codeLine = message.substring(message.indexOf(" code="));
                        codeLine = codeLine.substring(" code=\"".length());
                        code= codeLine.substring(0,codeLine.indexOf("\""));
                        command = null;
                    }else if(message.indexOf(" command=")!=-1){
                        String commandLine = message.substring(message.indexOf(" command="));
                        commandLine = commandLine.substring(" command=\"".length());
                        command= commandLine.substring(0,commandLine.indexOf("\""));
                        code = null;
                    }else{
                        code = null;
                        command = null;
                    }

                    gpsCode = code;
                    gpsCommand = command;
                    gpsLineParser(message,0,code,command);
                }
            }else if(mapPage== 2&& (Id.equals("DiskAvailable")||Id.equals("DiskFull")||Id.equals("NoDisk")||Id.equals("NetworkRecovery")||Id.equals("NetworkLoss")||Id.equals("DiskSmartBad")||
                    Id.equals("DiskUnknowFileSystem")||Id.equals("DiskWriteFailure"))){
                // A Source event redraws that source; a server event without src is stored under
                // server and redraws the site marker, with DiskAvailable clearing its status icon.
                if(message.indexOf(" src=\"Source:")!=-1) {
                    String sourceLine = message.substring(message.indexOf(" src=\"Source:"));
                    sourceLine = sourceLine.substring(" src=\"Source:".length());
                    String source = sourceLine.substring(0,sourceLine.indexOf("\""));

                    Bundle bundle = new Bundle();
                    bundle.putString("src", source);
                    bundle.putString("type", Id);
                    bundle.putBoolean("isNotifyOn",false);
                    sendMessage(SourceEventChange, bundle);
                } else if (message.indexOf(" src=") == -1 && SourceEvent != null) {
                    SourceEvent.put("server", Id);
                    Bundle bundle = new Bundle();
                    if (Id.equals("DiskAvailable"))
                        bundle.putString("type", null);
                    else
                        bundle.putString("type", Id);
                    sendMessage(ServerMarkerChange, bundle);
                }
            }else if(mapPage== 3&&(Id.equals("NetworkRecovery")||Id.equals("NetworkLoss"))){
                // Page 3: a Source event redraws all of that source's markers; otherwise the
                // device's recordStatus follows NetworkLoss.
                if(message.indexOf(" src=\"Source:")!=-1) {
                    String sourceLine = message.substring(message.indexOf(" src=\"Source:"));
                    sourceLine = sourceLine.substring(" src=\"Source:".length());
                    String source = sourceLine.substring(0,sourceLine.indexOf("\""));

                    Bundle bundle = new Bundle();
                    bundle.putString("src", source);
                    bundle.putString("type", Id);
                    sendMessage(AllNetworkEventChange, bundle);
                }else{
                    String srcLine = message.substring(message.indexOf(" src=")).substring(" src=\"".length());
                    String src = srcLine.substring(0,srcLine.indexOf("\""));
                    if (DeviceHashMap.containsKey(src)) {
                        boolean is = false;
                        if(Id!=null&&Id.equals("NetworkLoss"))
                            is = true;

                        if((!recordStatus.containsKey(src)&&is)||(recordStatus.containsKey(src)&&recordStatus.get(src)!=is)) {
                            recordStatus.put(src, is);
                            Bundle bundle = new Bundle();
                            bundle.putString("src", src);
                            bundle.putString("lossType","recordStatus");
                            sendMessage(DevciechangeIcon,bundle);
                        }
                    }
                }
            }else if(Id.equals("Notification")){
                // A notification starts unless its src names a Source; its details come on later
                // lines.
                notificationSrc = null;
                if((DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.CMS||DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.BKS)&&message.contains("src")){
                    String srcLine = message.substring(message.indexOf(" src=")).substring(" src=\"".length());
                    notificationSrc = srcLine.substring(0,srcLine.indexOf("\""));
                }
                if(notificationSrc==null||(!notificationSrc.contains("Source:"))) {
                    isNotification = true;
                    notifyLat = null;
                    notifyLng = null;
                    notifyType = "Notify";
                }
            }

        }else if(isGPSParser){

            // Continuation lines of a GPS event.
            gpsLineParser(message,0,gpsCode,gpsCommand);

        }else if(isNotification&&!message.contains("<Target")){
            // the notification is read line by line until its closing </Event>
            if(message.contains("<Event")){
                // Each kind of notification line fills part of the record: the Event line its src,
                // type and item, a Device line type and id, Source lines inside Mark the source
                // id, Latitude and Longitude its position, and Item lines an id suffix.
                if(message.contains("src")){
                    String srcLine = message.substring(message.indexOf(" src=")).substring(" src=\"".length());
                    notifyId = srcLine.substring(0,srcLine.indexOf("\""));

                    if(DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.CMS) {
                        notifyId = srcToSourceId(notifyId);
                        notifyType = "Source";
                    }
                }

                //device type
                if(message.contains(" id=")){
                    String idLine = message.substring(message.indexOf(" id=")).substring(" id=\"".length());
                    String devicrType = idLine.substring(0,idLine.indexOf("\""));
                    if(devicrType.equals("System")&&!DataManager.getInstance().getProductInfo().getProduct().equals(ProductInfo.ServerType.CMS))
                        notifyType = devicrType;
                }

                //device type
                if(message.contains(" srctype=")) {
                    String srctypeLine = message.substring(message.indexOf(" srctype=")).substring(" srctype=\"".length());
                    notifyType = srctypeLine.substring(0, srctypeLine.indexOf("\""));
                }

                if(message.contains(" itemid=")) {
                    String itemidLine = message.substring(message.indexOf(" itemid=")).substring(" itemid=\"".length());
                    notifyId = notifyId+","+itemidLine.substring(0, itemidLine.indexOf("\""));
                }
            }else if(message.contains("Device type")){

                String device_type = message.substring(0,message.indexOf(">",0));

                String typeLine = device_type.substring(device_type.indexOf(" type=")).substring(" type=\"".length());
                notifyType = typeLine.substring(0,typeLine.indexOf("\""));

                String idLine = device_type.substring(device_type.indexOf(" id=")).substring(" id=\"".length());
                notifyId = idLine.substring(0,idLine.indexOf("\""));

                if(message.contains(" itemid=")) {
                    String itemidLine = device_type.substring(device_type.indexOf(" itemid=")).substring(" itemid=\"".length());
                    notifyId = notifyId+","+itemidLine.substring(0, itemidLine.indexOf("\""));
                }

            }else if(isNotifyMarkerTag&&message.contains("Source ")){
                String src = message.substring(0,message.indexOf(">",0));
                String messageSrcType = null;
                if(message.contains("type")) {
                    String typeLine = src.substring(src.indexOf(" type=")).substring(" type=\"".length());
                    messageSrcType = typeLine.substring(0, typeLine.indexOf("\""));
                }
                if(messageSrcType==null||(messageSrcType!=null&&!messageSrcType.equals("User"))) {
                    notifyType = "Source";
                    String idLine = src.substring(src.indexOf(" id=")).substring(" id=\"".length());
                    notifyId = idLine.substring(0, idLine.indexOf("\""));
                }

            }else if(message.contains("Mark")&&!isNotifyMarkerTag){
                isNotifyMarkerTag = true;
            }else if(message.contains("/Mark")){
                isNotifyMarkerTag = false;
            }else if(!isNotifyMarkerTag&&message.contains("Longitude")){
                message = message.substring(0,message.indexOf("/",0));
                message = message.substring(message.indexOf(">")).substring(1);
                notifyLng = message.substring(0,message.indexOf("<"));
            }else if(!isNotifyMarkerTag&&message.contains("Latitude")){
                message = message.substring(0,message.indexOf("/",0));
                message = message.substring(message.indexOf(">")).substring(1);
                notifyLat = message.substring(0,message.indexOf("<"));
            }else if(message.contains("<Item ")){
                message = message.substring(0,message.indexOf(">",0));

                message = message.substring(message.indexOf(" id=")).substring(" id=\"".length());
                String notifyEventId = message.substring(0,message.indexOf("\""));
                notifyId = notifyId+","+notifyEventId;
            }else if(!isNotifyMarkerTag&&message.startsWith("</Event>")){
                // Page 2 keeps only Source notifications and page 3 only the others; the
                // notification ends either way.
                if((mapPage== 2&&notifyType.equals("Source"))||(mapPage== 3&&!notifyType.equals("Source"))) {
                    TimeOutMsg msg = new TimeOutMsg();
                    msg.time = System.currentTimeMillis();

                    ConcurrentHashMap<String, TimeOutMsg> event = new ConcurrentHashMap<String, TimeOutMsg>();
                    // Without an id, the TimeOutMsg's own string form becomes the key.
                    if(notifyId==null)
                        notifyId = msg+"";
                    if(notifacationEvent!=null) {
                        if (notifacationEvent.get(notifyType) == null) {
                            event.put(notifyId, msg);

                        } else {
                            event = notifacationEvent.get(notifyType);
                            event.put(notifyId, msg);
                        }

                        notifacationEvent.put(notifyType, event);

                        Bundle bundle = new Bundle();
                        bundle.putString("src", notifyId);
                        bundle.putString("type", notifyType);
                        bundle.putString("lat", notifyLat);
                        bundle.putString("lon", notifyLng);
                        bundle.putLong("timeOutMsg", msg.time);
                        sendMessage(NotifiyMsg, bundle);
                    }
                }
                isNotification = false;
            }
        }

    }

    /**
     * Reads the tags of one GPS line in order into fields, then reports at the closing Event. Code
     * 101 or command GPGGA converts from NMEA; 105 or 106 only signs by hemisphere; anything else
     * is used as it is.
     */
    private void gpsLineParser(String message,int length,String code,String command){
        // <?xml version="1.0" encoding="utf-8" ?>  <Message>  <Events>  <Event id="GPS" send="true" src="Devcie:12"><Latitude>108.1234</Latitude> <NorthOrSouth>East</NorthOrSouth> <Longitude>334.0000</Longitude> <EastOrWest>West</EastOrWest> <Altitude></Altitude> <Speed></Speed> </Event> </Events> </Message>
        if(message.indexOf("<PositionState>")!=-1){
            message = message.substring(message.indexOf("<PositionState>")+"<PositionState>".length());
            PositionState = message.substring(0,message.indexOf("</PositionState>"));
        }

        if(message.indexOf("<Latitude>")!=-1){
            message = message.substring(message.indexOf("<Latitude>")+"<Latitude>".length());
            lat = Double.parseDouble(message.substring(0,message.indexOf("</Latitude>")));
        }

        if(message.indexOf("<NorthOrSouth>")!=-1){
            message = message.substring(message.indexOf("<NorthOrSouth>")+"<NorthOrSouth>".length());
            NorthOrSouth = message.substring(0,message.indexOf("</NorthOrSouth>"));
        }

        if(message.indexOf("<Longitude>")!=-1){
            message = message.substring(message.indexOf("<Longitude>")+"<Longitude>".length());
            lng = Double.parseDouble(message.substring(0,message.indexOf("</Longitude>")));
        }

        if(message.indexOf("<EastOrWest>")!=-1){
            message = message.substring(message.indexOf("<EastOrWest>")+"<EastOrWest>".length());
            EastOrWest = message.substring(0,message.indexOf("</EastOrWest>"));
        }

        // lat and lng are cleared after a report, so a later event must supply both.
        if(message.indexOf("</Event>")!=-1) {
            isGPSParser = false;

            if (messageSourceID != null && lat != null && lng != null) {
                double[] l = new double[2];
                l[0] = lat;
                l[1] = lng;
                if ((code != null && code.equals("101")) || (command != null && command.equals("GPGGA"))) {
                    double[] dd = changeNMEAToWGS84(l,NorthOrSouth,EastOrWest);
                    messagePosition = new LatLng(dd[0],dd[1]);
                } else if (code != null && (code.equals("105") || code.equals("106"))) {
                    messagePosition = checklatlon(new LatLng(lat, lng),NorthOrSouth,EastOrWest);
                } else {
                    messagePosition = new LatLng(lat, lng);
                }

                // The handler gets the source and position before message ChangePosition is sent.
                handler.setSourceId(messageSourceID);
                handler.setLatLng(messagePosition);
                Bundle bundle = new Bundle();
                bundle.putString("PositionState", PositionState);
                sendMessage(ChangePosition, bundle);
                messageSourceID = null;
                lat = null;
                lng = null;
            }
        }
    }

 /**
  * Redraws press markers from one event map. A non-null pressStatusMap (NetworkDIO or park states)
  * is read as string codes; otherwise EventTimeOutPressMap (door or park timeouts) is read as
  * timed codes. Press markers live in pressMarker, keyed by device key plus event key, or by the
  * bare device key.
  */
 private void pressEvent(ConcurrentHashMap<String, ConcurrentHashMap<String, String>> pressStatusMap, ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> EventTimeOutPressMap){
  Iterator<String> pressI;
  if (pressStatusMap != null)
   pressI = pressStatusMap.keySet().iterator();
  else
   pressI = EventTimeOutPressMap.keySet().iterator();
  String id;
  int imageId;
  String status = null;
  while(pressI.hasNext())
  {
   id = pressI.next();
   imageId = 0;
   if (pressStatusMap != null){
    ConcurrentHashMap<String, String> statuses = null;
    statuses = pressStatusMap.get(id);
    // A status entry blocks new press markers; the device and its items are redrawn for it further
    // below.
    status = statuses.get("status");
    for(Iterator<String> priI = statuses.keySet().iterator(); priI.hasNext();)
    {
     String sKey = priI.next();
     String sDeviceId = id + sKey;
     String sPhysicalCF = statuses.get(sKey);
     // An active code, anything but 400 and 102, with no status adds a press marker for the item.
     // Example: device Device:7 with key input2 gives Device:7input2; a notify_ prefix is stripped
     // first.
     if(sPhysicalCF != null && (sPhysicalCF.equals("101") || !sPhysicalCF.equals("400")) && !sPhysicalCF.equals("102") && status == null)
     {
      if(sDeviceId.contains("notify_"))
       sDeviceId = sDeviceId.replace("notify_", "");
      if (ExtendedDeviceHashMap.get(sDeviceId) != null && ExtendedDeviceHashMap.get(sDeviceId).getStructType()== Element.StructType.Item)
      {
       Item item = (Item)ExtendedDeviceHashMap.get(sDeviceId);
       String title;
       if(item.getParent().getSourceId() == null)
        title = item.getParent().getId() + " " + item.getParent().getName() + " " + ExtendedDeviceHashMap.get(sDeviceId).getName();
       else
       {
        Source sourceName = DataManager.getInstance().getSource(item.getParent().getSourceId());
        title = sourceName.getId() + " " + sourceName.getName() + " " + item.getParent().getDeviceId()
        + " " + item.getParent().getName() + " " + ExtendedDeviceHashMap.get(sDeviceId).getName();
       }

       if(pressMarker.get(sDeviceId) == null && ExtendedDeviceHashMap.get(sDeviceId) != null)
       {
        String sLatitude = ExtendedDeviceHashMap.get(sDeviceId).getLatitude();
        String sLongitude = ExtendedDeviceHashMap.get(sDeviceId).getLongitude();
        LatLng latlng = new LatLng(Double.parseDouble(sLatitude), Double.parseDouble(sLongitude));
        String iconName = null;
        if (item.getItemType() == Item.ItemType.DI)
         iconName = "pressNetworkDI";
        else if (item.getItemType() == Item.ItemType.DO)
         iconName = "pressNetworkDO";
        else if (item.getItemType() == Item.ItemType.Station)
         iconName = "pressStation";

        Marker markerI = makeMark(latlng, title, iconName, title,false);
        pressMarker.put(sDeviceId, markerI);
       }
      }
     }
     else if(sPhysicalCF == null)
      continue;
     else if (sDeviceId.contains("notify_"))
     {
      // A notify_ entry whose item has a press marker is dropped from the map after the check.
      if(pressMarker.get(sDeviceId.replace("notify_", "")) != null)
      {
       if(sPhysicalCF.equals("102") && pressStatusMap.get(id).get(sKey) == null)
       {
        pressMarker.get(sDeviceId.replace("notify_", "")).remove();
        pressMarker.remove(sDeviceId.replace("notify_", ""));
       }
       pressStatusMap.get(id).remove(sKey);
      }
     }
     else if(pressMarker.get(sDeviceId) != null) //except notify
     {
      // A non-notify entry with a press marker loses it on status 5, or on 102 or 400 unless a
      // notify_ entry for the same key is pending; the entry is dropped either way.
      if(status != null && status.equals("5") || ((sPhysicalCF.equals("102") || sPhysicalCF.equals("400")) && pressStatusMap.get(id).get("notify_" + sKey) == null))
      {
       pressMarker.get(sDeviceId).remove();
       pressMarker.remove(sDeviceId);
      }
      pressStatusMap.get(id).remove(sKey);
     }
    }

    // The device press marker follows the whole map: present while any code is active and no
    // status is set, removed when none is.
    if(isExtendedDeviceOn(statuses) && status == null)
    {
     if(pressMarker.get(id) == null && ExtendedDeviceHashMap.get(id) != null)
     {
      String sLatitude = ExtendedDeviceHashMap.get(id).getLatitude();
      String sLongitude = ExtendedDeviceHashMap.get(id).getLongitude();
      LatLng latlng = new LatLng(Double.parseDouble(sLatitude), Double.parseDouble(sLongitude));
      String iconName = null;
      ExtendedDevice ed = new ExtendedDevice();
      ed  = (ExtendedDevice)ExtendedDeviceHashMap.get(id);
      String title;
      if(ed.getSourceId() == null)
       title = id + " " + ExtendedDeviceHashMap.get(id).getName();
      else
      {
       Source sourceName = DataManager.getInstance().getSource(ed.getSourceId());
       title = sourceName.getId() + " " + sourceName.getName() + " "
         + ed.getDeviceId() + " " + ExtendedDeviceHashMap.get(id).getName();
      }
      // Park devices use pressPark, others pressNetworkDIO.
      if(ed.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park)
       iconName = "pressPark";
      else
       iconName = "pressNetworkDIO";
      Marker markerI = makeMark(latlng, id, iconName, title, false);
      pressMarker.put(id, markerI);
     }
    }
    else if(!(isExtendedDeviceOn(statuses)) && pressMarker.get(id) != null)
    {
     pressMarker.get(id).remove();
     pressMarker.remove(id);
    }

    // With a status, the device marker and its input and output markers are redrawn: 5 as
    // NetworkLoss, 3 as Stop, anything else plain.
    if(status != null)
    {
     Iterator<String> mI = ExtendedMarker.keySet().iterator();
     while(mI.hasNext())
     {
      String exId = mI.next();
      if(exId.equals(id))
      {
       Marker marker = ExtendedMarker.get(exId);
       ExtendedDevice exDevice = new ExtendedDevice();
       exDevice = (ExtendedDevice)ExtendedDeviceHashMap.get(id);
       String nameString;
       if(exDevice.getSourceId() == null)
        nameString = id + " " + ExtendedDeviceHashMap.get(id).getName();
       else
       {
        Source sourceName = DataManager.getInstance().getSource(exDevice.getSourceId());
        nameString = sourceName.getId() + " " + sourceName.getName() + " "
          + exDevice.getDeviceId() + " " + ExtendedDeviceHashMap.get(id).getName();
       }
       if (status.equals("5"))
       {
        imageId = MapIcon.getInstance().googleMapDeviceIcon("NetworkDIO");
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), imageId, nameString, true, "NetworkLoss")));
       }

       else if (status.equals("3"))
       {
        imageId = MapIcon.getInstance().googleMapDeviceIcon("NetworkDIO");
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), imageId, nameString, true, "Stop")));
       }
       else
       {
        imageId = MapIcon.getInstance().googleMapDeviceIcon("NetworkDIO");
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), imageId, nameString, true, null)));
       }
      }
      else if((exId.contains(id + "input") || exId.contains(id + "output")))
      {
       Item item = (Item)ExtendedDeviceHashMap.get(exId);
       String title;
       if(item.getParent().getSourceId() == null)
        title = item.getParent().getId() + " " + item.getParent().getName() + " " + ExtendedDeviceHashMap.get(exId).getName();
       else
       {
        Source sourceName = DataManager.getInstance().getSource(item.getParent().getSourceId());
        title = sourceName.getId() + " " + sourceName.getName() + " " + item.getParent().getDeviceId()
          + " " + item.getParent().getName() + " " + ExtendedDeviceHashMap.get(exId).getName();
       }
       if(ExtendedDeviceHashMap.get(exId) != null)
       {
        String sLatitude = ExtendedDeviceHashMap.get(exId).getLatitude();
        String sLongitude = ExtendedDeviceHashMap.get(exId).getLongitude();
        LatLng latlng = new LatLng(Double.parseDouble(sLatitude), Double.parseDouble(sLongitude));
        String iconName = null;
        if (item.getItemType() == Item.ItemType.DI)
         iconName = "NetworkDI";
        else if (item.getItemType() == Item.ItemType.DO)
         iconName = "NetworkDO";
        Marker marker = ExtendedMarker.get(exId);

        if (status.equals("5"))
        {
         imageId = MapIcon.getInstance().googleMapDeviceIcon(iconName);
         marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), imageId, title, true, "NetworkLoss")));
        }
        else if (status.equals("3"))
        {
         imageId = MapIcon.getInstance().googleMapDeviceIcon(iconName);
         marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), imageId, title, true, "Stop")));
        }
        else
        {
         imageId = MapIcon.getInstance().googleMapDeviceIcon(iconName);
         marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), imageId, title, true, null)));
        }
       }
      }
     }
     // Statuses 4 and 2 are drawn once and then removed.
     if (status != null && (status.equals("4") || status.equals("2")))
      statuses.remove("status");
    }
   }
   else //for timeout
   {
    ConcurrentHashMap<String, TimeOutMsg> messages = null;
    messages = EventTimeOutPressMap.get(id);
    // The timed branch reads door or park timeouts; a status entry blocks new press markers as
    // above.
    String eventCode = null;
    if (messages.get("status") != null)
     eventCode = messages.get("status").code;
    for(Iterator<String> priI = messages.keySet().iterator(); priI.hasNext();)
    {
     String sDeviceId = priI.next();
     String result = messages.get(sDeviceId).code;
     // Codes 101, 1101 to 1108, 1200, 1202 and 1203 mark an item: 1101 uses allowReader, 101
     // pressStation and the rest deniedReader. An existing press marker only changes icon.
     if(result != null && (result.equals("101") || result.equals("1101") || result.equals("1102") || result.equals("1103") || result.equals("1104") || result.equals("1105")
       || result.equals("1106") || result.equals("1107") || result.equals("1108") || result.equals("1200") || result.equals("1202") || result.equals("1203")) && eventCode == null)
     {
      if(ExtendedDeviceHashMap.get(id + sDeviceId) != null)
      {
       Item item = (Item)ExtendedDeviceHashMap.get(id + sDeviceId);
       String title;
       if(item.getParent().getSourceId() == null)
        title = item.getParent().getId() + " " + item.getParent().getName() + " " + ExtendedDeviceHashMap.get(id + sDeviceId).getName();
       else
       {
        Source sourceName = DataManager.getInstance().getSource(item.getParent().getSourceId());
        title = sourceName.getId() + " " + sourceName.getName() + " " + item.getParent().getDeviceId()
          + " " + item.getParent().getName() + " " + ExtendedDeviceHashMap.get(id + sDeviceId).getName();
       }
       if(pressMarker.get(id + sDeviceId) == null && ExtendedDeviceHashMap.get(id + sDeviceId) != null) //make mark first
       {
        String sLatitude = ExtendedDeviceHashMap.get(id + sDeviceId).getLatitude();
        String sLongitude = ExtendedDeviceHashMap.get(id + sDeviceId).getLongitude();

        LatLng latlng = new LatLng(Double.parseDouble(sLatitude), Double.parseDouble(sLongitude));
        String iconName = null;
        if(result.equals("1101"))
         iconName = "allowReader";
        else if(result.equals("1102") || result.equals("1103") || result.equals("1104") || result.equals("1105")
          || result.equals("1106") || result.equals("1107") || result.equals("1108") || result.equals("1200") || result.equals("1202") || result.equals("1203"))
         iconName = "deniedReader";
        else if(result.equals("101"))
         iconName = "pressStation";

        Marker markerI = makeMark(latlng, title, iconName, title, false);
        pressMarker.put(id + sDeviceId, markerI);
       }
       else if(pressMarker.get(id + sDeviceId) != null && (result.equals("101") || result.equals("1101") || result.equals("1102") || result.equals("1103") || result.equals("1104") || result.equals("1105")
         || result.equals("1106") || result.equals("1107") || result.equals("1108") || result.equals("1200") || result.equals("1202") || result.equals("1203")))
       {
        int imgId = 0;
        if(result.equals("1101"))
         imgId = MapIcon.getInstance().googleMapDeviceIcon("allowReader");

        else if(result.equals("1102") || result.equals("1103") || result.equals("1104") || result.equals("1105")
          || result.equals("1106") || result.equals("1107") || result.equals("1108") || result.equals("1200") || result.equals("1202") || result.equals("1203"))
         imgId = MapIcon.getInstance().googleMapDeviceIcon("deniedReader");

        else if(result.equals("101"))
         imgId = MapIcon.getInstance().googleMapDeviceIcon("pressStation");

        pressMarker.get(id + sDeviceId).setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), imgId, title, false, null)));
       }
      }
     }
     else if(sDeviceId.contains("status_"))
     {
      // status_ entries redraw the reader marker: 1005 or 5 as NetworkLoss, 1003 as Stop; any
      // other code draws it plain and removes the entry.
      String doorId = sDeviceId.replace("status_", "");
      if(ExtendedMarker.get(id+doorId) != null)
      {
       Item item = (Item)ExtendedDeviceHashMap.get(id+doorId);
       String title;
       if(item.getParent().getSourceId() == null)
        title = item.getParent().getId() + " " + item.getParent().getName() + " " + ExtendedDeviceHashMap.get(id+doorId).getName();
       else
       {
        Source sourceName = DataManager.getInstance().getSource(item.getParent().getSourceId());
        title = sourceName.getId() + " " + sourceName.getName() + " " + item.getParent().getDeviceId()
          + " " + item.getParent().getName() + " " + ExtendedDeviceHashMap.get(id+doorId).getName();
       }
       if(ExtendedDeviceHashMap.get(id+doorId) != null)
       {
        String sLatitude = ExtendedDeviceHashMap.get(id+doorId).getLatitude();
        String sLongitude = ExtendedDeviceHashMap.get(id+doorId).getLongitude();
        LatLng latlng = new LatLng(Double.parseDouble(sLatitude), Double.parseDouble(sLongitude));
        String iconName = "Reader";
        Marker marker = ExtendedMarker.get(id+doorId);
        if (result.equals("1005") || result.equals("5"))
         marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), MapIcon.getInstance().googleMapDeviceIcon(iconName), title, true, "NetworkLoss")));
        else if (result.equals("1003"))
         marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), MapIcon.getInstance().googleMapDeviceIcon(iconName), title, true, "Stop")));
        else
        {
         marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), MapIcon.getInstance().googleMapDeviceIcon(iconName), title, true, null)));
         priI.remove();
        }
       }
      }
     }
    }
    // The device press marker appears while any timed code is active and no status is set; park
    // uses pressPark, others pressDoor.
    if(isExtendedDeviceOn_TimeOutEvent(messages) && eventCode == null)
    {
     if(pressMarker.get(id) == null && ExtendedDeviceHashMap.get(id) != null)
     {
      String sLatitude = ExtendedDeviceHashMap.get(id).getLatitude();
      String sLongitude = ExtendedDeviceHashMap.get(id).getLongitude();
      LatLng latlng = new LatLng(Double.parseDouble(sLatitude), Double.parseDouble(sLongitude));
      String iconName = null;
      ExtendedDevice ed = new ExtendedDevice();
      ed  = (ExtendedDevice)ExtendedDeviceHashMap.get(id);
      String title;
      if(ed.getSourceId() == null)
       title = id + " " + ExtendedDeviceHashMap.get(id).getName();
      else
      {
       Source sourceName = DataManager.getInstance().getSource(ed.getSourceId());
       title = sourceName.getId() + " " + sourceName.getName() + " "
         + ed.getDeviceId() + " " + ExtendedDeviceHashMap.get(id).getName();
      }
      if(ed.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park)
       iconName = "pressPark";
      else
       iconName = "pressDoor";
      Marker markerI = makeMark(latlng, id, iconName, title, false);
      pressMarker.put(id, markerI);
     }
    }
    // With a status, the door and its readers are redrawn; 4, 1004 and 1002 are removed after
    // drawing.
    if(eventCode != null)
    {
     Iterator<String> mI = ExtendedMarker.keySet().iterator();
     while(mI.hasNext())
     {
      String exId = mI.next();
      if(exId.equals(id))
      {
       Marker marker = ExtendedMarker.get(exId);
       ExtendedDevice exDevice = new ExtendedDevice();
       exDevice = (ExtendedDevice)ExtendedDeviceHashMap.get(id);
       String nameString;
       if(exDevice.getSourceId() == null)
        nameString = id + " " + ExtendedDeviceHashMap.get(id).getName();
       else
       {
        Source sourceName = DataManager.getInstance().getSource(exDevice.getSourceId());
        nameString = sourceName.getId() + " " + sourceName.getName() + " "
          + exDevice.getDeviceId() + " " + ExtendedDeviceHashMap.get(id).getName();
       }
       if (eventCode.equals("5"))
       {
        imageId = MapIcon.getInstance().googleMapDeviceIcon("Door");
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), imageId, nameString, true, "NetworkLoss")));
       }
       else if (eventCode.equals("1003"))
       {
        imageId = MapIcon.getInstance().googleMapDeviceIcon("Door");
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), imageId, nameString, true, "Stop")));
       }
       else
       {
        imageId = MapIcon.getInstance().googleMapDeviceIcon("Door");
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), imageId, nameString, true, null)));
       }
      }
      else if(exId.contains(id + "reader"))
      {
       Item item = (Item)ExtendedDeviceHashMap.get(exId);
       String title;
       if(item.getParent().getSourceId() == null)
        title = item.getParent().getId() + " " + item.getParent().getName() + " " + ExtendedDeviceHashMap.get(exId).getName();
       else
       {
        Source sourceName = DataManager.getInstance().getSource(item.getParent().getSourceId());
        title = sourceName.getId() + " " + sourceName.getName() + " " + item.getParent().getDeviceId()
          + " " + item.getParent().getName() + " " + ExtendedDeviceHashMap.get(exId).getName();
       }
       if(ExtendedDeviceHashMap.get(exId) != null)
       {
        String sLatitude = ExtendedDeviceHashMap.get(exId).getLatitude();
        String sLongitude = ExtendedDeviceHashMap.get(exId).getLongitude();
        LatLng latlng = new LatLng(Double.parseDouble(sLatitude), Double.parseDouble(sLongitude));
        String iconName = "Reader";
        Marker marker = ExtendedMarker.get(exId);

        if (eventCode.equals("5") || eventCode.equals("1005"))
         marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), MapIcon.getInstance().googleMapDeviceIcon(iconName), title, true, "NetworkLoss")));
        else if (eventCode.equals("1003"))
         marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), MapIcon.getInstance().googleMapDeviceIcon(iconName), title, true, "Stop")));
        else
         marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), MapIcon.getInstance().googleMapDeviceIcon(iconName), title, true, null)));
       }
      }
     }
     if (eventCode != null && (eventCode.equals("4") || eventCode.equals("1004") || eventCode.equals("1002")))
      messages.remove("status");
    }
   }
  }
 }

 // on as soon as any value is neither "400" nor "102"
 private boolean isExtendedDeviceOn(ConcurrentHashMap<String, String> map)
 {
  // The status entry is checked like any other; an empty map returns false.
  for(Iterator<String> i = map.keySet().iterator(); i.hasNext();)
  {
   String id = i.next();
   String result = map.get(id);
   if(!result.equals("400") && !result.equals("102"))
    return true;
  }
  return false;
 }

    /**
     * True when any entry's code is in the list, which adds 1004 and 1005 to pressEvent's press
     * codes; an empty map returns false.
     */
    private boolean isExtendedDeviceOn_TimeOutEvent(ConcurrentHashMap<String, TimeOutMsg> m){

        Iterator<String> sourceEventKeySet = m.keySet().iterator();
        String eventType = null;
        while( sourceEventKeySet.hasNext() ){

            eventType =  m.get( sourceEventKeySet.next()).code;
            if(    eventType.equals("101")
                    || eventType.equals("1101")
                    || eventType.equals("1102")
                    || eventType.equals("1103")
                    || eventType.equals("1104")
                    || eventType.equals("1105")
                    || eventType.equals("1106")
                    || eventType.equals("1107")
                    || eventType.equals("1108")
                    || eventType.equals("1200")
                    || eventType.equals("1202")
                    || eventType.equals("1203")
                    || eventType.equals("1004")
                    || eventType.equals("1005")
                    ){

                return true;
            }
        }

        return false;

    }
   	
	@Override
	public void onMyLocationChange(Location location) {
		// Every fix replaces latLng; ismyplace stays true after the first.
		double my_latitude = location.getLatitude();  
		double my_longtitude = location.getLongitude();  
		G_Map.this.latLng = new LatLng(my_latitude,my_longtitude);
		if(ismyplace==false){
			ismyplace=true;
		}
	}
	@Override 
	public void onItemClick(int viewId) { 
		// List changes mode once per canAction, under canActionLock; the next handled message sets
		// canAction again.
		if(viewId==GlobalMenuFactory.List) {
			
			synchronized(canActionLock){
				if(!canAction)return;
				else{
					clickChangeMode();
					canAction=false;	
					}	
			}
      }else if(viewId==GlobalMenuFactory.Push_Video){
          // With a SourceId the registration counts as 2; otherwise the site's value decides, and
          // only 2 or more opens PushVideo.
          String src=getIntent().getStringExtra("SourceId");
          int registePushVideo=src==null?DataManager.getInstance().getSitesListData().isPushVideoRegistration:2;
          if(registePushVideo>=2){
              Intent i = new Intent(G_Map.this,acti.mobile.client.PushVideo.class);
              i.putExtra("SourceId",src);
              startActivity(i);
          }
      }else if(viewId==GlobalMenuFactory.Site_Filter) {
			// The site filter item has no action on this screen
      }else if(viewId==GlobalMenuFactory.Site_Refresh) {
    	  	refreshSite();
      }else if(viewId==GlobalMenuFactory.Version){
          String title = getString(R.string.VersionInfoStr);
          String message = getString(R.string.VersionMsgStr) + " " + versionName ;
          showErrorMessage(title,message,null);
      }else if(viewId==GlobalMenuFactory.Filter){
          sendMessage(NetworkDIOFilter);
      }else if(viewId==GlobalMenuFactory.Send_To_TV_Wall) {
          	getTvWallSettingXml();
        }

	}

    /**
     * Returns the text when it parses as a double, else null. Example: 25.03 stays; abc and null
     * give null.
     */
    private String checkPoint(String point){
    	if(point!=null){
	    	try{
	    		Double.valueOf(Double.parseDouble(point));
	    		return point;
	    	}catch (Exception e) {
	    		return null;
	    		}
    	}
    	return null;
    }

  	/**
  	 * Adds the entry to the list at its exact LatLng, creating it on first use; positions
  	 * differing in the last digit form separate groups.
  	 */
  	private void setSameGPSDialogData(MarkerData node){
  		if(sameGPSGroup.get(node.node)!=null){
    		ArrayList<MarkerData> array = new ArrayList<>();
    		array = sameGPSGroup.get(node.node);
    		array.add(node);
    		sameGPSGroup.put(node.node,array);
    	}else{
    		ArrayList<MarkerData> array = new ArrayList<>();
    		array.add(node);
    		sameGPSGroup.put(node.node,array);
    	}
  	} 
  	/**
  	 * Page 2 only: moves or restyles a source marker when its position differs and a state is
  	 * given. State A moves it with the plain icon and updates the search list, search marker,
  	 * same-position group and stored coordinates; any other state only shows the GPS status icon
  	 * and leaves it in place.
  	 */
  	private void changeSourcePosition(String src,LatLng node,String type){

		if( SourceMarker.containsKey(src)  && mapPage == 2){
			Marker marker =SourceMarker.get(src);
			String srcName = DataManager.getInstance().getSource(src).getName();

			if( marker!=null && marker.getPosition().equals(node) == false && type!=null){

				if(type.equals("A")){
					if(SourcePositionState!=null && SourcePositionState.get(src)!=null){
						if( SourcePositionState.get(src).equals(type)==false ){

							SourcePositionState.put(src,type);

							LayoutInflater inflater = LayoutInflater.from(this);
							View marker_view = inflater.inflate(R.layout.map_icon_view, null);
							Bitmap iconBitmap =convertViewToBitmap(marker_view
									,R.drawable.marker_map_source2x
									,src+" "+srcName
									,true,
									null);

							BitmapDescriptor  des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
							marker.setIcon(des);

						}
					}else if(SourcePositionState!=null && SourcePositionState.get(src)==null){

						SourcePositionState.put(src,type);

						LayoutInflater inflater = LayoutInflater.from(this);
						View marker_view = inflater.inflate(R.layout.map_icon_view, null);
						Bitmap iconBitmap =convertViewToBitmap(marker_view
								,R.drawable.marker_map_source2x
								,src+" "+srcName
								,true,
								null);

						BitmapDescriptor  des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
						marker.setIcon(des);
					}
					marker.setPosition(node);
					for( int u =0; u< searchList.size();u++){

						if(searchList.get(u).name.equals(src+" "+srcName)){

							searchList.get(u).node=node;
							break;

						}
					}

					if( searchMarker!=null && searchMarker.getTitle().equals(src+" "+srcName)){
						searchMarker.setPosition(node);
						mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(node, mapV2.getCameraPosition().zoom));
					}

					// The entry moves from the group at its old position, found through
					// SourcePositionData, to the group at the new one.
					ArrayList<MarkerData> sameSourceMarker = sameGPSGroup.get(SourcePositionData.get(src+" "+srcName));
					if(sameSourceMarker != null){
						for( int u =0; u< sameSourceMarker.size();u++) {

							if(sameSourceMarker.get(u).name.equals(src+" "+srcName)){
								MarkerData k = sameSourceMarker.get(u);
								k.node = node;
								setSameGPSDialogData(k);
								sameGPSGroup.get(SourcePositionData.get(src+" "+srcName)).remove(u);
								SourcePositionData.put(src+" "+srcName,node);
								break;
							}

						}
					}

					Source s = DataManager.getInstance().getSource(src);
					s.setLatitude( String.valueOf(node.latitude));
					s.setLongitude( String.valueOf(node.longitude));

				}else{
					if(SourcePositionState!=null && SourcePositionState.get(src)!=null){
						if( SourcePositionState.get(src).equals(type)==false ){

							SourcePositionState.put(src,type);

							LayoutInflater inflater = LayoutInflater.from(this);
							View marker_view = inflater.inflate(R.layout.map_icon_view, null);
							Bitmap iconBitmap =convertViewToBitmap(marker_view
									,R.drawable.marker_map_source2x
									,src+" "+srcName
									,true,
									"GPS");

							BitmapDescriptor  des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
							marker.setIcon(des);

						}
					}else if(SourcePositionState!=null && SourcePositionState.get(src)==null){

						SourcePositionState.put(src,type);

						LayoutInflater inflater = LayoutInflater.from(this);
						View marker_view = inflater.inflate(R.layout.map_icon_view, null);
						Bitmap iconBitmap =convertViewToBitmap(marker_view
								,R.drawable.marker_map_source2x
								,src+" "+srcName
								,true,
								"GPS");

						BitmapDescriptor  des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
						marker.setIcon(des);

					}
				}
			}
		}
	}

    /**
     * Converts NMEA degrees and minutes to decimal degrees. Example: 2503.5 gives 25.035, whole
     * degrees 25 and minutes 3.5, so 25 + 3.5 / 60, about 25.0583; S or W makes it negative.
     */
    private double[] changeNMEAToWGS84(double[] location,String ns,String we){    	

    	double[] newLocatiom = {0.0,0.0};
    	
    	double newLat = location[0]/100.0;
    	double tempLat = (double)((int)newLat);
		newLat = (( 100 * (newLat - tempLat)) / 60 )+tempLat;
		if(ns.equals("S"))newLat*=-1;
    	
    	double newLon = location[1]/100.0;
    	double tempLon = (double)((int)newLon);
    	newLon = (( 100 * (newLon - tempLon)) / 60 )+tempLon;
    	if(we.equals("W"))newLon*=-1;
    	
    	newLocatiom[0] = newLat;
    	newLocatiom[1] = newLon;
    	
    	return newLocatiom;
	}

    /**
     * Makes a positive value negative for W or S; negative values, or null hemispheres, are left
     * as they are.
     */
    private LatLng checklatlon(LatLng data,String ns,String ew){
    	Double lon = data.longitude;
    	Double lat = data.latitude;
    	if( ew!=null && ew.equals("W")){
    		if( lon.doubleValue()>0 ){
    			lon = Double.valueOf( lon.doubleValue()* (-1));
    		} 
    	}
    	
    	if( ns!=null && ns.equals("S")){
    		if( lat.doubleValue()>0 ){
    			lat = Double.valueOf( lat.doubleValue()* (-1));
    		}	    		
    	}
    	return new LatLng(lat, lon);
    }
    
    /**
     * Starts the lookup for the next site without GPS, choosing the request by server type as
     * getNextSiteLocation does; with no key left nothing happens.
     */
    private void getNextNoGPSData(){

		ServerType type;
		if( noGPSDataKeySet.hasNext() == true ){
			noGPSDataKey = noGPSDataKeySet.next();

			type = ServerType.getType(noGPSDataMap.get(noGPSDataKey).type_id);
			if( type == ServerType.Device || type == ServerType.Cam){

				DeviceGPSParser(
						noGPSDataMap.get(noGPSDataKey).LoginHost,
						noGPSDataMap.get(noGPSDataKey).LoginPort,
						noGPSDataMap.get(noGPSDataKey).LoginAccount,
						noGPSDataMap.get(noGPSDataKey).LoginPassword);	
			}else if( type == ServerType.VideoServer){			
				String nextServer= null;
				SiteDBHelper helper = new SiteDBHelper(this);
				Cursor cursor = helper.selectWithJoin(noGPSDataMap.get(noGPSDataKey).SITE_ID);
				if(cursor.getCount()>0){
					cursor.moveToPosition(0);	
					nextServer = cursor.getString(cursor.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[3]));
				}
				cursor.close();
				helper.close();
				if( nextServer!=null	){
					DeviceGPSParser(
							noGPSDataMap.get(noGPSDataKey).LoginHost,
							noGPSDataMap.get(noGPSDataKey).LoginPort,
							noGPSDataMap.get(noGPSDataKey).LoginAccount,
							noGPSDataMap.get(noGPSDataKey).LoginPassword,
							nextServer);	
				}		
			}else{				
				ServerGPSParser(
						noGPSDataMap.get(noGPSDataKey).LoginHost,
						noGPSDataMap.get(noGPSDataKey).LoginPort,
						noGPSDataMap.get(noGPSDataKey).LoginAccount,
						noGPSDataMap.get(noGPSDataKey).LoginPassword);
			}
		}
    }
    /**
     * Adds or removes one event id for a source in devcieEvent and posts the icon change;
     * synchronized because CheckIconTimeOut calls it from its own thread.
     */
    public synchronized void changeEventlist(String sourceId,String id,String flag,boolean isKeepNotifactionEvent){
    	if(cEventList == null)
    		cEventList = new Object();
    	
    	synchronized(cEventList){
    	if(devcieEvent.get(sourceId)!=null){
			ArrayList<String> deviceList =	new ArrayList<>();
			deviceList = devcieEvent.get(sourceId);
			// "off" removes the id. When the source's list becomes empty and no Camera
			// notification is pending for it, message DevcieEventRemovie is sent. NetworkLoss takes priority over
			// VideoLoss as the loss type.
			if(flag.equals("off")){
				if(deviceList.size()>0){
					for(int y=0; y<deviceList.size();y++){
						if(deviceList.get(y).equals(id)){
							deviceList.remove(y);
							devcieEvent.put(sourceId,deviceList);
							break;
						}
					}

					if(deviceList.size()==0 && (notifacationEvent.get("Camera")==null || (notifacationEvent.get("Camera")!=null && notifacationEvent.get("Camera").get(sourceId)==null) ) ){
						Bundle b = new Bundle();		
						b.putString("DeviceRemoveKey", sourceId);
						
						if(recordStatus.get(sourceId)!=null && recordStatus.get(sourceId).booleanValue()){
							b.putString("lossType", "NetworkLoss");
						}else if(VideoLoss.get(sourceId)!=null && VideoLoss.get(sourceId).booleanValue()){
							b.putString("lossType", "VideoLoss");
						}
						
						sendMessage(DevcieEventRemovie, b);
					}

					// With isKeepNotifactionEvent, the timed entry for the id is dropped too, so
					// CheckIconTimeOut does not turn it off again.
					if(isKeepNotifactionEvent == true){

						if(    deviceTimeOutEvent!=null
								&& deviceTimeOutEvent.get(sourceId)!=null ){

							ConcurrentHashMap<String,TimeOutMsg> k = new ConcurrentHashMap<>();

							k = deviceTimeOutEvent.get(sourceId);
							k.remove(id);

							deviceTimeOutEvent.put(sourceId,k);

						}
					}
				}else{
					return;
				}
			
			}else if(flag.equals("on")){
				// on moves the id to the end of the list, so duplicates never build up.
				for( int z=0 ; z < deviceList.size() ; z++ ){ 
					if( deviceList.get(z).equals(id)  ){			
						deviceList.remove(z);
						break;
					}
				}
				deviceList.add(id);
						
				// Message DevcieEvent is sent only when the list holds one id. Re-adding the only id
				// therefore sends it again.
				if(deviceList.size()==1){
					devcieEvent.put(sourceId,deviceList);
					Bundle b = new Bundle();	
					b.putString("src",sourceId);
					sendMessage(DevcieEvent, b);	
					
				}
			}
		}else{
			// A source without a list reacts only to on, which creates the list; off does nothing.
			if(flag.equals("on")){
				ArrayList<String> deviceList =	new ArrayList<>();
				deviceList.add(id);
				devcieEvent.put(sourceId,deviceList);
				
				Bundle b = new Bundle();	
				b.putString("src",sourceId);
				sendMessage(DevcieEvent, b);			
			}
		}
    
    	}
    
    }

	/**
	 * Redraws a device marker for its events; force, from a notification, redraws even with no
	 * events. It uses DeviceEvent, or Device with NetworkLoss under record loss, adding VideoLoss
	 * under video loss.
	 */
	public void drawDeviceEvent(ConcurrentHashMap<String, ArrayList<String>> event, String deviceId, boolean force){
		if( DeviceHashMap.get(deviceId)!=null ) {

			final ArrayList<String> list = event != null ? event.get(deviceId) : null;

			boolean lossEvent = list != null && list.size() > 0;
			if ( lossEvent == true && force == false || force == true) {
				int videoIcon_id = 0;
				String markerTitle = null;

				videoIcon_id = MapIcon.getInstance().googleMapDeviceIcon("DeviceEvent");
				String sId;
				if (DeviceHashMap.get(deviceId).getSourceId() != null) {
					String srcName = DataManager.getInstance().getSource(DeviceHashMap.get(deviceId).getSourceId()).getName();
					sId = DeviceHashMap.get(deviceId).getSourceId() + " " + srcName + " " + DeviceHashMap.get(deviceId).getDeviceId();
				} else {
					sId = DeviceHashMap.get(deviceId).getId();
				}
				markerTitle = sId + " " + DeviceHashMap.get(deviceId).getName();

				Bitmap iconBitmap;
				String text = null;

				if (deviceMarker != null && deviceMarker.get(deviceId) != null) {
					if (recordStatus != null && recordStatus.get(deviceId) != null && recordStatus.get(deviceId) == true) {
						videoIcon_id = MapIcon.getInstance().googleMapDeviceIcon("Device");
						text = "NetworkLoss";
					} else if (VideoLoss != null && VideoLoss.get(deviceId) != null && VideoLoss.get(deviceId) == true) {
						text = "VideoLoss";
					}

					LayoutInflater inflater = LayoutInflater.from(this);
					View marker_view = inflater.inflate(R.layout.map_icon_view, null);
					iconBitmap = convertViewToBitmap(marker_view, videoIcon_id, markerTitle, true, text);
					deviceMarker.get(deviceId).setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap));

				}
			}

		}
	}
	
	/**
	 * Redraws a device marker after an event ended. With events left, a null or VideoLoss type
	 * keeps the event icon, and any other type drops the events and shows the plain device with
	 * that type. With none left, the plain icon carries the type.
	 */
	private void removeDeviceEvent(final String deviceKey,final String event){
    	if(deviceMarker != null && deviceMarker.get(deviceKey) != null){

			Bitmap iconBitmap;

			int videoIcon_id = 0;

			String sId;
			if(DeviceHashMap.get(deviceKey).getSourceId()!=null){
				String srcName	= DataManager.getInstance().getSource(DeviceHashMap.get(deviceKey).getSourceId()).getName();
				sId = DeviceHashMap.get(deviceKey).getSourceId() +" "+ srcName +" "+ DeviceHashMap.get(deviceKey).getDeviceId();
			}else{
				sId = DeviceHashMap.get(deviceKey).getId();
			}
    		String title = sId+" "+DeviceHashMap.get(deviceKey).getName();

			if(devcieEvent!=null && devcieEvent.get(deviceKey) != null &&  devcieEvent.get(deviceKey).size()>0){
				if(event==null || (event!=null && event.equals("VideoLoss"))){
					videoIcon_id = MapIcon.getInstance().googleMapDeviceIcon("DeviceEvent");
					LayoutInflater inflater = LayoutInflater.from(this);
					View marker_view = inflater.inflate(R.layout.map_icon_view, null);

					iconBitmap =convertViewToBitmap(marker_view,videoIcon_id,title,true,event);
					BitmapDescriptor  des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
					deviceMarker.get(deviceKey).setIcon(des);
				}else{
					devcieEvent.remove(deviceKey);
					videoIcon_id = MapIcon.getInstance().googleMapDeviceIcon("Device");

					LayoutInflater inflater = LayoutInflater.from(this);
					View marker_view = inflater.inflate(R.layout.map_icon_view, null);

					iconBitmap =convertViewToBitmap(marker_view,videoIcon_id,title,true,event);
					BitmapDescriptor  des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
					deviceMarker.get(deviceKey).setIcon(des);
				}

			}else{
				videoIcon_id = MapIcon.getInstance().googleMapDeviceIcon("Device");

				LayoutInflater inflater = LayoutInflater.from(this);
				View marker_view = inflater.inflate(R.layout.map_icon_view, null);

				iconBitmap =convertViewToBitmap(marker_view,videoIcon_id,title,true,event);
				BitmapDescriptor  des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
				deviceMarker.get(deviceKey).setIcon(des);
			}
    	}
    }

	/**
	 * Redraws a source marker. networklost true uses the event icon unless the event is
	 * NetworkLoss; false uses it only while a Source notification is pending. SourceEvent decides
	 * whether the drawn state changes.
	 */
	private synchronized void drawSourceEvent(String sourceId, String event, boolean networklost,boolean saveIcon) {
		Source server = DataManager.getInstance().getSource(sourceId);
		int source_id = R.drawable.marker_map_source2x;
		if (server != null) {
			String sId = server.getId();
			String title = sId + " " + server.getName();
			

			LatLng p = SourcePositionData.get(sId + " " + server.getName());
			if (networklost == false) {
				if (notifacationEvent!=null && notifacationEvent.get("Source") != null && notifacationEvent.get("Source").containsKey(sourceId)) {
					if(event==null || (event!=null && !event.equals("NetworkLoss"))){
						source_id = R.drawable.marker_map_source_event_2x;
					}
				}
			} else {

				if(event==null || (event!=null && !event.equals("NetworkLoss"))){
					source_id = R.drawable.marker_map_source_event_2x;
				}}


			if (SourceEvent != null && event != null) {
				String k = SourceEvent.get(sourceId);

				if (networklost == true) {
					Marker m = SourceMarker.get(server.getId());
					if (m != null) {
						LayoutInflater inflater = LayoutInflater.from(this);
						View marker_view = inflater.inflate(R.layout.map_icon_view, null);

						Bitmap iconBitmap = convertViewToBitmap(marker_view, source_id, title, true, event);
						BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
						m.setIcon(des);
					}
				} else if ((k !=null && k.equals(event) == false) || (saveIcon == true)) {
					// A changed event, or saveIcon, redraws when either event counts;
					// DiskAvailable after a non-network event, or NetworkRecovery after
					// NetworkLoss, clears the state to null.
					if(checkSourceEvent(k)  || checkSourceEvent(event)  ){
						Marker m;
						String result = event;
						if( k.contains("Network") == false && event.equals("DiskAvailable") ||	(k.equals("NetworkLoss") && event.equals("NetworkRecovery")) ){
							result = null;
						}

						if(result!=null && result.equals("DiskAvailable") || result!=null && result.equals("NetworkRecovery")){

						}else{
							SourceEvent.put(sourceId, result);
							m = SourceMarker.get(server.getId());
							if (m != null) {
								LayoutInflater inflater = LayoutInflater.from(this);
								View marker_view = inflater.inflate(R.layout.map_icon_view, null);

								Bitmap iconBitmap = convertViewToBitmap(marker_view, source_id, title, true, result);
								BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
								m.setIcon(des);

							}
						}
					}
				} else if (k == null) {

					// A first event is stored; DiskAvailable and NetworkRecovery leave the icon as
					// it is.
					SourceEvent.put(sourceId, event);

					if (event.equals("DiskAvailable") || event.equals("NetworkRecovery")) {

					} else {

						Marker m;
						m = SourceMarker.get(server.getId());

						if (m != null) {
							LayoutInflater inflater = LayoutInflater.from(this);
							View marker_view = inflater.inflate(R.layout.map_icon_view, null);

							Bitmap iconBitmap = convertViewToBitmap(marker_view, source_id, title, true, event);
							BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
							m.setIcon(des);
						}
					}
				}

			} else {
				// With no event, the icon is redrawn plainly on page 2.
				Marker m = SourceMarker.get(server.getId());
				if (SourceMarker.get(server.getId()) != null) {
					m = SourceMarker.get(server.getId());
					if (m != null && mapPage == 2) {
						LayoutInflater inflater = LayoutInflater.from(this);
						View marker_view = inflater.inflate(R.layout.map_icon_view, null);

						Bitmap iconBitmap = convertViewToBitmap(marker_view, source_id, title, true, event);
						BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(iconBitmap);
						m.setIcon(des);
					}
				}
			}
		}
	}

	/**
	 * False for DiskAvailable and NetworkRecovery, the events that clear a state.
	 */
	private boolean checkSourceEvent(String event){
		return  event.equals("DiskAvailable")==false
                && event.equals("NetworkRecovery") == false;
	}

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
    }

    /**
     * Turns a record or video loss change into message DevcieEventRemovie for a device on the map;
     * the loss type is added only while its flag is true.
     */
    public synchronized void changeIcon(String event, String src) {
        HashMap<String, Boolean> temp = null;
        String lossType = null;
        if (event.equals("recordStatus") && recordStatus.size() > 0) {
            temp = recordStatus;
            lossType = "NetworkLoss";

        } else if (event.equals("videoLoss") && VideoLoss.size() > 0) {
            temp = VideoLoss;
            lossType = "VideoLoss";
        }

        if (temp != null && lossType != null) {
            if (deviceMarker != null) {
                if (deviceMarker.get(src) != null) {
                    Device node = (Device) DeviceHashMap.get(src);

                    Bundle bundle = new Bundle();

                    if (temp.containsKey(src)) {
                        if (temp.get(src)) {
                            bundle.putString("lossType", lossType);
                        }

                    }
                    bundle.putString("DeviceRemoveKey", src);

                    sendMessage(DevcieEventRemovie, bundle);

                }
            }
        }
    }

    /**
     * Page 3 source network change. Every search entry whose name starts with the source id and
     * name belongs to it; on NetworkLoss their stored events are dropped and icons show
     * NetworkLoss, once per source; on recovery after a loss their plain icons return.
     */
    private synchronized void AllNetworkEventChange(String sourceId, String event) {
        if (DataManager.getInstance().getSource(sourceId) != null) {
            String name = sourceId + " " + DataManager.getInstance().getSource(sourceId).getName();
            if (event.equals("NetworkLoss")) {
                MapIcon.getInstance().googleMapStatusIcon("Network");
                if (!networkLossMarker.containsKey(sourceId)) {
                    if (searchList != null) {
                        for (MarkerData searchData : searchList) {
                            if (searchData.name.startsWith(name)) {
                                Marker marker = null;
                                if (searchData.type.equals("Device") && deviceMarker != null && deviceMarker.get(searchData.markKey) != null) {
                                    marker = deviceMarker.get(searchData.markKey);
                                    devcieEvent.remove(searchData.markKey);

                                } else if ((searchData.type.equals("NetworkDIO") || searchData.type.equals("Park") || searchData.type.equals("Door") || searchData.type.equals("NetworkDI") || searchData.type.equals("NetworkDO") || searchData.type.equals("Station") || searchData.type.equals("Reader")) && ExtendedMarker != null && ExtendedMarker.get(searchData.markKey) != null) {
                                    marker = ExtendedMarker.get(searchData.markKey);
                                    if (searchData.type.equals("NetworkDIO") || searchData.type.equals("NetworkDI") || searchData.type.equals("NetworkDO")) {
                                        if (networkEvent.containsKey(ExtendedDeviceHashMap.get(searchData.markKey).getId())) {
                                            networkEvent.remove(ExtendedDeviceHashMap.get(searchData.markKey).getId());
                                        }

                                    } else if (searchData.type.equals("Park") || searchData.type.equals("Station")) {
                                        if (parkEvent.containsKey(ExtendedDeviceHashMap.get(searchData.markKey).getId())) {
                                            parkEvent.remove(ExtendedDeviceHashMap.get(searchData.markKey).getId());
                                            parkTimeOutEvent.remove(ExtendedDeviceHashMap.get(searchData.markKey).getId());
                                        }
                                    } else if (searchData.type.equals("Door") || searchData.type.equals("Reader")) {
                                        if (accessEvent.containsKey(ExtendedDeviceHashMap.get(searchData.markKey).getId())) {
                                            accessEvent.remove(ExtendedDeviceHashMap.get(searchData.markKey).getId());
                                        }
                                    }


                                } else if (searchData.type.equals("POS") && POSMarker != null && POSMarker.get(searchData.markKey) != null) {
                                    marker = POSMarker.get(searchData.markKey);
                                    posEvent.remove(searchData.markKey);

                                }
                                if (marker != null) {
                                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,
                                            null), MapIcon.getInstance().googleMapDeviceIcon(searchData.type), searchData.name, true, "NetworkLoss")));

                                }
                            }
                        }
                        networkLossMarker.put(sourceId, "NetworkLoss");
                    }

                }

            } else {
                if (searchList != null) {
                    if (networkLossMarker.containsKey(sourceId)) {
                        for (MarkerData searchData : searchList) {
                            if (searchData.name.startsWith(name)) {
                                Marker marker = null;
                                if (searchData.type.equals("Device") && deviceMarker != null && deviceMarker.get(searchData.markKey) != null) {
                                    marker = deviceMarker.get(searchData.markKey);

                                } else if ((searchData.type.equals("NetworkDIO") || searchData.type.equals("Park") || searchData.type.equals("Door") || searchData.type.equals("NetworkDI") || searchData.type.equals("NetworkDO") || searchData.type.equals("Station") || searchData.type.equals("Reader")) && ExtendedMarker != null && ExtendedMarker.get(searchData.markKey) != null) {
                                    marker = ExtendedMarker.get(searchData.markKey);
                                } else if (searchData.type.equals("POS") && POSMarker != null && POSMarker.get(searchData.markKey) != null) {
                                    marker = POSMarker.get(searchData.markKey);

                                }
                                if (marker != null) {
                                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,
                                            null), MapIcon.getInstance().googleMapDeviceIcon(searchData.type), searchData.name, true, null)));
                                }
                            }
                        }
                        networkLossMarker.remove(sourceId);
                    }
                }
            }
        }
    }

    /**
     * Redraws the site marker: the icon is self plus the type when titled current or for
     * Disconnection, DiskFull or NoDisk, else lock plus the type; the status is NetworkLoss for
     * Disconnection, the event itself for disk events, and none otherwise.
     */
    private void ServerMarkerChange(String event) {
        if (serverMark != null) {
            String type = null;
            if ((serverMark.getTitle().equals("current")) || (event != null && (event.equals("Disconnection") || event.equals("DiskFull") || event.equals("NoDisk")))) {
                type = "self" + sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).type_id;
            } else {
                type = "lock" + sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).type_id;
            }
            String lossType = null;
            if (event != null && event.equals("Disconnection")) {
                lossType = "NetworkLoss";
            } else if (event != null && (event.equals("DiskFull") || event.equals("NoDisk"))) {
                lossType = event;
            }
            serverMark.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,
                    null), MapIcon.getInstance().googleMapDeviceIcon(type), serverMark.getSnippet(), true, lossType)));

        }
    }

    /**
     * Draws a POS event: the listed codes show pressPOS, 1003 the Network status, and 0000 (sent
     * by CheckIconTimeOut) or 1002 clears the event and restores the plain icon.
     */
    private void POSChangeIcon(String src, String code) {
        if (POSMarker.get(src) != null) {
            if (posEvent.get(src) != null) {
                Marker marker = POSMarker.get(src);

                if (code.equals("1108") || code.equals("1109") || code.equals("1112") || code.equals("1202") || code.equals("1351") || code.equals("1352") || code.equals("1312")) {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,
                            null), MapIcon.getInstance().googleMapDeviceIcon("pressPOS"), marker.getSnippet(), true, null)));

                } else if (code.equals("1003")) {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,
                            null), MapIcon.getInstance().googleMapDeviceIcon("POS"), marker.getSnippet(), true, "Network")));

                } else if (code.equals("0000") || code.equals("1002")) {
                    posEvent.remove(src);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,
                            null), MapIcon.getInstance().googleMapDeviceIcon("POS"), marker.getSnippet(), true, null)));
                }
            }
        }
    }

    /**
     * Applies a finished notification by type: Notify places a marker, Camera redraws the device,
     * Source redraws the source, and ExtendedDevice or POS adds timed entries.
     */
    private void NotifiyMsgData(String src, String type, Long time, String lat, String lng) {
        if (type.equals("Notify")) {
            if (lat != null && lng != null) {
                Marker marker = makeMark(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)), "notify", "POS", "notify", false);
                NotifiyMarker.put(src, marker);
            }


        } else if (type.equals("Camera")) {
            // Camera notifications redraw only devices without events of their own.
            if ((DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) || (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS)) {
                src = "Device:" + src;
            }
            if ((devcieEvent.get(src) == null) || ((devcieEvent.get(src) != null) && devcieEvent.get(src).size() == 0)) {
                Bundle bundle = new Bundle();
                bundle.putString("src", src);
                bundle.putBoolean("isNotify", true);
                sendMessage(DevcieEvent, bundle);

            }
        } else if (type.equals("Source")) {
            Bundle bundle = new Bundle();
            bundle.putString("src", src);
            if (SourceEvent != null) {
                if (SourceEvent.get(src) != null && !SourceEvent.get(src).equals("DiskAvailable") && !SourceEvent.get(src).equals("NetworkRecovery")) {
                    bundle.putString("type", SourceEvent.get(src));
                }
            }
            bundle.putBoolean("isNotifyOn", true);
            sendMessage(SourceEventChange, bundle);

        } else {
            if (type.equals("ExtendedDevice")) {
                String key = null;
                String id = null;
                // An ExtendedDevice id may carry an item after a comma. Example: 7,3 gives key 7
                // and item 3.
                if (!src.contains(",")) {
                    key = src;
                } else {
                    String s[] = src.split(",");
                    key = s[0];
                    id = s[1];
                }

                ExtendedDevice ExtendedDeviceConfig = DataManager.getInstance().getExtendedDeviceConfig().get(key);
                ExtendedDevice.ExtendedDeviceType Extendedtype = ExtendedDeviceConfig.getExtendedDeviceType();
                if (Extendedtype == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
                    String id2 = null;
                    if (id != null) {
                        Item item = ExtendedDeviceConfig.getItem(id);
                        if (item.getItemType() == Item.ItemType.DI) {
                            id2 = "input" + ((DI) item).getPort();
                        } else if (item.getItemType() == Item.ItemType.DO) {
                            id2 = "output" + ((DO) item).getPort();
                        }
                    } else {
                        id2 = "";
                    }
                    if ((DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) || (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS)) {
                        key = "Device:" + key;
                    }
                    if (ExtendedDeviceHashMap.get(key) != null || ExtendedDeviceHashMap.get(key + id2) != null) {
                        if (id2.equals("")) {
                            id2 = "NetworkDIO";
                        }
                        ConcurrentHashMap<String, String> ExtendedDeviceEvent = new ConcurrentHashMap<String, String>();
                        if (networkEvent.get(key) != null) {
                            ExtendedDeviceEvent = networkEvent.get(key);
                        }
                        // The notify_ entry with 101 raises a press marker; CheckIconTimeOut later
                        // writes 102 under the same key to lower it.
                        ExtendedDeviceEvent.put("notify_" + id2, "101");
                        networkEvent.put(key, ExtendedDeviceEvent);
                        notifyEvent.put(src, id2);
                        sendMessage(NetworkDIOPress);

                    }

                } else if (Extendedtype == ExtendedDevice.ExtendedDeviceType.Park) {
                    String id2 = "";
                    if (id != null) {
                        id2 = "station" + id;
                    }
                    if ((DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) || (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS)) {
                        key = "Device:" + key;
                    }
                    if (ExtendedDeviceHashMap.get(key) != null || ExtendedDeviceHashMap.get(key + id2) != null) {
                        if (id2.equals("")) {
                            id2 = "Park";
                        }
                        ConcurrentHashMap<String, String> ExtendedDeviceEvent = new ConcurrentHashMap<String, String>();
                        if (parkEvent.get(key) != null) {
                            ExtendedDeviceEvent = parkEvent.get(key);
                        }
                        ExtendedDeviceEvent.put("notify_" + id2, "101");
                        parkEvent.put(key, ExtendedDeviceEvent);
                        notifyEvent.put(src, id2);
                        sendMessage(ParkPress);
                    }

                } else if (Extendedtype == ExtendedDevice.ExtendedDeviceType.Door) {

                    TimeOutMsg timeout = new TimeOutMsg();
                    ConcurrentHashMap<String, TimeOutMsg> refInfo = new ConcurrentHashMap<String, TimeOutMsg>();

                    String id2 = "";
                    if (id != null) {
                        id2 = "reader" + id;
                    } else {
                        id2 = "Door";
                    }
                    notifyEvent.remove(src);

                    // Doors add Device: only on CMS.
                    if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
                        key = "Device:" + key;
                    }

                    if (accessEvent.get(key) != null) {
                        refInfo = accessEvent.get(key);
                    }

                    timeout.code = "1101";
                    timeout.time = time;
                    refInfo.put(id2, timeout);
                    accessEvent.put(key, refInfo);
                    sendMessage(AccessPress);

                }

            } else if (type.equals("POS")) {
                // POS notifications show only with filter 6; otherwise the POS entries are
                // dropped.
                if (initFilter[6]) {
                    TimeOutMsg timeout = new TimeOutMsg();
                    timeout.time = time;
                    timeout.code = "1108";
                    posEvent.put(src, timeout);
                    Bundle bundle = new Bundle();
                    bundle.putString("src", src);
                    bundle.putString("code", "1108");
                    sendMessage(POSEventChange, bundle);
                } else {
                    notifacationEvent.remove(type);
                }
            }


        }
    }

    /**
     * Reduces a src to a source id. Example: Source:3,2 gives 3; Device:5 gives the source id of
     * device 5; 4,1 gives 4.
     */
    public String srcToSourceId(String src) {
        String srcId = src;
        if (src.contains("Source:")) {
            srcId = src.replace("Source:", "");
            if (srcId.contains(",")) {
                srcId = srcId.split(",")[0];
            }
        } else if (src.contains("Device:")) {
            srcId = src.replace("Device:", "");
            srcId = DataManager.getInstance().getDevice(srcId).getSourceId();
        } else if (src.contains(",")) {
            srcId = src.split(",")[0];
        }
        return srcId;
    }


    /**
     * Configures the map, restores the camera, builds the current page and restores a search
     * marker saved before recreation.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapV2 = googleMap;
        mapV2.getUiSettings().setZoomControlsEnabled(false);

        if (mapV2.getUiSettings().isCompassEnabled() == true) {
            mapV2.getUiSettings().setCompassEnabled(false);
        }
        mapV2.getUiSettings().setMyLocationButtonEnabled(false);
        mapV2.getUiSettings().setIndoorLevelPickerEnabled(false);
        CloseSearchView(true);

        // 404 stands for no saved camera; the saved position is read only when
        // JUtil.checkGPSPermissions passes.
        Double lastLat = 404.0;
        Double lastLng = 404.0;

        mapV2.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {

                G_MapPermissionsDispatcher.locationPermissionCheckWithCheck(G_Map.this);

                return true;
            }
        });

        mapV2.setOnMarkerClickListener(this);
        if (JUtil.checkGPSPermissions(G_Map.this) == true) {

            mapV2.setMyLocationEnabled(true);
            mapV2.setOnMyLocationChangeListener(this);


            try {
                lastLat = Double.parseDouble(sharedPreferences.getString("lastLat", "404"));
                lastLng = Double.parseDouble(sharedPreferences.getString("lastLng", "404"));
            } catch (Exception e) {
            }
        }
        // With no saved zoom the default is 2.
        Float lastZoomLevel = sharedPreferences.getFloat("lastZoomLevel", (float) 2);
        if (!lastLat.equals(404.0) && !lastLng.equals(404.0)) {
            mapV2.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLat, lastLng), lastZoomLevel.floatValue()));
        }

        // Pages above 1 need product info; without it the app restarts.
        if (mapPage != 1) {
            if (mapPage > 1 && DataManager.getInstance().getProductInfo() != null) {
                checkMapPage(mapPage);
            } else {
                JUtil.restartApp(this);
            }
        } else {

            checkMapPage(mapPage);
        }
        if (searchMarker != null) {
            searchMarker.remove();
            searchMarker = null;
        }
        if (sharedPreferences != null) {
            if (!sharedPreferences.getString("searchMarkerTitle", "").equals("")) {
                if (searchAutoComplete.getText().length() > 0) {
                    String searchMarkerTitle = sharedPreferences.getString("searchMarkerTitle", "");
                    String searchMarkerType = sharedPreferences.getString("searchMarkerType", "");
                    Double searchMarkerLat = Double.parseDouble(sharedPreferences.getString("searchMarkerLat", ""));
                    Double searchMarkerLng = Double.parseDouble(sharedPreferences.getString("searchMarkerLng", ""));

                    sharedPreferences.edit().remove("searchMarkerTitle").commit();
                    sharedPreferences.edit().remove("searchMarkerLat").commit();
                    sharedPreferences.edit().remove("searchMarkerLng").commit();
                    sharedPreferences.edit().remove("searchMarkerType").commit();

                    Message msg = new Message();
                    msg.what = SearchMarkerSet;
                    handler.setTitle(searchMarkerTitle);
                    handler.setType(searchMarkerType);
                    handler.setLatLng(new LatLng(searchMarkerLat, searchMarkerLng));
                    handler.sendMessage(msg);

                }
            }
        }
    }

    /**
     * The TV wall list closed: loading ends and the page is chosen as onActivityResult does.
     */
    @Override
    public void onDialogFragmentReturnListener(String tag, Intent intent) {
        if (tag.equals(DialogFragmentManager.FragmentType.TvWallList.name())) {
            Message msg = new Message();
            msg.what = cancelLoding;
            msg.obj = true;
            handler.sendMessage(msg);
            int mapPageType = Integer.parseInt(intent.getStringExtra("mapPage"));
            if (mapPageType > 0 && mapPageType < 3) {
                mapPage = Integer.parseInt(intent.getStringExtra("mapPage"));
                checkMapPage(mapPage);
            } else {
                if (mapPage != -1) {
                    checkMapPage(3);
                } else {
                    mapPage = 3;
                }

            }
        }
    }

    /**
     * Empty body: the generated dispatcher asks for the permissions before calling it.
     */
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION})
    void locationPermissionCheck() {
    }

    @Override
    public void onItemClick(QuickAction source, int pos, int actionMsg) {

    }

    /**
     * The notification and alarm callbacks have empty bodies; this activity is registered for them
     * on page 1 marker taps.
     */
    @Override
    public void onNotifySuccess() {
    }

    @Override
    public void onNotifyFail() {
    }

    @Override
    public void onAlarmSuccess() {
    }

    @Override
    public void onAlarmFail() {
    }

    /**
     * Every 4 seconds while the stream runs, expires timed events older than 10 seconds and posts
     * the UI changes.
     */
    public class CheckIconTimeOut implements Runnable{

        @Override
        public void run() {
            while(messageHandler.isRunning()){
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // handle events that have been pending for 10 seconds or more
                if(deviceTimeOutEvent != null && deviceTimeOutEvent.size() != 0){
                    // Each timed device event past 10 seconds is switched off through
                    // changeEventlist.
                    for(String ip : deviceTimeOutEvent.keySet()){
                        ConcurrentHashMap<String, TimeOutMsg> value = new ConcurrentHashMap<String, TimeOutMsg>();
                        value = deviceTimeOutEvent.get(ip);
                        for(String type : value.keySet()){
                            long timeout = value.get(type).time;
                            if(System.currentTimeMillis() - timeout >= 10000){
                                //change map_markerIcon, if the device is exist
                                changeEventlist(ip, type, "off", true);
                            }
                        }
                    }
                }
                if(parkTimeOutEvent != null && parkTimeOutEvent.size() != 0){
                    for(String ip : parkTimeOutEvent.keySet()){
                        ConcurrentHashMap<String, TimeOutMsg> value = parkTimeOutEvent.get(ip);

                        for(String code : value.keySet()){
                            long timeout = value.get(code).time;
                            if(System.currentTimeMillis() - timeout >= 10000){
                                parkTimeOutEvent.get(ip).remove(code);
                                // pressMarker keys are ip + code for a single event marker and the
                                // bare ip for the ip-level marker. Message PressRemovie names the key in
                                // "removieKey".
                                if(pressMarker.get(ip + code) != null){
                                    //send message to handler to refresh UI
                                    Bundle bundle = new Bundle();
                                    bundle.putString("removieKey", ip + code);
                                    sendMessage(PressRemovie, bundle);
                                }
                            }
                            if(parkTimeOutEvent.get(ip).size() == 0 && pressMarker.get(ip) !=null){
                                Bundle bundle = new Bundle();
                                bundle.putString("removieKey", ip);
                                sendMessage(PressRemovie, bundle);
                            }
                        }
                    }
                }
                // A door status of 1005 or 1003 drops all its other entries at once with their
                // press markers; otherwise each entry expires after 10 seconds.
                if(accessEvent != null && accessEvent.size() != 0){
                    for(String ip : accessEvent.keySet()){
                        ConcurrentHashMap<String, TimeOutMsg> value = new ConcurrentHashMap<String, TimeOutMsg>();
                        value = accessEvent.get(ip);
                        String lastCode = null;
                        Set<String> valueString = value.keySet();
                        if(value.get("status") != null){
                            lastCode = value.get("status").code;
                        }
                        for(String code : valueString){
                            long timeout = value.get(code).time;
                            if(lastCode != null){
                                if (lastCode.equals("1005") || lastCode.equals("1003")){
                                    if(!code.equals("status")){
                                        accessEvent.get(ip).remove(code);
                                        if (pressMarker.get(ip + code) != null) {
                                            // send message to handler to refresh UI
                                            Bundle bundle = new Bundle();
                                            bundle.putString("removieKey", ip + code);
                                            sendMessage(PressRemovie, bundle);
                                        }
                                    }
                                }
                            }else{
                                if(System.currentTimeMillis() - timeout >= 10000){
                                    accessEvent.get(ip).remove(code);
                                    if (pressMarker.get(ip + code) != null) {
                                        // send message to handler to refresh UI
                                        Bundle bundle = new Bundle();
                                        bundle.putString("removieKey", ip + code);
                                        sendMessage(PressRemovie, bundle);
                                    }
                                }
                            }
                        }

                        // After 1005 or 1003 the door's own press marker goes too; otherwise only
                        // once no entries are left.
                        if(lastCode != null) {
                            if (lastCode.equals("1005") || lastCode.equals("1003")) {
                                Bundle bundle = new Bundle();
                                bundle.putString("removieKey", ip);
                                sendMessage(PressRemovie, bundle);
                            }
                        }else if(accessEvent.get(ip).size() == 0 && pressMarker.get(ip) != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("removieKey", ip);
                            sendMessage(PressRemovie, bundle);
                        }
                    }
                    Thread.yield();
                }
                if (posEvent !=null){
                    for (String ip : posEvent.keySet()){
                        TimeOutMsg value = posEvent.get(ip);
                        // Pos entries are never removed here. A stale entry whose code is not 1002
                        // or 1003 sends message POSEventChange with code "0000" again on every poll.
                        if (System.currentTimeMillis() - value.time >= 10000 &&
                                !value.code.equals("1002") &&
                                !value.code.equals("1003")){
                            Bundle bundle = new Bundle();
                            bundle.putString("src", ip);
                            bundle.putString("code", "0000");
                            sendMessage(POSEventChange, bundle);
                        }
                    }
                }
                // Notifications past 10 seconds are undone by type.
                if (notifacationEvent != null){
                    for(String code : notifacationEvent.keySet()){
                        ConcurrentHashMap<String, TimeOutMsg> value = new ConcurrentHashMap<String, TimeOutMsg>();
                        value = notifacationEvent.get(code);
                        for(String ip : value.keySet()){
                            long timeout = value.get(ip).time;
                            if(System.currentTimeMillis() - timeout >= 10000) {
                                // Camera: devices without events of their own lose the
                                // notification look.
                                if (code.equals("Camera")){
                                    String notifyTempIp;
                                    if (DataManager.getInstance().getProductInfo().
                                            getProduct() == ProductInfo.ServerType.CMS || DataManager.
                                            getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS){
                                        notifyTempIp = "Device:" + ip;
                                    }else {
                                        notifyTempIp = ip;
                                    }
                                    if (devcieEvent.get(notifyTempIp) == null || devcieEvent.get(notifyTempIp).size() == 0){
                                        Bundle bundle = new Bundle();
                                        bundle.putString("DeviceRemoveKey", notifyTempIp);
                                        if (recordStatus.get(notifyTempIp) != null && recordStatus.get(notifyTempIp)){
                                            bundle.putString("lossType", "NetworkLoss");
                                        }else if(VideoLoss.get(notifyTempIp) != null && VideoLoss.get(notifyTempIp)){
                                            bundle.putString("lossType", "VideoLoss");
                                        }
                                        // send message to handler to refresh UI
                                        sendMessage(DevcieEventRemovie, bundle);

                                    }
                                    // The stale Camera entry goes either way, so a camera that
                                    // still has device events never sends message DevcieEventRemovie for it.
                                    notifacationEvent.get("Camera").remove(ip);

                                }else if (code.equals("Source")){
                                    // Source: the entry goes and the source is redrawn with its
                                    // stored event.
                                    notifacationEvent.get("Source").remove(ip);
                                    if (SourceMarker.get(ip) != null){
                                        Bundle bundle = new Bundle();
                                        bundle.putString("src", ip);
                                        if(SourceEvent != null && SourceEvent.get(ip) != null
                                                && !SourceEvent.get(ip).equals("DiskAvailable")
                                                && !SourceEvent.get(ip).equals("NetworkRecovery")){
                                            bundle.putString("type",SourceEvent.get(ip));
                                        }
                                        bundle.putBoolean("isNotifyOn",false);
                                        bundle.putBoolean("removieEvent",true);
                                        sendMessage(SourceEventChange, bundle);
                                    }
                                }else if (code.equals("ExtendedDevice")){
                                    // ExtendedDevice: 102 under the notify_ key lowers the press
                                    // marker, and the entry is cleared from both maps.
                                    String tempType = notifyEvent.get(ip);
                                    String ipIn;
                                    String notifyType;
                                    if (!ip.contains(",")){
                                        ipIn = ip;
                                    }else {
                                        ipIn = ip.split(",")[0];
                                        notifyType = ip.split(",")[1];
                                    }
                                    if (DataManager.getInstance().getProductInfo().
                                            getProduct() == ProductInfo.ServerType.CMS || DataManager.
                                            getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
                                        ipIn = "Device:" + ipIn;
                                    }
                                    if(ExtendedDeviceHashMap.get(ipIn + tempType) != null ||
                                            ExtendedDeviceHashMap.get(ipIn) != null){
                                        if (tempType != null &&(tempType.contains("input") || tempType.contains("output")||tempType.contains("NetworkDIO"))) {
                                            if(networkEvent.get(ipIn) == null){
                                                ConcurrentHashMap<String,String> temp = new ConcurrentHashMap<String, String>();
                                                temp.put("notify_" + tempType, "102");
                                                networkEvent.put(ipIn, temp);
                                            }else{
                                                ConcurrentHashMap<String,String> eventTemp = new ConcurrentHashMap<String, String>();
                                                eventTemp = networkEvent.get(ipIn);
                                                eventTemp.put("notify_" + tempType, "102");
                                                networkEvent.put(ipIn, eventTemp);
                                            }
                                            value.remove(ip);
                                            notifyEvent.remove(ip);
                                            sendMessage(NetworkDIOPress);
                                        }else if(tempType != null &&(tempType.contains("station") || tempType.contains("Park"))){
                                            if(parkEvent.get(ipIn) == null){
                                                ConcurrentHashMap<String,String> temp = new ConcurrentHashMap<String, String>();
                                                temp.put("notify_" + tempType, "102");
                                                parkEvent.put(ipIn, temp);
                                            }else{
                                                ConcurrentHashMap<String,String> eventTemp = new ConcurrentHashMap<String, String>();
                                                eventTemp = parkEvent.get(ipIn);
                                                eventTemp.put("notify_" + tempType, "102");
                                                parkEvent.put(ipIn, eventTemp);
                                            }
                                            value.remove(ip);
                                            notifyEvent.remove(ip);
                                            sendMessage(ParkPress);
                                        }else{
                                            value.remove(ip);
                                        }
                                    }
                                    notifacationEvent.get("ExtendedDevice").remove(ip);
                                }else if(code.equals("Notify")){
                                    // Notify entries are not removed from notifacationEvent here,
                                    // so a stale one is checked again on every poll once its
                                    // marker is gone. The marker is removed on the UI thread,
                                    // where NotifiyMarker is filled.
                                    handler.post(new Runnable(){
                                        @Override
                                        public void run(){
                                            if (NotifiyMarker.get(ip) != null){
                                                NotifiyMarker.get(ip).remove();
                                                NotifiyMarker.remove(ip);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
           }
        }

    /**
     * Button dialog listener. Positive applies initFilter if it differs from newFilter; negative
     * puts initFilter back to newFilter.
     */
    public class FilterListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // tmp is a new array, so newFilter and initFilter never share one array after an apply
            // or a revert.
            boolean[] tmp = new boolean[7];

            //depend on your chooion to refresh or notrefresh
            if (which == DialogInterface.BUTTON_POSITIVE) {
                tmp[0] = initFilter[0];
                tmp[1] = initFilter[1];
                tmp[2] = initFilter[2];
                tmp[3] = initFilter[3];
                tmp[4] = initFilter[4];
                tmp[5] = initFilter[5];
                tmp[6] = initFilter[6];

                if (tmp[0] != newFilter[0] || tmp[1] != newFilter[1]
                        || tmp[2] != newFilter[2] || tmp[3] != newFilter[3]
                        || tmp[4] != newFilter[4] || tmp[5] != newFilter[5]
                        || tmp[6] != newFilter[6]) {

                    newFilter = tmp;
                    mapV2.clear();
                    // Page 1 keeps filters 3 and 4; page 3 rebuilds the overview, drops device
                    // markers when devices are off, and replays every event so press markers
                    // return.
                    if (mapPage == 1){
                        isSiteFilterEnable[3] = newFilter[3];
                        isSiteFilterEnable[4] = newFilter[4];
                        reMarkSiteOnMap();
                    }else if (mapPage == 3){
                        isSiteFilterEnable[0] = newFilter[0];
                        if (!newFilter[0]) {
                            DeviceHashMap.clear();
                            deviceMarker.clear();
                        }
                        isSiteFilterEnable[1] = newFilter[1];
                        isSiteFilterEnable[2] = newFilter[2];
                        isSiteFilterEnable[5] = newFilter[5];
                        isSiteFilterEnable[6] = newFilter[6];
                        pressMarker.clear();
                        getOverViewToMap(DataManager.getInstance().getElementList());
                        sendMessage(NetworkDIOPress);
                        sendMessage(ParkPress);
                        sendMessage(ParkTimeOutPress);
                        sendMessage(AccessPress);
                    }
                }
            }else if (which == DialogInterface.BUTTON_NEGATIVE){
                tmp[0] = newFilter[0];
                tmp[1] = newFilter[1];
                tmp[2] = newFilter[2];
                tmp[3] = newFilter[3];
                tmp[4] = newFilter[4];
                tmp[5] = newFilter[5];
                tmp[6] = newFilter[6];
                initFilter = tmp;
            }
        }

    }

    /**
     * Filter fragment and MapFilterDialog listener: apply copies the dialog flags into initFilter
     * and redraws when they differ from newFilter; back reverts initFilter.
     */
    public class FilterListener2 implements View.OnClickListener{

        @Override
        public void onClick(View v) {

            boolean[] tmp = new boolean[7];
            dialog  = (MapFilterFragmentDialog) getFragmentManager().findFragmentByTag("map_dialog");
            if(dialog != null)
                dialog.dismiss();
            //depend on your chooion to refresh or notrefresh
            if (v.getId() == R.id.apply) {
                tmp[0] = dialog.getFilterEnable()[0];
                tmp[1] = dialog.getFilterEnable()[1];
                tmp[2] = dialog.getFilterEnable()[2];
                tmp[3] = dialog.getFilterEnable()[3];
                tmp[4] = dialog.getFilterEnable()[4];
                tmp[5] = dialog.getFilterEnable()[5];
                tmp[6] = dialog.getFilterEnable()[6];

                initFilter[0] = tmp[0];
                initFilter[1] = tmp[1];
                initFilter[2] = tmp[2];
                initFilter[3] = tmp[3];
                initFilter[4] = tmp[4];
                initFilter[5] = tmp[5];
                initFilter[6] = tmp[6];

                if (tmp[0] != newFilter[0] || tmp[1] != newFilter[1]
                        || tmp[2] != newFilter[2] || tmp[3] != newFilter[3]
                        || tmp[4] != newFilter[4] || tmp[5] != newFilter[5]
                        || tmp[6] != newFilter[6]) {

                    newFilter = tmp;
                    mapV2.clear();
                    if (mapPage == 1){
                        isSiteFilterEnable[3] = newFilter[3];
                        isSiteFilterEnable[4] = newFilter[4];
                        reMarkSiteOnMap();
                    }else if (mapPage == 3){
                        isSiteFilterEnable[0] = newFilter[0];
                        if (!newFilter[0]) {
                            DeviceHashMap.clear();
                            deviceMarker.clear();
                        }
                        isSiteFilterEnable[1] = newFilter[1];
                        isSiteFilterEnable[2] = newFilter[2];
                        isSiteFilterEnable[5] = newFilter[5];
                        isSiteFilterEnable[6] = newFilter[6];
                        pressMarker.clear();
                        getOverViewToMap(DataManager.getInstance().getElementList());
                        sendMessage(NetworkDIOPress);
                        sendMessage(ParkPress);
                        sendMessage(ParkTimeOutPress);
                        sendMessage(AccessPress);
                    }
                }
            }else if (v.getId() == R.id.back){
                tmp[0] = newFilter[0];
                tmp[1] = newFilter[1];
                tmp[2] = newFilter[2];
                tmp[3] = newFilter[3];
                tmp[4] = newFilter[4];
                tmp[5] = newFilter[5];
                tmp[6] = newFilter[6];
                initFilter = tmp;
            }


        }
    }

    /**
     * Drop-down adapter. data is replaced by each filter result; filterData is the full list saved
     * on the first filter, so later filters search everything.
     */
    public class MyAdapter extends BaseAdapter implements Filterable {
        private Context context;
        private ArrayList<MarkerData> data;
        private ArrayList<MarkerData> filterData;

        public MyAdapter(Context context, ArrayList<MarkerData> data) {
            this.data = data;
            this.context = context;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns a copy with node, name and type only, not index or markKey.
         */
        public Object getItem(int position) {
            MarkerData markerData = new MarkerData();
            markerData.node = data.get(position).node;
            markerData.name = data.get(position).name;
            markerData.type = data.get(position).type;
            return markerData;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {

                convertView = View.inflate(context,
                        R.layout.serversite_view_list_item, null);
                viewHolder = new ViewHolder();

                viewHolder.markName = (TextView) convertView
                        .findViewById(R.id.ServerNameCellTitleStr);
                viewHolder.markerIcon = (ImageView) convertView
                        .findViewById(R.id.SiteTypeImg);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A full-width space is appended after the name.
            viewHolder.markName.setText(data.get(position).name + "　");

            int type = MapIcon.getInstance().googleMapSearchListIcon(
                    data.get(position).type);

            viewHolder.markerIcon.setImageResource(type);
            JUtil.setTextEllipsizeToEnd(viewHolder.markName);

            // Touching a row hides the keyboard.
            convertView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (keyboardManager != null) {
                                if (keyboardManager.isActive()) {
                                    sendMessageCloseKeyboard();
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
            return convertView;
        }

        private Filter filter;

        /**
         * One Filter per adapter, so each keystroke replaces any pending request. It searches the
         * adapter's snapshot list.
         */
        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new MyFilter();
            }
            return filter;
        }

        private class MyFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();
                if (filterData == null) {
                    filterData = new ArrayList<>(data);
                }
                if (prefix == null || prefix.length() == 0) {
                    ArrayList<MarkerData> allDevice = new ArrayList<>();
                    for (int i = 0; i < filterData.size(); i++) {
                        allDevice.add(filterData.get(i));
                    }
                    results.values = allDevice;
                    results.count = allDevice.size();
                } else {
                    ArrayList<MarkerData> newData = new ArrayList<>();
                    String prefixString = prefix.toString().toLowerCase();
                    for (int i = 0; i < filterData.size(); i++) {
                        MarkerData device = filterData.get(i);
                        if (device != null) {
                            String value = device.name;
                            if (value.split(" ").length > 0) {
                            }
                            if (value.toLowerCase().indexOf(prefixString) != -1) {
                                newData.add(filterData.get(i));
                            }
                        }
                    }
                    results.values = newData;
                    results.count = newData.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // On the UI thread: a result shows the list and stores its count; none hides it
                // and sets the count to 0.
                if (results.count > 0) {
                    if (search_view.getVisibility() == View.VISIBLE) {
                        if (searchDropDownList.getVisibility() == View.INVISIBLE) {
                            searchDropDownList.setVisibility(View.VISIBLE);
                        }
                        if (dropDownLaout.getVisibility() == View.INVISIBLE) {
                            dropDownLaout.setVisibility(View.VISIBLE);
                        }
                    }
                    dropDownLaout.setBackgroundColor(Color.parseColor("#FFbbbbbb"));
                    filterResultSize = results.count;
                    data = (ArrayList<MarkerData>) results.values;
                    notifyDataSetChanged();
                } else {
                    filterResultSize = 0;
                    dropDownLaout.setBackgroundColor(Color
                            .parseColor("#00000000"));
                    dropDownLaout.setVisibility(View.INVISIBLE);
                    data = (ArrayList<MarkerData>) results.values;
                    notifyDataSetInvalidated();
                }
            }
        }
    }

    /**
     * Handles every UI message of this activity, on the UI thread where it was created.
     */
    public class MyHandler extends Handler {

        public String title;
        public String type;
        public HashMap<String, SitesListData> sitesData;
        public LatLng position;
        public Bundle bundle;
        public String sourceId;
        public String removeKey;

        /**
         * These setters store values on the shared handler, not in the message. Cases 10, 12 and 14
         * read whatever the fields hold when the message is handled, so a later setter call made
         * before then replaces the earlier value.
         */
        public void setSourceId(String sourceId) {
            this.sourceId = sourceId;
        }

        public void setLatLng(LatLng latLng) {
            this.position = latLng;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setSitesData(HashMap<String, SitesListData> data) {
            this.sitesData = data;
        }

        /**
         * Dispatches on msg.what. Whatever branch runs, including unknown codes and the empty case
         * Search_not_found, the map UI settings are re-enabled and canAction is set at the end.
         */
        @Override
        public void handleMessage(final android.os.Message msg) {
            switch (msg.what) {
                // Invalid server type: the dialog's button ends the loading.
                case SettingError: {
                    showErrorMessage(
                            getString(R.string.loginFailErrorTitle),
                            getString(R.string.InvalidServerType),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    cancelLoading();
                                }
                            });
                    break;
                }
                case Search_not_found: {
                    break;
                }
                // Clears the search and opens DetailView for the SourceId; its result returns as
                // request 1.
                case ChangeToLiveView: {
                    if (searchAutoComplete.getText().length() > 0) {
                        searchAutoComplete.setText("");
                        searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.search_2x, 0, 0, 0);
                    }
                    if (searchMarker != null) {
                        searchMarker.remove();
                        searchMarker = null;
                    }
                    isToLiveView = true;
                    Intent intent = new Intent(G_Map.this,
                            DetailView.class);
                    intent.putExtra("SourceId", getIntent().getStringExtra("SourceId"));
                    startActivityForResult(intent, 1);
                    cancelLoading();
                    break;
                }
                // Updates the site row from DataManager, builds page 2, centres on the site when
                // its coordinates are not 404, and starts the modification service.
                case GetMapData: {
                    updateData(DataManager.getInstance().getSitesListData(), DataManager
                            .getInstance().getProductInfo().getProduct());
                    searchAutoComplete.setText("");
                    searchAutoComplete
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.search_2x, 0, 0, 0);

                    if (!sharedPreferences.getString("searchAutoComplete", "")
                            .equals("")) {
                        sharedPreferences.edit()
                                .remove("searchAutoComplete")
                                .commit();
                    }

                    mapPage = 2;
                    mapV2.clear();
                    checkMapPage(mapPage);

                    if (DataManager.getInstance().getSitesListData().latitude != 404.0 && DataManager.getInstance().getSitesListData().longitude != 404.0) {
                        mapV2.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
                                DataManager.getInstance().getSitesListData().latitude, DataManager.getInstance().getSitesListData().longitude)));
                    }
                    cancelLoading();

                    Intent intent = new Intent(G_Map.this,
                            GetModificationDataService.class);
                    startService(intent);

                    break;
                }

                case DropDownList: {
                    dropDownLaout.setVisibility(View.VISIBLE);
                    searchDropDownList.setVisibility(View.VISIBLE);

                    break;
                }
                // The refresh walk is done: the dialog closes and the page is rebuilt.
                case Re_Mark_Site_On_Map: {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    checkMapPage(mapPage);
                    canAction = true;
                    break;
                }
                case closeKeyboard: {
                    if (keyboardManager != null) {
                        keyboardManager.hideSoftInputFromWindow(findViewById(
                                android.R.id.content).getWindowToken(), 0);
                    }
                    break;
                }
                // Literal codes 400 and 401 report login failures; 400 carries ErrorCode in its
                // data and stops ActivityDispatcher.
                case 400: {
                    Intent serviceIntent = new Intent(G_Map.this,
                            ActivityDispatcher.class);
                    stopService(serviceIntent);
                    showErrorMessage(
                            getString(R.string.loginFailErrorTitle),
                            getString(R.string.loginNetworkfailMsgStr)
                                    + " ("
                                    + String.valueOf(msg.getData().getString(
                                    "ErrorCode") + ")"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    cancelLoading();

                                }
                            });
                    break;
                }
                case 401: {
                    showErrorMessage(
                            getString(R.string.loginFailErrorTitle),
                            getString(R.string.loginfailContentMsgStr),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    cancelLoading();
                                }
                            });
                    break;

                }
                // With filter 1 off, pressMarker is emptied.
                case NetworkDIOPress: {
                    if (initFilter[1]) {
                        pressEvent(networkEvent, null);
                    } else {
                        pressMarker.clear();
                    }
                    break;
                }
                // initFilter[2] gates park events here and park timeout events in case ParkTimeOutPress. The
                // array must have at least 6 entries because case AccessPress reads index 5.
                case ParkPress: {
                    if (initFilter[2]) {
                        pressEvent(parkEvent, null);
                    } else {
                        pressMarker.clear();
                    }
                    break;
                }
                // Reads sourceId and position as set on the handler before the message was sent.
                case ChangePosition: {
                    synchronized (GPSLock) {
                        bundle = msg.getData();
                        changeSourcePosition(sourceId, position, bundle.getString("PositionState"));
                    }
                    break;
                }
                case ChangeSearchText: {
                    searchAutoComplete
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.search_2x, 0,
                                    R.drawable.clear2x, 0);
                    searchAutoComplete.setText(AutoCompleteText);
                    break;
                }
                // Uses the title, position and type set on the handler.
                case SearchMarkerSet: {
                    addSearchMarkerIconOnMap(title, position, type, false);
                    break;
                }
                // Clears the search field, drop-down, marker and saved search.
                case ClearnSearch: {
                    if (searchAutoComplete.getText().length() > 0) {
                        searchAutoComplete.setText("");
                    }
                    if(searchAutoComplete.getCompoundDrawables()[2]!=null){
                        searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.search_2x, 0, 0, 0);
                    }
                    if (searchDropDownList.getVisibility() == View.VISIBLE) {
                        searchDropDownList.setVisibility(View.GONE);
                        dropDownLaout.setVisibility(View.GONE);
                    }
                    if (searchMarker != null) {
                        searchMarker.remove();
                        searchMarker = null;
                    }
                    if (!sharedPreferences.getString("searchAutoComplete", "")
                            .equals("")) {
                        sharedPreferences.edit()
                                .remove("searchAutoComplete")
                                .commit();
                    }
                    if (!sharedPreferences.getString("searchMarkerTitle", "")
                            .equals("")) {
                        sharedPreferences.edit()
                                .remove("searchMarkerTitle")
                                .commit();
                        sharedPreferences.edit()
                                .remove("searchMarkerLat")
                                .commit();
                        sharedPreferences.edit()
                                .remove("searchMarkerLng")
                                .commit();
                        sharedPreferences.edit()
                                .remove("searchMarkerType")
                                .commit();
                    }
                    break;
                }
                // getSiteToMap queues lookups for sites without GPS and fills deviceMap;
                // reMarkSiteOnMap then clears the map and redraws it with the filters, replacing
                // the markers getSiteToMap drew.
                case GetSiteToMap: {
                    synchronized (GPSLock) {
                        getSiteToMap(sitesData);
                        reMarkSiteOnMap();
                    }
                    break;
                }
                // Adds the single site carried in the message (the next site's answer may come
                // before this runs) to the search list, the name-to-id map and the map, then
                // refreshes the search list.
                case DrawMark: {
                    SitesListData data = (SitesListData) msg.obj;
                    MarkerData markerData = new MarkerData();
                    markerData.node = new LatLng(data.latitude, data.longitude);
                    markerData.name = data.name;
                    markerData.type = data.type_id;
                    searchList.add(markerData);
                    setSameGPSDialogData(markerData);
                    deviceMap.put(data.name, data.SITE_ID);
                    addMarkOnMap(new LatLng(data.latitude, data.longitude), data.SITE_ID, data.type_id, data.name);
                    reflashSearchList();
                    break;
                }
                case cancelLoding: {
                    cancelLoading();
                    break;
                }
                case getNextSiteLocation: {
                    getNextSiteLocation();
                    break;
                }
                case AccessPress: {
                    if (initFilter[5]) {
                        pressEvent(null, accessEvent);
                    } else {
                        pressMarker.clear();
                    }
                    break;
                }
                case DevcieEvent: {
                    if (initFilter[0]) {
                        drawDeviceEvent(devcieEvent, msg.getData().getString("src"), msg.getData().getBoolean("isNotify"));
                    }
                    break;
                }
                case DevcieEventRemovie: {
                    removeDeviceEvent(msg.getData().getString("DeviceRemoveKey"), msg.getData().getString("lossType"));
                    break;
                }
                // changeIcon may post DevcieEventRemovie, handled in a later pass.
                case DevciechangeIcon: {
                    changeIcon(msg.getData().getString("lossType"), msg.getData().getString("src"));
                    break;
                }
                // Removes the press marker named by removieKey, if there is one.
                case PressRemovie: {
                    bundle = msg.getData();
                    if (pressMarker != null && pressMarker.containsKey(bundle.getString("removieKey"))) {
                        pressMarker.get(bundle.getString("removieKey")).remove();
                        pressMarker.remove(bundle.getString("removieKey"));
                    }
                    break;
                }
                // removieEvent arrives as saveIcon, forcing a redraw when a notification expires.
                case SourceEventChange: {
                    bundle = msg.getData();
                    drawSourceEvent(bundle.getString("src"), bundle.getString("type", null), bundle.getBoolean("isNotifyOn"), bundle.getBoolean("removieEvent", false));
                    break;
                }
                case AllNetworkEventChange: {
                    bundle = msg.getData();
                    AllNetworkEventChange(bundle.getString("src") , bundle.getString("type"));
                    break;
                }
                case ServerMarkerChange: {
                    bundle = msg.getData();
                    ServerMarkerChange(bundle.getString("type"));
                    break;
                }
                case NotifiyMsg: {
                    bundle = msg.getData();
                    NotifiyMsgData(bundle.getString("src"), bundle.getString("type"),
                            bundle.getLong("timeOutMsg"), bundle.getString("lat"),
                            bundle.getString("lon"));
                    break;
                }
                case POSEventChange: {
                    bundle = msg.getData();
                    POSChangeIcon(bundle.getString("src"), bundle.getString("code"));
                    break;
                }
                // With filter 2 off, park timeouts are dropped instead of markers.
                case ParkTimeOutPress: {
                    if (initFilter[2]) {
                        pressEvent(null, parkTimeOutEvent);
                    } else {
                        parkTimeOutEvent.clear();
                    }
                    break;
                }
                case SendToTVWall_Failed: {
                    cancelLoading();
                    String error = getResources().getString(R.string.unable_to_retrieve_tv_wall_list);
                    handleError(error, null);
                    break;
                }
                // Opens the non-fragment filter dialog with the current initFilter.
                case NetworkDIOFilter: {
                    FilterListener2 filterListener2 = G_Map.this.filterListener2;
                    mapFilterDialog = new MapFilterDialog(G_Map.this, filterListener2,
                            String.valueOf(mapPage));
                    mapFilterDialog.setData(initFilter);
                    mapFilterDialog.show();
                    break;
                }
                // Opens the TV wall list with the data built in onFinished.
                case CreateDialogFragment: {
                    DialogFragmentManager.getInstance().showDialogFragment(getFragmentManager(), DialogFragmentManager.FragmentType.TvWallList,
                            msg.getData());
                    break;
                }
                default: {
                    break;
                }
            }

            setMapUiSetting(true);
            canAction = true;
        }
    }
}
