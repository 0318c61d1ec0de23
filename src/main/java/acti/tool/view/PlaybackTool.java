/*
 * Provides a playback control bar that wraps a Timetracker and two step buttons, and turns a step
 * backward or forward into a server search for the nearest recording or event. setParameter must
 * run first to fix the server address, credentials, device id and channel for the selected
 * element; start enables the bar and stop disables it and stops the XmlHandler. onClick builds a
 * request URL from the server type, the element's structure type and the display mode, then hands
 * an action to the shared XmlHandler. onFinished receives the parsed reply, moves the Timetracker
 * to the found time and reports the outcome to the OnHttpGetListener. Access event searches that
 * fail with the newer command format are sent again in the older format, and the format a
 * successful reply reports is stored in DataManager so later clicks pick it directly.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.AccessEvent;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ExtendedDevice.ExtendedDeviceType;
import acti.data.struct.Item;
import acti.data.struct.Item.ItemType;
import acti.data.struct.POS;
import acti.data.struct.ParkEvent;
import acti.data.struct.PlaybackAction;
import acti.data.struct.ProductInfo;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.mobile.client.detail.view.DeviceSearchTrackHandler;
import acti.mobile.client.search.ZnrSearchNextTime;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.tool.listener.OnTimeChangedListener;
import acti.tool.listener.OnTimetrackerChangedListener;
import acti.tool.listener.PlaybackUILockListener;
import acti.xml.action.AccessPlaybackAction;
import acti.xml.action.CarParkPlaybackAction;
import acti.xml.action.DeviceNearRecordingTimeBackwardAction;
import acti.xml.action.DeviceNearRecordingTimeForwardAction;
import acti.xml.action.NearTimeAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.XmlHandler.XmlType;
import acti.xml.action.ZnrDeviceSearchTrackAction;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendeza.connection.IPlayback;
import com.zendeza.data.UrlManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A RelativeLayout that handles clicks on its own step buttons and also receives the finish
 * callback of every action it starts, since each action is given this instance as its listener.
 */
public class PlaybackTool extends RelativeLayout implements View.OnClickListener, OnActionFinishedListener
{
    /**
     * Step-back button; its click sets the mode to Previous and searches for the nearest earlier
     * recording or event.
     */
    private ImageView preview;

    /**
     * Step-forward button; its click sets the mode to Next and searches for the nearest later
     * recording or event.
     */
    private ImageView next;
    /**
     * Inner time bar that most public methods delegate to; onClick reads its current time to build
     * each search and onFinished moves it with setNearTime.
     */
    private Timetracker timetracker;
    /**
     * Overlay whose touch listener consumes every touch it receives; setEnable shows it to block
     * input and hides it to allow input.
     */
    private View unTouchView;
    /**
     * Login account used in every request; setParameter takes it from the site login data and may
     * replace it with a per-source or per-element value.
     */
    private String account;
    private String password;
    /**
     * Host and HTTP port passed to every UrlManager call; they are filled only by setParameter, so
     * clicks before that build URLs from null values.
     */
    private String ip;
    private String port;
    /**
     * Device id used in the URLs; for an Item it is the parent's id, and on CMS it is the device
     * id of the parent or element rather than its element id.
     */
    private String deviceId;
    /**
     * Only set for VideoServer, ERCServer and Cloud products; on ERCServer and Cloud a null value
     * selects the camera URL form instead of the video server form.
     */
    private String channel;
    /**
     * Stream suffix appended to "RECORDING" in the recording-time URLs; it comes from start().
     */
    private String streamId;
    /**
     * Element chosen for playback; its structure type decides which branch of onClick and
     * onFinished runs.
     */
    private Element element;
    private DisplayMode displayMode;
    /**
     * Single handler that runs every action this class creates; stop() stops it.
     */
    private XmlHandler xmlHandler;
    /**
     * Product type read once in the constructor; it stays null when DataManager had no product
     * info at construction, which matches none of the explicit server branches in onClick.
     */
    private ProductInfo.ServerType serverType;
    /**
     * Playback stream kept so setPlayMode can forward rate changes; it is also handed to the
     * Timetracker.
     */
    private IPlayback playback;
    /**
     * Must be set before the first click, because onClick dereferences it to check and set the UI
     * lock.
     */
    private PlaybackUILockListener uiLockListener;
    private String playRate;
    /**
     * Receives the result of each step; onFinished calls it with the Playback_GoToPreviousNext
     * code, so it must be set before any action completes.
     */
    private OnHttpGetListener httpGetListener;
    /**
     * Direction of the latest click; onFinished reads it later to choose the next or previous ZNR
     * time and the direction of an access retry, so a second click before a reply changes how the
     * first reply is handled.
     */
    private NextRcordMode mNextRcordMode = NextRcordMode.Next;

    /**
     * Direction of a step; Next searches forward from the current time and Previous backward.
     */
    public enum NextRcordMode
    {
        Next,
        Previous
    }

