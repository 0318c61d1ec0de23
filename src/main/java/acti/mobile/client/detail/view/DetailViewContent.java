/*
 * Abstract Fragment base for the content pane of a camera detail screen. It holds the pane's view,
 * the toolbar and playback controls found in the hosting activity's window, and shared state such
 * as the PTZ handler, filter and playback parameters. Empty implementations of many listener
 * callbacks let subclasses override only the events they use. A content view must exist, from the
 * inflating constructor or from setContent, before initShow runs. initShow must also run while the
 * fragment is attached, because it reads the activity window. Subclasses supply the display
 * lifecycle through initView, startShow or resumeShow, pause and stop, plus closePopWindow and the
 * filter hooks.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.Filter;
import acti.data.struct.MobileMessageEvent;
import acti.data.struct.NetworkDIOEvent;
import acti.data.struct.PlaybackParameter;
import acti.tool.listener.CarParkListener;
import acti.tool.listener.ManualRecordListener;
import acti.tool.listener.MobileListener;
import acti.tool.listener.NetworkDIOEventListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDateTimeChangedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.tool.listener.OnSlideableToolBarChangedListener;
import acti.tool.listener.PlaybackUILockListener;
import acti.tool.listener.TransferStatusListener;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.PlaybackTool;
import acti.tool.view.SlideableToolBar;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.connection.Stream;
import com.zendeza.connection.Transfer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public abstract class DetailViewContent extends Fragment implements View.OnClickListener, OnConnectStatusChangeListener,
		OnActionItemClickListener, OnSlideableToolBarChangedListener, OnDateTimeChangedListener,
		NetworkDIOEventListener,ManualRecordListener,CarParkListener,TransferStatusListener,
		MobileListener,View.OnTouchListener {

	/**
	 * Where playback footage comes from; the value is handed on to Monitor.startPlayback.
	 */
	public enum PlaybackSource {
		Origin, Cloud
	}

	/**
	 * Identifies toolbar actions; it is the argument closePopWindow receives.
	 */
	public enum ButtonType {
		NavigationMenu, PTZ, PresetPoint, PresetTour, Snapshot, ManualRecording, DigitalOutput, StreamSwitcher, StartScroll, DateTimePicker, Filter, TimeTrackScale, LinledDevice, None, Bookmark, SearchEvent, Global_Menu, Audio_Talk, GoToCurrentTime, MapPreset, RouteDuration , Search
	}

	protected Context context;
	/**
	 * Root view of this pane; initShow looks up the title, the playback speed control and the
	 * pop-window backdrop inside it.
	 */
	protected View contentView;
	protected DetailView.Mode currentMode;
	protected Monitor monitor;
	protected View decorView;
	protected SlideableToolBar toolBar;
	protected int listIndex;
	protected String listIndexkey;
	protected TextView title;

	/**
	 * Toolbar buttons. initShow finds every one except playbackSpeed in the activity's decor view
	 * rather than in contentView, so they belong to the hosting window's layout.
	 */
	protected ImageView stream_switcher, timeTrackScale, dateTimePicker, snapshot, presentPoint, manualRecord, DO,
			ptz, digitalPtz, subItem, audioTalk, playbackSourceSwitch,goToCurrent,presetTour,playbackSpeed;
	protected View popWindowOutsidView;
	protected GlobalMenuList mGlobalMenuList;
	protected PlaybackParameter playbackParameter;
	protected PlaybackTool playbackTool;
	protected PTZHandler ptzHandler;
	protected Filter filter;

	// for callback
	protected OnHttpGetListener OnHttpGetListener;
	protected PlaybackUILockListener PlaybackUILockListener;

	protected MonitorFragment monitorF;

	/**
	 * Alternative to the inflating constructor for instances built with the no-argument
	 * constructor: it stores an already-inflated view instead of inflating one.
	 */
	public void setContent(Context context, int layoutid, View contentView) {
		this.context = context;
		this.contentView = contentView;
	}

	/**
	 * Inflates with a null parent, so the root's layout parameters are not applied and the view is
	 * not yet attached anywhere.
	 */
	public DetailViewContent(Context context, int layoutid) {
		this.context = context;
		contentView = LayoutInflater.from(context).inflate(layoutid, null);
	}

	/**
	 * Leaves context and contentView null, so setContent must be called before initShow or
	 * getContentView is relied on. Android also needs a public no-argument constructor to recreate
	 * fragments.
	 */
	public DetailViewContent() {

	}

	public void setGlobalMenuList(GlobalMenuList globalMenuList) {
		mGlobalMenuList = globalMenuList;
	}

	/**
	 * Binds the view fields. Throws NullPointerException if contentView is null or the fragment is
	 * not attached, because getActivity() then returns null.
	 */
	protected void initShow() {
		title = (TextView) contentView.findViewById(R.id.camera_title);
		playbackSpeed = (ImageView)contentView.findViewById(R.id.playback_speed);

		popWindowOutsidView = contentView.findViewById(R.id.pop_window_outside_view);

		decorView = getActivity().getWindow().getDecorView();
		toolBar = (SlideableToolBar) decorView.findViewById(R.id.scroller);
		playbackTool = (PlaybackTool) decorView.findViewById(R.id.playback_tool);
		timeTrackScale = (ImageView) decorView.findViewById(R.id.time_track_scale);
		snapshot = (ImageView) decorView.findViewById(R.id.snapshot);
		presentPoint = (ImageView) decorView.findViewById(R.id.present_point);
		manualRecord = (ImageView) decorView.findViewById(R.id.manual_record);
		DO = (ImageView) decorView.findViewById(R.id.Do);
		stream_switcher = (ImageView) decorView.findViewById(R.id.stream_switcher);
		ptz = (ImageView) decorView.findViewById(R.id.ptz);
		digitalPtz = (ImageView) decorView.findViewById(R.id.digital_ptz);

		dateTimePicker = (ImageView) decorView.findViewById(R.id.date_time_picker);
		subItem = (ImageView) decorView.findViewById(R.id.subitem);
		audioTalk = (ImageView) decorView.findViewById(R.id.audio_talk);
		playbackSourceSwitch = (ImageView) decorView.findViewById(R.id.playback_source_switch);
		goToCurrent = (ImageView) decorView.findViewById(R.id.to_current_time);
		presetTour= (ImageView) decorView.findViewById(R.id.preset_tour);
		
	}

	public View getContentView() {
		return contentView;
	}

	abstract public void setParameter(DetailView.ToolSettings settings, DetailView.Mode mode, String connectionType);

	abstract public void eventFilter();

	abstract public void timeTrackFilter();

	abstract public DetailView.ToolSettings getToolSettings();

	/**
	 * Delegates to the playback tool found by initShow, so initShow must have run first.
	 */
	public long getPlaybackCurrentTime() {
		return playbackTool.getCurrentTime();
	}

	public PTZHandler getPTZHandler() {
		return ptzHandler;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public Filter getFilter() {
		return filter;
	}

	public void setlistIndex(int listIndex) {
		this.listIndex = listIndex;
	}

	public int getlistIndex() {
		return this.listIndex;
	}

	public void setlistIndexkey(String listIndexkey) {
		this.listIndexkey = listIndexkey;
	}

	/**
	 * Returning false leaves the touch unconsumed, so the view's own onTouchEvent still receives
	 * it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Joins the two strings with a space and parses them as yyyy/MM/dd HH:mm:ss in the device's
	 * default time zone. If parsing fails, _time stays 0 and the playback tool is moved to epoch
	 * millisecond 0.
	 */
	public void onFinalDateTime(String date, String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		long _time = 0L;
		try {
			_time = sdf.parse(date + " " + time).getTime();
		} catch (ParseException e) {
		}
		playbackTool.setCurrentTime(_time);
	}

	public MonitorFragment getMonitorFragment() {
		return monitorF;
	}

	public void setOnHttpGetListener(OnHttpGetListener OnHttpGetListener) {
		this.OnHttpGetListener = OnHttpGetListener;
	}

	public void setPlaybackUILockListener(PlaybackUILockListener PlaybackUILockListener) {
		this.PlaybackUILockListener = PlaybackUILockListener;
	}

	/**
	 * From here on, the non-abstract callbacks are empty defaults: any event a subclass does not
	 * override is dropped.
	 */
	@Override
	public void onConnectStatusChange(ConnectStatus status) {

	}

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {

	}

	@Override
	public void onStartScroll() {

	}

	@Override
	public void onReceivedManualRecordStatus(boolean isManualRecord) {

	}

	public void bookmark() {
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onNetworkDIOEventReceived(ArrayList<NetworkDIOEvent> array) {
	}

	/**
	 * Two entry points for building the view: one from the mode alone, one also from the Element
	 * to show.
	 */
	abstract public void initView(DetailView.Mode mode);

	abstract public void initView(Element element, DetailView.Mode mode);

	abstract public void startShow(DetailView.Mode mode, long startTime);

	/**
	 * Like startShow, but the caller also hands over Stream and Transfer objects along with the
	 * start time.
	 */
	abstract public void resumeShow(DetailView.Mode mode, long startTime, Stream mainStream, Stream subStream,
			Transfer transfer);

	abstract public void stop(DetailView.Mode mode);

	abstract public void pause(DetailView.Mode mode);
	
	abstract public void closePopWindow(ButtonType buttonType);

	@Override
	public void onCarParkEventReceived(ArrayList<Event> array) {
		
	}

	@Override
	public void onTransferConnectionStatus(int connectionStatus) {
		
	}

	@Override
	public void onTransferConnect() {
		
	}

	@Override
	public void onTransferDisconnect() {
		
	}

	@Override
	public void onTransferFinished(int connectionStatus) {
		
	}
	
	@Override
	public void onMobileListenerEventReceived(ArrayList<MobileMessageEvent> array) {
		
	}
}
