package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.data.struct.DI;
import acti.data.struct.DO;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Door;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.Park;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.mobile.client.tvwallmapper.TvWallList;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.quickaction.QuickAction;
import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.zendeza.data.MapIcon;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

/**
 * <p/>
 * GoogleMap Page 
 */

@RuntimePermissions
public class G_Map extends JActivity implements View.OnClickListener, OnActionFinishedListener,
        GoogleMap.OnMarkerClickListener, OnActionItemClickListener,
        AdapterView.OnItemClickListener, View.OnTouchListener, View.OnKeyListener, TextWatcher, GlobalMenuListListener,
        GoogleMap.OnMyLocationChangeListener, NotificationSendedListener, OnMapReadyCallback,
        DialogFragmentReturnListener {

    public MyHandler handler;
    private final int AllNetworkEventChange;
    private final int ServerMarkerChange;
    private SharedPreferences sharedPreferences;

    private EditText searchAutoComplete;
    private int mapPage;

    private ArrayList<MarkerData> searchList;
    private List<HashMap<String, Object>> data;
    private boolean[] initFilter;
    private ConcurrentHashMap<String, ArrayList<String>> devcieEvent;
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> networkEvent;
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> parkEvent;
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> parkTimeOutEvent;
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> accessEvent;
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> notifacationEvent;
    private ConcurrentHashMap<String, TimeOutMsg> posEvent;
    private HashMap<String, Element> ExtendedDeviceHashMap;
    private HashMap<String, Element> DeviceHashMap;
    private HashMap<String, Marker> deviceMarker;
    private HashMap<String, Marker> ExtendedMarker;
    private HashMap<String, Marker> POSMarker;
    private HashMap<String, Marker> NotifiyMarker;
    private HashMap<String, String> SourceEvent;
    private HashMap<String, String> notifyEvent;
    /**
     * Source ids currently drawn as network-lost. The value is always "NetworkLoss".
     */
    private ConcurrentHashMap<String, String> networkLossMarker;
    private HashMap<String, Boolean> recordStatus;
    private HashMap<String, Boolean> VideoLoss;
    private HashMap<String, SitesListData> sitesDataMap;

    private Marker serverMark;
    private Marker searchMarker;

    private Bundle bundle;

    private GoogleMap mapV2;

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
    }

    /**
     * One searchable marker. name is matched by prefix, and type chooses the marker map: "Device",
     * an extended type, or "POS".
     */
    public class MarkerData {
        public String name;
        public String markKey;
        public LatLng node;
        public String type;
        public int index;
    }

    /**
     * Requests a redraw of one device marker from the recordStatus or videoLoss flags. Any other
     * event name, an empty flag map, or a src with no device marker does nothing.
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

                    // "lossType" goes into the bundle only when the flag is true. A false or
                    // missing flag sends the bundle without it.
                    if (temp.containsKey(src)) {
                        if (temp.get(src)) {
                            bundle.putString("lossType", lossType);
                        }

                    }
                    bundle.putString("DeviceRemoveKey", src);

                    sendMessage(21, bundle);

                }
            }
        }
    }

    /**
     * Redraws every marker of one source when its network drops or returns. Markers belong to a
     * source when their search name starts with the source id, a space and the source name. For
     * example, id "3" and name "Lobby" give the prefix "3 Lobby", which matches "3 Lobby Cam".
     * Synchronized so loss and recovery for the same source cannot interleave.
     */
    private synchronized void AllNetworkEventChange(String sourceId, String event) {
        if (DataManager.getInstance().getSource(sourceId) != null) {
            String name = sourceId + " " + DataManager.getInstance().getSource(sourceId).getName();
            if (event.equals("NetworkLoss")) {
                MapIcon.getInstance().googleMapStatusIcon("Network");
                // The loss icon is applied only once per source. The source is recorded as lost
                // only when searchList exists.
                if (!networkLossMarker.containsKey(sourceId)) {
                    if (searchList != null) {
                        for (MarkerData searchData : searchList) {
                            if (searchData.name.startsWith(name)) {
                                Marker marker = null;
                                if (searchData.type.equals("Device") && deviceMarker != null && deviceMarker.get(searchData.markKey) != null) {
                                    marker = deviceMarker.get(searchData.markKey);
                                    // Pending events for a lost marker are dropped so that, after
                                    // recovery, it is redrawn plain rather than with a stale
                                    // event.
                                    devcieEvent.remove(searchData.markKey);

                                } else if ((searchData.type.equals("NetworkDIO") || searchData.type.equals("Park") || searchData.type.equals("Door") || searchData.type.equals("NetworkDI") || searchData.type.equals("NetworkDO") || searchData.type.equals("Station") || searchData.type.equals("Reader")) && ExtendedMarker != null && ExtendedMarker.get(searchData.markKey) != null) {
                                    marker = ExtendedMarker.get(searchData.markKey);
                                    if (searchData.type.equals("NetworkDIO") || searchData.type.equals("NetworkDI") || searchData.type.equals("NetworkDO")) {
                                        if (networkEvent.containsKey(ExtendedDeviceHashMap.get(searchData.markKey).getId())) {
                                            networkEvent.remove(ExtendedDeviceHashMap.get(searchData.markKey).getId());
                                        }

                                    } else if (searchData.type.equals("Park") || searchData.type.equals("Station")) {
                                        // Park and Station clear both their event map and their
                                        // timeout map, but only when parkEvent has an entry for
                                        // the id.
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
                    // Recovery redraws only sources recorded as lost. Passing a null loss type
                    // gives the plain icon.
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
     * The icon prefix is "self" for the marker titled "current" or for
     * Disconnection/DiskFull/NoDisk, and "lock" otherwise. The suffix is the current site's
     * type_id. Disconnection draws as NetworkLoss, DiskFull and NoDisk draw under their own name,
     * and any other event draws no overlay.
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
     * Acts only when the POS has both a marker and a pending event. Codes outside the three groups
     * below leave the icon unchanged.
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
                    // These codes end the pending event, so later codes for this src are ignored
                    // until a new one is stored.
                    posEvent.remove(src);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,
                            null), MapIcon.getInstance().googleMapDeviceIcon("POS"), marker.getSnippet(), true, null)));
                }
            }
        }
    }

    /**
     * Routes one notification by type. Only "Notify" places a new marker; the other types update
     * event maps and post redraw messages.
     */
    private void NotifiyMsgData(String src, String type, Long time, String lat, String lng) {
        if (type.equals("Notify")) {
            if (lat != null && lng != null) {
                Marker marker = makeMark(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)), "notify", "POS", "notify", false);
                NotifiyMarker.put(src, marker);
            }


        } else if (type.equals("Camera")) {
            // On CMS and BKS the map keys carry a "Device:" prefix, so "12" is looked up as
            // "Device:12".
            if ((DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) || (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS)) {
                src = "Device:" + src;
            }
            // A camera notification is posted only when the device has no pending events, meaning
            // the list is null or empty.
            if ((devcieEvent.get(src) == null) || ((devcieEvent.get(src) != null) && devcieEvent.get(src).size() == 0)) {
                Bundle bundle = new Bundle();
                bundle.putString("src", src);
                bundle.putBoolean("isNotify", true);
                sendMessage(20, bundle);

            }
        } else if (type.equals("Source")) {
            Bundle bundle = new Bundle();
            bundle.putString("src", src);
            if (SourceEvent != null) {
                // DiskAvailable and NetworkRecovery are left out of the bundle, so those states
                // are sent without a type.
                if (SourceEvent.get(src) != null && !SourceEvent.get(src).equals("DiskAvailable") && !SourceEvent.get(src).equals("NetworkRecovery")) {
                    bundle.putString("type", SourceEvent.get(src));
                }
            }
            bundle.putBoolean("isNotifyOn", true);
            sendMessage(23, bundle);

        } else {
            if (type.equals("ExtendedDevice")) {
                String key = null;
                String id = null;
                // src is either "key" or "key,id". For example, "7,3" gives key "7" and id "3".
                // Parts after the second are ignored.
                if (!src.contains(",")) {
                    key = src;
                } else {
                    String s[] = src.split(",");
                    key = s[0];
                    id = s[1];
                }

                ExtendedDevice ExtendedDeviceConfig = (ExtendedDevice) DataManager.getInstance().getExtendedDeviceConfig().get(key);
                ExtendedDevice.ExtendedDeviceType Extendedtype = ExtendedDeviceConfig.getExtendedDeviceType();
                if (Extendedtype == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
                    String id2 = null;
                    if (id != null) {
                        Item item = ExtendedDeviceConfig.getItem(id);
                        if (item.getItemType() == Item.ItemType.DI) {
                            // Builds the per-port marker suffix, so DI port 2 becomes "input2" and
                            // DO port 1 becomes "output1". With no id the suffix is empty.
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
                    // Accepts a marker keyed either by the whole device or by device plus port.
                    if (ExtendedDeviceHashMap.get(key) != null || ExtendedDeviceHashMap.get(key + id2) != null) {
                        // An empty suffix becomes the device type, giving the event key
                        // "notify_NetworkDIO".
                        if (id2.equals("")) {
                            id2 = "NetworkDIO";
                        }
                        ConcurrentHashMap<String, String> ExtendedDeviceEvent = new ConcurrentHashMap<String, String>();
                        // Reuses the existing inner map so other pending events of the device
                        // survive.
                        if (networkEvent.get(key) != null) {
                            ExtendedDeviceEvent = networkEvent.get(key);
                        }
                        ExtendedDeviceEvent.put("notify_" + id2, "101");
                        networkEvent.put(key, ExtendedDeviceEvent);
                        notifyEvent.put(src, id2);
                        sendMessage(8);

                    }

                } else if (Extendedtype == ExtendedDevice.ExtendedDeviceType.Park) {
                    String id2 = "";
                    if (id != null) {
                        // Stations are keyed "station" plus the id. With no id the whole park is
                        // keyed "Park".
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
                        sendMessage(9);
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

                    // Door keys get the "Device:" prefix on CMS only, unlike the CMS/BKS check
                    // used for other types.
                    if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
                        key = "Device:" + key;
                    }

                    if (accessEvent.get(key) != null) {
                        refInfo = accessEvent.get(key);
                    }

                    // Each door or reader keeps one pending event, which a newer notification
                    // replaces.
                    timeout.code = "1101";
                    timeout.time = time;
                    refInfo.put(id2, timeout);
                    accessEvent.put(key, refInfo);
                    sendMessage(18);

                }

            } else if (type.equals("POS")) {
                // Filter slot 6 gates POS notifications. When it is off, the "POS" entry is
                // removed from notifacationEvent instead.
                if (initFilter[6]) {
                    TimeOutMsg timeout = new TimeOutMsg();
                    timeout.time = time;
                    timeout.code = "1108";
                    posEvent.put(src, timeout);
                    Bundle bundle = new Bundle();
                    bundle.putString("src", src);
                    bundle.putString("code", "1108");
                    sendMessage(27, bundle);
                } else {
                    notifacationEvent.remove(type);
                }
            }


        }
    }

    /**
     * Reduces a src to its source id. "Source:5,2" gives "5", "5,2" gives "5", and "Device:9"
     * gives the source id of device 9. Any other src is returned unchanged. contains() is used, so
     * the prefix may appear anywhere and replace() strips every occurrence.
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
     * A pending event: its code and the time it arrived.
     */
    private class TimeOutMsg {
        String code;
        long time;
    }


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

        // 404 lies outside valid latitude and longitude, so it marks "no saved position".
        Double lastLat = 404.0;
        Double lastLng = 404.0;

        mapV2.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {

                // Returning true consumes the click, so the map's default jump to the user's
                // location does not run.
                G_MapPermissionsDispatcher.locationPermissionCheckWithCheck(G_Map.this);

                return true;
            }
        });

        mapV2.setOnMarkerClickListener(this);
        // The my-location layer requires a granted location permission. Without it the saved
        // position is not read and the camera stays put.
        if (JUtil.checkGPSPermissions(G_Map.this) == true) {

            mapV2.setMyLocationEnabled(true);
            mapV2.setOnMyLocationChangeListener(this);


            // A value that cannot be parsed leaves the sentinel, so the camera move below is
            // skipped.
            try {
                lastLat = Double.parseDouble(sharedPreferences.getString("lastLat", "404"));
                lastLng = Double.parseDouble(sharedPreferences.getString("lastLng", "404"));
            } catch (Exception e) {
            }
        }
        // Zoom defaults to 2 and is used only when a saved position exists.
        Float lastZoomLevel = sharedPreferences.getFloat("lastZoomLevel", (float) 2);
        if (!lastLat.equals(404.0) && !lastLng.equals(404.0)) {
            mapV2.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLat, lastLng), lastZoomLevel.floatValue()));
        }

        // Page 1 always loads. Higher pages load only once product info is present. Anything else,
        // including 0 and negative values, restarts the app.
        if (mapPage != 1) {
            if (mapPage > 1 && DataManager.getInstance().getProductInfo() != null) {
                checkMapPage(mapPage);
            } else {
                JUtil.restartApp(this);
            }
        } else {

            checkMapPage(mapPage);
        }
        // Drops any earlier search marker before one may be restored below.
        if (searchMarker != null) {
            searchMarker.remove();
            searchMarker = null;
        }
        if (sharedPreferences != null) {
            // A saved search marker is restored only if its title is non-empty and the search box
            // still has text.
            if (!sharedPreferences.getString("searchMarkerTitle", "").equals("")) {
                if (searchAutoComplete.getText().length() > 0) {
                    String searchMarkerTitle = sharedPreferences.getString("searchMarkerTitle", "");
                    String searchMarkerType = sharedPreferences.getString("searchMarkerType", "");
                    Double searchMarkerLat = Double.parseDouble(sharedPreferences.getString("searchMarkerLat", ""));
                    Double searchMarkerLng = Double.parseDouble(sharedPreferences.getString("searchMarkerLng", ""));

                    // The keys are removed before posting, so the marker is restored only once.
                    sharedPreferences.edit().remove("searchMarkerTitle").commit();
                    sharedPreferences.edit().remove("searchMarkerLat").commit();
                    sharedPreferences.edit().remove("searchMarkerLng").commit();
                    sharedPreferences.edit().remove("searchMarkerType").commit();

                    // The message carries no payload. Title, type and position are set on the
                    // handler before it is sent.
                    Message msg = new Message();
                    msg.what = 12;
                    handler.setTitle(searchMarkerTitle);
                    handler.setType(searchMarkerType);
                    handler.setLatLng(new LatLng(searchMarkerLat, searchMarkerLng));
                    handler.sendMessage(msg);

                }
            }
        }
    }

    @Override
    public void onDialogFragmentReturnListener(String tag, Intent intent) {
        if (tag.equals(DialogFragmentManager.FragmentType.TvWallList.name())) {
            Message msg = new Message();
            msg.what = 16;
            msg.obj = true;
            handler.sendMessage(msg);
            // parseInt throws if the "mapPage" extra is missing or not a number.
            int mapPageType = Integer.parseInt(intent.getStringExtra("mapPage"));
            // Values 1 and 2 switch to that page and anything else shows page 3. When mapPage is
            // -1, page 3 is only stored, not shown.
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
     * PermissionsDispatcher builds G_MapPermissionsDispatcher from this annotation.
     * locationPermissionCheckWithCheck asks for the permissions when they are missing and runs
     * this method once they are granted.
     */
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION})
    void locationPermissionCheck() {
    }

    @Override
    public void onItemClick(QuickAction source, int pos, int actionMsg) {

    }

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
}