    /**
     * Builds the bar from the playback_tool layout, wires both buttons to this listener and starts
     * disabled until start() is called.
     */
    public PlaybackTool(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Inflated with a null root, so the layout attributes of the inflated root are not applied
        // by a parent; the view is attached later with addView.
        View v = LayoutInflater.from(context).inflate(R.layout.playback_tool, null);
        preview = (ImageView) v.findViewById(R.id.preview);
        next = (ImageView) v.findViewById(R.id.next);
        timetracker = (Timetracker) v.findViewById(R.id.timetracker);
        unTouchView = v.findViewById(R.id.untouchview);
        preview.setOnClickListener(this);
        next.setOnClickListener(this);
        // Returning true marks each touch as handled, so nothing behind the visible overlay
        // receives it.
        unTouchView.setOnTouchListener(new OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
        // One handler is created per bar and reused by all clicks.
        xmlHandler = new XmlHandler();
        // Disabled before attaching so the bar ignores input until start() enables it.
        setEnable(false);
        addView(v);


        // Guarded because product info may not exist yet; setParameter later reads it without this
        // check.
        if (DataManager.getInstance().getProductInfo() != null)
        {
            serverType = DataManager.getInstance().getProductInfo().getProduct();
        }
    }

    /**
     * Passes the listener straight to the Timetracker; this class keeps no copy.
     */
    public void setOnTimetrackerChangedListener(OnTimetrackerChangedListener onTimetrackerChangedListener)
    {
        timetracker.setOnTimetrackerChangedListener(onTimetrackerChangedListener);
    }

    /**
     * Stored only; onFinished calls it after each reply.
     */
    public void setOnHttpGetListener(OnHttpGetListener onHttpGetListener)
    {
        this.httpGetListener = onHttpGetListener;
    }

    /**
     * Stored only; onClick queries and sets the lock through it.
     */
    public void setPlaybackUILockListener(PlaybackUILockListener playbackUiLockListener)
    {
        uiLockListener = playbackUiLockListener;
    }

    /**
     * Resolves the connection data for the given element and passes it, with the element and
     * display mode, to the Timetracker. Defaults come from the site login data; CMS, VideoServer,
     * ERCServer and Cloud products then override parts of them. SitesListData and ProductInfo must
     * both exist, since each is dereferenced without a check.
     */
    public void setParameter(Element element, DisplayMode displayMode)
    {
        SitesListData sitesListData = DataManager.getInstance().getSitesListData();
        account = sitesListData.LoginAccount;
        password = sitesListData.LoginPassword;
        ip = sitesListData.LoginHost;
        port = sitesListData.LoginPort;
        // An Item has no device of its own, so the id of its parent is used in URLs.
        if (element.getStructType() == StructType.Item)
            deviceId = ((Item) element).getParent().getId();
        else
            deviceId = element.getId();
        this.element = element;
        this.displayMode = displayMode;

        // Read again here instead of using the serverType field, so this choice follows the
        // current product even if the field was set earlier or left null.
        ServerType product = DataManager.getInstance().getProductInfo().getProduct();
        // On CMS each element belongs to a source with its own login, host and port, so the site
        // login is replaced; GoogleMap elements keep the site login.
        if (product == ServerType.CMS && element.getStructType() != StructType.GoogleMap)
        {
            Source source;
            // The source must exist in DataManager, because its getters are called without a null
            // check.
            if (element.getStructType() == StructType.Item)
                source = DataManager.getInstance().getSource(((Item) element).getParent().getSourceId());
            else
                source = DataManager.getInstance().getSource(element.getSourceId());
            account = source.getAccount();
            password = source.getPassword();
            ip = source.getIP();
            port = source.getHTTPPort();
            // CMS URLs use the device id from the element data instead of the element id set
            // above.
            if (element.getStructType() == StructType.Item)
                deviceId = ((Item) element).getParent().getDeviceId();
            else
                deviceId = element.getDeviceId();
        }
        else if (product == ServerType.VideoServer)
        {
            // The channel is the one currently selected on the video server, turned into a string
            // for the URLs.
            channel = String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel);
        }
        else if (product == ServerType.ERCServer || product == ServerType.Cloud)
        {
            // ERCServer and Cloud carry the login on the element itself.
            account = element.getAccount();
            password = element.getPassword();
            ip = element.getIP();
            port = element.getHTTPPort();
            // This cast requires the element to be a Device on these products; any other Element
            // subtype throws ClassCastException.
            Device device = (Device) element;
            channel = device.getChannel();
        }

        // Passes the field serverType, not the local product value, so the Timetracker sees the
        // product read at construction.
        timetracker.setParameter(account, password, ip, port, deviceId, this.element, channel, serverType,
                this.displayMode);
    }

    /**
     * Sets the time shown on the bar through the Timetracker.
     */
    public void setScreenTime(long startScreenTime)
    {
        timetracker.setScreenTime(startScreenTime);
    }

    /**
     * Current position of the bar in milliseconds, the value onClick uses as the start of every
     * search.
     */
    public long getCurrentTime()
    {
        return timetracker.getCurrentTime();
    }

    /**
     * sendCommand is passed on to the Timetracker unchanged.
     */
    public void pause(boolean sendCommand)
    {
        timetracker.pause(sendCommand);
    }

    public void play(boolean sendCommand)
    {
        timetracker.play(sendCommand);
    }

    /**
     * Stores the stream id before the Timetracker starts, so URLs built after the start use it;
     * the bar becomes visible and accepts input.
     */
    public void start(long startScreenTime, String streamId)
    {
        this.streamId = streamId;
        setVisibility(View.VISIBLE);
        timetracker.start(startScreenTime, this.streamId);
        setEnable(true);
    }

    /**
     * Kept here for setPlayMode and also handed to the Timetracker.
     */
    public void setPlaybackStream(IPlayback playback)
    {
        this.playback = playback;
        timetracker.setPlaybackStream(playback);
    }

    /**
     * Blocks input first so no new click starts a request while the handler and the Timetracker
     * are being stopped.
     */
    public void stop()
    {
        setEnable(false);
        xmlHandler.stop();
        timetracker.stop();
    }

