/*
 * Shows a door's or a single reader's access-control events as a stack of fixed-height rows,
 * either live or in playback. The public lifecycle calls post message codes to MyHandler, which
 * builds rows sized to the visible frame, opens a MessageStream for live or an
 * AccessPlaybackStream for playback, and redraws the rows. Streams report back through
 * onAccessListenerEventReceived: live batches are added to liveEventList, which is trimmed to the
 * row count, while each playback batch replaces playbackEventList. viewHolderList also serves as
 * the lock shared by stream callbacks and the handler for the rows, the event lists and the
 * filters. initView must run before any other call because it creates the handler and the holder
 * list.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.AccessEvent;
import acti.data.struct.AccessPlaybackStramParameter;
import acti.data.struct.DataManager;
import acti.data.struct.Door;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.ListenerGroup;
import acti.data.struct.MessageParameter;
import acti.data.struct.ProductInfo;
import acti.data.struct.Reader;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.tool.listener.AccessListener;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendeza.connection.AccessPlaybackStream;
import com.zendeza.connection.IPlayback;
import com.zendeza.connection.MessageStream;
import com.zendeza.connection.Stream;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class AccessListModeMonitor extends MonitorFragment implements AccessListener{
	/**
	 * Row holders in screen order, index 0 at the top; the renderers put the newest event in the
	 * last index and fill upward.
	 */
	private ArrayList<ViewHolder> viewHolderList;
	private LinearLayout EventFrame;
	private TextView FrameTimeText;
	
	private MyHandler mMyHandler;
	
	/**
	 * Per-code switches read by showSelectEvent; the index order is set there and does not follow
	 * code order.
	 */
	private boolean[] eventFilter;
	/**
	 * Last live batch received from the stream; it is kept only for the checks in
	 * onAccessListenerEventReceived.
	 */
	private ArrayList<Event> eventList;
	private ArrayList<Event> liveEventList;
	/**
	 * Null whenever no playback data is held; setFilter and stopPlayback rely on null meaning
	 * there is nothing to redraw.
	 */
	private ArrayList<Event> playbackEventList;
	/**
	 * Playback position in epoch milliseconds, written by OnCurrentTimeChanged and shown by
	 * Update_Event_Time.
	 */
	private long eventTime;
	
	/**
	 * Message codes for MyHandler; removeMessage clears every code except Update_Event_Time and
	 * PROGRESS_INVISIBLE.
	 */
	private final int Update_Access_list = 0;
	private final int PROGRESS_VISIBLE = 1;
	private final int Start_Playback = 2;
	private final int Update_Playback = 3;
	private final int Update_Event_Time = 4;
	private final int PLAYBACK_STATUS_INVISIBLE = 5;
	private final int Resume_Playback = 6;
	private final int Start_Live = 7;
	private final int Resume_Live = 8;
	private final int PROGRESS_INVISIBLE = 9;
	
	/**
	 * Row height in pixels after the frame's leftover space is spread across the rows.
	 */
	private int eventItemHeight;
	
	/**
	 * Number of rows that fit in the current frame; it also caps how many live events are kept.
	 */
	private int totalEvent;
	
	/**
	 * door is set for both element types; item stays null when the whole door is shown and holds
	 * the reader otherwise.
	 */
	private Door door;
	private Item item;
	private ArrayList<Item> items;
	
	/**
	 * Keyed by reader id; a false value hides that reader's events in showSelectEvent.
	 */
	private HashMap<String,Boolean> itemsFilter;
	private LinearLayout AccessFrame,PlaybackFrame;
	
	public AccessListModeMonitor(View rootView) {
		super(rootView);
		AccessFrame = (LinearLayout) rootView.findViewById(R.id.access_live_frame);
		EventFrame = (LinearLayout) rootView.findViewById(R.id.playback_event_frame);
		PlaybackFrame = (LinearLayout) rootView.findViewById(R.id.playback_frame);
		FrameTimeText = (TextView) rootView.findViewById(R.id.frame_time);
	}
	/**
	 * An ExtendedDevice element shows the whole door; an Item element is treated as a Reader whose
	 * parent is the door. Without the Live or Playback permission for the chosen mode, the lock
	 * view replaces the progress bar and neither list frame is switched on.
	 */
	public void initView(Element element,PTZHandler ptzHandler,boolean isPlayback){
		mMyHandler = new MyHandler();
		viewHolderList = new ArrayList<ViewHolder>();
		if(element.getStructType() == Element.StructType.ExtendedDevice){
			this.door =  (Door) element;
			items = this.door.getItems();
			this.item = null;
		}else if(element.getStructType() == Element.StructType.Item){
			this.item =  (Item) element;
			this.door = (Door) item.getParent();
			Reader reader =  (Reader) this.item;
		}

		// frameTime is reset so no earlier position carries into this session.
		frameTime = 0;
		this.isPlayback = isPlayback;
		playbackStatus.setVisibility(View.GONE);
		progressBarFrame.setVisibility(View.VISIBLE);
		lockView.setVisibility(View.GONE);
		if(this.isPlayback == false){
			if(door.getExtendedDevicePermission().Live){			
				PlaybackFrame.setVisibility(View.GONE);
				AccessFrame.setVisibility(View.VISIBLE);
			}else{
				progressBarFrame.setVisibility(View.GONE);
				lockView.setVisibility(View.VISIBLE);
			}
		}else{
			if(door.getExtendedDevicePermission().Playback){
				PlaybackFrame.setVisibility(View.VISIBLE);
				PlaybackFrame.setOnClickListener(this);
				AccessFrame.setVisibility(View.GONE);
			}else{
				progressBarFrame.setVisibility(View.GONE);
				lockView.setVisibility(View.VISIBLE);
			}
		}
		
		// A fresh live list means reopening the view starts with no old events.
		this.liveEventList = new ArrayList<Event>();
	}
	/**
	 * Reuses an existing live stream; Resume_Live rebuilds the rows and reattaches this monitor's
	 * listeners to it.
	 */
	public void resumeShow(String uuid,Stream stream){
		this.stream = stream;
		sendMessage(Resume_Live,0);
	}
	/**
	 * With an existing stream, the rows are rebuilt and listeners are reattached, and the play
	 * icon is shown if that stream is paused. With no stream, Start_Playback opens a new one at
	 * playbackTool's current time.
	 */
	public void resumePlayback(long time, Stream stream, String uuid) {
		playbackTool.start(time, uuid);
		this.stream = stream;
		if (stream != null) {
			sendMessage(Resume_Playback, 0);
			if (!((IPlayback) this.stream).isPlay()) {
				onPlaybackStatusChanged(false);
			}
		} else {
			sendMessage(Start_Playback, 0);
		}
		// Pushes the resume position into the time label straight away instead of waiting for the
		// stream's first report.
		OnCurrentTimeChanged(time);
		progressBarFrame.setVisibility(View.GONE);
	}
	@Override
	public void startShow(String uuid) {
		sendMessage(Start_Live,0);
		SitesListData sites = DataManager.getInstance().getSitesListData();
		MessageParameter messageParameter = new MessageParameter();
		if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
			Source source = DataManager.getInstance().getSource(door.getSourceId());
			messageParameter.userId = source.getAccount();
			messageParameter.password = source.getPassword();
			messageParameter.ip = source.getIP();
			messageParameter.port = source.getHTTPPort();
			messageParameter.deviceId = door.getDeviceId();
		}else{
			messageParameter.userId = sites.LoginAccount;
			messageParameter.password = sites.LoginPassword;
			messageParameter.ip = sites.LoginHost;
			messageParameter.port = sites.LoginPort;
			messageParameter.deviceId = door.getId();
		}
		messageParameter.connectTimeOut = sites.TimeoutValue;
		messageParameter.ConnectStatusChangeListener = ConnectStatusChangeListener;
		messageParameter.AccessListener = this;
		stream = new MessageStream(messageParameter);
		stream.start();
	}
	/**
	 * The playback stream is created later by Start_Playback, which reads the start time back from
	 * playbackTool; playbackSource is not used here.
	 */
	public void startPlayback(long time, String uuid, DetailViewContent.PlaybackSource playbackSource) {
		playbackTool.start(time, uuid);
		onPlaybackStatusChanged(false);
		sendMessage(Start_Playback,0);
	}
	public void stop(){
		// Pending handler work is dropped first so a queued redraw or stream start cannot run
		// after the stream stops. The progress bar stays up until new data hides it.
		removeMessage();
		if(stream!=null)
			stream.stop();
		progressBarFrame.setVisibility(View.VISIBLE);
	}
	public void stopPlayback(){
		removeMessage();
		stop();
		playbackTool.stop();
		// Clearing the list under the shared lock keeps setFilter from queueing Update_Playback
		// after the stop.
		synchronized(viewHolderList){
			playbackEventList = null;
		}
		
	}
	public void pause(){
		// Same order as stop, but the stream is paused so resumeShow or resumePlayback can pick it
		// up again.
		removeMessage();
		if(stream!=null)
			stream.pause();
		progressBarFrame.setVisibility(View.VISIBLE);
	}
	public void pausePlayback(){
		removeMessage();
		pause();
		playbackTool.stop();
	}

	/**
	 * A delay of 0 posts the message at once; any other value posts it after that many
	 * milliseconds.
	 */
	private void sendMessage(int what,long delayMillis){
		Message msg = new Message();
		msg.what = what;
		if(delayMillis == 0)
			mMyHandler.sendMessage(msg);
		else
			mMyHandler.sendMessageDelayed(msg, delayMillis);
	}
	private void removeMessage(){
		mMyHandler.removeMessages(Update_Access_list);
		mMyHandler.removeMessages(PROGRESS_VISIBLE);
		mMyHandler.removeMessages(Start_Playback);
		mMyHandler.removeMessages(Update_Playback);
		mMyHandler.removeMessages(PLAYBACK_STATUS_INVISIBLE);
		mMyHandler.removeMessages(Resume_Playback);
		mMyHandler.removeMessages(Start_Live);
		mMyHandler.removeMessages(Resume_Live);
	}
	public void setFilter(boolean[] eventFilter,HashMap<String,Boolean> itemFilter){
		// Filters are swapped under the lock so a redraw never sees a half-updated pair. Only
		// playback is redrawn right away; live filters apply to batches that arrive later.
		synchronized(viewHolderList){
			this.eventFilter = eventFilter;
			this.itemsFilter = itemFilter;
			if(playbackEventList!=null)
				sendMessage(Update_Playback,0);
		}
	}

	/**
	 * Handler() with no argument binds to the looper of the thread that creates it, which is the
	 * thread that runs initView, so all row and view changes happen there.
	 */
	public class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case Update_Access_list://live list start
				synchronized (viewHolderList) {
					// msg.obj is the batch passed to obtainMessage in
					// onAccessListenerEventReceived.
					ArrayList<Event> eventList = (ArrayList<Event>) msg.obj;
					if ((eventList != null) && (eventList.size() > 0)) {
						AccessEvent accessData = ((AccessEvent) eventList.get(0));
						// The filter is checked on the batch's first event only, and the whole
						// batch is kept or dropped on that result.
						if (showSelectEvent(accessData)) {
							liveEventList.addAll(eventList);
							// Example: with totalEvent 5 and 7 stored events, fixLength is 2 and
							// the two oldest are removed, leaving 5.
							if (liveEventList.size() > totalEvent) {
								int fixLength = liveEventList.size() - totalEvent;
								// drop the oldest entries so that only totalEvent remain
								for (int i = 0; i < fixLength; i++) {
									liveEventList.remove(0);
								}
							}
							// Rows fill from the bottom up: the newest event goes to row
							// totalEvent-1. Example: with 3 events and 5 rows, rows 4, 3 and 2 get
							// events 2, 1 and 0, then value drops below 0 and rows 1 and 0 keep
							// what they showed before.
							int value = liveEventList.size()-1;
							for (int i = 0; i < totalEvent; i++) {
								AccessEvent data = ((AccessEvent) liveEventList.get(value));
								ViewHolder viewHolder = viewHolderList.get(totalEvent - 1 - i);
								if (data.deviceId != null) {
									viewHolder.eventText.setVisibility(View.VISIBLE);
									viewHolder.eventText2.setVisibility(View.VISIBLE);
									String time = "";
									// For a whole door, the first line gets the matching reader's
									// name; for a single reader it gets the localized text for the
									// event code.
									if (item == null) {
										Reader reader = null;
										if ((data.site != null) || (data.itemId != null)) {
											// Readers are tried in list order, and each one is
											// checked for a matching id, then site and interface,
											// then interface alone when the reader has no site,
											// then site alone when it has no interface. The first
											// reader that passes any test is used.
											ArrayList<Item> items = door.getItems();
											for (int j = 0; j < items.size(); j++) {
												if ((((Reader) items.get(j)).getId() != null) && (data.itemId != null) && (((Reader) items.get(j)).getId().equals(data.itemId))) {
													reader = (Reader) items.get(j);
													break;
												}
												if ((((Reader) items.get(j)).getSite() != null)
														&& (((Reader) items.get(j)).getSite().equals(data.site)) && (((Reader) items.get(j)).getInterface() != null)
														&& (((Reader) items.get(j)).getInterface().equals(data.access_interface))) {
													reader = (Reader) items.get(j);
													break;
												}
												if ((((Reader) items.get(j)).getSite() == null) && (((Reader) items.get(j)).getInterface() != null)
														&& (((Reader) items.get(j)).getInterface().equals(data.access_interface))) {
													reader = (Reader) items.get(j);
													break;
												}
												if ((((Reader) items.get(j)).getSite() != null) && (((Reader) items.get(j)).getSite().equals(data.site))
														&& (((Reader) items.get(j)).getInterface() == null)) {
													reader = (Reader) items.get(j);
													break;
												}
											}
										}
										if (reader != null) {
											time = data.Time + " " + reader.getName();
										} else {
											time = data.Time;
										}
									} else {
										if (data.code != null) {
											data.setEventString(data.code);
											time = data.Time + " " + context.getResources().getString(data.EventString);
										} else {
											time = data.Time;
										}
									}
									// Codes 1004 and 1005 also name the interface that raised
									// them.
									if (("1004".equals(data.code)) || ("1005".equals(data.code))) {
										time = time + " Interface " + data.access_interface;
									}
									viewHolder.eventText.setText(time);
									// Second line, for example memberNum "12", memberName "N" and
									// card "998" gives "12 N / 998"; a card number alone gives " /
									// 998"; no fields at all leaves the text null.
									String eventNum = null;
									if (data.memberNum != null) {
										eventNum = data.memberNum;
									}
									if (data.memberName != null) {
										if (data.memberNum != null) {
											eventNum = eventNum + " " + data.memberName;
										} else {
											eventNum = data.memberName;
										}
									}
									if (data.CardNumber != null) {
										if (eventNum != null) {
											eventNum = eventNum + " / " + data.CardNumber;
										} else {
											eventNum = " / " + data.CardNumber;
										}
									}
									viewHolder.eventText2.setText(eventNum);
									viewHolder.eventIcon.setVisibility(View.VISIBLE);
									// A null or unknown code gives resource 0, so setImageResource
									// shows no image.
									int iconID = (data.code != null) ? eventIconID(data.code) : 0;
									viewHolder.eventIcon.setImageResource(iconID);
									// These codes get the warning background; every other row,
									// including blank ones, gets the plain background.
									if (("1003".equals(data.code)) || ("5".equals(data.code)) || ("1005".equals(data.code)) || ("1102".equals(data.code))
											|| ("1103".equals(data.code)) || ("1104".equals(data.code))) {
										viewHolder.eventView
												.setBackgroundResource(R.drawable.networkdio_playback_list_warning_bg_2x);
									} else {
										viewHolder.eventView.setBackgroundResource(R.drawable.networkdio_playback_list_bg_2x);
									}
								} else {
									// An event without a deviceId blanks the row instead of
									// showing partial text.
									viewHolder.eventIcon.setVisibility(View.INVISIBLE);
									viewHolder.eventText.setVisibility(View.INVISIBLE);
									viewHolder.eventText2.setVisibility(View.INVISIBLE);
									viewHolder.eventView.setBackgroundResource(R.drawable.networkdio_playback_list_bg_2x);
								}
								value--;
								if (value < 0) {
									break;
								}
							}
						}
					}
				}
				// The progress bar is hidden after every live update, even when the batch was
				// empty or filtered out.
				progressBarFrame.setVisibility(View.GONE);
				break;// live list end
			case PROGRESS_VISIBLE:
				progressBarFrame.setVisibility(View.VISIBLE);
				break;
			case Start_Playback://playback list start
				// Rows are rebuilt on each start because the frame height may differ. Example: a
				// 500 px frame with 132 px rows gives totalEvent 3, and the 104 px left over adds
				// 34 px to each row, giving 166.
				EventFrame.removeAllViews();
				viewHolderList.clear();
				int eventHeight = JUtil.dip2px(context, 44.0F);
				totalEvent = EventFrame.getHeight() / eventHeight;
				eventItemHeight = eventHeight + (EventFrame.getHeight() % eventHeight) / totalEvent;
				// count is how many rows of eventItemHeight fit along the longer screen side, for
				// example 1920 / 166 = 11. It is sent to the stream as its event count instead of
				// the visible row count.
				WindowManager wm = (WindowManager) context.getSystemService("window");
				int height = wm.getDefaultDisplay().getHeight();
				int width = wm.getDefaultDisplay().getWidth();
				int max = height > width ? height : width;
				int count = max / eventItemHeight;
				for (int i = 0; i < totalEvent; i++) {
					View view = LayoutInflater.from(context).inflate(R.layout.extenddevice_list_item, null);
					view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, eventItemHeight));
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.eventIcon = (ImageView) view.findViewById(R.id.event_icon);
					viewHolder.eventText = (TextView) view.findViewById(R.id.event_text);
					viewHolder.eventText2 = (TextView) view.findViewById(R.id.event_text2);
					viewHolder.eventView = view;
					viewHolderList.add(viewHolder);
					EventFrame.addView(view, i);
				}
				SitesListData sites = DataManager.getInstance().getSitesListData();
				String deviceID;
				if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
					deviceID = door.getDeviceId();
				}else{
					deviceID = door.getId();
				}
				String identify;
				String identify_OldCommand;
				// For a door with readers A and B and device id D, identify becomes
				// "3-D,3-D-A,3-D-B" and identify_OldCommand becomes "D,D-A,D-B" once the trailing
				// comma is cut; for a single reader R they are "3-D-R" and "D-R".
				if (item == null) {
					ArrayList<Item> items = door.getItems();
					identify = "3-" + deviceID + ",";
					identify_OldCommand = deviceID + ",";
					for (int i = 0; i < items.size(); i++) {
						identify = identify + "3-" + deviceID + "-" + items.get(i).getId() + ",";
						identify_OldCommand = identify_OldCommand + deviceID + "-" + items.get(i).getId() + ",";
					}
					if (identify.endsWith(",")) {
						identify = (String) identify.subSequence(0, identify.length() - 1);
					}
					if (identify_OldCommand.endsWith(",")) {
						identify_OldCommand = (String) identify_OldCommand.subSequence(0, identify_OldCommand.length() - 1);
					}
				} else {
					identify = "3-" + deviceID + "-" + item.getId();
					identify_OldCommand = deviceID + "-" + item.getId();
				}
				// The CMS branch takes credentials from the door's Source and also tells the
				// stream the door's own id; otherwise the site login is used.
				if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
					Source source = DataManager.getInstance().getSource(door.getSourceId());
					AccessPlaybackStramParameter stramParameter = new AccessPlaybackStramParameter();
					stramParameter.userId = source.getAccount();
					stramParameter.password = source.getPassword();
					stramParameter.ip = source.getIP();
					stramParameter.port = source.getHTTPPort();
					stramParameter.connectTimeOut = sites.TimeoutValue;
					stramParameter.identify = identify;
					stramParameter.identify_OldCommand = identify_OldCommand;
					stramParameter.totalEvent = count;
					stramParameter.currentTime = playbackTool.getCurrentTime();
					stramParameter.ConnectStatusChangeListener =ConnectStatusChangeListener;
					stramParameter.TimeChangedListener = playbackTool.getTimeChangedListener();
					stramParameter.AccessListener = AccessListModeMonitor.this;
					stream = new AccessPlaybackStream(stramParameter);
					((AccessPlaybackStream) stream).setExtendedDeviceID(door.getId());
				}else{
					AccessPlaybackStramParameter stramParameter = new AccessPlaybackStramParameter();
					stramParameter.userId = sites.LoginAccount;
					stramParameter.password = sites.LoginPassword;
					stramParameter.ip = sites.LoginHost;
					stramParameter.port = sites.LoginPort;
					stramParameter.connectTimeOut = sites.TimeoutValue;
					stramParameter.identify = identify;
					stramParameter.identify_OldCommand = identify_OldCommand;
					stramParameter.totalEvent = count;
					stramParameter.currentTime = playbackTool.getCurrentTime();
					stramParameter.ConnectStatusChangeListener =ConnectStatusChangeListener;
					stramParameter.TimeChangedListener = playbackTool.getTimeChangedListener();
					stramParameter.AccessListener = AccessListModeMonitor.this;
					stream = new AccessPlaybackStream(stramParameter);
				}
				// playbackTool is handed the stream before the stream starts, so its controls act
				// on this stream.
				playbackTool.setPlaybackStream((IPlayback) stream);
				stream.start();
				break;//playback list end
			case Update_Playback:
				// Redraws the whole stored playback snapshot. Unlike the live case, the filter is
				// applied to each event here, and a filtered event leaves a blank row.
				synchronized (viewHolderList) {
					int value = playbackEventList.size() - 1;
					if (value != -1)
						for (int i = 0; i < totalEvent; i++) {
							AccessEvent data = (AccessEvent) playbackEventList.get(value);
							ViewHolder viewHolder = viewHolderList.get(totalEvent - 1 - i);
							if ((data.deviceId != null) && (showSelectEvent(data))) {
								viewHolder.eventText.setVisibility(View.VISIBLE);
								viewHolder.eventText2.setVisibility(View.VISIBLE);
								String time;
								if (item == null) {
									Reader reader = null;
									// An event with no item id and an empty or null site shows
									// only its time, without a reader lookup.
									if ((data.itemId == null) && ((data.site == null) || (data.site.equals("")))) {
										time = data.Time;
									} else {
										if ((data.site != null) || (data.itemId != null)) {
											// Readers come from DataManager's extended device
											// config for this door, not from door.getItems() as in
											// the live case.
											ArrayList<Item> items = DataManager.getInstance().getExtendedDeviceConfig()
													.get(door.getId()).getItems();
											for (int j = 0; j < items.size(); j++) {
												if ((((Reader) items.get(j)).getId() != null) && (data.itemId != null) && (((Reader) items.get(j)).getId().equals(data.itemId))) {
													reader = (Reader) items.get(j);
													break;
												}
												if ((((Reader) items.get(j)).getSite() != null)
														&& (((Reader) items.get(j)).getSite().equals(data.site)) && (((Reader) items.get(j)).getInterface() != null)
														&& (((Reader) items.get(j)).getInterface().equals(data.access_interface))) {
													reader = (Reader) items.get(j);
													break;
												}
												if ((((Reader) items.get(j)).getSite() == null) && (((Reader) items.get(j)).getInterface() != null)
														&& (((Reader) items.get(j)).getInterface().equals(data.access_interface))) {
													reader = (Reader) items.get(j);
													break;
												}
												if ((((Reader) items.get(j)).getSite() != null) && (((Reader) items.get(j)).getSite().equals(data.site))
														&& (((Reader) items.get(j)).getInterface() == null)) {
													reader = (Reader) items.get(j);
													break;
												}
											}
										}
										if (reader != null) {
											time = data.Time + " " + reader.getName();
										} else {
											time = data.Time;
										}
									}
								} else {
									if (data.code != null) {
										data.setEventString(data.code);
										time = data.Time + " " + context.getResources().getString(data.EventString);
									} else {
										time = data.Time;
									}
								}
								if (("1004".equals(data.code)) || ("1005".equals(data.code))) {
									time = time + " Interface " + data.access_interface;
								}
								viewHolder.eventText.setText(time);
								String eventNum = null;
								if (data.memberNum != null) {
									eventNum = data.memberNum;
								}
								if (data.memberName != null) {
									if (eventNum != null) {
										eventNum = eventNum + " " + data.memberName;
									} else {
										eventNum = data.memberName;
									}
								}
								if (data.CardNumber != null) {
									if (eventNum != null) {
										eventNum = eventNum + " / " + data.CardNumber;
									} else {
										eventNum = " / " + data.CardNumber;
									}
								}
								viewHolder.eventText2.setText(eventNum);
								viewHolder.eventIcon.setVisibility(View.VISIBLE);
								int iconID = (data.code != null) ? eventIconID(data.code) : 0;
								viewHolder.eventIcon.setImageResource(iconID);
								if (("1003".equals(data.code)) || ("5".equals(data.code)) || ("1005".equals(data.code)) || ("1102".equals(data.code))
										|| ("1103".equals(data.code)) || ("1104".equals(data.code))) {
									viewHolder.eventView
											.setBackgroundResource(R.drawable.networkdio_playback_list_warning_bg_2x);
								} else {
									viewHolder.eventView.setBackgroundResource(R.drawable.networkdio_playback_list_bg_2x);
								}
							} else {
								viewHolder.eventIcon.setVisibility(View.INVISIBLE);
								viewHolder.eventText.setVisibility(View.INVISIBLE); 
								viewHolder.eventText2.setVisibility(View.INVISIBLE);
								viewHolder.eventView.setBackgroundResource(R.drawable.networkdio_playback_list_bg_2x);
							}
							value--;
						}
				}
				progressBarFrame.setVisibility(View.GONE);
				break;
			case Update_Event_Time:
				// Example output: "2024-01-02 03:04:05 678", using the device's default time zone.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
				FrameTimeText.setText(df.format(eventTime));
				break;
			case PLAYBACK_STATUS_INVISIBLE:
				playbackStatus.setVisibility(View.GONE);
				break;
			case Resume_Playback:
				// Rebuilds the rows like Start_Playback but keeps the existing stream; resume
				// hands it this monitor's time, connection and access listeners.
				EventFrame.removeAllViews();
				viewHolderList.clear();
				int rowHeight = JUtil.dip2px(context, 44.0F);
				totalEvent = EventFrame.getHeight() / rowHeight;
				eventItemHeight = rowHeight + (EventFrame.getHeight() % rowHeight) / totalEvent;
				for (int i = 0; i < totalEvent; i++) {
					View view = LayoutInflater.from(context).inflate(R.layout.extenddevice_list_item, null);
					view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, eventItemHeight));
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.eventIcon = (ImageView) view.findViewById(R.id.event_icon);
					viewHolder.eventText = (TextView) view.findViewById(R.id.event_text);
					viewHolder.eventText2 = (TextView) view.findViewById(R.id.event_text2);
					viewHolder.eventView = view;
					viewHolderList.add(viewHolder);
					EventFrame.addView(view, i);
				}
				playbackTool.setPlaybackStream((IPlayback) stream);
				ListenerGroup listenerGroup = new ListenerGroup();
				listenerGroup.TimeChangedListener = playbackTool.getTimeChangedListener();
				listenerGroup.ConnectStatusChangeListener = ConnectStatusChangeListener;
				listenerGroup.AccessListener = AccessListModeMonitor.this;
				stream.resume(listenerGroup);
				break;
			case Start_Live:
				// Only builds the rows; startShow creates and starts the live stream itself.
				AccessFrame.removeAllViews();
				viewHolderList.clear();
				int totalHeight = JUtil.dip2px(context, 44.0F);
				totalEvent = AccessFrame.getHeight() / totalHeight;
				eventItemHeight = totalHeight + (AccessFrame.getHeight() % totalHeight) / totalEvent;
				for (int k = 0; k < totalEvent; k++) {
					View view = LayoutInflater.from(context).inflate(R.layout.extenddevice_list_item, null);
					view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, eventItemHeight));
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.eventIcon = (ImageView) view.findViewById(R.id.event_icon);
					viewHolder.eventText = (TextView) view.findViewById(R.id.event_text);
					viewHolder.eventText2 = (TextView) view.findViewById(R.id.event_text2);
					viewHolder.eventView = view;
					viewHolderList.add(viewHolder);
					AccessFrame.addView(view, k);
				}				
				break;
			case Resume_Live:
				// Rebuilds the rows and reattaches the existing live stream; live has no time
				// listener to pass.
				AccessFrame.removeAllViews();
				viewHolderList.clear();
				int itemHeight = JUtil.dip2px(context, 44.0F);
				totalEvent = AccessFrame.getHeight() / itemHeight;
				eventItemHeight = itemHeight + (AccessFrame.getHeight() % itemHeight) / totalEvent;
				for (int j = 0; j < totalEvent; j++) {
					View view = LayoutInflater.from(context).inflate(R.layout.extenddevice_list_item, null);
					view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, eventItemHeight));
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.eventIcon = (ImageView) view.findViewById(R.id.event_icon);
					viewHolder.eventText = (TextView) view.findViewById(R.id.event_text);
					viewHolder.eventText2 = (TextView) view.findViewById(R.id.event_text2);
					viewHolder.eventView = view;
					viewHolderList.add(viewHolder);
					AccessFrame.addView(view, j);
				}
				ListenerGroup soloListener = new ListenerGroup();
				soloListener.ConnectStatusChangeListener =ConnectStatusChangeListener;
				soloListener.AccessListener = AccessListModeMonitor.this;
				stream.resume(soloListener);				
				break;
			case PROGRESS_INVISIBLE:
				progressBarFrame.setVisibility(View.GONE);
				break;			
			}
		}

	}

	/**
	 * References to one inflated row so redraws skip findViewById.
	 */
	private class ViewHolder {
		public ImageView eventIcon;
		public TextView eventText;
		public TextView eventText2;
		public View eventView;
	}
	/**
	 * Maps an event code to its icon drawable. Codes 1004 and 4 share one icon, as do 1005 and 5,
	 * and any code not listed returns 0.
	 */
	private int eventIconID(String eventcode) {
		int iconID = 0;
		if (eventcode.equals("1101")) {
			iconID = R.drawable.access_allow_2x;
		} else {
			if ((eventcode.equals("1102")) || (eventcode.equals("1103"))) {
				iconID = R.drawable.access_denied_2x;
			} else if (eventcode.equals("1104")) {
				iconID = R.drawable.access_unknown_2x;
			} else if (eventcode.equals("1105")) {
				iconID = R.drawable.access_egress_2x;
			} else if (eventcode.equals("1106")) {
				iconID = R.drawable.access_duress_2x;
			} else if (eventcode.equals("1107")) {
				iconID = R.drawable.access_deniedtimezone_2x;
			} else if (eventcode.equals("1108")) {
				iconID = R.drawable.access_expiration_2x;
			} else if (eventcode.equals("1200")) {
				iconID = R.drawable.access_alarm_2x;
			} else if (eventcode.equals("1202")) {
				iconID = R.drawable.access_arm_2x;
			} else if (eventcode.equals("1203")) {
				iconID = R.drawable.access_disarm_2x;
			} else if (eventcode.equals("1002")) {
				iconID = R.drawable.access_start_up_2x;
			} else if (eventcode.equals("1003")) {
				iconID = R.drawable.access_stop_2x;
			} else if ((eventcode.equals("1004")) || (eventcode.equals("4"))) {
				iconID = R.drawable.access_network_recovery_2x;
			} else if ((eventcode.equals("1005")) || (eventcode.equals("5"))) {
				iconID = R.drawable.access_network_loss_2x;
			} else if (eventcode.equals("2000")) {
				iconID = R.drawable.access_interface_2x;
			} else {
				iconID = 0;
			}
		}
		return iconID;
	}
	/**
	 * Returns true when no event filter is set, so in that case the reader filter is also ignored.
	 * Once eventFilter is set, an event passes only if its code's switch is on and its reader is
	 * not switched off; codes not listed, such as 1002, 1003 and 2000, are always rejected.
	 */
	private boolean showSelectEvent(AccessEvent data) {
		boolean filter = true;
		boolean foundReader = true;
		String eventcode = data.code;
		String readerId = null;
		// The same four reader tests as the renderers, but here a site match needs a non-empty
		// event site and an interface-only match needs a non-null event interface.
		if(itemsFilter !=null){
			ArrayList<Item> items = DataManager.getInstance().getExtendedDeviceConfig().get(door.getId()).getItems();
			for (int i = 0; i < items.size(); i++) {
				if ((((Reader) items.get(i)).getId() != null)
						&& (data.itemId != null)
						&& (((Reader) items.get(i)).getId().equals(data.itemId))) {
					readerId = ((Reader) items.get(i)).getId();
					break;
				}
				if ((((Reader) items.get(i)).getSite() != null)
						&& (data.site != null)
						&& (!data.site.equals(""))
						&& (((Reader) items.get(i)).getSite().equals(data.site))
						&& (((Reader) items.get(i)).getInterface() != null)
						&& (((Reader) items.get(i)).getInterface().equals(data.access_interface))) {
					readerId = ((Reader) items.get(i)).getId();
					break;
				}
				if ((((Reader) items.get(i)).getSite() == null)
						&& (((Reader) items.get(i)).getInterface() != null)
						&& (data.access_interface != null)
						&& (((Reader) items.get(i)).getInterface().equals(data.access_interface))) {
					readerId = ((Reader) items.get(i)).getId();
					break;
				}
				if ((((Reader) items.get(i)).getSite() != null)
						&& (data.site != null)
						&& (((Reader) items.get(i)).getSite().equals(data.site))
						&& (((Reader) items.get(i)).getInterface() == null)) {
					readerId = ((Reader) items.get(i)).getId();
					break;
				}
			}
			// A reader with no entry in the map, or with the value true, stays visible; so does an
			// event that matches no reader.
			if(readerId!=null){
				if(itemsFilter.containsKey(readerId)){
					if(itemsFilter.get(readerId)==false){
						foundReader = false;
					}
				}
			}
		}
		if (eventFilter != null) {	
			if ((eventcode != null) && (
					((eventcode.equals("1101")) && (eventFilter[0])) || 
					((eventcode.equals("1102")) && (eventFilter[1])) ||
					((eventcode.equals("1103")) && (eventFilter[2])) ||
					((eventcode.equals("1108")) && (eventFilter[4])) || 
					((eventcode.equals("1107")) && (eventFilter[5])) || 
					((eventcode.equals("1104")) && (eventFilter[3])) ||
					((eventcode.equals("1105")) && (eventFilter[6])) || 
					((eventcode.equals("1106")) && (eventFilter[7])) || 
					((eventcode.equals("1200")) && (eventFilter[8])) ||
					((eventcode.equals("1202")) && (eventFilter[9])) || 
					((eventcode.equals("1203")) && (eventFilter[10])) ||
					((eventcode.equals("1005")) && (eventFilter[11])) || 
					((eventcode.equals("1004")) && (eventFilter[12])) ||
					((eventcode.equals("5")) && (eventFilter[13])) ||
					((eventcode.equals("4")) && (eventFilter[14]))
					)) {
				filter = true;							
			} else {
				filter = false;
			}
			if(foundReader == false){
				filter = false;
			}
		}
		return filter;
	}
	@Override
	public void OnCurrentTimeChanged(long time) {
		eventTime = time;
		sendMessage(Update_Event_Time,0);
	}
	@Override
	public void snapshot() {}
	@Override
	public void reDraw() {}
	@Override
	public void onPlaybackStatusChanged(boolean status) {
		playbackStatus.setVisibility(View.VISIBLE);
		mMyHandler.removeMessages(PLAYBACK_STATUS_INVISIBLE);
		if (status == false) {//pause
			playbackStatus.setBackgroundResource(R.drawable.media_control_play_2x);
		} else {
			playbackStatus.setBackgroundResource(R.drawable.media_control_pause_2x);
			if (progressBarFrame.getVisibility() != View.VISIBLE) {
				sendMessage(PLAYBACK_STATUS_INVISIBLE,2000);
			}
		}
		playbackStatus.setTag(status);
	}
	
	/**
	 * Tapping the playback frame toggles play and pause, but only in playback mode, when no load
	 * is in progress and the UI is not locked.
	 */
	public void onClick(View v) {
		if (isPlayback && (progressBarFrame.getVisibility() != View.VISIBLE)&&PlaybackUILockListener.getLockUIStatus() == false){
			if(((IPlayback) stream).isPlay()){
				playbackTool.pause(true);
			}else{
				playbackTool.play(true);
			}
		}
	}
	@Override
	public void onAccessListenerEventReceived(ArrayList<Event> accessEvents) {
		if(accessEvents == null){
			sendMessage(PROGRESS_VISIBLE,0);
			return;
		}
		if(isPlayback == false){
			eventList = accessEvents;
			if(progressBarFrame.getVisibility()==View.VISIBLE){
				sendMessage(PROGRESS_INVISIBLE,0);
			}
			if ((eventList.size() > 0) && (((AccessEvent) eventList.get(0)).type != null)) {		
				if(item == null){
					mMyHandler.obtainMessage(Update_Access_list, accessEvents).sendToTarget();
				}else{
					if (("1005".equals(((AccessEvent) eventList.get(0)).code)) || ("1004".equals(((AccessEvent) eventList.get(0)).code))) {
						if (((AccessEvent) eventList.get(0)).access_interface.equals(((Reader) item).getInterface())) {
							((AccessEvent) eventList.get(0)).itemId = item.getId();
							mMyHandler.obtainMessage(Update_Access_list, accessEvents).sendToTarget();
						}
					} else if ((((AccessEvent) eventList.get(0)).itemId != null) && (((AccessEvent) eventList.get(0)).itemId.equals(item.getId()))
							&& (((AccessEvent) eventList.get(0)).site != null)) {
						mMyHandler.obtainMessage(Update_Access_list, accessEvents).sendToTarget();
					}
				}
			}			
		}else if(isPlayback){
			synchronized (viewHolderList) {
				playbackEventList = accessEvents;
			}
			sendMessage(Update_Playback,0);
		}

	}
}
