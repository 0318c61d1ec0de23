package acti.mobile.client.detail.view;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.GoogleMapPlaybackStreamParameter;
import acti.data.struct.GoogleMapView;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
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
import acti.tool.view.PlaybackTool;
import android.content.DialogInterface;
import android.hardware.SensorEventListener;
import android.view.View;
import android.widget.AdapterView;
import com.zendeza.connection.GoogleMapPlaybackStream;
import com.zendeza.connection.IPlayback;
import com.zendeza.connection.Stream;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;

public class GoogleMapOnView extends JActivity implements View.OnClickListener, GlobalMenuListListener,
        GoogleMap.OnMarkerClickListener, OnSlideableToolBarChangedListener, AdapterView.OnItemClickListener,
        OnMapReadyCallback, DialogInterface.OnClickListener, MapLiveListener, GoogleMap.OnCameraMoveListener,
        SearchViewListener, OnActionItemClickListener, OnTimetrackerChangedListener, OnConnectStatusChangeListener,
        GoogleMapSourceGPSListener, OnActionFinishedListener, OnDateTimeChangedListener, SensorEventListener,
        MapStatusChangeListener, View.OnTouchListener, PlaybackUILockListener, DialogFragmentReturnListener {

    /**
     * Builds the playback request list for the current server type and starts playback.
     */
    public void start_Playback() {
        SitesListData currentSite = DataManager.getInstance().getSitesListData();
        ArrayList<GoogleMapPlaybackStreamParameter> googleMapPlaybackStreamParameterArrayList = new ArrayList<GoogleMapPlaybackStreamParameter>();
        // Only CMS and NVR add parameters. Any other server type reaches the stream with an empty
        // list.
        if (mServerType == ProductInfo.ServerType.CMS) {
            ArrayList sourceID = mDeviceHasGPSDBHelper.getSourceList();
            if (sourceID.size() > 0) {
                for (int i = 0; i < sourceID.size(); i++) {
                    // Each source ID must be a key in the map-on-view config whose entry is a
                    // GoogleMap wrapping a Source. A missing key or another element type fails
                    // here with an exception.
                    Source deviceTable = (Source) ((acti.data.struct.GoogleMap) DataManager.getInstance()
                            .getMapOnViewConfig().get(sourceID.get(i))).getElement();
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
                    // The route duration setting is an index into routDurationTimeList. An index
                    // outside the array throws.
                    tmpMapParam.rangeTime = routDurationTimeList[viewData.getRouteDuration()];
                    // The key is built from the source ID, so ID 7 gives "Source 7". Each source's
                    // stream gets its own key.
                    tmpMapParam.googlemapKey = "Source " + deviceTable.getId();
                    googleMapPlaybackStreamParameterArrayList.add(tmpMapParam);
                }
            } else {
                //no source
                GoogleMapPlaybackStreamParameter tmpMapParam = new GoogleMapPlaybackStreamParameter();
                // With no GPS source, one parameter still goes in, carrying only the time fields
                // and no login or listeners. This keeps the playback timeline running with nothing
                // to track.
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

        // The tool is started with the site login account for both server types, even when CMS
        // parameters carry each source's own account.
        playbackTool.start(playbackTool.getCurrentTime(), currentSite.LoginAccount);
        playbackStream = new GoogleMapPlaybackStream(googleMapPlaybackStreamParameterArrayList);
        // The stream is attached to the tool before it starts, so the tool already holds it when
        // playback begins.
        playbackTool.setPlaybackStream((IPlayback) playbackStream);
        playbackStream.start();
    }

    /**
     * Holds the playback time range for each route duration choice. It is read by index when
     * building playback parameters.
     */
    private long[] routDurationTimeList;
    private PlaybackTool playbackTool;
    private Stream playbackStream;
    private GoogleMapView viewData;
    private DeviceHasGPSDBHelper mDeviceHasGPSDBHelper;
    private ProductInfo.ServerType mServerType;
}