    /**
     * true hides the blocking overlay, false shows it.
     */
    public void setEnable(boolean flag)
    {
        if (flag)
        {
            unTouchView.setVisibility(View.GONE);
        }
        else
        {
            unTouchView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds and starts a search for the nearest recording or event before or after the current
     * bar time. Clicks are ignored while the UI is locked or the Timetracker is scrolling. Cam,
     * VideoServer, ERCServer, Cloud and ZNR products use their own recording searches; any other
     * product picks a URL by the element's structure type and display mode, then starts a car
     * park, access or near time action.
     */
    @Override
    public void onClick(View v)
    {
        // While a previous step holds the lock, the click does nothing.
        if (uiLockListener.getLockUIStatus() == false)
        {
            String url = null;
            // anrReplay: send a near time request; parkReplay: send a car park search instead
            boolean anrReplay = true;
            boolean parkReplay = false;
            // Step-back button path.
            if (v.getId() == R.id.preview)
            {
                    // A click during a drag of the bar is dropped, so the search always starts
                    // from a settled time.
                    if (timetracker.isScrolling())
                        return;
                    // Set before the request so onFinished and the access retry treat the reply as
                    // a backward search.
                    mNextRcordMode = NextRcordMode.Previous;
                    // The camera search uses the camera URL without a channel; the Backward action
                    // passes "0" where the forward path passes "1".
                    if (serverType == ServerType.Cam)
                    {
                        DeviceNearRecordingTimeBackwardAction action = new DeviceNearRecordingTimeBackwardAction();
                        // The recording-time URLs take whole seconds; for example 12345 ms becomes
                        // 12.
                        long recordingTime = (timetracker.getCurrentTime() / 1000);
                        action.setParameter(
                                UrlManager.getInstance().getCamNearRecordingTimeUrl(ip, port,
                                        String.valueOf(recordingTime), "0", "RECORDING" + streamId), account, password,
                                this);
                        // The UI is locked before the action starts, so no further click is
                        // accepted while this search runs.
                        uiLockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
                        xmlHandler.start(action);
                    }
                    else if (serverType == ServerType.VideoServer)
                    {
                        DeviceNearRecordingTimeBackwardAction action = new DeviceNearRecordingTimeBackwardAction();
                        long recordingTime = (timetracker.getCurrentTime() / 1000);
                        // Same search as for a camera but with the video server channel in the
                        // URL.
                        action.setParameter(UrlManager.getInstance().getVSNearRecordingTimeUrl(ip, port, channel,
                                String.valueOf(recordingTime), "0", "RECORDING" + streamId), account, password, this);
                        uiLockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
                        xmlHandler.start(action);
                    }
                    else if (serverType == ServerType.ERCServer || serverType == ServerType.Cloud)
                    {
                        // Disables the action's lower-case setting for these products.
                        DeviceNearRecordingTimeBackwardAction action = new DeviceNearRecordingTimeBackwardAction();
                        action.setToLowerCase(false);
                        long recordingTime = (timetracker.getCurrentTime() / 1000);
                        // A device with a channel uses the video server URL form; without one it
                        // is addressed like a single camera.
                        if (channel != null)
                            action.setParameter(UrlManager.getInstance().getVSNearRecordingTimeUrl(ip, port, channel,
                                    String.valueOf(recordingTime), "0", "RECORDING" + streamId), account, password, this);
                        else
                            action.setParameter(UrlManager.getInstance().getCamNearRecordingTimeUrl(ip, port,
                                    String.valueOf(recordingTime), "0", "RECORDING" + streamId), account, password, this);
                        uiLockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
                        xmlHandler.start(action);
                    }
                    else if (serverType == ServerType.ZNR)
                    {
                        // The initial value is replaced on the next line; it only matters if that
                        // parse throws, and then nothing is sent.
                        Timestamp time = new Timestamp(System.currentTimeMillis());
                        try
                        {
                            // earliest time searched for recordings
                            time = Timestamp.valueOf("2018-01-01 00:00:00");

                            Log.e("PlaybackTool", "ts:" + time.getTime());
                            // Searches only when the bar lies after the start of the range, so the
                            // interval sent is never empty or reversed.
                            if (timetracker.getCurrentTime() > time.getTime())
                            {
                                ZnrDeviceSearchTrackAction action = new ZnrDeviceSearchTrackAction();
                                // Both bounds are sent in seconds: from the fixed earliest time up
                                // to the current bar time.
                                action.setParameter(
                                        UrlManager.getInstance().getZNRPlayBackEventUrl(ip, port, deviceId,
                                                time.getTime() / 1000, timetracker.getCurrentTime() / 1000), account,
                                        password, this);
                                uiLockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
                                xmlHandler.start(action);
                            }
                        }
                        catch (Exception e)
                        {
                            // A failed parse or action setup is only logged; no request is sent
                            // and the UI is not locked.
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // Generic path: the URL depends on the element's structure type, and one
                        // action is started at the end from the replay flags.
                        if (this.element.getStructType() == StructType.Device)
                        {
                            // Unlike the camera path, the near-time URL takes the bar time in
                            // milliseconds.
                            url = UrlManager.getInstance().getPBGetNearTimeUrl(ip, port, deviceId, "Backward",
                                    String.valueOf(timetracker.getCurrentTime()));
                        }
                        else if (this.element.getStructType() == StructType.ExtendedDevice)
                        {
                            ExtendedDevice extendedDevice = (ExtendedDevice) this.element;
                            // In camera mode the search uses the first linked camera instead of
                            // the extended device; the linked list must not be empty.
                            if (displayMode == DisplayMode.Camera)
                            {
                                // CMS addresses a linked camera by its recorder device id, other
                                // products by its id.
                                if (serverType == ServerType.CMS)
                                {
                                    url =
                                            UrlManager.getInstance().getPBGetNearTimeUrl(ip, port, extendedDevice
                                                    .getLinkedDevices().get(0).nvr_deviceid, "Backward",
                                                    String.valueOf(timetracker.getCurrentTime()));
                                }
                                else
                                {
                                    url =
                                            UrlManager.getInstance().getPBGetNearTimeUrl(ip, port, extendedDevice
                                                    .getLinkedDevices().get(0).id, "Backward",
                                                    String.valueOf(timetracker.getCurrentTime()));
                                }
                                anrReplay = true;
                            }
                            else
                            {
                                // Outside camera mode the search depends on the extended device
                                // kind; kinds other than these three leave url null and anrReplay
                                // true, so a near time action is started with a null URL.
                                if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO)
                                {
                                    // deviceId + '*' sends the device id followed by an asterisk.
                                    url =
                                            UrlManager.getInstance().getNetworkDIOPBGetNearTimeUrl(ip, port,
                                                    deviceId + '*', "Backward",
                                                    String.valueOf(timetracker.getCurrentTime()));
                                    anrReplay = true;
                                }
                                else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Park)
                                {
                                    // Joins "deviceId-itemId" for all items with commas; for
                                    // device "7" with items "1" and "2" this gives "7-1,7-2", and
                                    // no items give an empty string.
                                    String tempDeviceIds = "";
                                    for (int i = 0; i < extendedDevice.getItems().size(); i++)
                                    {
                                        if (i < extendedDevice.getItems().size() - 1)
                                            tempDeviceIds +=
                                            (deviceId + "-" + extendedDevice.getItems().get(i).getId() + ",");
                                        else
                                            tempDeviceIds += (deviceId + "-" + extendedDevice.getItems().get(i).getId());
                                    }
                                    // end time is the last millisecond before the current second
                                    url =
                                            UrlManager.getInstance().getCarParkSearch(
                                                    ip,
                                                    port,
                                                    tempDeviceIds,
                                                    null,
                                                    String.valueOf(timetracker.getCurrentTime()
                                                            - (timetracker.getCurrentTime() % 1000) - 1),
                                            "101,201,300,301,302,400,500", "1");
                                    // parkReplay takes precedence over anrReplay at the end of
                                    // this method, so a car park action is started.
                                    anrReplay = true;
                                    parkReplay = true;
                                }
                                else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Door)
                                {
                                    // Old access commands take the IDs without the "3-" prefix
                                    String isOld = null;
                                    // deviceIds collects the ID list; deviceIds_Pram is the prefix
                                    // put in front of each ID.
                                    String deviceIds = "";
                                    String deviceIds_Pram = "";

                                    // The old/new format choice is stored per source on CMS and
                                    // per product type otherwise; onFinished writes the same key
                                    // on success.
                                    if (serverType == ServerType.CMS)
                                    {
                                        isOld = DataManager.getInstance().getAccessCommandIsOld(extendedDevice.getSourceId());
                                    }
                                    else
                                    {
                                        isOld = DataManager.getInstance().getAccessCommandIsOld(serverType.toString());
                                    }

                                    // Boolean.valueOf is true only for "true" in any letter case,
                                    // so a missing or unknown value selects the newer "3-" format.
                                    if (null != isOld && Boolean.valueOf(isOld))
                                    {
                                        deviceIds_Pram = "";
                                    }
                                    else
                                    {
                                        deviceIds_Pram = "3-";
                                    }

                                    // For device "5" with items "1" and "2" and the "3-" prefix
                                    // this builds "3-5-1,3-5-2".
                                    for (int i = 0; i < extendedDevice.getItems().size(); i++)
                                    {
                                        if (i < extendedDevice.getItems().size() - 1)
                                            deviceIds += (deviceIds_Pram + (deviceId + "-" + extendedDevice.getItems().get(i).getId()) + ",");
                                        else
                                            deviceIds += (deviceIds_Pram + (deviceId + "-" + extendedDevice.getItems().get(i).getId()));
                                    }

                                    // The door itself leads the list, giving "3-5,3-5-1,3-5-2" in
                                    // the example above, or "5,5-1,5-2" in the old format; with no
                                    // items the list is "3-5,".
                                    deviceIds = deviceIds_Pram + deviceId + "," + deviceIds;

                                    // The flag set on the action tells onFinished which format was
                                    // used, both for storing it on success and for retrying on
                                    // failure.
                                    AccessPlaybackAction action = new AccessPlaybackAction();

                                    // Backward access searches pass a null start and an end of the
                                    // last millisecond before the current second, e.g. 12345 ms
                                    // gives 11999.
                                    if (null != isOld && Boolean.valueOf(isOld))
                                    {
                                        action.setIsOldCommand(true);
                                        url = UrlManager.getInstance().getAccessSearch_DOOR(ip, port, deviceIds, null,
                                                String.valueOf(timetracker.getCurrentTime()
                                                        - (timetracker.getCurrentTime() % 1000) - 1),
                                                "1002,1101,1102,1103,2000", "1");
                                    }
                                    else
                                    {
                                        // Newer format: the same time bound with the longer event
                                        // code list.
                                        action.setIsOldCommand(false);

                                        url = UrlManager
                                                .getInstance()
                                                .getAccessSearch(
                                                        ip,
                                                        port,
                                                        deviceIds,
                                                        null,
                                                        String.valueOf(timetracker.getCurrentTime()
                                                                - (timetracker.getCurrentTime() % 1000) - 1),
                                                        "1101,1102,1103,1104,1105,1106,1107,1108,1200,1202,1203,1002,1004,1005,2000,4,5",
                                                        "1");
                                    }
                                    // the access action is started here, no near time request follows
                                    anrReplay = false;

                                    // Credentials go with the URL to the action; this instance
                                    // receives its result.
                                    action.setParameter(url, account, password, this);
                                    // On CMS the action is also told which extended device the
                                    // reply belongs to: the Item's parent, or the element itself.
                                    if (serverType == ServerType.CMS)
                                    {
                                        if (this.element.getStructType() == StructType.Item)
                                            action.setExtendedDeviceID(((Item) this.element).getParent().getId());
                                        else
                                            action.setExtendedDeviceID(this.element.getId());
                                    }
                                    // Started here directly; unlike the other branches this one
                                    // does not call LockUI.
                                    xmlHandler.start(action);
                                }
                            }
                        }
                        else if (this.element.getStructType() == StructType.Item)
                        {
                            // Item elements: camera mode searches the first linked camera, other
                            // modes search by item type.
                            Item item = (Item) this.element;
                            if (displayMode == DisplayMode.Camera)
                            {
                                if (serverType == ServerType.CMS)
                                {
                                    url =
                                            UrlManager.getInstance().getPBGetNearTimeUrl(ip, port, item
                                                    .getLinkedDevices().get(0).nvr_deviceid, "Backward",
                                                    String.valueOf(timetracker.getCurrentTime()));
                                }
                                else
                                {
                                    url =
                                            UrlManager.getInstance().getPBGetNearTimeUrl(ip, port, item
                                                    .getLinkedDevices().get(0).id, "Backward",
                                                    String.valueOf(timetracker.getCurrentTime()));
                                }
                                anrReplay = true;
                            }
                            else
                            {
                                // Digital inputs and outputs search near-time events for
                                // "deviceId-itemId", e.g. "5-2".
                                if (item.getItemType() == ItemType.DI || item.getItemType() == ItemType.DO)
                                {
                                    url =
                                            UrlManager.getInstance().getNetworkDIOPBGetNearTimeUrl(ip, port,
                                                    deviceId + '-' + item.getId(), "Backward",
                                                    String.valueOf(timetracker.getCurrentTime()));
                                    anrReplay = true;
                                }
                                else if (item.getItemType() == ItemType.Station)
                                {
                                    // A single park station searches car park events for its own
                                    // "deviceId-itemId" pair, ending just before the current
                                    // second.
                                    url =
                                            UrlManager.getInstance().getCarParkSearch(
                                                    ip,
                                                    port,
                                                    deviceId + '-' + item.getId(),
                                                    null,
                                                    String.valueOf(timetracker.getCurrentTime()
                                                            - (timetracker.getCurrentTime() % 1000) - 1),
                                            "101,201,300,301,302,400,500", "1");
                                    anrReplay = true;
                                    parkReplay = true;
                                }
                                else if (item.getItemType() == ItemType.Reader)
                                {
                                    // Same stored-format lookup as for doors, keyed by the item's
                                    // source on CMS.
                                    String isOld = null;

                                    if (serverType == ServerType.CMS)
                                    {
                                        isOld = DataManager.getInstance().getAccessCommandIsOld(item.getSourceId());
                                    }
                                    else
                                    {
                                        isOld = DataManager.getInstance().getAccessCommandIsOld(serverType.toString());
                                    }

                                    AccessPlaybackAction action = new AccessPlaybackAction();

                                    if (null != isOld && Boolean.valueOf(isOld))
                                    {
                                        action.setIsOldCommand(true);
                                        // The old format takes the plain "deviceId-itemId" ID.
                                        url = UrlManager.getInstance().getAccessSearch_DOOR(ip, port, deviceId + '-' + item.getId(), null,
                                                String.valueOf(timetracker.getCurrentTime()
                                                        - (timetracker.getCurrentTime() % 1000) - 1),
                                                "1002,1101,1102,1103,2000", "1");
                                    }
                                    else
                                    {
                                        action.setIsOldCommand(false);

                                        // The newer format prefixes the ID with "3-", e.g.
                                        // "3-5-2".
                                        url = UrlManager
                                                .getInstance()
                                                .getAccessSearch(
                                                        ip,
                                                        port,
                                                        "3-" + deviceId + '-' + item.getId(),
                                                        null,
                                                        String.valueOf(timetracker.getCurrentTime()
                                                                - (timetracker.getCurrentTime() % 1000) - 1),
                                                        "1101,1102,1103,1104,1105,1106,1107,1108,1200,1202,1203,1002,1004,1005,2000,4,5",
                                                        "1");
                                    }
                                    // the access action is started here, no near time request follows
                                    anrReplay = false;

                                    // Started below without locking the UI, like the door path.
                                    action.setParameter(url, account, password, this);
                                    // this.element is always an Item here, so the parent id is
                                    // what gets set.
                                    if (serverType == ServerType.CMS)
                                    {
                                        if (this.element.getStructType() == StructType.Item)
                                            action.setExtendedDeviceID(item.getParent().getId());
                                        else
                                            action.setExtendedDeviceID(this.element.getId());
                                    }
                                    xmlHandler.start(action);
                                }
                            }
                        }
                        else if (this.element.getStructType() == StructType.POS)
                        {
                            // POS elements leave anrReplay at its initial true, so this URL is
                            // sent as a near time action below.
                            if (displayMode == DisplayMode.Camera)
                            {
                                if (this.serverType == ServerType.CMS)
                                    url =
                                            UrlManager.getInstance().getPBGetNearTimeUrl(ip, port, ((POS) this.element)
                                                    .getLinkedDevices().get(0).nvr_deviceid, "Backward",
                                                    String.valueOf(timetracker.getCurrentTime()));
                                else
                                    url =
                                            UrlManager.getInstance().getPBGetNearTimeUrl(ip, port, ((POS) this.element)
                                                    .getLinkedDevices().get(0).id, "Backward",
                                                    String.valueOf(timetracker.getCurrentTime()));
                            }
                            else
                            {
                                // POS event search ends at the last millisecond before the current
                                // second; 12345 ms is sent as 11999.
                                url = UrlManager.getInstance().getNearPOSEventUrl(ip, port, deviceId, 
                                            "Backward", String.valueOf(timetracker.getCurrentTime() - (timetracker.getCurrentTime() % 1000) - 1) );
                            }
                        }
                        // GoogleMap elements never start a request here.
                        if (this.element.getStructType() != StructType.GoogleMap)
                        {
                            // Car park URLs need the car park reply parser, so they get their own
                            // action type.
                            if (parkReplay)
                            {
                                CarParkPlaybackAction action = new CarParkPlaybackAction();
                                action.setParameter(url, account, password, this);
                                uiLockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
                                xmlHandler.start(action);
                            }
                            else if (anrReplay)
                            {
                                // Near-time URLs from the device, linked-camera, DIO and POS
                                // branches are sent here.
                                if (this.element.getStructType() != StructType.GoogleMap)
                                {
                                    NearTimeAction action = new NearTimeAction();
                                    action.setParameter(url, account, password, this);
                                    uiLockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
                                    xmlHandler.start(action);
                                }
                            }
                        }
                    }
            }
            else if (v.getId() == R.id.next)
            {
                    // A click during a drag of the bar is dropped.
                    if (timetracker.isScrolling())
                        return;

                    // Set before the request so onFinished and the access retry treat the reply as
                    // a forward search.
                    mNextRcordMode = NextRcordMode.Next;

                    if (serverType == ServerType.Cam)
                    {
                        // Same camera search as the backward path, but with a Forward action and
                        // "1" where that path passes "0".
                        DeviceNearRecordingTimeForwardAction action = new DeviceNearRecordingTimeForwardAction();
                        long recordingTime = (timetracker.getCurrentTime() / 1000);
                        action.setParameter(
                                UrlManager.getInstance().getCamNearRecordingTimeUrl(ip, port,
                                        String.valueOf(recordingTime), "1", "RECORDING" + streamId), account, password,
                                this);
                        uiLockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
                        xmlHandler.start(action);
                    }
                    else if (serverType == ServerType.VideoServer)
                    {
                        DeviceNearRecordingTimeForwardAction action = new DeviceNearRecordingTimeForwardAction();
                        // Whole seconds again; 12999 ms gives 12.
                        long recordingTime = (timetracker.getCurrentTime() / 1000);
                        action.setParameter(UrlManager.getInstance().getVSNearRecordingTimeUrl(ip, port, channel,
                                String.valueOf(recordingTime), "1", "RECORDING" + streamId), account, password, this);
                        uiLockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
                        xmlHandler.start(action);
                    }
                    else if (serverType == ServerType.ERCServer || serverType == ServerType.Cloud)
                    {
                        DeviceNearRecordingTimeForwardAction action = new DeviceNearRecordingTimeForwardAction();
                        // Disables the action's lower-case setting, as in the backward path.
                        action.setToLowerCase(false);
                        long recordingTime = (timetracker.getCurrentTime() / 1000);
                        // With a channel the video server form is used, otherwise the camera form.
                        if (channel != null)
                            action.setParameter(UrlManager.getInstance().getVSNearRecordingTimeUrl(ip, port, channel,
                                    String.valueOf(recordingTime), "1", "RECORDING" + streamId), account, password, this);
                        else
                            action.setParameter(UrlManager.getInstance().getCamNearRecordingTimeUrl(ip, port,
                                    String.valueOf(recordingTime), "1", "RECORDING" + streamId), account, password, this);
                        uiLockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
                        xmlHandler.start(action);
                    }
                    else if (serverType == ServerType.ZNR)
                    {
                        // Upper bound of the forward search, read from the device search-track
                        // handler created with this view's context.
                        long time = DeviceSearchTrackHandler.getInstance(this.getContext()).getDeviceCurrentTime();
                        ZnrDeviceSearchTrackAction action = new ZnrDeviceSearchTrackAction();

                        action.setToLowerCase(false);

                        // Searches from the current bar second up to that device time.
                        action.setParameter(
                                UrlManager.getInstance().getZNRPlayBackEventUrl(ip, port, deviceId,
                                        timetracker.getCurrentTime() / 1000, time), account, password, this);
                        uiLockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
                        xmlHandler.start(action);
                    }
                    else
                    {
                        if (this.element.getStructType() == StructType.Device)
                        {
                            // Forward near-time search from the current bar time in milliseconds.
                            url = UrlManager.getInstance().getPBGetNearTimeUrl(ip, port, deviceId, "Forward",
                                    String.valueOf(timetracker.getCurrentTime()));
                        }
                        else if (this.element.getStructType() == StructType.ExtendedDevice)
                        {
                            ExtendedDevice extendedDevice = (ExtendedDevice) this.element;
                            // Camera mode searches the first linked camera, chosen by CMS or other
                            // product as in the backward path.
                            if (displayMode == DisplayMode.Camera)
                            {
                                if (serverType == ServerType.CMS)
                                {
                                    url =
                                            UrlManager.getInstance().getPBGetNearTimeUrl(ip, port, extendedDevice
                                                    .getLinkedDevices().get(0).nvr_deviceid, "Forward",
                                                    String.valueOf(timetracker.getCurrentTime()));
                                }
                                else
                                {
                                    url =
                                            UrlManager.getInstance().getPBGetNearTimeUrl(ip, port, extendedDevice
                                                    .getLinkedDevices().get(0).id, "Forward",
                                                    String.valueOf(timetracker.getCurrentTime()));
                                }
                                anrReplay = true;
                            }
                            else
                            {
                                // Outside camera mode the kind of extended device decides the
                                // search.
                                if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO)
                                {
                                    // Same asterisk-suffixed ID as the backward DIO search.
                                    url =
                                            UrlManager.getInstance().getNetworkDIOPBGetNearTimeUrl(ip, port,
                                                    deviceId + '*', "Forward",
                                                    String.valueOf(timetracker.getCurrentTime()));
                                    anrReplay = true;
                                }
                                else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Park)
                                {
                                    // Same "deviceId-itemId" list as the backward park search.
                                    String tempDeviceIds = "";
                                    for (int i = 0; i < extendedDevice.getItems().size(); i++)
                                    {
                                        if (i < extendedDevice.getItems().size() - 1)
                                            tempDeviceIds +=
                                            (deviceId + "-" + extendedDevice.getItems().get(i).getId() + ",");
                                        else
                                            tempDeviceIds += (deviceId + "-" + extendedDevice.getItems().get(i).getId());
                                    }
                                    // start time is the beginning of the next second
                                    url =
                                            UrlManager.getInstance().getCarParkSearch(
                                                    ip,
                                                    port,
                                                    deviceId + ',' + tempDeviceIds,
                                                    String.valueOf(timetracker.getCurrentTime()
                                                            - (timetracker.getCurrentTime() % 1000) + 1000),
                                                    null, "101,201,300,301,302,400,500", "1");
                                    // The forward search lists the park device itself ahead of its
                                    // items, e.g. "7,7-1,7-2", and starts at the next whole
                                    // second: 12345 ms gives 13000, and exactly 12000 also gives
                                    // 13000.
                                    anrReplay = true;
                                    parkReplay = true;
                                }
                                else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Door)
                                {
                                    // Old access commands take the IDs without the "3-" prefix
                                    String isOld = null;
                                    // ID list and per-ID prefix, built exactly as in the backward
                                    // door search.
                                    String deviceIds = "";
                                    String deviceIds_Pram = "";

                                    // Stored format key: the source id on CMS, the product type
                                    // name otherwise.
                                    if (serverType == ServerType.CMS)
                                    {
                                        isOld = DataManager.getInstance().getAccessCommandIsOld(extendedDevice.getSourceId());
                                    }
                                    else
                                    {
                                        isOld = DataManager.getInstance().getAccessCommandIsOld(serverType.toString());
                                    }

                                    // Only a stored "true" selects the old format without the "3-"
                                    // prefix.
                                    if (null != isOld && Boolean.valueOf(isOld))
                                    {
                                        deviceIds_Pram = "";
                                    }
                                    else
                                    {
                                        deviceIds_Pram = "3-";
                                    }

                                    for (int i = 0; i < extendedDevice.getItems().size(); i++)
                                    {
                                        if (i < extendedDevice.getItems().size() - 1)
                                            deviceIds += (deviceIds_Pram + (deviceId + "-" + extendedDevice.getItems().get(i).getId()) + ",");
                                        else
                                            deviceIds += (deviceIds_Pram + (deviceId + "-" + extendedDevice.getItems().get(i).getId()));
                                    }

                                    // The door id leads the list, e.g. "3-5,3-5-1,3-5-2".
                                    deviceIds = deviceIds_Pram + deviceId + "," + deviceIds;

                                    // Its old/new flag drives both the stored format on success
                                    // and the retry on failure.
                                    AccessPlaybackAction action = new AccessPlaybackAction();

                                    if (null != isOld && Boolean.valueOf(isOld))
                                    {
                                        action.setIsOldCommand(true);
                                        // Forward searches swap the bounds: the start is the next
                                        // whole second and the end is null, e.g. 12345 ms gives
                                        // 13000.
                                        url = UrlManager.getInstance().getAccessSearch_DOOR(ip, port, deviceIds,
                                                String.valueOf(timetracker.getCurrentTime() + 1000 - (timetracker.getCurrentTime() % 1000)),
                                                null,
                                                "1002,1101,1102,1103,2000", "1");
                                    }
                                    else
                                    {
                                        action.setIsOldCommand(false);

                                        // Newer format with the same forward start and the longer
                                        // event code list.
                                        url = UrlManager
                                                .getInstance()
                                                .getAccessSearch(ip, port, deviceIds,

                                                        String.valueOf(timetracker.getCurrentTime() + 1000
                                                                - (timetracker.getCurrentTime() % 1000)),
                                                        null,
                                                        "1101,1102,1103,1104,1105,1106,1107,1108,1200,1202,1203,1002,1004,1005,2000,4,5", "1");
                                    }
                                    // the access action is started here, no near time request follows
                                    anrReplay = false;

                                    // Started at the end of this branch without locking the UI.
                                    action.setParameter(url, account, password, this);
                                    if (serverType == ServerType.CMS)
                                    {
                                        if (this.element.getStructType() == StructType.Item)
                                            action.setExtendedDeviceID(((Item) this.element).getParent().getId());
                                        else
                                            action.setExtendedDeviceID(this.element.getId());
                                    }
                                    xmlHandler.start(action);
                                }
                            }
                        }
                        else if (this.element.getStructType() == StructType.Item)
                        {
                            // Forward search for a single Item, with the same cases as the
                            // backward path.
                            Item item = (Item) this.element;
                            if (displayMode == DisplayMode.Camera)
                            {
                                if (serverType == ServerType.CMS)
                                {
                                    url =
                                            UrlManager.getInstance().getPBGetNearTimeUrl(ip, port, item
                                                    .getLinkedDevices().get(0).nvr_deviceid, "Forward",
                                                    String.valueOf(timetracker.getCurrentTime()));
                                }
                                else
                                {
                                    url =
                                            UrlManager.getInstance().getPBGetNearTimeUrl(ip, port, item
                                                    .getLinkedDevices().get(0).id, "Forward",
                                                    String.valueOf(timetracker.getCurrentTime()));
                                }
                                anrReplay = true;
                            }
                            else
                            {
                                // DI and DO items search near-time events forward for
                                // "deviceId-itemId".
                                if (item.getItemType() == ItemType.DI || item.getItemType() == ItemType.DO)
                                {

                                    url =
                                            UrlManager.getInstance().getNetworkDIOPBGetNearTimeUrl(ip, port,
                                                    deviceId + '-' + item.getId(), "Forward",
                                                    String.valueOf(timetracker.getCurrentTime()));
                                    anrReplay = true;
                                }
                                else if (item.getItemType() == ItemType.Station)
                                {
                                    // A station searches its own car park events from the next
                                    // whole second.
                                    url =
                                            UrlManager.getInstance().getCarParkSearch(
                                                    ip,
                                                    port,
                                                    deviceId + '-' + item.getId(),
                                                    String.valueOf(timetracker.getCurrentTime()
                                                            - (timetracker.getCurrentTime() % 1000) + 1000),
                                                    null, "101,201,300,301,302,400,500", "1");
                                    anrReplay = true;
                                    parkReplay = true;
                                }
                                else if (item.getItemType() == ItemType.Reader)
                                {
                                    // Same stored-format lookup as above.
                                    String isOld = null;

                                    if (serverType == ServerType.CMS)
                                    {
                                        isOld = DataManager.getInstance().getAccessCommandIsOld(item.getSourceId());
                                    }
                                    else
                                    {
                                        isOld = DataManager.getInstance().getAccessCommandIsOld(serverType.toString());
                                    }

                                    AccessPlaybackAction action = new AccessPlaybackAction();

                                    if (null != isOld && Boolean.valueOf(isOld))
                                    {
                                        action.setIsOldCommand(true);
                                        // Old format: plain "deviceId-itemId" ID, starting at the
                                        // next whole second.
                                        url = UrlManager.getInstance().getAccessSearch_DOOR(ip, port, deviceId + '-' + item.getId(),
                                                String.valueOf(timetracker.getCurrentTime() + 1000 - (timetracker.getCurrentTime() % 1000)),
                                                null,
                                                "1002,1101,1102,1103,2000", "1");
                                    }
                                    else
                                    {
                                        action.setIsOldCommand(false);

                                        // Newer format: "3-"-prefixed ID with the longer event
                                        // code list.
                                        url = UrlManager
                                                .getInstance()
                                                .getAccessSearch(
                                                        ip,
                                                        port,
                                                        "3-" + deviceId + '-' + item.getId(),
                                                        String.valueOf(timetracker.getCurrentTime() + 1000
                                                                - (timetracker.getCurrentTime() % 1000)),
                                                        null,
                                                        "1101,1102,1103,1104,1105,1106,1107,1108,1200,1202,1203,1002,1004,1005,2000,4,5", "1");
                                    }
                                    // the access action is started here, no near time request follows
                                    anrReplay = false;

                                    // Handed to the handler below; this instance receives the
                                    // reply.
                                    action.setParameter(url, account, password, this);
                                    if (serverType == ServerType.CMS)
                                    {
                                        if (this.element.getStructType() == StructType.Item)
                                            action.setExtendedDeviceID(item.getParent().getId());
                                        else
                                            action.setExtendedDeviceID(this.element.getId());
                                    }
                                    xmlHandler.start(action);
                                }
                            }
                        }
                        else if (this.element.getStructType() == StructType.POS)
                        {
                            // POS elements in camera mode search the first linked camera forward.
                            if (displayMode == DisplayMode.Camera)
                            {
                                if (this.serverType == ServerType.CMS)
                                    url =
                                            UrlManager.getInstance().getPBGetNearTimeUrl(ip, port, ((POS) this.element)
                                                    .getLinkedDevices().get(0).nvr_deviceid, "Forward",
                                                    String.valueOf(timetracker.getCurrentTime()));
                                else
                                    url =
                                            UrlManager.getInstance().getPBGetNearTimeUrl(ip, port, ((POS) this.element)
                                                    .getLinkedDevices().get(0).id, "Forward",
                                                    String.valueOf(timetracker.getCurrentTime()));
                            }
                            else
                            {
                                // Forward POS event search from the next whole second; 12345 ms
                                // gives 13000.
                                url = UrlManager.getInstance().getNearPOSEventUrl(ip, port, deviceId,  "Forward",  
                                        String.valueOf(timetracker.getCurrentTime()+1000 - (timetracker.getCurrentTime() % 1000)) );
                            }
                        }
                        // Same dispatch as the backward path: car park action first, otherwise a
                        // near time action.
                        if (this.element.getStructType() != StructType.GoogleMap)
                        {
                            if (parkReplay)
                            {
                                CarParkPlaybackAction action = new CarParkPlaybackAction();
                                action.setParameter(url, account, password, this);
                                uiLockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
                                xmlHandler.start(action);
                            }
                            else if (anrReplay)
                            {
                                if (this.element.getStructType() != StructType.GoogleMap)
                                {
                                    NearTimeAction action = new NearTimeAction();
                                    action.setParameter(url, account, password, this);
                                    uiLockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
                                    xmlHandler.start(action);
                                }
                            }
                        }
                    }
            }
        }
    }

    /**
     * Exposes the Timetracker's listener so callers can push time changes into the bar.
     */
    public OnTimeChangedListener getTimeChangedListener()
    {
        return timetracker.getTimeChangedListener();
    }

    /**
     * The rate is stored even without a stream, so getPlayRate reports it; only the stream
     * receives the scale.
     */
    public void setPlayMode(String scale, String playRate)
    {
        this.playRate = playRate;
        if (playback != null)
            playback.setPlayMode(scale, playRate);
    }

    public String getPlayRate()
    {
        return playRate;
    }

    /**
     * Empties the Timetracker's stream queue.
     */
    public void clearStreamQueue()
    {
        timetracker.clearStreamQueue();
    }

    /**
     * Time of the current frame, as the Timetracker reports it; it can differ from getCurrentTime.
     */
    public long getCurrentFrameTime()
    {
        return timetracker.getCurrentFrameTime();
    }

    /**
     * Moves the bar through the Timetracker, passing true as its second argument.
     */
    public void setCurrentTime(long time)
    {
        timetracker.setCurrentTime(time, true);
    }

    /**
     * Receives every action's result. On success it reads the time found, moves the Timetracker
     * there unless the user is dragging it, and notifies httpGetListener. On failure of the newer
     * access command it sends the same search again in the old format; other failures are reported
     * as failed.
     */
    @Override
    public void onFinished(XmlType xmlType, boolean isSuccess, Object object)
    {
        // The success branches differ only in how the reply object is shaped and read.
        if (isSuccess)
        {
            // The car park reply is a map whose "eventList" holds ParkEvent entries.
            if (xmlType == XmlType.CarParkPlayback)
            {
                // The object must be a map with an "eventList" entry, because its size is read
                // below.
                HashMap<String, Object> params = (HashMap<String, Object>) object;
                ArrayList eventList = (ArrayList) params.get("eventList");
                if (params != null)
                {
                    // Only a reply with exactly one event moves the bar; an empty list or several
                    // events leave it where it is.
                    if (eventList.size() == 1)
                    {
                        // TimeInUTC is passed to setNearTime unchanged; a value of 0 is skipped.
                        long nearTime = ((ParkEvent) eventList.get(0)).TimeInUTC;
                        if (nearTime != 0)
                        {
                            if (!timetracker.isScrolling())
                                timetracker.setNearTime(nearTime);
                        }

                    }
                }
                // Called for every successful car park reply, whether or not the bar moved.
                httpGetListener.onFinished(String.valueOf(PlaybackAction.Playback_GoToPreviousNext), true);
            }
            else if (xmlType == XmlType.AccessPlayback)
            {
                // The access reply map carries the command format used and the events found.
                HashMap<String, Object> params = (HashMap<String, Object>) object;
                // Unboxed without a check, so the reply must always include "isOldCommand".
                boolean isOldCommand = (Boolean) params.get("isOldCommand");
                // Stored under the same key that onClick reads, so the next click builds its URL
                // in this format.
                if (serverType == ServerType.CMS)
                {
                    DataManager.getInstance().putAccessCommandIsOld(element.getSourceId(),String.valueOf(isOldCommand));
                }
                else
                {
                    DataManager.getInstance().putAccessCommandIsOld(serverType.toString(),String.valueOf(isOldCommand));
                }
                // AccessEvent entries; again only a single event with a non-zero time moves the
                // bar.
                ArrayList eventList = (ArrayList) params.get("eventList");
                if (params != null)
                {
                    if (eventList.size() == 1)
                    {
                        long nearTime = ((AccessEvent) eventList.get(0)).TimeInUTC;
                        if (nearTime != 0)
                        {
                            if (!timetracker.isScrolling())
                                timetracker.setNearTime(nearTime);
                        }

                    }
                }
                // Reported as a success for every successful access reply.
                httpGetListener.onFinished(String.valueOf(PlaybackAction.Playback_GoToPreviousNext), true);
            }
            else if (xmlType == XmlType.DeviceSearchTrack)
            {
                // Already true here, since this branch sits inside the success case.
                if (isSuccess)
                {
                    // Stays 0 when no next or previous time is found, and 0 is not applied.
                    long nearTime = 0;

                    HashMap<String, Object> hashMap = (HashMap<String, Object>) object;
                    ArrayList recordList = null;
                    int recordState = 0;

                    // recordList stays null when the reply has no "Recording" entry;
                    // ZnrSearchNextTime is given that null.
                    if (hashMap.containsKey("Recording") == true)
                    {
                        recordList = (ArrayList) hashMap.get("Recording");
                    }

                    // The handler may not exist yet; the recording state then stays 0.
                    DeviceSearchTrackHandler deviceSearchTrackHandler = DeviceSearchTrackHandler.getInstance();
                    if (deviceSearchTrackHandler != null)
                    {
                        // Recording state of the current bar second, e.g. 12345 ms is looked up as
                        // 12.
                        recordState =
                                deviceSearchTrackHandler.getRecordingState(timetracker.getCurrentTime() / 1000);
                    }

                    // The direction stored by the latest click decides whether the next or
                    // previous recording time is searched.
                    switch (mNextRcordMode)
                    {
                        case Next:
                            nearTime = new ZnrSearchNextTime().getNextTime(recordList, recordState);
                            break;
                        case Previous:
                            nearTime = new ZnrSearchNextTime().getPreviousTime(recordList, recordState);
                            break;
                    }

                    // A zero result means nothing was found, and the bar stays where it is.
                    if (nearTime != 0)
                    {
                        if (!timetracker.isScrolling())
                            timetracker.setNearTime(nearTime * 1000);
                    }

                    // Reported whether or not a time was found.
                    httpGetListener.onFinished(String.valueOf(PlaybackAction.Playback_GoToPreviousNext), true);
                }
            }
            else
            {
                // Near time and recording-time replies carry the time as a string; a non-numeric
                // string makes Long.valueOf throw NumberFormatException.
                long nearTime = Long.valueOf((String) object);
                // Applied only when a time was found and the user is not dragging the bar.
                if (nearTime != 0 && !timetracker.isScrolling())
                {
                    timetracker.setNearTime(nearTime);
                    // After a move, the listener is notified only for these element types and
                    // these three products; for a Device on any other product the listener is not
                    // called here.
                    if (element.getStructType() == StructType.ExtendedDevice
                            || element.getStructType() == StructType.Item
                            || element.getStructType() == StructType.POS
                            || DataManager.getInstance().getProductInfo().getProduct() == ServerType.Cam
                            || DataManager.getInstance().getProductInfo().getProduct() == ServerType.VideoServer
                            || DataManager.getInstance().getProductInfo().getProduct() == ServerType.ERCServer)
                    {
                        httpGetListener
                                .onFinished(String.valueOf(PlaybackAction.Playback_GoToPreviousNext), true);
                    }
                }
                else
                {
                    // With no time found or the bar being dragged, the step is still reported as
                    // finished.
                    httpGetListener.onFinished(String.valueOf(PlaybackAction.Playback_GoToPreviousNext), true);
                }
            }
        }
        else
        {
            // A failed access search holds the format it used in the object; null is treated as
            // the old format.
            if(xmlType == XmlType.AccessPlayback)
            {   
                // the new access command failed: retry once with the old command
                boolean isOldCommand=true;
                if(object!=null)
                {
                    isOldCommand=(Boolean)object;
                }
                
                
                // The old format has no fallback, so the failure is reported.
                if(isOldCommand)
                {
                    httpGetListener.onFinished(String.valueOf(PlaybackAction.Playback_GoToPreviousNext), false);
                }
                else
                {
                    // url stays empty unless the element is a Door extended device or a Reader
                    // item.
                    String url = "";
                    String ids = "";
                    
                    if (this.element.getStructType() == StructType.ExtendedDevice)
                    {
                        ExtendedDevice extendedDevice = (ExtendedDevice) this.element;
                        if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Door)
                        {
                            // Rebuilds the door ID list in the old format, without any "3-"
                            // prefix, e.g. "5-1,5-2".
                            for (int i = 0; i < extendedDevice.getItems().size(); i++)
                            {
                                if (i < extendedDevice.getItems().size() - 1)
                                    ids +=
                                    (deviceId + "-" + extendedDevice.getItems().get(i).getId() + ",");
                                else
                                    ids += (deviceId + "-" + extendedDevice.getItems().get(i).getId());
                            }
                           
                            // The door id leads the list: "5,5-1,5-2".
                            ids = deviceId + "," + ids;
                            // Uses the direction of the latest click: backward ends just before
                            // the current second, forward starts at the next whole second.
                            if(mNextRcordMode == NextRcordMode.Previous)
                            {
                                url = UrlManager.getInstance().getAccessSearch_DOOR(ip, port, ids, null,
                                        String.valueOf(timetracker.getCurrentTime() - (timetracker.getCurrentTime() % 1000) - 1),
                                        "1002,1101,1102,1103,2000", "1");
                            }
                            else if(mNextRcordMode == NextRcordMode.Next)
                            {
                                url = UrlManager.getInstance().getAccessSearch_DOOR(ip, port, ids, 
                                            String.valueOf(timetracker.getCurrentTime() + 1000 - (timetracker.getCurrentTime() % 1000)),
                                                 null, "1002,1101,1102,1103,2000", "1");
                            }

                        }
                    }
                    else if(this.element.getStructType() == StructType.Item)
                    {
                        Item item = (Item) this.element;
                        // A Reader item is searched by its plain "deviceId-itemId" ID.
                        if (item.getItemType() == ItemType.Reader)
                        {
                            // Backward: null start, end at the last millisecond before the current
                            // second.
                            if(mNextRcordMode == NextRcordMode.Previous)
                            {
                                url = UrlManager.getInstance().getAccessSearch_DOOR(ip, port, deviceId + '-' + item.getId(),
                                        null,String.valueOf(timetracker.getCurrentTime() - (timetracker.getCurrentTime() % 1000) - 1),
                                        "1002,1101,1102,1103,2000", "1");
                            }
                            else if(mNextRcordMode == NextRcordMode.Next)
                            {
                                // Forward: start at the next whole second, null end.
                                url = UrlManager.getInstance().getAccessSearch_DOOR(ip, port, deviceId + '-' + item.getId(),
                                          String.valueOf(timetracker.getCurrentTime() + 1000 - (timetracker.getCurrentTime() % 1000)),   
                                          null,"1002,1101,1102,1103,2000", "1");
                            }
                        }
                    }
                    
                    // Same action setup as in onClick, with the same CMS extended device id.
                    AccessPlaybackAction action = new AccessPlaybackAction();
                    action.setParameter(url, account, password, this);
                    if (serverType == ServerType.CMS)
                    {
                        if (this.element.getStructType() == StructType.Item)
                            action.setExtendedDeviceID(((Item) this.element).getParent().getId());
                        else
                            action.setExtendedDeviceID(this.element.getId());
                    }
                    // Marked as old, so if this request also fails the next call takes the failure
                    // branch above.
                    action.setIsOldCommand(true);
                    // The lock from the original click is not touched; only this retry runs.
                    xmlHandler.start(action);
                }
            }
            else
            {
                // Every other failed action is reported as a failed step.
                httpGetListener.onFinished(String.valueOf(PlaybackAction.Playback_GoToPreviousNext), false);
            }
        }
    }

    /**
     * Passes the filter flags to the Timetracker.
     */
    public void setEnableFilter(boolean[] setFilter)
    {
        timetracker.setEnableFilter(setFilter);
    }
}
