package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.GPSAttribute;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.GoogleMapView;
import acti.data.struct.PlaybackParameter;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.data.struct.SourceGPS;
import acti.data.struct.ToolbarPanel;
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
import acti.tool.quickaction.QuickAction;
import acti.tool.view.PlaybackTool;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.connection.GetSourceGPSTool;
import com.zendeza.data.UrlManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map screen that places a GPS marker and a route polyline per map key, in both live and playback
 * modes. Map and UI updates are handed off as numbered messages through sendMessage, with their
 * data in a Bundle.
 */
public class GoogleMapOnView extends JActivity implements View.OnClickListener, GlobalMenuListListener, GoogleMap.OnMarkerClickListener, OnSlideableToolBarChangedListener, AdapterView.OnItemClickListener, OnMapReadyCallback, DialogInterface.OnClickListener, MapLiveListener, GoogleMap.OnCameraMoveListener, SearchViewListener, OnActionItemClickListener, OnTimetrackerChangedListener, OnConnectStatusChangeListener, GoogleMapSourceGPSListener, OnActionFinishedListener, OnDateTimeChangedListener, SensorEventListener, MapStatusChangeListener, View.OnTouchListener, PlaybackUILockListener, DialogFragmentReturnListener {

    private PlaybackParameter playbackParameter;
    private QuickAction timeTrackScalePanel;
    private QuickAction playbackSpeedPanel;
    private ProductInfo.ServerType mServerType;
    private GoogleMap mapV2;
    private TextView noGPSavailable;
    private GoogleMapMode googleMapMode;
    /**
     * One polyline per map key. It is created on first use in drawRouteLine, so it stays null
     * until a route has been drawn.
     */
    private HashMap<String, Polyline> sourcePolyLine;
    private ArrayList<Event> trackSourceEvent;
    private long eventTime;
    private boolean isMove;
    private String currenTrackKey;
    private Button playPauseButton;
    private ImageView playbackSpeed;
    private PlaybackTool playbackTool;
    /**
     * Ids whose device list has already been processed in onGoogleMapSourceGPSReceived. This keeps
     * message 13 from being resent for the same id. No entry is ever removed.
     */
    private HashMap<String, Boolean> checkAddDevice;
    private DeviceHasGPSDBHelper mDeviceHasGPSDBHelper;
    private int mapLayer;                          //0:Source , 1:view
    private String currentSourceId;
    private GoogleMapView viewData;
    private ArrayList<String> dataList;
    private int modeIndex = 0;
    /**
     * Indexed by viewData.getRouteDuration() to get the range passed to GetSourceGPSTool.
     */
    private long[] routDurationTimeList;

