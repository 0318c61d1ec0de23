package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.Item;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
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
import acti.tool.view.GoogleMapSearchView;
import acti.tool.view.PlaybackTool;
import acti.xml.action.XmlHandler;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import com.zendeza.connection.Stream;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;

/**
 * Activity that shows sources, views and devices as markers on a Google map. It also offers a
 * searchable element list, live and playback streams, and Free, Lock and Tracking camera modes.
 * This class itself handles marker clicks, dialog choices and search callbacks.
 */
public class GoogleMapOnView extends JActivity implements View.OnClickListener,
        GlobalMenuListListener, GoogleMap.OnMarkerClickListener,
        OnSlideableToolBarChangedListener, AdapterView.OnItemClickListener,
        OnMapReadyCallback, DialogInterface.OnClickListener, MapLiveListener,
        GoogleMap.OnCameraMoveListener, SearchViewListener, OnActionItemClickListener,
        OnTimetrackerChangedListener, OnConnectStatusChangeListener,
        GoogleMapSourceGPSListener, OnActionFinishedListener,
        OnDateTimeChangedListener, SensorEventListener,
        MapStatusChangeListener, View.OnTouchListener, PlaybackUILockListener,
        DialogFragmentReturnListener {
    private ProductInfo.ServerType mServerType;
    private boolean isLeaveGoogleMap;
    /**
     * An empty string means no source is selected. On CMS the search filter then lists the sources
     * themselves.
     */
    private String currentSourceId;
    private TextView noGPSavailable;
    private String currenTrackKey;
    private boolean isMove;
    private Button reTracking;
    private GoogleMapSearchView searchView;
    private String keyWord;
    private XmlHandler mXmlHandler;
    /**
     * Each index selects one element type for the search: 0 Device, 1 NetworkDIO, 2 Park, 3 Door,
     * 4 POS, 5 View.
     */
    private boolean[] isEventCheck;
    private boolean isBackToView;
    private String backElementKey;
    private boolean keepCurrentTrackTime;
    private SingleDialog singleDialog;
    private Stream messageStream;
    private Stream playbackStream;
    private PlaybackTool playbackTool;
    private GoogleMap mapV2;
    private boolean isPlayServicesAvailable;
    private DeviceHasGPSDBHelper mDeviceHasGPSDBHelper;

    /**
     * On CMS, layer 0 lets marker clicks choose among sources and views. Layer 1 lets them choose
     * among the other elements that belong to currentSourceId.
     */
    private int mapLayer;

    private int modeIndex;

    private GoogleMapMode googleMapMode;

    // Builds the search filter from the checked element types and the keyword.
    private void setSearchViewData(boolean isFirst) {
        // Each condition appends its placeholder and its value together, in the same order. If a
        // new condition adds only one of them, every later binding shifts.
        String sqlwhere = "";
        ArrayList<String> data = new ArrayList<String>();
        if (mServerType == ProductInfo.ServerType.CMS) {
            // On CMS the View box counts only when no source is selected, matching the View
            // condition further down. Once this guard passes, at least one "?," is always
            // appended, so the IN list is never empty.
            if (isEventCheck[0] || isEventCheck[1] || isEventCheck[2]
                    || isEventCheck[3] || isEventCheck[4]
                    || (currentSourceId.equals("") && isEventCheck[5])) {
                // With no source selected, Source rows are always included, and the keyword
                // filters only the OR group. Example with boxes 0 and 5 and keyword "cam": "(
                // STRUCT_TYPE in (?) ) OR ( STRUCT_TYPE in (?,?) AND NAME Like ?  )", bound to
                // [Source, Device, View, "%cam%"].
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
                // Every type adds "?,", so the last comma is dropped before the IN list is closed.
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
                // Here View is appended first, so its value leads the bound list; only the match
                // with the placeholder order matters.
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

        // An empty filter passes an empty list instead of querying the table. isFirst chooses
        // setData for the first fill and changeData for later refreshes.
        if (sqlwhere.equals("")) {
            if (isFirst) {
                searchView.setData(new ArrayList<>());
            } else {
                searchView.changeData(new ArrayList<>());
            }
        } else {
            if (isFirst) {
                // Rows are sorted by the status that belongs to the current mode.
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

    @Override
    public void onFinish() {
        // The result is set on every path, so the caller always gets RESULT_OK, even when nothing
        // was torn down.
        Intent intent = new Intent();
        // Without a DataManager instance the caller is simply sent back to page 0.
        if (DataManager.isInstanceNull()) {
            intent.putExtra("Current Page", 0);
        } else {
            // Streams, playback and markers are torn down only when Play services were available.
            if(this.isPlayServicesAvailable) {
                mXmlHandler.stop();
                closePopWindow(DetailViewContent.ButtonType.None);
                // Each stream is nulled after stop, so a repeated finish does not stop it again.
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
                // Returning to a view sends back the element behind backElementKey. A Source adds
                // its id as SourceId, a View adds its id as ViewId, and any other type adds only
                // the title.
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
                    // The incoming page index is integer-divided by 6; for example, page 13
                    // returns page 2.
                    intent.putExtra("Current Page",
                            getIntent().getIntExtra("Current Page", 0) / 6);
                }
                removeAllMarker(true);
                DataManager.getInstance().setSingleChannelSettingHashMapIsNull();
            }
        }
        setResult(RESULT_OK, intent);
    }

    /**
     * Marker snippets have the form "key/action". The key looks up the map config entry, and the
     * action is Target, Close or List. The method always returns true, so Google Maps skips its
     * own click handling and the info window is shown here instead.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Marker clicks are ignored while the no-GPS notice is visible.
        if (noGPSavailable.getVisibility() == View.GONE) {
            marker.showInfoWindow();
            if (marker.getSnippet() != null) {
                String[] iconInfo = marker.getSnippet().split("/");
                final LatLng markerlatlng = marker.getPosition();
                acti.data.struct.GoogleMap map = DataManager.getInstance().getMapOnViewConfig()
                        .get(iconInfo[0]);
                if (iconInfo[1].equals("Target")) {
                    // When more than one element shares this position, a chooser is offered
                    // instead of opening the clicked element.
                    if (DataManager.getInstance().getSameGPSList(markerlatlng) != null
                            && DataManager.getInstance()
                            .getSameGPSList(markerlatlng).size() > 1) {
                        // On CMS the shared list is narrowed to the current layer. Layer 0 keeps
                        // keys that contain the Source or View type name. Layer 1 keeps other keys
                        // whose element's source id equals currentSourceId. The chooser appears
                        // only if more than one key survives; otherwise the clicked element opens
                        // directly.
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
                            if (newSameGPSList.size() > 1) {
                                // The camera moves to the marker before the chooser only in Free
                                // mode.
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
                    // Close removes the info window of the element named in the snippet.
                    map.removeInfowWindow();
                } else if (iconInfo[1].equals("List")) {
                    // List opens DetailView in playback mode at the time of the element's last
                    // event. Regular events take precedence over notification events. Sources, and
                    // elements with no events of either kind, do nothing.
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
     * A null map does nothing. A null marker skips the camera move. Lock mode leaves the camera
     * where it is. After that, the dialog matching the element's type opens.
     */
    private void DeviceTargetClick(final Marker marker, acti.data.struct.GoogleMap map,
                                   final String key) {
        if (map != null) {
            Element element = map.getElement();
            if (googleMapMode != GoogleMapMode.Lock && marker != null) {
                mapV2.moveCamera(CameraUpdateFactory.newLatLng(marker
                        .getPosition()));
                // In Tracking mode, clicking any element other than the tracked one marks the map
                // as moved and enables the re-tracking button.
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
     * Lists the elements sharing one position by display name. Entries whose map is missing or has
     * no markers are left out. With two or more left, a chooser opens; with exactly one, its
     * target opens directly; with none, nothing happens.
     */
    private void sameGPSDialog(ArrayList<String> sameGPSList) {
        final ArrayList<String> nameList = new ArrayList<String>();
        final ArrayList<String> finalSameGPSList = new ArrayList<String>();
        for (int i = 0; i < sameGPSList.size(); i++) {
            acti.data.struct.GoogleMap map = DataManager.getInstance().getMapOnViewConfig()
                    .get(sameGPSList.get(i));
            Element element = DataManager.getInstance().getMapOnViewConfig()
                    .get(sameGPSList.get(i)).getElement();

            if (map != null && map.getMarkSize() > 0) {
                String name = "";

                // A View uses its own name. On CMS, other non-Source elements are prefixed with
                // their source's id and name plus the device id, and an Item also adds its
                // parent's name. Everything else, including CMS sources, shows its id or its
                // parent's id and name, followed by its own name.
                if (element.getStructType() == Element.StructType.View) {
                    name = element.getName();
                } else if (mServerType == ProductInfo.ServerType.CMS
                        && element.getStructType() != Element.StructType.Source) {
                    if (element.getStructType() == Element.StructType.Item) {
                        Item item = (Item) element;
                        String sourceID = item.getParent()
                                .getSourceId();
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
                // nameList and finalSameGPSList grow together, so a chooser index maps straight to
                // its key.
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
                            // A selection outside the list only dismisses the dialog.
                            if (which >= 0 && which < nameList.size()) {
                                singleDialog.setListShowing(false);
                                acti.data.struct.GoogleMap map = DataManager.getInstance()
                                        .getMapOnViewConfig()
                                        .get(finalSameGPSList.get(which));
                                if (map != null) {
                                    // The chosen element opens through its "DefaultTarget" marker,
                                    // just as a click on that marker would.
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

}
