package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.GPSAttribute;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.GoogleMapView;
import acti.data.struct.ProductInfo;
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
import acti.tool.view.DateTimePickerDialog;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.GoogleMapSearchView;
import acti.tool.view.ListDialog;
import acti.tool.view.PlaybackTool;
import acti.tool.view.SlideableToolBar;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import com.zendeza.connection.Stream;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Map screen showing devices on a Google map. It handles Live and Playback modes, two map layers
 * (0 and 1), and Free, Lock and Tracking camera modes. All button taps are routed through onClick.
 */
public class GoogleMapOnView extends JActivity implements
        View.OnClickListener,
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
    private ImageView menu,back;
    private Button compass;
    private SlideableToolBar toolBar;

    private GlobalMenuList mGlobalMenuList;
    private ListDialog presetDialog;
    private ListDialog routeDurationDialog;
    /**
     * Holds a CompassMode ordinal and is read back through CompassMode.getStatus.
     */
    private int compassModeIndex;
    /**
     * modeIndex holds a DetailView.Mode ordinal. mapLayer is 0 or 1 in the branches below.
     */
    private int modeIndex,mapLayer;
    private boolean isSetCurrentTime,isMove,isInitToDeviceLayer,isLeaveGoogleMap;
    private float mCurrentZoom;
    private LatLng mCurrentLatLng;
    private DeviceHasGPSDBHelper mDeviceHasGPSDBHelper;//get the last data from db
    private ArrayList<String> dataList;
    private Stream playbackStream, messageStream;
    private ProductInfo.ServerType mServerType;

    private boolean isPlayOn;
    private View toolbarTip;
    private QuickAction playbackSpeedPanel;
    private QuickAction timeTrackScalePanel;
    private PlaybackTool playbackTool;
    private DateTimePickerDialog dateTimePickerDialog;
    private boolean followCompass;
    private float lastRotateDegree;
    private long lastAdjustBearingTime;
    /**
     * Cleared on each switch back to Live mode.
     */
    private HashMap<String, Boolean> checkAddDevice;
    private ArrayList<Event> trackSourceEvent;
    /**
     * Keys are map-on-view config keys, looked up with DataManager.getMapOnViewConfig().
     */
    private HashMap<String, Boolean> showRoteMap;

    private static enum CompassMode {
        Manual, North, Follow;

        /**
         * index must be a CompassMode ordinal (0 to 2); any other value throws
         * ArrayIndexOutOfBoundsException.
         */
        private static CompassMode getStatus(int index) {
            return CompassMode.values()[index];
        }

    }

    private Button reTracking;

    //view
    private GoogleMapSearchView searchView;

    private Object buttonLock;
    /**
     * Empty string when not tracking; otherwise the config key of the tracked entry.
     */
    private String currenTrackKey;
    /**
     * Last non-empty tracking key, used to resume tracking.
     */
    private String lastTrackKey;
    private GoogleMapMode googleMapMode;
    private String currentSourceId;
    private GoogleMap mapV2;
    /**
     * Camera target saved when leaving Live for Playback.
     */
    private LatLng mLastLiveLatLng;

    private GoogleMapView viewData;

    private SharedPreferences sharedPreferences;
    /**
     * Index 0 is the span used when routes are re-queried after tracking ends.
     */
    private long[] routDurationTimeList;


    @Override
    public void onClick(View v) {
        // Every branch runs while holding buttonLock, so the mode, layer and track-key changes
        // below cannot interleave with other code that locks the same object.
        synchronized (buttonLock) {
            int vid = v.getId();

            // Any tap other than the global menu closes that menu first; the menu button itself
            // toggles it below.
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
                if (searchView.isShown()) {
                    searchView.dismiss();
                } else if (mapLayer == 1) {
                    // On layer 1, back leaves the activity when it was opened directly on the
                    // device layer; otherwise it returns to the other layer.
                    if (isInitToDeviceLayer) {
                        isLeaveGoogleMap = true;
                        finish();
                    } else {
                        changeMapLayer();

                        if (googleMapMode == GoogleMapMode.Tracking) {
                            // The config lookup must run before currenTrackKey is cleared at 164;
                            // afterwards the key no longer finds the tracked entry. A null or
                            // empty key just yields null, which the checks below allow for.
                            acti.data.struct.GoogleMap googleMap = (acti.data.struct.GoogleMap) DataManager.getInstance()
                                    .getMapOnViewConfig().get(currenTrackKey);
                            // lastTrackKey is only overwritten with a non-empty key, so leaving
                            // tracking twice in a row still keeps the key that retracking at 484
                            // restores.
                            if (currenTrackKey != null && !currenTrackKey.equals("")) {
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
                            // Every other entry in showRoteMap that still shows tracking restarts
                            // its GPS query from now, using routDurationTimeList[0] as the span.
                            // Each key must exist in the map-on-view config, and the duration list
                            // must not be empty.
                            if (showRoteMap != null && googleMap != null) {
                                Set<String> keySet = showRoteMap.keySet();
                                for (String key : keySet) {
                                    if (!key.equals(googleMap.getKey())) {
                                        acti.data.struct.GoogleMap tempGM = (acti.data.struct.GoogleMap) DataManager.getInstance()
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
                // Playback toggles between Live and Playback. Markers are cleared first because
                // the two modes draw different data.
                removeAllMarker(false);
                isSetCurrentTime = true;
                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    // The Live camera target is saved here so the camera can return to it when
                    // switching back from playback.
                    mLastLiveLatLng = mapV2.getCameraPosition().target;
                    if (messageStream != null) {
                        messageStream.stop();
                        messageStream = null;
                    }
                    // -1 is written as the playback time each time playback is entered from Live.
                    getIntent().putExtra("PlaybackTime", -1);
                    modeIndex = DetailView.Mode.Playback.ordinal();
                    if (mapLayer == 1) {
                        // On layer 1 the device list is reloaded for the current source, since the
                        // list depends on the mode.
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
                    if (googleMapMode == GoogleMapMode.Tracking) {
                        acti.data.struct.GoogleMap googleMap = (acti.data.struct.GoogleMap) DataManager.getInstance()
                                .getMapOnViewConfig().get(currenTrackKey);
                        if(googleMap != null) {
                            boolean liveTracking = false;
                            Element element = googleMap.getElement();
                            if (element.getGPSMode() == GPSAttribute.GPSMode.Manual) {
                                if (element.getGPSEnable()) {
                                    // Coordinates are strings parsed with Double.valueOf, so a
                                    // non-numeric value throws NumberFormatException.
                                    if (googleMap.getElement().getLatitude() != null && element.getLongitude() != null) {
                                        // The camera snaps back to the tracked device only while
                                        // it is live and the user has not panned; otherwise it
                                        // returns to the saved Live position.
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
                    // Cleared on every return to Live, so the devices added during playback are
                    // not treated as already present.
                    checkAddDevice.clear();
                }
                filter(false, false);
                closePopWindow(DetailViewContent.ButtonType.None);
                setParameter();
                startShow();
            } else if (vid == R.id.toolbar_tip) {
                // The key is prefixed with the orientation, so hiding the tip in one orientation
                // leaves it visible in the other. commit() writes synchronously.
                sharedPreferences
                        .edit()
                        .putBoolean(orientation + ":isToolBarTipVisible", false)
                        .commit();
                toolbarTip.setVisibility(View.GONE);
            } else if (vid == R.id.mylocation) {
                closePopWindow(DetailViewContent.ButtonType.None);

                // Only in Free mode. Position source order: the view's stored location and zoom,
                // then the site's manual location unless either coordinate equals 404, then the
                // phone's GPS. If none applies the camera goes to 0,0 at the current zoom.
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
                // Free and Lock toggle between each other. Tracking drops to Free and clears the
                // tracking state, as the back button does.
                if (googleMapMode == GoogleMapMode.Free) {
                    googleMapMode = GoogleMapMode.Lock;
                } else if (googleMapMode == GoogleMapMode.Lock) {
                    googleMapMode = GoogleMapMode.Free;
                } else if (googleMapMode == GoogleMapMode.Tracking) {
                    acti.data.struct.GoogleMap googleMap = (acti.data.struct.GoogleMap) DataManager.getInstance()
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
                                    acti.data.struct.GoogleMap tempGM = (acti.data.struct.GoogleMap) DataManager.getInstance()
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
                // Whether the dialog was open is captured before closePopWindow runs, so the
                // decision reflects the state at the moment of the tap.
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
                // Unlike the other panels, closePopWindow is passed None here.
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
                // Jumps to 15 s (15000 ms) before now. For example, a clock reading of 12:00:00
                // seeks to 11:59:45.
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
                // Nothing happens until a camera position has been recorded.
                if (mCurrentLatLng != null) {
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.target(mCurrentLatLng);
                    builder.zoom(mCurrentZoom);
                    // followCompass is cleared first, so only the Follow branch leaves it set.
                    followCompass = false;
                    // Cycle: Manual goes to North, North goes to Follow, and Follow goes back to
                    // North. Manual is never re-entered from here.
                    if (CompassMode.getStatus(compassModeIndex) == CompassMode.Manual) {
                        compassModeIndex = CompassMode.North.ordinal();

                        // The button rotates from its last angle back to 0 about its own centre
                        // (0.5, 0.5). setFillAfter keeps it at 0 after the animation ends.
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
                        // North mode keeps the current target and zoom and forces bearing 0.
                        builder.bearing(0);
                        mapV2.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                    } else if (CompassMode.getStatus(compassModeIndex) == CompassMode.Follow) {
                        compass
                                .setBackgroundResource(R.drawable.map_button_direction_follow_2x);
                        followCompass = true;
                        lastAdjustBearingTime = 0;
                    }
                }
            } else if (vid == R.id.back_to_source) {
                closePopWindow(DetailViewContent.ButtonType.None);
                // The layer is forced to 1 before changeMapLayer, so this button always takes the
                // same path whatever the current layer.
                mapLayer = 1;
                changeMapLayer();

                if (googleMapMode == GoogleMapMode.Tracking) {
                    acti.data.struct.GoogleMap googleMap = (acti.data.struct.GoogleMap) DataManager.getInstance()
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
                                    acti.data.struct.GoogleMap tempGM = (acti.data.struct.GoogleMap) DataManager.getInstance()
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
                if (googleMapMode == GoogleMapMode.Tracking) {
                    acti.data.struct.GoogleMap googleMap = (acti.data.struct.GoogleMap) DataManager.getInstance()
                            .getMapOnViewConfig().get(currenTrackKey);
                    // Already tracking: recentre on the DefaultTarget marker if there is one,
                    // clear isMove and disable the button until the user pans again.
                    if (googleMap != null && googleMap.getMarker("DefaultTarget") != null) {
                        mapV2.moveCamera(CameraUpdateFactory.newLatLng(googleMap
                                .getMarker("DefaultTarget").getPosition()));
                    }
                    isMove = false;
                    reTracking.setEnabled(false);
                } else {
                    googleMapMode = GoogleMapMode.Tracking;
                    // Restores the key saved when tracking was left. lastTrackKey must name an
                    // entry in the map-on-view config, because googleMap and its element are used
                    // below without a null check.
                    currenTrackKey = lastTrackKey;
                    acti.data.struct.GoogleMap googleMap = (acti.data.struct.GoogleMap) DataManager.getInstance()
                            .getMapOnViewConfig().get(lastTrackKey);
                    Element e = googleMap.getElement();
                    LatLng latLng = null;
                    // Centre priority: the DefaultTarget marker, then the stored temporary
                    // position, then the element's own coordinates, but only in Live mode while
                    // the entry is live. If none applies, the camera stays where it is.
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
                    // Only for CMS servers does the layer follow the tracked element. Source and
                    // View elements belong on layer 0; anything else needs layer 1, with
                    // currentSourceId set before changeMapLayer runs.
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
                    // Once tracking resumes, routes for every other entry are removed and their
                    // track lists cleared, so only the tracked entry keeps a route.
                    if (showRoteMap != null && currenTrackKey != null && !currenTrackKey.equals("")) {
                        Set<String> keySet = showRoteMap.keySet();
                        for (String key : keySet) {
                            if (!key.equals(currenTrackKey)) {
                                acti.data.struct.GoogleMap tempGM = (acti.data.struct.GoogleMap) DataManager.getInstance()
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

}
