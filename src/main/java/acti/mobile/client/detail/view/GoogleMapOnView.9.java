package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.GPSAttribute;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.GoogleMapView;
import acti.data.struct.Item;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.channel.preview.Overview;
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
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GoogleMapFilterDialog_new;
import acti.tool.view.TouchableMapView;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import com.zendeza.data.MapIcon;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map screen for map-on-view elements. It works in normal or tracking mode, in live or playback,
 * and can send its current camera and filters to a TV wall.
 */
public class GoogleMapOnView extends JActivity implements View.OnClickListener,
        GlobalMenuListListener,
        GoogleMap.OnMarkerClickListener,
        OnSlideableToolBarChangedListener,
        AdapterView.OnItemClickListener,
        OnMapReadyCallback,
        DialogInterface.OnClickListener,
        MapLiveListener,
        GoogleMap.OnCameraMoveListener,
        SearchViewListener,
        OnActionItemClickListener,
        OnTimetrackerChangedListener,
        OnConnectStatusChangeListener,
        GoogleMapSourceGPSListener,
        OnActionFinishedListener,
        OnDateTimeChangedListener,
        SensorEventListener,
        MapStatusChangeListener,
        View.OnTouchListener,
        PlaybackUILockListener,
        DialogFragmentReturnListener {

    private float mCurrentZoom;
    private LatLng mCurrentLatLng;
    private ArrayList<String> dataList;
    private boolean[] isEventCheck;

    private GoogleMapFilterDialog_new filterDialog2;
    private TextView noGPSavailable;

    private HashMap<String, Boolean> checkAddDevice;
    private HashMap<String, LatLng> autoGPSList;

    private String keyWord;
    private String currenTrackKey;
    private String currentSourceId;
    private int mapLayer;
    private boolean isEventAlert;
    private SingleDialog singleDialog;
    private boolean isLeaveGoogleMap;
    private int modeIndex;
    private GoogleMapMode googleMapMode;
    private GoogleMapView viewData;
    private AddMarkerTool addMarkerTool;
    private ProductInfo.ServerType mServerType;
    private GoogleMap mapV2;
    private TouchableMapView mapView;
    private SharedPreferences sharedPreferences;
    private long[] routDurationTimeList;

    @Override
    public void onItemClick(int which) {
        // Handles global menu entries: navigation, filter, event alert on or off, and send to TV
        // wall.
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
                        // Only when launched with addViewSelect 1 and the isViewSelect preference
                        // false is the view selection closed too. This activity is then restarted
                        // with changeGoogleMapView -1.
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
            // The state is read before closePopWindow. A tap while the filter is shown therefore
            // only closes it and does not reopen it.
            boolean isShow = filterDialog2.isShow();
            closePopWindow(DetailViewContent.ButtonType.Filter);
            if (!isShow) {
                filterDialog2.setData(isEventCheck, keyWord);
                filterDialog2.show();
                sendMessage(15);
            }
        } else if (which == GlobalMenuFactory.Event_Alert_On) {
            isEventAlert = true;
            initGlobalItems();
        } else if (which == GlobalMenuFactory.Event_Alert_Off) {
            isEventAlert = false;
            // remove info windows first
            for (int i = 0; i < dataList.size(); i++) {
                acti.data.struct.GoogleMap map = (acti.data.struct.GoogleMap) DataManager.getInstance()
                        .getMapOnViewConfig().get(dataList.get(i));
                if (map != null) {
                    map.removeInfowWindow();
                }
            }
            initGlobalItems();
        } else if (which == GlobalMenuFactory.Send_To_TV_Wall) {
            GoogleMapView googleMapData = new GoogleMapView();
            googleMapData.setName(viewData.getName());
            // While the map is ready, its live camera replaces the stored position and zoom.
            // Otherwise the last stored values are sent.
            if (mapV2 != null) {
                mCurrentLatLng = mapV2.getCameraPosition().target;
                mCurrentZoom = mapV2.getCameraPosition().zoom;
            }
            googleMapData.setLatitude(String.valueOf(mCurrentLatLng.latitude));
            googleMapData.setLongitude(String.valueOf(mCurrentLatLng.longitude));
            googleMapData.setZoom(String.valueOf(mCurrentZoom));
            googleMapData.setGoogleMapMode(googleMapMode);

            if (currenTrackKey != null && DataManager.getInstance().getMapOnViewConfig().get(currenTrackKey) != null) {
                Element currentTrackElement = ((acti.data.struct.GoogleMap) DataManager.getInstance()
                        .getMapOnViewConfig().get(currenTrackKey)).getElement();
                googleMapData.setTrackingTarget(currentTrackElement);
                // Tracking names take the form view name, "-", then ids and names. For example,
                // view "Lobby" with item "DI1" under device 3 named "Cam" gives "Lobby-3 Cam DI1".
                // The device id is used when the element has a source id; otherwise its own id is
                // used.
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

    @Override
    public void onMapReady(GoogleMap map) {
        // Markers are cleared before the new map is kept, so no marker handles are carried over
        // onto it.
        removeAllMarkerList();
        mapV2 = map;
        mapView.setGoogleMap(mapV2);

        mapV2.setOnCameraMoveListener(this);

        mapV2.setOnMarkerClickListener(this);
        mapV2.getUiSettings().setZoomControlsEnabled(false);

        if (mapV2.getUiSettings().isCompassEnabled()) {
            mapV2.getUiSettings().setCompassEnabled(false);
        }
        mapV2.getUiSettings().setMyLocationButtonEnabled(false);
        mapV2.getUiSettings().setIndoorLevelPickerEnabled(false);
        mapV2.getUiSettings().setMapToolbarEnabled(false);

        addMarkerTool = AddMarkerTool.getInstance();
        addMarkerTool.setGoogleMap(mapV2, this);

        // onResume is invoked directly here, after mapV2 and addMarkerTool are assigned and before
        // the camera is placed.
        onResume();

        // Tracking camera priority: intent extras, then an already placed target marker, then live
        // manual element GPS, then the camera saved with the view, then site manual GPS, then
        // phone GPS, and finally 0,0. If trackView is null, the camera is not moved at all.
        if (googleMapMode == GoogleMapMode.Tracking) {
            acti.data.struct.GoogleMap trackView = (acti.data.struct.GoogleMap) DataManager.getInstance()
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
            // All three extras must differ from -1.0. Because of that check, the 0.0f default in
            // the zoom read below is never used.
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
                // Fallback positions have no stored zoom, so 15 is used, the same default as for
                // tracking.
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

        // Filtering runs after the camera is placed. Info markers are adjusted only while event
        // alerts are on, and loading is cancelled last.
        filter(true, false);
        if (isEventAlert) {
            adjustAllInfoMarker();
        }
        cancelLoading();
    }

    public void adjustAllInfoMarker(){
        for (int i = 0; i < dataList.size(); i++) {
            acti.data.struct.GoogleMap map = (acti.data.struct.GoogleMap) DataManager.getInstance()
                    .getMapOnViewConfig().get(dataList.get(i));
            if (map.getHasInfoWindow() && map.getMarkSize() > 0 && map.getInfoWindowIsShow()) {
                // In tracking mode, only the tracked key's info marker is adjusted. In other
                // modes, every shown info window that has markers is adjusted.
                if ((googleMapMode != GoogleMapMode.Tracking)
                        || (googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey()))) {
                    adjustInfoMarker(map);
                }
            }
        }
    }

    /**
     * Synchronized so that concurrent callers cannot interleave the remove and put on the same
     * marker key. Does nothing until onMapReady has set mapV2.
     */
    private synchronized void addMarker(acti.data.struct.GoogleMap map) {
        if(mapV2 != null) {
            Element element = map.getElement();
            LatLng latLng = null;
            // Position priority: the temporary position, used in live mode with GPS enabled or in
            // any playback, comes first. After that come the element's own non-auto GPS
            // coordinates. If neither applies, latLng stays null and no marker is drawn.
            if (((DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live && map.getIsGPSEnable())
                    || DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback)
                    && map.getTempLatLng() != null) {
                latLng = map.getTempLatLng();
                // A key that already had an auto position is first taken out of the same-GPS list
                // for its old position, and then its new position is stored. The loop runs from
                // the end and removes only one match.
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
                        // && binds tighter than ||, so in CMS playback this is three alternatives:
                        // an element with a source id whose source was added, a Source element
                        // whose own id was added, or any View element.
                        if (element.getSourceId() != null && checkAddDevice.containsKey(element
                                .getSourceId()) || element.getStructType() == Element.StructType.Source
                                && checkAddDevice.containsKey(element.getId()) ||
                                element.getStructType() == Element.StructType.View) {

                            latLng = new LatLng(Double.valueOf(element.getLatitude()),
                                    Double.valueOf(element.getLongitude()));
                        }
                    } else {
                        // Outside CMS, a playback marker needs at least one added device, or the
                        // element must be a View.
                        if (checkAddDevice.size() > 0 || element.getStructType() == Element.StructType.View) {

                            latLng = new LatLng(Double.valueOf(element.getLatitude()),
                                    Double.valueOf(element.getLongitude()));
                        }
                    }
                }
            }
            if (latLng != null) {
                String label;
                // View, notification and user alarm labels show the name only. Other CMS elements
                // except Sources are prefixed with their source id and name. All remaining
                // elements show "id name", e.g. "5 Entrance".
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
                boolean isEvent = map.getEventListSize() > 0 ? true : false;
                // The event look is used only while the status does not contain "Network", even if
                // events exist.
                int icon = MapIcon.getInstance().googleMapDeviceIcon(element,
                        isEvent && !map.getStatus().contains("Network"), true);

                int statusIcon = MapIcon.getInstance().googleMapStatusIcon(map.getStatus());
                // Notifications and user alarms get a marker under their own map key. Every other
                // element uses the one "DefaultTarget" slot of its map. The old marker is removed
                // first, so re-adding moves the marker instead of duplicating it.
                String key = (element.getStructType() == Element.StructType.Notification ||
                        element.getStructType() == Element.StructType.UserAlarm) ? map.getKey() : "DefaultTarget";
                map.removeMarker(key);
                map.putMarker(key, addMarkerTool.addTargetDefaultIcon(latLng, icon, label, map.getKey() + "/Target", statusIcon));

                // The no-GPS label is hidden once the tracked element gets a marker.
                if (noGPSavailable.getVisibility() == View.VISIBLE && googleMapMode == GoogleMapMode.Tracking &&
                        currenTrackKey.equals(map.getKey())) {
                    showNoGPSavailable(false);
                }
                // A live, tracked Source without a shown track starts a route search. The current
                // time is used as the first search time and the first route duration is passed
                // along.
                if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())
                        && DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    acti.data.struct.GoogleMap trackingMap = (acti.data.struct.GoogleMap) DataManager.getInstance()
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

}