    @Override
    public void onItemClick(QuickAction source, int pos, int actionId) {
        // The panel id is compared with the enum ordinal, so the panel ids must follow PanelId
        // order.
        if (source.getId() == ToolbarPanel.PanelId.TimeTrackScale.ordinal()) {
            // Picking the duration that is already selected does nothing.
            if (playbackParameter.getDurationIndex() != pos) {
                // All three arrays are indexed by the same position, so they must stay in the same
                // order with six entries each.
                int[] str1 = new int[]{R.drawable.duration_icon_05min_enable_2x, R.drawable.duration_icon_10min_enable_2x, R.drawable.duration_icon_30min_enable_2x,
                        R.drawable.duration_icon_01hour_enable_2x, R.drawable.duration_icon_02hour_enable_2x, R.drawable.duration_icon_04hour_enable_2x};
                int[] str2 = new int[]{R.drawable.duration_icon_05min_focus_2x, R.drawable.duration_icon_10min_focus_2x,
                        R.drawable.duration_icon_30min_focus_2x, R.drawable.duration_icon_01hour_focus_2x,
                        R.drawable.duration_icon_02hour_focus__2x, R.drawable.duration_icon_04hour_focus_2x};
                // Milliseconds, in steps of five minutes. For example, 5 * 12 * 60 * 1000 =
                // 3,600,000 (one hour) and 5 * 48 * 60 * 1000 = 14,400,000 (four hours), which
                // matches the icon order.
                long[] time_scalar = new long[]{5 * 1 * 60 * 1000, 5 * 2 * 60 * 1000, 5 * 6 * 60 * 1000, 5 * 12 * 60 * 1000, 5 * 24 * 60 * 1000, 5 * 48 * 60 * 1000};
                for (int i = 0; i < 6; i++) {
                    if (i == pos) {
                        timeTrackScalePanel.setActionItemIcon(i, str2[i]);
                        playbackParameter.setDurationIndex(i);
                        playbackTool.setScreenTime(time_scalar[i]);
                    } else {
                        timeTrackScalePanel.setActionItemIcon(i, str1[i]);
                    }
                }
            }
        } else if (source.getId() == ToolbarPanel.PanelId.PlaybackSpeed.ordinal()) {
            // The five icon arrays and textToSet share indices. Position 0 is 0.5x and position 4
            // is 8.0x.
            int[] str1 = new int[]{R.drawable.speed_x1_2_enable_2x, R.drawable.speed_x1_enable_2x, R.drawable.speed_x2_enable_2x,
                    R.drawable.speed_x4_enable_2x, R.drawable.speed_x8_enable_2x};
            int[] str2 = new int[]{R.drawable.speed_x1_2_focus_2x, R.drawable.speed_x1_focus_2x,
                    R.drawable.speed_x2_focus_2x, R.drawable.speed_x4_focus_2x,
                    R.drawable.speed_x8_focus_2x};
            String[] textToSet = new String[]{"0.5", "1.0", "2.0", "4.0", "8.0"};
            for (int i = 0; i < 5; i++) {
                if (i == pos) {
                    playbackSpeedPanel.setActionItemIcon(i, str2[i]);
                    playbackSpeed.setImageResource(str1[i]);
                    playbackTool.setPlayMode("Forward", textToSet[i]);
                    // The tag holds the panel position, not the rate string.
                    playbackSpeed.setTag(pos);
                } else {
                    playbackSpeedPanel.setActionItemIcon(i, str1[i]);
                }
            }
            // The stored rate index is one-based. For example, pos 0 (0.5x) is stored as 1 and pos
            // 4 (8.0x) as 5.
            playbackParameter.setPlayRateIndex(pos + 1);
        }
    }

    @Override
    public void OnCurrentTimeChanged(long sec) {
        // The new time travels in eventTime rather than in the message, so it is assigned before
        // message 7 is sent.
        eventTime = sec;
        sendMessage(7);
    }

    @Override
    public void onPlaybackStatusChanged(boolean isStart) {
        if (!isStart) {
            playPauseButton.setBackgroundResource(R.drawable.map_playback_play_2x);
        } else {
            playPauseButton.setBackgroundResource(R.drawable.map_playback_pause_2x);
        }
        // The Boolean tag mirrors the icon, so the current play state can be read back from the
        // button.
        playPauseButton.setTag(isStart);
    }

    @Override
    public void onConnectStatusChange(OnConnectStatusChangeListener.ConnectStatus connectionStatus) {
        // Only a disconnection triggers message 10. Other status changes are ignored.
        if (connectionStatus == OnConnectStatusChangeListener.ConnectStatus.Disconnection) {
            sendMessage(10);
        }
    }

