/*
 * Shows car-park events for a Park, or for one of its Items, as a fixed stack of text-and-icon
 * rows in either live or playback mode. The MonitorFragment lifecycle calls (initView,
 * startShow/startPlayback, resume, pause, stop) post message codes to MyHandler. The handler
 * rebuilds the rows to fit the frame height and creates or resumes the connection stream. Stream
 * callbacks feed event batches, playback time and play state back through the same handler.
 * initView must run first because it creates the handler and the row list, and that list also
 * serves as the lock for the event lists and filters.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.CarParkPlaybackStramParameter;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.ListenerGroup;
import acti.data.struct.MessageParameter;
import acti.data.struct.Park;
import acti.data.struct.ParkEvent;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.data.struct.Station;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendeza.connection.CarParkPlaybackStream;
import com.zendeza.connection.IPlayback;
import com.zendeza.connection.MessageStream;
import com.zendeza.connection.Stream;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the ParkLiveListener and CarParkListener for its own streams, so incoming event batches
 * arrive at onCarParkEventReceived.
 */
public class ParkListModeMonitor extends MonitorFragment{
	
	//Variable
	private Park park;
	/**
	 * Null when the whole park is monitored; otherwise the single item chosen, which switches row
	 * text to the plate number and makes live batches for other items be dropped.
	 */
	private Item item;
	/**
	 * Message codes for MyHandler; removeMessage clears every code except Update_Event_Time and
	 * PROGRESS_INVISIBLE.
	 */
	private final int Update_Carpark_list = 0,
					  PROGRESS_VISIBLE = 1,
					  Start_Playback = 2,
					  Update_Playback = 3,
					  Update_Event_Time = 4,
					  PLAYBACK_STATUS_INVISIBLE = 5,
					  Resume_Playback = 6,
					  Start_Live =7,
					  Resume_Live =8,
					  PROGRESS_INVISIBLE =9;
	/**
	 * Number of rows that fit the current frame, recomputed whenever the rows are rebuilt; also
	 * the maximum length kept in liveEventList.
	 */
	private int totalEvent;
	/**
	 * Row height in pixels: the 40dp base plus an equal share of the frame's leftover pixels, so
	 * the rows fill the frame exactly.
	 */
	private int eventItemHeight;
	/**
	 * Latest playback position in milliseconds, stored by OnCurrentTimeChanged and formatted by
	 * Update_Event_Time.
	 */
	private long eventTime;
	/**
	 * Seven flags indexed as described above showSelectEvent; null means every event is shown.
	 */
	private boolean[] eventFilter;
	/**
	 * Per-item visibility keyed by item id string; an id missing from the map hides that item's
	 * events.
	 */
	private HashMap<String, Boolean> itemsFilter;
	
	//Data
	private ArrayList<Item> items;
	/**
	 * Latest playback batch, replaced whole on every callback and set to null by stopPlayback;
	 * always accessed under the viewHolderList lock.
	 */
	private ArrayList<Event> playbackEventList;
	/**
	 * Rolling live history: batches are appended and the front is trimmed to totalEvent, so the
	 * newest events sit at the end.
	 */
	private ArrayList<Event> liveEventList;
	private ArrayList<Event> eventList;
	/**
	 * One holder per visible row, index 0 being the top row; also the monitor object guarding the
	 * event lists and filters.
	 */
	private ArrayList<ViewHolder> viewHolderList;
	
	//Handler
	private MyHandler mMyHandler;
	
	//Display
	private LinearLayout EventFrame, CarparkFrame,PlaybackFrame;
	/**
	 * Shows the formatted playback time from Update_Event_Time.
	 */
	private TextView FrameTimeText;
	
