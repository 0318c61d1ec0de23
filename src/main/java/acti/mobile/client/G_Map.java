package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.UserDefinedItem;
import acti.mobile.client.detail.view.MapLiveView;
import acti.mobile.client.site.DeviceConnectionHandler;
import acti.mobile.client.site.LoginConnection;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.MapFilterDialog;
import acti.tool.view.MapFilterFragmentDialog;
import acti.xml.action.XmlHandler;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class G_Map extends JActivity implements View.OnClickListener,OnActionFinishedListener,GoogleMap.OnMarkerClickListener,OnActionItemClickListener,AdapterView.OnItemClickListener,View.OnTouchListener,View.OnKeyListener,TextWatcher,GlobalMenuListListener,GoogleMap.OnMyLocationChangeListener,NotificationSendedListener, OnMapReadyCallback,DialogFragmentReturnListener  {

	private GoogleMap mapV2;
	private XmlHandler xmlHandler;
	private XmlHandler messageHandler;
	private Bundle bundle;
	private LocationManager locationManager;
	private Double lat, lng;
	private LatLng latLng;
	private ImageView menu;
	private EditText searchAutoComplete;
	private ListView searchDropDownList;
	private RelativeLayout dropDownLaout;
	private Drawable clear;
	private InputMethodManager keyboardManager;
	/**
	 * Message codes for MyHandler. Each must be unique, and 30, 31, 404 and 410 sit outside the 0
	 * to 29 run.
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
    private final int Error_Location = 404;
    private final int Never_updata_Location = 410;
    private SharedPreferences sharedPreferences;
    private ImageView BackBtn;
    private TextView ManagerTitle;
    private Button myLocationBut;
    private View search_view, search_view_bg, search_toolbar_bg;
    /**
     * State flags for this screen. Fields left without a value start as false.
     */
    private boolean firstIn = false, canAction, isToLiveView = false, isAccessEvent, isGPSParser = false, isFinish = false, getNoGPSData = false,isNotification = false,isNotifyMarkerTag,isMyNotification;
    private Object GPSLock;
    private Object canActionLock = new Object();
    private double anchor;
    private int siteToMapPage = 0,mapPage,progressUpdateNum = 0,UpdateNum = 0,num = 0;
	private ArrayList<MarkerData> searchList = new ArrayList<>();
	private List<HashMap<String, Object>> data = new ArrayList<>();

	LatLng searchNode, center;
    private String versionName;

	private MapFilterDialog mapFilterDialog;
    /**
     * LatLng equality compares exact coordinates, so only markers at identical positions share a
     * group.
     */
    private HashMap<LatLng, ArrayList<MarkerData>> sameGPSGroup = new HashMap<>();
    private HashMap<String,String> deviceMap = new HashMap<>();
    /**
     * Seven filter flags, by index the same as DataManager's site filter. initFilter holds the
     * state at entry and newFilter the pending choice.
     */
    private boolean[] initFilter = {true,true,true,true,true,true,true};
    private boolean[] newFilter = {true,true,true,true,true,true,true};
	private ArrayList<MarkerData> saveMark = new ArrayList<>();

    private LoginConnection loginConn;
    /**
     * Static, so it outlives this activity. It is created once and rebound to the newest instance
     * in onCreate through setBaseView.
     */
    private static DeviceConnectionHandler mDeviceConnectionHandler = null;
    private SiteDBHelper helper;
    private Object cEventList;
    private SingleDialog singleDialog,overViewDialog;
    private MapFilterFragmentDialog dialog;
    /**
     * ConcurrentHashMap rejects null keys and values, so any code that fills these maps must check
     * for null first.
     */
    private ConcurrentHashMap<String, ArrayList<String>> devcieEvent = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> networkEvent = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> parkEvent = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, TimeOutMsg> posEvent = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> parkTimeOutEvent = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> accessEvent = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> notifacationEvent = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> deviceTimeOutEvent = new ConcurrentHashMap<>();
    private HashMap<String, Element> ExtendedDeviceHashMap = new HashMap<>();
    private HashMap<String, Element> DeviceHashMap = new HashMap<>();
    private HashMap<String, Marker> deviceMarker = new HashMap<>();
    private HashMap<String, Marker> ExtendedMarker = new HashMap<>();
    private HashMap<String, Marker> pressMarker = new HashMap<>();
    private HashMap<String, Marker> SourceMarker = new HashMap<>();
    private HashMap<String, String> SourcePositionState = new HashMap<>();
    private HashMap<String, Marker> POSMarker = new HashMap<>();
    private HashMap<String, Marker> NotifiyMarker = new HashMap<>();
    private HashMap<String, String> SourceEvent = new HashMap<>();
    private HashMap<String, String> notifyEvent = new HashMap<>();
    private ConcurrentHashMap<String, String> networkLossMarker = new ConcurrentHashMap<>();
    private HashMap<String, LatLng> SourcePositionData = new HashMap<>();
    private HashMap<String, Boolean> recordStatus = new HashMap<>();
    private HashMap<String, Boolean> VideoLoss = new HashMap<>();
    private HashMap<String, Boolean> checkVideoLoss = new HashMap<>();
    private FilterListener filterListener;
    private FilterListener2 filterListener2;
    private boolean isSiteFilterEnable[];
    private GlobalMenuList mGlobalMenuList;
    private int filterResultSize = 0;
    private SitesListData SLData;
    private boolean ismyplace = false;
    private ArrayList<UserDefinedItem> userDefinedList = new ArrayList<UserDefinedItem>();
    private ArrayList<Element> D_ElementList = new ArrayList<Element>();
    private HashMap<String, DataManager.Type> selectServer = new HashMap<>();

    public MyHandler handler;
    private MyAdapter Adapter;
    private boolean update = false;
    private ProductInfo.ServerType loginServerType;
    private String notificationSrc,notifyType,notifyLat,notifyLng,notifyId,notityItemId;
    private String AccessMsgCode, AccessMsgSrc;
    private String AutoCompleteText;
    private LatLng messagePosition;
    private String messageSourceID;
    private LatLng currentDevice;
    private ProgressDialog progressDialog;
    private TextView iconName;
    private String PositionState;
    private ImageView tIcon, statusIcon;
    private Marker serverMark;
    private Marker searchMarker;
    private String searchMarkerType;
    private String toOverviewTitle;
    private int firstInListNum = 0;
    private Iterator<String> noGPSDataKeySet,siteDataKeySet;
    private String noGPSDataKey,siteDataKey;

    private boolean havePlayServices = false;
	private String NorthOrSouth,EastOrWest;
	private HashMap<String, SitesListData> noGPSDataMap;
    private HashMap<String, SitesListData> sitesDataMap;

    public G_Map(){
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The generated dispatcher only acts on results forwarded here, so this call must stay
		// after super.
		G_MapPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}
    
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.site_google_map);
        
        // With no DataManager instance the screen cannot be built, so the app is restarted and
        // this activity is closed without initialising any views.
        if ( DataManager.isInstanceNull() ) {
        	JUtil.restartApp(G_Map.this);
        	this.finish();
        } else {
        	//--------------------------Activity Manager Init----------------------------//
        	handler = new MyHandler();

            // Initialise the map library before any map model objects are built later in this
            // screen.
            MapsInitializer.initialize(this);
        	loginConn = (LoginConnection)getIntent().getSerializableExtra("LoginConnection");
        	// With no connection passed in, a new one is started in Map mode.
        	if ( loginConn == null ) {
        		loginConn = new LoginConnection(LoginConnection.ActivityMode.Map);
        	}
        	// The connection reports back through this activity's handler.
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
            siteToMapPage = this.bundle.getInt("changeGoogleMapView");
            // A page of -1 means the screen was reopened from elsewhere. The real page comes from
            // BackMapView and is written back into the extras, so later reads of
            // changeGoogleMapView see it. siteToMapPage still keeps -1. A missing key reads as 0.
            if (this.bundle.getInt("changeGoogleMapView") == -1) {
                mapPage = this.bundle.getInt("BackMapView");
                changeGoogleMap = this.bundle.getInt("BackMapView");
                this.bundle.putInt("changeGoogleMapView", mapPage);
            } else {
                mapPage = this.bundle.getInt("changeGoogleMapView");
            }
            // Without Play Services no views or listeners are wired, and only the title bar is
            // adjusted for the page.
            if (isPlayServicesAvailable()) {
                initView();

            } else {
                adjustTitleBar(mapPage);
            }
            versionName = JUtil.getVersionName(this);
        }

        // restore the filter dialog after the activity was recreated
        if (bundle != null) {
            // The fragment manager recreates the dialog, but not its listener or data. Both are
            // attached again here, along with the current initFilter values and page.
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
     * Reads the site filter first, because the copy into initFilter and newFilter at the end
     * depends on it.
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

        xmlHandler = new XmlHandler();
        // Each event map may be carried over in the intent extras. A missing one becomes an empty
        // map, so later code never meets null.
        messageHandler = (XmlHandler) getIntent().getSerializableExtra("MsgHandler");
        if(messageHandler == null){
            messageHandler = new XmlHandler();
        }
        messageHandler.setListener(this);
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
        sitesDataMap = new HashMap<>();
        search_view = (View) findViewById(R.id.map_search_view);
        search_view_bg = (View) findViewById(R.id.search_listview_bg);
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
        searchDropDownList.setVisibility(View.INVISIBLE);
        dropDownLaout = (RelativeLayout) findViewById(R.id.dropdownlaout);
        dropDownLaout.setVisibility(View.INVISIBLE);
        // A drawable draws nothing until its bounds are set. Here they are its natural size.
        clear = getResources().getDrawable(R.drawable.clear2x);
        clear.setBounds(0, 0, clear.getIntrinsicWidth(),
                clear.getIntrinsicHeight());

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

        // The map arrives later in onMapReady. mapV2 stays null until then, so map calls before it
        // must be guarded.
        mapFragment.getMapAsync(this);
        getSiteDB();
        singleDialog = new SingleDialog(this);

        overViewDialog = new SingleDialog(this);
        // The preferences file name is the package name followed by " Preferences", so other
        // screens must use the same name to share these values.
        sharedPreferences = getSharedPreferences(getPackageName() + " Preferences", Context.MODE_PRIVATE);
        // -1 means no count was passed. The extra is removed after use so the same intent cannot
        // trigger a second refresh.
        progressUpdateNum = getIntent().getIntExtra("UpdateNum",-1);
        if (progressUpdateNum >= 0) {
            getIntent().removeExtra("UpdateNum");
            refreshSite();
        }

        // The view choice is stored only while it is still false. Pages 2 and 3 set it to true,
        // and any other page leaves it unchanged.
        if (!sharedPreferences.getBoolean("isViewSelect", false)) {
            if (siteToMapPage == 2) {
                sharedPreferences.edit().putBoolean("isViewSelect", true).commit();
            } else if (siteToMapPage == 1) {
                sharedPreferences.edit().putBoolean("isViewSelect", false).commit();
            } else if (siteToMapPage == 3) {
                sharedPreferences.edit().putBoolean("isViewSelect", true).commit();
            }
        }
        // Copied one element at a time so initFilter, newFilter and the DataManager array stay
        // separate. Changing one leaves the others unchanged. The site filter must hold at least
        // seven entries, or this throws.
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

        canAction = true;
        MapLiveView maps = new MapLiveView();

        maps.setMapElementNull();

        filterListener = new FilterListener();
        if (filterListener2 == null) {
            filterListener2 = new FilterListener2();
        }
        // The lock exists only once initView has run. Without Play Services it stays null.
        GPSLock = new Object();

    }

	/**
	 * An event code paired with the time it was recorded.
	 */
	private class TimeOutMsg {
		String code;
		long time;
	}

	/**
	 * One searchable marker: its list position, lookup key, display name, map position and type.
	 */
	public class MarkerData {
		public int index;
		public String markKey;
		public String name;
		public LatLng node;
		public String type;
	}
}