    @Override
    public void onGoogleMapSourceGPSReceived(String sourceId, HashMap<String, ArrayList<SourceGPS>> gpsList) {
        // A null sourceId drops the whole callback.
        if (sourceId != null) {
            if (gpsList != null && gpsList.size() > 0) {
                for (String key : gpsList.keySet()) {
                    Bundle parammeter = new Bundle();
                    parammeter.putSerializable("sourceGPSList", gpsList.get(key));
                    parammeter.putString("key", key);
                    acti.data.struct.GoogleMap map = null;
                    // On CMS, the config lookup key depends on the layer. Layer 0 looks up the
                    // source itself. Layer 1 looks up each device key from the result.
                    if (mServerType == ProductInfo.ServerType.CMS) {
                        if (mapLayer == 0) {
                            map = (acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(sourceId);
                        } else {
                            map = (acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(key);
                        }
                    }
                    if (mServerType == ProductInfo.ServerType.CMS) {
                        if (map != null) {
                            // Layer 0 accepts only the source's own entry. Layer 1 accepts
                            // non-Source elements that belong to currentSourceId. Other servers
                            // skip this filtering.
                            boolean isgo = (mapLayer == 0) && map.getElement().getStructType() == Element.StructType.Source && sourceId.equals(key);
                            if (isgo || (mapLayer == 1 && map.getElement().getStructType() != Element.StructType.Source && map.getElement().getSourceId() != null && map.getElement().getSourceId().equals(currentSourceId))) {
                                // More than one point goes out as message 8. A single point marked
                                // "deleteMark" goes out as message 9 instead. An empty list for a
                                // key sends nothing.
                                if (gpsList.get(key).size() > 1) {
                                    sendMessage(8, parammeter);
                                } else if (gpsList.get(key).size() == 1) {
                                    if (gpsList.get(key).get(0).CurrentPostionState.equals("deleteMark")) {
                                        parammeter.putString("key", key);
                                        sendMessage(9, parammeter);
                                    } else {
                                        sendMessage(8, parammeter);
                                    }
                                }
                            }
                        }
                    } else {
                        if (gpsList.get(key).size() > 1) {
                            sendMessage(8, parammeter);
                        } else if (gpsList.get(key).size() == 1) {
                            if (gpsList.get(key).get(0).CurrentPostionState.equals("deleteMark")) {
                                parammeter.putString("key", key);
                                sendMessage(9, parammeter);
                            } else {
                                sendMessage(8, parammeter);
                            }
                        }
                    }
                    // This applies only to the tracked key in Tracking mode. When a marker exists
                    // while the no-GPS banner shows, the banner is hidden (isShow false). When the
                    // marker is gone while the banner is hidden, the tracked events are dropped
                    // and the banner is shown.
                    if (key.equals(currenTrackKey)) {
                        if (googleMapMode == GoogleMapMode.Tracking && map != null) {
                            if (map.getMarker("DefaultTarget") != null && noGPSavailable.getVisibility() == View.VISIBLE) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("isShow", false);
                                sendMessage(12, bundle);
                            } else if (map.getMarker("DefaultTarget") == null && noGPSavailable.getVisibility() != View.VISIBLE) {
                                if (trackSourceEvent != null) {
                                    trackSourceEvent.clear();
                                    trackSourceEvent = null;
                                }
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("isShow", true);
                                sendMessage(12, bundle);
                            }
                        }
                    }
                }
            } else if (gpsList == null || (gpsList != null && gpsList.size() == 0)) {
                acti.data.struct.GoogleMap map = (acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(sourceId);
                if (map != null) {
                    Bundle parammeter = new Bundle();

                    if (map.getElement().getGPSMode() == GPSAttribute.GPSMode.Auto) {
                        if (map.getMarker("DefaultTarget") != null) {
                            parammeter.putString("key", sourceId);
                            sendMessage(9, parammeter);
                        }
                    }
                    if (sourceId.equals(currenTrackKey)) {
                        // This requires View.GONE exactly, so a banner that is only INVISIBLE is
                        // left alone.
                        if (googleMapMode == GoogleMapMode.Tracking && noGPSavailable.getVisibility() == View.GONE) {
                            if (map.getMarker("DefaultTarget") == null) {
                                if (trackSourceEvent != null) {
                                    trackSourceEvent.clear();
                                    trackSourceEvent = null;
                                }
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("isShow", true);
                                sendMessage(12, bundle);
                            }
                        }
                    }
                }
            }
            // The CMS branch runs once per source id, guarded by checkAddDevice. On that pass, a
            // Manual-mode source with no marker on layer 0 gets message 13. Then every device
            // listed for the source gets message 13 unless the result already holds points for it.
            if (mServerType == ProductInfo.ServerType.CMS) {
                acti.data.struct.GoogleMap googleMap = (acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(sourceId);
                Source source = (Source) googleMap.getElement();
                if (source != null) {
                    if (checkAddDevice.get(source.getId()) == null) {
                        checkAddDevice.put(source.getId(), true);
                        if (googleMap.getElement().getGPSMode() == GPSAttribute.GPSMode.Manual && googleMap.getMarker("DefaultTarget") == null && mapLayer == 0) {
                            Bundle bundle = new Bundle();
                            bundle.putString("googlemapKey", sourceId);
                            sendMessage(13, bundle);
                        }

                        ArrayList<String> list = mDeviceHasGPSDBHelper.getDataFromTable_Source_AllDevice(source.getId());

                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i) != null) {
                                if (gpsList != null) {
                                    if (!gpsList.containsKey(list.get(i))) {
                                        acti.data.struct.GoogleMap newGoogleMap = (acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(list.get(i));
                                        Element.StructType type = newGoogleMap.getElement().getStructType();
                                        boolean isgo = ((mapLayer == 0) && (type == Element.StructType.Source || type == Element.StructType.View) || (mapLayer == 1 && (type != Element.StructType.Source || type != Element.StructType.View) && currentSourceId.equals(source.getId())));
                                        if (isgo) {
                                            Bundle parammeter = new Bundle();
                                            parammeter.putString("googlemapKey", list.get(i));
                                            sendMessage(13, parammeter);
                                        }
                                        checkAddDevice.put(list.get(i), true);
                                    }

                                } else {
                                    acti.data.struct.GoogleMap newGoogleMap = (acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(list.get(i));
                                    Element.StructType type = newGoogleMap.getElement().getStructType();
                                    boolean isgo = ((mapLayer == 0) && (type == Element.StructType.Source || type == Element.StructType.View) || (mapLayer == 1 && (type != Element.StructType.Source || type != Element.StructType.View) && currentSourceId.equals(source.getId())));
                                    if (isgo) {
                                        Bundle parammeter = new Bundle();
                                        parammeter.putString("googlemapKey", list.get(i));
                                        sendMessage(13, parammeter);
                                    }
                                    checkAddDevice.put(list.get(i), true);
                                }
                            }
                        }
                    }
                }

            } else {
                // The table is read on every call, but devices are only sent on the first call for
                // this sourceId.
                ArrayList<String> list = mDeviceHasGPSDBHelper.getDataFromTable();
                if (checkAddDevice.get(sourceId) == null) {
                    checkAddDevice.put(sourceId, true);
                    for (int i = 0; i < list.size(); i++) {
                        if (gpsList == null || !gpsList.containsKey(list.get(i))) {
                            Bundle parammeter = new Bundle();
                            parammeter.putString("googlemapKey", list.get(i));
                            sendMessage(13, parammeter);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only Live mode issues a request. The search time and the getting-tracking flag are set in
     * every mode. currentMillisString must parse as a long, or Long.parseLong throws
     * NumberFormatException.
     */
    public void sourceGPSParser(acti.data.struct.GoogleMap googleMap, String currentMillisString, long timeRang) {

        if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
            // The request window ends at the current time and reaches back timeRang milliseconds.
            // For example, a current time of 1,000,000 with timeRang 300,000 gives a start of
            // 700,000.
            long reGetServerTime = Long.parseLong(currentMillisString) - timeRang;
            String startTime = String.valueOf(reGetServerTime);
            GetSourceGPSTool getSourceGPSTool;
            if (mServerType == ProductInfo.ServerType.CMS) {
                Source source = null;
                // A Source element carries its own connection data. Any other element is resolved
                // to its source through getSourceId().
                if (googleMap.getElement().getStructType() == Element.StructType.Source) {
                    source = (Source) googleMap.getElement();
                } else {
                    source = (Source) DataManager.getInstance().getSourceConfig().get(googleMap.getElement().getSourceId());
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
        googleMap.setCurrentSearchTime(Long.parseLong(currentMillisString) - timeRang);
        googleMap.setGettingTracking(true);
    }

    /**
     * Rebuilds the route line for ParentKey from list. trackSourceEvent is emptied on every call
     * and refilled only with the tracked key's points. A null or empty list leaves it empty and
     * draws nothing.
     */
    private void drawRouteLine(ArrayList<Event> list, String ParentKey) {
        acti.data.struct.GoogleMap googleMap = (acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(ParentKey);
        PolylineOptions polylineOptions = new PolylineOptions();
        ArrayList<LatLng> latlngList = new ArrayList<LatLng>();

        if (sourcePolyLine == null) {
            sourcePolyLine = new HashMap<String, Polyline>();
        }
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

                    // In Live mode the marker goes to the last point. In Playback it goes to the
                    // point flagged isCurrentPlaceMarker, and if several are flagged, the last one
                    // wins.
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
                        if (ParentKey.endsWith(currenTrackKey)) {
                            trackSourceEvent.add(gps);
                        }
                    }
                }

                // Outside Tracking, routes are drawn only for entries with tracking shown. In
                // Tracking, only the tracked key is drawn.
                if ((googleMapMode != GoogleMapMode.Tracking && googleMap.getIsShowTracking()) || (googleMapMode == GoogleMapMode.Tracking && ParentKey.equals(currenTrackKey))) {
                    if (currLatLng != null) {
                        googleMap.setTempLatLng(currLatLng);
                        if (googleMap.getMarker("DefaultTarget") == null) {
                            addMarker(googleMap);
                        } else {
                            googleMap.setAllMarkerGPSChange(currLatLng);
                        }

                        // A "Network" status is never changed here. State "A" clears the status to
                        // "". Any other state sets "GPS" only when the status is empty. Message 0
                        // is sent only when the status actually changes, so repeated fixes do not
                        // resend it.
                        if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback) {
                            Bundle bundle = new Bundle();
                            if (!googleMap.getStatus().equals("Network")) {
                                if (currState != null && currState.equals("A")) {
                                    if (!googleMap.getStatus().equals("")) {
                                        googleMap.setStatus("");
                                        bundle.putString("key", ParentKey);
                                        sendMessage(0, bundle);
                                    }
                                } else if (googleMap.getStatus().equals("")) {
                                    googleMap.setStatus("GPS");
                                    bundle.putString("key", ParentKey);
                                    sendMessage(0, bundle);
                                }

                            }
                        }

                        if (googleMapMode == GoogleMapMode.Tracking && ParentKey.equals(currenTrackKey)) {
                            // The camera follows the tracked point only while isMove is false.
                            if (!isMove) {
                                mapV2.moveCamera(CameraUpdateFactory.newLatLng(currLatLng));
                            }
                        }

                    }
                    polylineOptions.addAll(latlngList);
                    polylineOptions.color(Color.parseColor(DataManager.getInstance().getRouteColor()));
                    // The previous line for this key is removed from the map only if it is
                    // visible. The stored entry is replaced either way.
                    Polyline currentPolyLine = sourcePolyLine.get(ParentKey);
                    if (currentPolyLine != null) {
                        if (currentPolyLine.isVisible()) {
                            currentPolyLine.remove();
                        }
                    }
                    currentPolyLine = mapV2.addPolyline(polylineOptions);
                    // The width is set after creation, so it applies to every route line.
                    currentPolyLine.setWidth(10);
                    sourcePolyLine.put(ParentKey, currentPolyLine);
                } else if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback) {
                    if (currLatLng != null) {
                        googleMap.setTempLatLng(currLatLng);
                        // NVR always qualifies. CMS uses the same layer rule as
                        // onGoogleMapSourceGPSReceived.
                        boolean isgo = mServerType == ProductInfo.ServerType.NVR || (mapLayer == 0 && googleMap.getElement().getStructType() == Element.StructType.Source) || (mapLayer == 1 && googleMap.getElement().getStructType() != Element.StructType.Source && googleMap.getElement().getSourceId() != null && googleMap.getElement().getSourceId().equals(currentSourceId));
                        if (isgo) {
                            // With no marker yet, the key is filtered and queued in dataList
                            // instead of being moved.
                            if (googleMap.getMarker("DefaultTarget") == null) {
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
                                            sendMessage(0, messageBundle);
                                        }
                                    } else if (googleMap.getStatus().equals("")) {
                                        googleMap.setStatus("GPS");
                                        messageBundle.putString("key", ParentKey);
                                        sendMessage(0, messageBundle);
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
     * Removes the line from the map and forgets it. An unknown key does nothing.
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
     * Only hides the lines. The entries are kept so they can be shown again.
     */
    private void closeAllTrackPolyLine() {
        if (sourcePolyLine != null) {
            for (String key : sourcePolyLine.keySet()) {
                sourcePolyLine.get(key).setVisible(false);
            }
        }
    }

    /**
     * Hides every line except ParentKey's. The line for ParentKey is left as it is and not forced
     * visible.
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
     * Restores lines whose entry has tracking shown. Others are removed from the map, but their
     * entries stay in sourcePolyLine.
     */
    private void exitTrackPolyLineSetting() {
        if (sourcePolyLine != null) {

            for (String key : sourcePolyLine.keySet()) {
                acti.data.struct.GoogleMap googleMap = (acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(key);
                if (googleMap.getIsShowTracking()) {
                    sourcePolyLine.get(key).setVisible(true);
                } else {
                    sourcePolyLine.get(key).remove();
                }
            }
        }
    }
}
