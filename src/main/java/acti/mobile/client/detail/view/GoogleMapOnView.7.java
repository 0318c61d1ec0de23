package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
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
import acti.tool.view.PlaybackTool;
import android.content.DialogInterface;
import android.hardware.SensorEventListener;
import android.view.View;
import android.widget.AdapterView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map screen activity. The two dialogs below are the action menus for a source marker and for a
 * view marker.
 */
public class GoogleMapOnView extends JActivity implements View.OnClickListener,
        GlobalMenuListListener,
        GoogleMap.OnMarkerClickListener, OnSlideableToolBarChangedListener,
        AdapterView.OnItemClickListener, OnMapReadyCallback, android.content.DialogInterface.OnClickListener,
        MapLiveListener, GoogleMap.OnCameraMoveListener, SearchViewListener,
        OnActionItemClickListener,
        OnTimetrackerChangedListener, OnConnectStatusChangeListener,
        GoogleMapSourceGPSListener,
        OnActionFinishedListener, OnDateTimeChangedListener, SensorEventListener,
        MapStatusChangeListener, android.view.View.OnTouchListener,
        PlaybackUILockListener, DialogFragmentReturnListener
{

    private ProductInfo.ServerType mServerType;
    private int modeIndex;
    private PlaybackTool playbackTool;
    private SingleDialog singleDialog;
    private boolean isMove;
    private boolean isBackToView;
    private String backElementKey;
    private GoogleMap mapV2;
    private String lastTrackKey;
    /**
     * Holds the key of the tracked source while in Tracking mode. Null or "" means no source is
     * tracked; leaving tracking through the zoom-in action sets it to "".
     */
    private String currenTrackKey;
    private ArrayList<Event> trackSourceEvent;
    /**
     * Keys of markers whose route is shown. Only the show- and hide-route actions add or remove
     * entries.
     */
    private HashMap<String, Boolean> showRoteMap;
    private String currentSourceId;
    /**
     * Element 0 is passed as the duration of every route search started here.
     */
    private long[] routDurationTimeList;
    private GoogleMapMode googleMapMode;

    private void showSourceDialog(final acti.data.struct.GoogleMap _gmap, LatLng markerlatlng)
    {

        // items and itemEnable are parallel lists, and each entry's enabled flag sits at the same
        // index as its label. Every add to one list must be matched by an add to the other, or the
        // dialog will enable the wrong entries.
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<Boolean> itemEnable = new ArrayList<Boolean>();
        items.add(getResources().getString(R.string.tracking_target));

        // Tracking the marker that is already being tracked is offered but greyed out.
        if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey != null
                && currenTrackKey.equals(_gmap.getKey()))
        {
            itemEnable.add(false);
        }
        else
        {
            itemEnable.add(true);
        }

        // The label toggles with the marker's route state. Its enabled flag is added just below,
        // after this if/else.
        if (!_gmap.getIsShowTracking())
        {
            items.add(getResources().getString(R.string.show_route));
        }
        else
        {
            items.add(getResources().getString(R.string.hide_route));
        }

        // Routes cannot be toggled while in Tracking mode.
        if (googleMapMode == GoogleMapMode.Tracking)
        {
            itemEnable.add(false);
        }
        else
        {
            itemEnable.add(true);
        }

        // Zoom-in exists only on CMS servers and is greyed out in Lock mode.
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

        // Offered only on CMS servers that have a TV wall list, and only in Live mode.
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

        // Offered only while this marker's info window is open.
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
                        // Ignores an index outside the built list.
                        if (which < 0 || which >= items.size())
                            return;

                        // Which entries exist depends on the server type, the mode and the marker
                        // state, so positions shift between calls. The action is chosen by
                        // comparing label text, not by index.
                        String status = items.get(which);

                        if (status
                                .equals(getResources()
                                        .getString(
                                                R.string.ChannelPreviewMenu_Item_Str)))
                        {
                            // The element to return to is stored before finish(), so the previous
                            // screen can reopen on this source.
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
                            // isMove is reset, and the camera jumps to the marker before
                            // setParameter() is called.
                            googleMapMode = GoogleMapMode.Tracking;
                            currenTrackKey = _gmap.getKey();
                            isMove = false;
                            mapV2.moveCamera(CameraUpdateFactory.newLatLng(markerlatlng));
                            _gmap.setTempLatLng(markerlatlng);
                            setParameter();

                            // Tracking one source drops the drawn route and track list of every
                            // other routed source. Their keys stay in showRoteMap.
                            if (showRoteMap == null || currenTrackKey == null ||
                                    currenTrackKey.equals(""))
                                return;

                            for (String key : showRoteMap.keySet())
                            {
                                if (!key.equals(currenTrackKey))
                                {
                                    acti.data.struct.GoogleMap gmap = (acti.data.struct.GoogleMap) DataManager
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
                            _gmap.setIsShowTracking(true);
                            // Live mode starts the route search at the current time. In Playback
                            // the search starts at the playback position, or at now minus 15000 ms
                            // when there is no tool or the position is 0. For example, a clock of
                            // 1,000,000 ms gives 985,000.
                            long _firstTime = System.currentTimeMillis();
                            if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback)
                            {
                                if (playbackTool == null || playbackTool.getCurrentTime() == 0)
                                    _firstTime -= 15000;
                                else
                                    _firstTime = playbackTool.getCurrentTime();

                            }
                            // The start time is stored on the marker before the search, and the
                            // same value is passed to the parser as a string.
                            _gmap.setFirstSearchTime(_firstTime);
                            sourceGPSParser(_gmap, String.valueOf(_firstTime),
                                    routDurationTimeList[0]);
                            showRoteMap.put(_gmap.getKey(), true);
                        }
                        else if (status.equals(getResources().getString(
                                R.string.hide_route)))
                        {
                            // Hiding a route clears the flag, the drawn route, the track list and
                            // the showRoteMap entry together.
                            _gmap.setIsShowTracking(false);
                            removeRoute(_gmap.getKey());
                            _gmap.clearSourceTrackList();
                            showRoteMap.remove(_gmap.getKey());
                        }
                        else if (status.equals(getResources().getString(
                                R.string.send_to_tv_wall)))
                        {
                            DataManager.getInstance().setTVWallData(_gmap.getElement(),
                                    null);
                            // The device id is put on this activity's intent before
                            // getTvWallSettingXml() is called.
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
                            // The source id is recorded before the map layer changes. All track
                            // polylines are closed whether or not tracking is active.
                            currentSourceId = _gmap.getElement().getId();
                            changeMapLayer();
                            closeAllTrackPolyLine();

                            // Zooming in ends tracking. The last non-empty tracked key is kept,
                            // and the mode returns to Free.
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
                                // The tracked marker keeps its route only if that route was shown
                                // through the show-route action.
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

                                // In Live mode, every other source whose route is shown restarts
                                // its route search from the current time.
                                if (showRoteMap != null)
                                {
                                    for (String key : showRoteMap.keySet())
                                    {
                                        if (!key.equals(_gmap.getKey()))
                                        {
                                            acti.data.struct.GoogleMap gmap = (acti.data.struct.GoogleMap) DataManager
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
        // Only the key is captured. The element is looked up again when an entry is clicked.
        final String key = _gmap.getKey();

        ArrayList<String> items = new ArrayList<String>();
        ArrayList<Boolean> itemEnable = new ArrayList<Boolean>();
        items.add(getResources().getString(R.string.ChannelPreviewMenu_Item_Str));
        itemEnable.add(true);

        // Send-to-TV-wall is offered only on CMS servers, in Live mode, with a TV wall list, and
        // only for a view that does not already have a TV wall.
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
                        // Ignores an index outside the built list.
                        if (which < 0 || which >= items.size())
                            return;

                        // the element is looked up again when the item is clicked
                        final Element element = ((acti.data.struct.GoogleMap) DataManager
                                .getInstance().getMapOnViewConfig()
                                .get(key)).getElement();

                        String status = items.get(which);

                        if (status
                                .equals(getResources()
                                        .getString(
                                                R.string.ChannelPreviewMenu_Item_Str)))
                        {

                            showLoading();
                            DataManager.getInstance().setDevicesList(DataManager.Type.View,
                                    element.getId());
                            // The view to return to is stored before finish(), so the previous
                            // screen can reopen on this view.
                            isBackToView = true;
                            backElementKey = key;
                            finish();

                        }
                        else if (status.equals(getResources().getString(
                                R.string.send_to_tv_wall)))
                        {
                            // Views are sent with DisplayMode.Unknow, while sources are sent with
                            // a null display mode.
                            DataManager.getInstance().setTVWallData(element,
                                    DisplayMode.Unknow);
                            getIntent().putExtra("TVWallDeviceId", element.getId());
                            getTvWallSettingXml();
                        }
                    }
                });
    }

}