	//Initial
	public ParkListModeMonitor(View parentView) {	
		super(parentView);		
		// All four views come from the parent layout, so the constructor depends on those ids
		// being present there.
		CarparkFrame = (LinearLayout)parentView.findViewById(R.id.carpark_live_frame);
		EventFrame = (LinearLayout)parentView.findViewById(R.id.playback_event_frame);
		PlaybackFrame = (LinearLayout)parentView.findViewById(R.id.playback_frame);
		FrameTimeText = (TextView)parentView.findViewById(R.id.frame_time);
	}	
	
	@Override
	public void initView(Element element, PTZHandler ptzHandler, boolean isPlayback) {
		// A new handler is created on each initView, binding it to the calling thread's looper;
		// every UI change below goes through it.
		mMyHandler = new MyHandler();
		viewHolderList = new ArrayList<ViewHolder>();
		// An ExtendedDevice element is treated as the park itself; an Item element resolves the
		// park through its parent and narrows display to that item.
		if(element.getStructType() == Element.StructType.ExtendedDevice)
		{			
			park = (Park)element;
			items = park.getItems();
			item = null;
		}
		else if(element.getStructType() ==  Element.StructType.Item)
		{			
			Item item = (Item)element;
			park = (Park)item.getParent();
			this.item = item;
		}			
		
		frameTime = 0;
		
		this.isPlayback = isPlayback;
		
		// Starts in the loading state; the permission checks below swap the spinner for the lock
		// view when the mode is not allowed.
		playbackStatus.setVisibility(View.GONE);
		progressBarFrame.setVisibility(View.VISIBLE);
		lockView.setVisibility(View.GONE);
		if(!isPlayback)
		{						
			if(park.getExtendedDevicePermission().Live)
			{
				PlaybackFrame.setVisibility(View.GONE);
				CarparkFrame.setVisibility(View.VISIBLE);
			}
			else
			{
				progressBarFrame.setVisibility(View.GONE);
				lockView.setVisibility(View.VISIBLE);
			}
		}
		else
		{				
			if(park.getExtendedDevicePermission().Playback)
			{
				PlaybackFrame.setVisibility(View.VISIBLE);
				// In playback, tapping the frame toggles play/pause through onClick.
				PlaybackFrame.setOnClickListener(this);
				CarparkFrame.setVisibility(View.GONE);
			}
			else
			{
				progressBarFrame.setVisibility(View.GONE);
				lockView.setVisibility(View.VISIBLE);
			}
		}
		// Live history is cleared on every initView, so rows from an earlier session are not
		// reused.
		liveEventList = new ArrayList<Event>();
	}		

	@Override
	public void resumeShow(String IP, Stream stream) {
		// Reuses the existing live stream; Resume_Live rebuilds the rows and reattaches this
		// monitor's listeners.
		this.stream = stream;
		sendMessage(Resume_Live, 0);
	}
	
	@Override
	public void resumePlayback(long playbackTime, Stream stream, String IP) {
		// Positions the playback tool before deciding whether to resume the old stream or build a
		// new one.
		playbackTool.start(playbackTime, IP);
		this.stream = stream;
		if(this.stream != null)
		{
			sendMessage(Resume_Playback, 0);
			// A resumed stream that is paused gets the play icon at once, because no status
			// callback would otherwise arrive.
			if(!((IPlayback)this.stream).isPlay())
			{
				onPlaybackStatusChanged(false);
			}
				
		}
		else
		{
			sendMessage(Start_Playback, 0);
		}
		
		// Shows the resume position immediately and hides the spinner, since Resume_Playback does
		// not wait for data.
		OnCurrentTimeChanged(playbackTime);
		progressBarFrame.setVisibility(View.GONE);	
	}
	
