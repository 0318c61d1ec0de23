package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.data.struct.UserDefinedItem;
import acti.data.struct.VideoServer;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.notification.NotificationHandler;
import acti.mobile.client.site.LoginConnection;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.view.GlobalMenuList;
import acti.xml.action.DeviceLocationAction;
import acti.xml.action.XmlHandler;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.zendeza.data.UrlManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import permissions.dispatcher.RuntimePermissions;

/**
 * The map of Google Map
 * There are three map pages.
 * One is show site information.
 * One is show device information in site.
 * One is show overview information.
 *
 */
@RuntimePermissions
public class G_Map extends JActivity implements View.OnClickListener, OnActionFinishedListener, GoogleMap.OnMarkerClickListener, OnActionItemClickListener,
        AdapterView.OnItemClickListener, View.OnTouchListener, View.OnKeyListener, TextWatcher, GlobalMenuListListener, GoogleMap.OnMyLocationChangeListener,
        NotificationSendedListener, OnMapReadyCallback, DialogFragmentReturnListener{

    /**
     * Handler for messages of the login connection.
     */
    public MyHandler handler;
    /**
     * show video loss icon.
     */
    private HashMap<String, Boolean> VideoLoss;
    /**
     * Show record status.
     */
    private HashMap<String, Boolean> recordStatus;
    /**
     * Handler of the message action.
     */
    private XmlHandler messageHandler;
    /**
     * Handler of the device location action.
     */
    private XmlHandler xmlHandler;
    /**
     * Current selected device gps.
     */
    private LatLng currentDevice;
    /**
     * Markers of devices.
     */
    private HashMap<String, Marker> deviceMarker;
    /**
     * Device elements.
     */
    private HashMap<String, Element> DeviceHashMap;
    /**
     * Markers of extended devices.
     */
    private HashMap<String, Marker> ExtendedMarker;
    /**
     * Markers of POS.
     */
    private HashMap<String, Marker> POSMarker;
    /**
     * Extended device elements.
     */
    private HashMap<String, Element> ExtendedDeviceHashMap;
    /**
     * The element of device and extendedDevice.
     */
    private ArrayList<Element> D_ElementList;
    /**
     * device event time out for real-time refresh.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> parkTimeOutEvent;
    /**
     * device event time out for real-time refresh.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> accessEvent;
    /**
     * device event time out for real-time refresh.
     */
    private ConcurrentHashMap<String, TimeOutMsg> posEvent;
    /**
     * device event for real-time refresh.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> networkEvent;
    /**
     * device event for real-time refresh.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> parkEvent;
    /**
     * device event for real-time refresh.
     */
    private ConcurrentHashMap<String, ArrayList<String>> devcieEvent;
    /**
     * To record site list.
     */
    private HashMap<String, SitesListData> sitesDataMap;
    /**
     * To record Marker list with the same GPS.
     */
    private HashMap<LatLng, ArrayList<MarkerData>> sameGPSGroup;
    /**
     * The item can display when click item on map or overview.
     */
    private SingleDialog overViewDialog;
    /**
     * The global menu list.
     */
    private GlobalMenuList mGlobalMenuList;
    /**
     * The data type of each user defined item.
     */
    private HashMap<String, DataManager.Type> selectServer;
    /**
     * select site.
     */
    private SitesListData SLData;
    /**
     * Connection to the selected site.
     */
    private LoginConnection loginConn;
    /**
     * Can do Menu action in map.
     */
    private boolean canAction;
    /**
     * Current login server type.
     */
    private ProductInfo.ServerType loginServerType;
    /**
     * Whether the detail view was opened from the map.
     */
    private boolean isToLiveView;
    /**
     * For google map.
     */
    private GoogleMap mapV2;
    /**
     * The name of overview.
     */
    private String toOverviewTitle;
    /**
     * The google marker which show searched position.
     */
    private Marker searchMarker;
    /**
     * Stored search and map state.
     */
    private SharedPreferences sharedPreferences;
    /**
     * The view of search bar at menu.
     */
    private RelativeLayout dropDownLaout;
    /**
     * The search term.
     */
    private EditText searchAutoComplete;
    /**
     * The result of searching.
     */
    private ListView searchDropDownList;
    /**
     * The view of drop down search bar.
     */
    private View search_view;
    /**
     * record on which map to show.
     */
    private int mapPage;
    /**
     * show dialog message.
     */
    private ProgressDialog progressDialog;
    /**
     * For google play service is available.
     */
    private boolean havePlayServices;
    /**
     * Database object to get and send data to sqlite.
     */
    private SiteDBHelper helper;
    /**
     * Show all sites or show by filter.
     */
    private boolean[] isSiteFilterEnable;
    /**
     * Set when the activity finishes.
     */
    private boolean isFinish;

    /**
     * Hide the empty drop down search bar and check google play service.
     * Start the message action for the overview page and the CMS device page.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(havePlayServices){
            // An empty search bar is hidden only if its result list is still showing.
            if (searchAutoComplete.getText().length()==0 && searchDropDownList.getVisibility()==View.VISIBLE){
                search_view.setVisibility(View.GONE);
                dropDownLaout.setVisibility(View.GONE);
                searchDropDownList.setVisibility(View.GONE);
            }
            if (isPlayServicesAvailable()){
                canAction=true;
                // The message action starts only on the overview page (3) for any product but BKS,
                // or on the device page (2) for CMS, and never while it is already running.
                if(((((DataManager.getInstance().getProductInfo()!=null && mapPage==3 && DataManager.getInstance().getProductInfo().getProduct()!=ProductInfo.ServerType.BKS) || (mapPage==2 && DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.CMS)) && !messageHandler.isRunning() )))
                    StartMessage();
                // Request code 1 identifies the Play Services error dialog.
                int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
                if (status != ConnectionResult.SUCCESS) {
                    GooglePlayServicesUtil.getErrorDialog(status, this, 1).show();
                }
            }
            finishTheEndActivity(mapPage);
        }
    }

    /**
     * Dismiss the progress dialog.
     * If the activity finished, remove the stored search data.
     */
    @Override
    protected void onDestroy() {
        // An open progress dialog is dismissed so it does not outlive the activity window.
        super.onDestroy();
        if (progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        if(havePlayServices) {
            // isFinish is set only in onFinish, so stored search state is removed only when the
            // activity really ends. A destroy for recreation keeps it for restoring.
            if (isFinish) {
                if (!sharedPreferences.getString("searchAutoComplete", "").equals(""))
                    sharedPreferences.edit().remove("searchAutoComplete").commit();
                // The four searchMarker keys are written as a group, so the title alone decides
                // whether all of them are removed.
                if (!sharedPreferences.getString("searchMarkerTitle", "").equals("")) {
                    sharedPreferences.edit().remove("searchMarkerTitle").commit();
                    sharedPreferences.edit().remove("searchMarkerLat").commit();
                    sharedPreferences.edit().remove("searchMarkerLng").commit();
                    sharedPreferences.edit().remove("searchMarkerType").commit();
                }
                // isViewSelect is removed on every finish, whether or not a search was stored.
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
        // This is set first so onDestroy, which runs later, can tell a finish from a recreation.
        isFinish = true;
        if(havePlayServices) {
            // Both handlers are stopped so no location or message result arrives after the
            // activity ends.
            xmlHandler.stop();
            messageHandler.stop();
            if (!DataManager.isInstanceNull())
                DataManager.getInstance().setSiteFilter(isSiteFilterEnable);
        }
        // The caller gets RESULT_OK only while the DataManager instance still exists. Otherwise it
        // gets RESULT_CANCELED.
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
        // The site page starts a fresh login, so DataManager and NotificationHandler are reset
        // before a site is chosen.
        if (mapPage == 1){
            DataManager.getInstance().init();
            NotificationHandler.getInstance().init(this);
            NotificationHandler.getInstance().setSendedListener(this);
            NotificationHandler.getInstance().setBaseView(this);
        }
        if(mGlobalMenuList!=null)
            mGlobalMenuList.dismiss();
        // Returning true consumes the click, so the map does not run its default camera move or
        // info window; the camera is moved here instead.
        marker.hideInfoWindow();
        // Taps are ignored while scroll gestures are off or canAction is false. The site page
        // clears both when a login starts, so a second tap cannot start another connection while
        // the first one runs.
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
        // On the site page the marker title is a key of sitesDataMap. When more than one marker
        // shares the position, a dialog lists their names. A single marker goes straight to
        // contentDevice.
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
            // On the device page, titles reaching contentDevice are either "current" or an index
            // into the user-defined list, because contentDevice parses them with Integer.parseInt.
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
            // On the overview page the dialog gets the MarkerData entries themselves rather than
            // names, and no position is passed.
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
        if (mapPage == 1){
            // Map gestures and menu actions stay off until the login answers through handler.
            setMapUiSetting(false);
            canAction = false;
            SLData = sitesDataMap.get(title);
            loginServerType = ProductInfo.ServerType.getType(SLData.type_id);
            DataManager.getInstance().setSitesListData(SLData);
            SiteDBHelper helper = new SiteDBHelper(this);
            DeviceHasGPSDBHelper deviceGpsHelper = new DeviceHasGPSDBHelper(this);
            // GetModificationDataService is stopped before the new site's data is loaded.
            stopService(new Intent(this,GetModificationDataService.class));
            Cursor cursor = helper.selectWithJoin(SLData.SITE_ID);
            if (cursor.getCount()>0){
                cursor.moveToPosition(0);
                String protocol = cursor.getString(cursor.getColumnIndex("PROTOCOL"));
                // With no stored PROTOCOL, the listed server types default to 0 and every other
                // type defaults to 1. A stored value is parsed with Byte.valueOf and throws
                // NumberFormatException if it is not numeric.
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
            // Cam and Device go straight to the system info action. VideoServer first loads its
            // stored name and channels. Every other type shows loading and requests product info
            // only when no device data is loaded yet.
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
                    // Channel fields are stored as strings. A non-numeric value throws
                    // NumberFormatException. With no row, the VideoServer keeps its defaults.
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
                // The clicked position is kept even when device data is already loaded and no
                // request is sent.
                currentDevice = position;
            }
        }else if (mapPage == 2){
            // The search text, search marker, stored term and search icon are reset before the map
            // switches to the overview.
            searchAutoComplete.setText("");
            if (searchMarker!=null){
                searchMarker.remove();
                searchMarker = null;
            }
            if (!sharedPreferences.getString("searchAutoComplete", "").equals(""))
                sharedPreferences.edit().remove("searchAutoComplete").commit();
            searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
            if (!title.equals("current")){
                // Only Source items whose product id contains "NVR" add SourceId, and only View
                // items add ViewId. These extras are later passed on to DetailView.
                UserDefinedItem item = (UserDefinedItem) DataManager.getInstance().getUserDefinedList(this).get(Integer.parseInt(title));
                if (item.getType() == DataManager.Type.Source){
                    Source source = DataManager.getInstance().getSource(item.getId());
                    if (source.getProductId().contains("NVR"))
                        getIntent().putExtra("SourceId", item.getId());
                } else if (item.getType() == DataManager.Type.View)
                    getIntent().putExtra("ViewId", item.getId());
            }
            // mapPage must become 3 before checkMapPage and before the overview markers are drawn.
            mapPage = 3;
            checkMapPage(mapPage);
            mapV2.clear();
            if (title.equals("current")){
                // "current" shows every device under the all-cameras title.
                DataManager.getInstance().setDevicesList(DataManager.Type.All, null);
                toOverviewTitle = getResources().getString(R.string.AllcameraSectionStr);
            }else {
                UserDefinedItem item = (UserDefinedItem) DataManager.getInstance().getUserDefinedList(this).get(Integer.parseInt(title));
                DataManager.getInstance().setDevicesList(selectServer.get(title), item.getId());
                toOverviewTitle = ((UserDefinedItem)DataManager.getInstance().getUserDefinedList(this).get(Integer.parseInt(title))).getName();
				if (item.getType() == DataManager.Type.Source){
					Source source = DataManager.getInstance().getSource(item.getId());
					if (source.getProductId().contains("NVR"))
						getIntent().putExtra("SourceId", item.getId());
				} else if (item.getType() == DataManager.Type.View)
					getIntent().putExtra("ViewId", item.getId());
            }
            // The overview title is persisted so it can be read back from preferences.
            sharedPreferences.edit().putString("OverviewTitle", toOverviewTitle).commit();
            // Overview marker titles are parsed as indexes into D_ElementList, so it must follow
            // the order of getElementList().
            for (int i=0;i<DataManager.getInstance().getElementList().size();i++)
                D_ElementList.add(DataManager.getInstance().getElementList().get(i));
            // Markers and event maps from a previous overview are dropped so stale events do not
            // refresh the new markers.
            cleanEventData();
            getOverViewToMap(DataManager.getInstance().getElementList());
        }else if (mapPage == 3){
            HashMap<String, Device> dev_item = DataManager.getInstance().getDeviceConfig();
            ArrayList<String> list = new ArrayList<>();
            ArrayList<Boolean> boolList = new ArrayList<>();
            // The marker title is the element's index in D_ElementList.
            int index = Integer.parseInt(title);
            if (D_ElementList.get(index)!=null && (D_ElementList.get(index).getStructType() == Element.StructType.Device)){
                // list and boolList are parallel: the flag at each position enables the option
                // with the same position.
                list.add(getResources().getString(R.string.ListAlertDialogLiveItemStr));
                boolList.add(dev_item.get(D_ElementList.get(index).getId()).getDevicePermission().getLive());
                list.add(getResources().getString(R.string.playback));
                // Playback is disabled only when the device lacks playback permission and the
                // product is not ERCServer. On ERCServer it is always enabled.
                if (!dev_item.get(D_ElementList.get(index).getId()).getDevicePermission().getPlayback() && DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.ERCServer)
                    boolList.add(false);
                else
                    boolList.add(true);
                // The TV wall option appears only on CMS with a TV wall list. It is enabled only
                // with both TV wall permission and live permission.
                if (DataManager.getInstance().getProductInfo().getProduct()==ProductInfo.ServerType.CMS && JUtil.hasTvWallList()){
                    list.add(getResources().getString(R.string.send_to_tv_wall));
                    boolList.add(JUtil.hasTvWallPermission() && dev_item.get(D_ElementList.get(index).getId()).getDevicePermission().getLive());
                }
                // BKS skips the option dialog and opens DetailView in playback mode. "Map Index"
                // carries this activity's "Current Page" extra, or -1 when that extra is absent.
                if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS){
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), DetailView.class);
                    intent.putExtra("Current Page", index);
                    intent.putExtra("Mode Index", DetailView.Mode.Playback.ordinal());
                    intent.putExtra("Map Index", getIntent().getIntExtra("Current Page", -1));
                    // This marks that the detail view was opened from the map.
                    isToLiveView = true;
                    // ViewId takes precedence over SourceId when both are present.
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
                // Only DO, DI, Station and Reader items get options, and they use the permissions
                // of their parent extended device. Other item types show nothing.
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
     * This resets every per-overview map of markers, elements, events, video loss and record
     * status.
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
     * The device location request runs on xmlHandler with this activity as listener, so onFinish
     * stopping xmlHandler also ends it.
     */
    public void DeviceGPSParser(String protocol, String uri, String username, String password){
        String url = UrlManager.getInstance().getDeviceLocationUrl(protocol, uri);
        DeviceLocationAction action = new DeviceLocationAction();
        action.setParameter(url, username, password, this);
        xmlHandler.start(action);
    }
}