	@Override
	public void startShow(String IP) {
		// Row layout is queued to the handler, while the stream below is created and started right
		// away; incoming batches are also queued, so they land after the rows exist.
		sendMessage(Start_Live,0);
		SitesListData sitesListData;
		sitesListData = DataManager.getInstance().getSitesListData();
		MessageParameter parameter = new MessageParameter();
		// CMS servers take credentials from the park's Source and address the park by device id;
		// other servers use the login data and the park id.
		if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS)
		{
			Source source = DataManager.getInstance().getSource(park.getSourceId());
			parameter.userId = source.getAccount();
			parameter.password = source.getPassword();
			parameter.ip = source.getIP();
			parameter.port = source.getHTTPPort();
			parameter.deviceId = park.getDeviceId();
		}
		else
		{
			parameter.userId =sitesListData.LoginAccount;
			parameter.password =sitesListData.LoginPassword;
			parameter.ip =sitesListData.LoginHost;
			parameter.port =sitesListData.LoginPort;
			parameter.deviceId =park.getId();
		}	
		parameter.connectTimeOut =sitesListData.TimeoutValue;
		parameter.ConnectStatusChangeListener = ConnectStatusChangeListener;
		parameter.ParkLiveListener = this;
		// The MessageStream reports batches to onCarParkEventReceived and connection changes to
		// the inherited listener.
		stream = new MessageStream(parameter);
		stream.start();
	}

	@Override
	public void startPlayback(long playbackTime, String IP, DetailViewContent.PlaybackSource playbackSource) {
		// Playback starts in the paused visual state; Start_Playback then builds the rows and the
		// stream.
		playbackTool.start(playbackTime, IP);
		this.onPlaybackStatusChanged(false);
		sendMessage(Start_Playback, 0);
	}
	
	@Override
	public void stop() {
		// Queued messages are dropped first so a pending row rebuild or stream start cannot run
		// after the stream stops.
		removeMessage();
		if(stream != null)
			stream.stop();	
		
		// Leaving the spinner visible also makes onClick ignore taps until data arrives again.
		progressBarFrame.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void stopPlayback() {
		removeMessage();
		this.stop();
		playbackTool.stop();
		// Cleared under the lock so a concurrent setFilter sees null and queues no
		// Update_Playback.
		synchronized (viewHolderList) {
			playbackEventList = null;
		}
	}
	
	@Override
	public void pause() {	
		removeMessage();
		
		// Pausing keeps the stream object so resumeShow or resumePlayback can reuse it.
		if(stream != null)
			stream.pause();
		
		progressBarFrame.setVisibility(View.VISIBLE);
		
	}
	
	@Override
	public void pausePlayback() {		
		removeMessage();
		this.pause();
		playbackTool.stop();	
	}	
	
	@Override
	public void snapshot() {		
	}
	
	@Override
	public void reDraw() {		
	}
	
	//Handler
	private void sendMessage(int message, long delay)
	{
		// A delay of 0 posts immediately; otherwise the delay is in milliseconds.
		Message mMsg = new Message();
		mMsg.what = message;
		if(delay == 0)
		{
			mMyHandler.sendMessage(mMsg);
		}
		else
		{
			mMyHandler.sendMessageDelayed(mMsg, delay);
		}
	}
	
	private void removeMessage()
	{
		mMyHandler.removeMessages(Update_Carpark_list);
		mMyHandler.removeMessages(PROGRESS_VISIBLE);
		mMyHandler.removeMessages(Start_Playback);
		mMyHandler.removeMessages(Update_Playback);
		mMyHandler.removeMessages(PLAYBACK_STATUS_INVISIBLE);
		mMyHandler.removeMessages(Resume_Playback);
		mMyHandler.removeMessages(Start_Live);
		mMyHandler.removeMessages(Resume_Live);
	}
	
	/**
	 * Every case runs on the handler's looper thread, so all view changes and row rebuilds happen
	 * there.
	 */
	public class MyHandler extends Handler {
	
		@Override
		public void handleMessage(Message msg) {
							
			switch (msg.what) {			
			
			case Update_Carpark_list:			
				
				synchronized (viewHolderList) {						
					// msg.obj is the batch passed from onCarParkEventReceived.
					liveEventList.addAll((ArrayList<Event>) msg.obj);
					// For example, with totalEvent 5, three stored and four new events give 7, so
					// the two oldest are removed.
					if(liveEventList.size() > totalEvent)
					{
						// Drop the oldest events so only totalEvent remain
						int removeEvents = liveEventList.size() - totalEvent;
						for(int i = 0 ; i < removeEvents ; i++)
						{
							liveEventList.remove(0);
						}
					}
					
					// Fills rows from the bottom up, newest event in the bottom row; with 5 rows
					// and 3 events, rows 4, 3 and 2 are filled and the loop breaks, leaving rows 0
					// and 1 as they were.
					int nowEvent = liveEventList.size()-1;							
					for(int i = 0 ; i < totalEvent ; i++)
					{						
						ParkEvent event = (ParkEvent)liveEventList.get(nowEvent);
						ViewHolder holder = viewHolderList.get(totalEvent - 1 - i);
						
						if(event.deviceId != null)
						{
							holder.eventText.setVisibility(View.VISIBLE);
							Station station = null;
							int itemSize = 0;
							// CMS sizes the lookup from the park's own items; other servers look
							// up the config of the event's device.
							if(DataManager.getInstance().getProductInfo().getProduct() ==  ServerType.CMS)
                            {
							  itemSize = park.getItems().size();
                            }
							else
                            {
                              itemSize = DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId).getItems().size();
                            }
							
							// itemId is 1-based: "3" with three items passes 3 > 2 and reads index
							// 2. Any parse or cast failure is swallowed and leaves station null,
							// so the text falls back to event.station.
							try
							{
								if(event.itemId!= null && itemSize > Integer.parseInt(event.itemId)-1)
								{
									if(DataManager.getInstance().getProductInfo().getProduct() ==  ServerType.CMS)
		                            {
									  station = (Station)park.getItems().get(Integer.parseInt(event.itemId)-1);
		                            }
									else
                                    {
									  station = (Station)DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId).getItems().get(Integer.parseInt(event.itemId)-1);
                                    }		
								}
							}
							catch(Exception e)
							{
								
							}									
							String showText = null;
							
							// Whole-park mode shows time, station id and name; single-item mode
							// shows time and plate number, or the time alone.
							if(item == null)
							{
								if(station != null)
									showText = event.Time + " " + station.getStationID() + " " +station.getName();
								else
									showText = event.Time + " " + event.station;
							}
							else if(event.number != null)
								showText = event.Time + " " + event.number;
							else
								showText = event.Time;
							holder.eventText.setText(showText);
							
						
							holder.eventIcon.setVisibility(View.VISIBLE);
							// Rows with a device id get an icon chosen by eventIconID; rows
							// without one are hidden but keep their space.
							holder.eventIcon.setImageResource(eventIconID(event.code));
						}
						else
						{
							holder.eventIcon.setVisibility(View.INVISIBLE);
							holder.eventText.setVisibility(View.INVISIBLE);
						}
							
						
						nowEvent--;
						
						if(nowEvent < 0)
							break;
					}
				}
				// Any live batch that reaches this case ends the loading state.
				progressBarFrame.setVisibility(View.GONE);
			
				break;
			
			// Unlike live mode nothing accumulates: each playback batch is redrawn from its last
			// entry upward, and events rejected by showSelectEvent leave a blank row instead of
			// being skipped.
			case Update_Playback:	
				
				synchronized (viewHolderList) {	
					int nowEvent = playbackEventList.size()-1;							
					for(int i = 0 ; i < totalEvent ; i++)
					{						
						ParkEvent event = (ParkEvent)playbackEventList.get(nowEvent);
					
						ViewHolder holder = viewHolderList.get(totalEvent - 1 - i);
											
						if(event.deviceId != null && showSelectEvent(event.code,event.itemId))
						{
											
							holder.eventText.setVisibility(View.VISIBLE);
							Station station = null;
							// Station lookup here always uses the config keyed by park.getId(),
							// for both server types, with no range check.
							if(event.itemId!= null)
								station = (Station)DataManager.getInstance().getExtendedDeviceConfig().get(park.getId()).getItems().get(Integer.parseInt(event.itemId)-1);		
							String showText = null;
		
							if(item == null)
							{
								if(station != null)
								 	showText = event.Time + " " + station.getStationID() + " " +station.getName();
							
								else
									showText = event.Time + " " + event.station;
							
							}
							else if(event.number != null)
								showText = event.Time + " " + event.number;
							else
								showText = event.Time;
							holder.eventText.setText(showText);
							
							holder.eventIcon.setVisibility(View.VISIBLE);
							holder.eventIcon.setImageResource(eventIconID(event.code));
							
						}
						else
						{
							holder.eventIcon.setVisibility(View.INVISIBLE);
							holder.eventText.setVisibility(View.INVISIBLE);
						}
							
						nowEvent--;
					}
				}
				progressBarFrame.setVisibility(View.GONE);
			
				break;
		
		case PROGRESS_VISIBLE :
			progressBarFrame.setVisibility(View.VISIBLE);
			break;

		case Start_Playback :
			EventFrame.removeAllViews();							
			viewHolderList.clear();						
			
			// For example, a 430px frame at 80px per 40dp gives 5 rows, with the 30px remainder
			// split as 6px each, so rows are 86px.
			int Height = JUtil.dip2px(context, 40); 
			totalEvent = EventFrame.getHeight() / Height;
			eventItemHeight = Height + (EventFrame.getHeight() % Height) / totalEvent;
			
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);												
			int height = wm.getDefaultDisplay().getHeight();
			int width  = wm.getDefaultDisplay().getWidth();
			// Number of events the longest screen side can hold
			int maxItem = (height > width ? height : width)/eventItemHeight;
																
			for(int i = 0 ; i < totalEvent ; i++)
			{								
				// Rows are added in order, so the child index matches the viewHolderList index.
				View eventView = LayoutInflater.from(context).inflate( R.layout.extenddevice_list_item, null);
				eventView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, eventItemHeight));
				
				ViewHolder holder = new ViewHolder();
				holder.eventIcon = (ImageView) eventView.findViewById(R.id.event_icon);
				holder.eventText = (TextView) eventView.findViewById(R.id.event_text);
				viewHolderList.add(holder);
				EventFrame.addView(eventView,i);
			}
					 
			SitesListData sitesListData;
			sitesListData = DataManager.getInstance().getSitesListData();
			// Builds the stream's identify string: a park with items "1" and "2" on channel "7"
			// gives "7,7-1,7-2", a park with no items leaves "7", and a single item "3" gives
			// "7-3".
			String channel = null;
			if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS)
			{					
				channel = park.getDeviceId();
			}
			else
			{
				channel = park.getId();
			}
			
			if(item == null)
			{
				ArrayList<Item> items = park.getItems();
				
				if(items.size() != 0)
				{
					String itemList = "";
					for(int i = 0 ; i < items.size() ; i++)
					{
						itemList = itemList + channel + "-" + items.get(i).getId() + ",";						
					}	
					
					if(itemList.endsWith(","))
					{
						itemList = itemList.subSequence(0, itemList.length()-1).toString();
						channel = channel + "," + itemList ;
					}
					else
					{
						channel = itemList ;	
					}					
					
				}
			}
			else
			{
				channel = channel + "-" + item.getId();
			}
			
			// Both branches build the same parameters and differ only in where the credentials and
			// address come from, matching startShow.
			if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS)
			{
				Source source = DataManager.getInstance().getSource(park.getSourceId());
				CarParkPlaybackStramParameter parkingGroupStramParameter = new CarParkPlaybackStramParameter();
				parkingGroupStramParameter.userId = source.getAccount();
				parkingGroupStramParameter.password = source.getPassword();
				parkingGroupStramParameter.ip = source.getIP();
				parkingGroupStramParameter.port = source.getHTTPPort();
				parkingGroupStramParameter.connectTimeOut =sitesListData.TimeoutValue;
				parkingGroupStramParameter.identify = channel;			
				parkingGroupStramParameter.totalEvent = maxItem;
				// Starts the stream at the position set by playbackTool.start in startPlayback or
				// resumePlayback.
				parkingGroupStramParameter.currentTime = playbackTool.getCurrentTime();
				parkingGroupStramParameter.ConnectStatusChangeListener = ConnectStatusChangeListener;
				parkingGroupStramParameter.TimeChangedListener = playbackTool.getTimeChangedListener();
				parkingGroupStramParameter.CarParkListener = ParkListModeMonitor.this;
				stream = new CarParkPlaybackStream(parkingGroupStramParameter);
				
			}
			else
			{
				CarParkPlaybackStramParameter parkingGroupStramParameter = new CarParkPlaybackStramParameter();
				parkingGroupStramParameter.userId = sitesListData.LoginAccount;
				parkingGroupStramParameter.password = sitesListData.LoginPassword;
				parkingGroupStramParameter.ip = sitesListData.LoginHost;
				parkingGroupStramParameter.port = sitesListData.LoginPort;
				parkingGroupStramParameter.connectTimeOut = sitesListData.TimeoutValue;
				parkingGroupStramParameter.identify = channel;			
				parkingGroupStramParameter.totalEvent = maxItem;	
				parkingGroupStramParameter.currentTime = playbackTool.getCurrentTime();
				parkingGroupStramParameter.ConnectStatusChangeListener = ConnectStatusChangeListener;
				parkingGroupStramParameter.TimeChangedListener = playbackTool.getTimeChangedListener();
				parkingGroupStramParameter.CarParkListener = ParkListModeMonitor.this;
				stream = new CarParkPlaybackStream(parkingGroupStramParameter);
			}
			// The tool gets the stream before it starts, so its play, pause and seek act on this
			// connection.
			playbackTool.setPlaybackStream((IPlayback)stream);
			stream.start();
			break;	
			
		case Update_Event_Time:
			// Millisecond precision matches the time values delivered through
			// OnCurrentTimeChanged.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
			FrameTimeText.setText(formatter.format(eventTime));
		break;	
		
		case PLAYBACK_STATUS_INVISIBLE :
			playbackStatus.setVisibility(View.GONE);
		break;
		
		// Same row rebuild as Start_Playback, but the existing stream is reattached through resume
		// with fresh listeners instead of opening a new connection.
		case Resume_Playback :
			EventFrame.removeAllViews();							
			viewHolderList.clear();							
			
			int Height1 = JUtil.dip2px(context, 40); 
			totalEvent = EventFrame.getHeight() / Height1;
			eventItemHeight = Height1 + (EventFrame.getHeight() % Height1) / totalEvent;
																
			for(int i = 0 ; i < totalEvent ; i++)
			{								
				View eventView = LayoutInflater.from(context).inflate( R.layout.extenddevice_list_item, null);
				eventView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, eventItemHeight));
				
				ViewHolder holder = new ViewHolder();
				holder.eventIcon = (ImageView) eventView.findViewById(R.id.event_icon);
				holder.eventText = (TextView) eventView.findViewById(R.id.event_text);
				viewHolderList.add(holder);
				EventFrame.addView(eventView,i);
			}	
			playbackTool.setPlaybackStream((IPlayback)stream);
			ListenerGroup listenerGroup = new ListenerGroup();
			listenerGroup.TimeChangedListener = playbackTool.getTimeChangedListener();
			listenerGroup.ConnectStatusChangeListener = ConnectStatusChangeListener;
			listenerGroup.CarParkListener = ParkListModeMonitor.this;
			stream.resume(listenerGroup);
		break;
		
		// Builds only the rows; the live stream itself was already started in startShow.
		case Start_Live :
			CarparkFrame.removeAllViews();							
			viewHolderList.clear();					
			
			int height1 = JUtil.dip2px(context, 40); 
			totalEvent = CarparkFrame.getHeight() / height1;
			eventItemHeight = height1 + (CarparkFrame.getHeight() % height1) / totalEvent;
																
			for(int i = 0 ; i < totalEvent ; i++)
			{	
				
				View eventView = LayoutInflater.from(context).inflate( R.layout.extenddevice_list_item, null);
				eventView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, eventItemHeight));
				
				ViewHolder holder = new ViewHolder();
				holder.eventIcon = (ImageView) eventView.findViewById(R.id.event_icon);
				holder.eventText = (TextView) eventView.findViewById(R.id.event_text);
				viewHolderList.add(holder);
				CarparkFrame.addView(eventView,i);
			}
			break;
			
		// Live resume attaches no time listener because live mode has no playback timeline.
		case Resume_Live  :
			CarparkFrame.removeAllViews();							
			viewHolderList.clear();					
			
			int height2 = JUtil.dip2px(context, 40); 
			totalEvent = CarparkFrame.getHeight() / height2;
			eventItemHeight = height2 + (CarparkFrame.getHeight() % height2) / totalEvent;
																
			for(int i = 0 ; i < totalEvent ; i++)
			{								
				View eventView = LayoutInflater.from(context).inflate( R.layout.extenddevice_list_item, null);
				eventView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, eventItemHeight));
				
				ViewHolder holder = new ViewHolder();
				holder.eventIcon = (ImageView) eventView.findViewById(R.id.event_icon);
				holder.eventText = (TextView) eventView.findViewById(R.id.event_text);
				viewHolderList.add(holder);
				CarparkFrame.addView(eventView,i);
			}
			
			ListenerGroup listenerGroup1 = new ListenerGroup();
			listenerGroup1.ConnectStatusChangeListener = ConnectStatusChangeListener;
			listenerGroup1.CarParkListener = ParkListModeMonitor.this;
			stream.resume(listenerGroup1);
			break;
			
		case PROGRESS_INVISIBLE :
			progressBarFrame.setVisibility(View.GONE);
			break;
			}
		}
	}
	
	//Private Function
	private int eventIconID(String serverCode)
	{
		// Any unlisted code, including "500" which has a filter slot, falls through to the
		// tailgate icon.
		if(serverCode.equals("101"))
			return R.drawable.iu_detection_2x;
		else if(serverCode.equals("201"))
			return R.drawable.fire_engine_2x;
		else if(serverCode.equals("300"))
			return R.drawable.intercom_2x;
		else if(serverCode.equals("301"))
			return R.drawable.open_gate_manually_2x;			
		else if(serverCode.equals("302"))
			return R.drawable.open_gate_remotely_2x;
		else if(serverCode.equals("400"))
			return R.drawable.stop_2x;
		else 
			return R.drawable.tailgate_2x;							
	}
	
	/**
	 * Caches the two child views of one row so updates need no repeated lookups.
	 */
	private class ViewHolder {
        public ImageView eventIcon;
        public TextView eventText;
	}

	@Override
	public void onClick(View v) {
		
		// Taps are ignored outside playback, while loading, or while the playback UI is locked;
		// otherwise the stream's actual play state decides the toggle.
		if(isPlayback && progressBarFrame.getVisibility() != View.VISIBLE && !PlaybackUILockListener.getLockUIStatus())
		{
			if(((IPlayback)stream).isPlay())
				playbackTool.pause(true);
			else
				playbackTool.play(true);
		}
	}

	@Override
	public void onCarParkEventReceived(ArrayList<Event> eventList) {
		
		// A null batch puts the view back into its loading state.
		if(eventList == null)
		{
			sendMessage(PROGRESS_VISIBLE, 0);
		}
		else
		{
			if(!isPlayback)
			{
				this.eventList = eventList;
				// The spinner is hidden as soon as any non-null live batch arrives, even one that
				// is filtered out below.
				if(progressBarFrame.getVisibility() == View.VISIBLE)
					sendMessage(PROGRESS_INVISIBLE, 0);
					
				if(eventList.size() > 0 )
				{
					// A live batch is shown only when its first event has a type; in single-item
					// mode the first event's itemId must also match the chosen item.
					if(((ParkEvent)eventList.get(0)).type != null)
					{
						if(item == null)
						{
							mMyHandler.obtainMessage(Update_Carpark_list, eventList).sendToTarget();
						}
						else
						{
							if(item.getId().equals(((ParkEvent)eventList.get(0)).itemId))
								mMyHandler.obtainMessage(Update_Carpark_list, eventList).sendToTarget();
						}
					}						
				}
							
			}
			else if(isPlayback)
			{	
				synchronized (viewHolderList) {
					// Replaced under the lock, so Update_Playback and setFilter never see a
					// half-assigned list.
					playbackEventList = eventList;			
				}
				sendMessage(Update_Playback, 0);					
			}
		}
	}

	@Override
	public void OnCurrentTimeChanged(long time) {
		eventTime = time;
		// Only records the time; the label is updated on the handler thread.
		sendMessage(Update_Event_Time, 0);
	}

	@Override
	public void onPlaybackStatusChanged(boolean isPlay) {
		
			playbackStatus.setVisibility(View.VISIBLE);
			// A pending hide from an earlier status change is cancelled so it cannot hide the
			// newly shown icon.
			mMyHandler.removeMessages(PLAYBACK_STATUS_INVISIBLE);
			if(!isPlay)				
				playbackStatus.setBackgroundResource(R.drawable.media_control_play_2x);			
			else
			{
				playbackStatus.setBackgroundResource(R.drawable.media_control_pause_2x);
				// While playing, the pause icon hides after 2000 ms unless still loading; the play
				// icon for a paused stream stays visible.
				if(progressBarFrame.getVisibility() != View.VISIBLE)
					sendMessage(PLAYBACK_STATUS_INVISIBLE, 2000);
			}
			
			// The tag records the current state for code that reads the icon later.
			playbackStatus.setTag(isPlay);
						
		}
	
	public void setFilter(boolean[] eventOption, HashMap<String, Boolean> itemOption)
	{
		// New filters redraw the current playback batch at once; live rows are not filtered.
		synchronized (viewHolderList) {
			eventFilter = eventOption;
			itemsFilter = itemOption;
			if(playbackEventList != null)
				sendMessage(Update_Playback, 0);
		}
	}
	
	// eventFilter slots map to event codes 101, 201, 300, 301, 302, 500, 400
	private boolean showSelectEvent(String eventCode, String itemId)
	{
		// For example, code "301" with eventFilter[3] set and itemsFilter {"2": true} shows itemId
		// "2", hides itemId "4", and shows a null itemId; a null eventFilter shows everything and
		// ignores itemsFilter.
		boolean showCourse = false;
		
		if(eventFilter != null)
		{	
			if(eventCode.equals("101") && eventFilter[0] 
					||  eventCode.equals("201") && eventFilter[1]   
					|| eventCode.equals("300") && eventFilter[2]  
					|| eventCode.equals("301") && eventFilter[3] 
					|| eventCode.equals("302") && eventFilter[4] 
					|| eventCode.equals("500") && eventFilter[5] 
					|| eventCode.equals("400") && eventFilter[6])
			{										
				if(itemsFilter != null && itemId != null)
				{
					if(itemsFilter.containsKey(itemId) && itemsFilter.get(itemId))
						showCourse =true;
				}
				else
				{
					showCourse =true;
				}										
			}
		}
		else
		{
			showCourse = true;
		}
			
		return showCourse;
	}
}
