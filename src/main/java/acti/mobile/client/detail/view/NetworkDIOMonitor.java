/*
 * Shows one network digital I/O device, or one of its items, either live or as a scrolling list of
 * recorded events. In live mode initView builds DI/DO icon rows keyed by item id, and startShow
 * opens a message stream whose event lists become Update_DIO_Status messages; each message swaps
 * icons and stores the on/off state in each icon's tag. Tapping a DO row sends an HTTP GET request
 * that asks the device to set the output to the opposite of that stored state. In playback mode,
 * Start_Platback sizes a column of rows to EventFrame and opens a playback stream; received lists
 * become Update_Playback messages that fill the rows newest-last after applying the filters. Views
 * are changed only inside MyHandler, viewHolderList is the lock for eventList and the filters, and
 * initView must run before any start or resume call.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DI;
import acti.data.struct.DO;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Item;
import acti.data.struct.ListenerGroup;
import acti.data.struct.MessageParameter;
import acti.data.struct.NetworkDIO;
import acti.data.struct.NetworkDIOEvent;
import acti.data.struct.NetworkDIOPlaybackStreamParameter;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendeza.connection.HttpGetTool;
import com.zendeza.connection.IPlayback;
import com.zendeza.connection.MessageStream;
import com.zendeza.connection.NetworkDIOPlaybackStream;
import com.zendeza.connection.Stream;
import com.zendeza.data.UrlManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class NetworkDIOMonitor extends MonitorFragment{

	/**
	 * Device being shown; initView takes it either from the element itself or from the parent of
	 * the chosen item.
	 */
	private NetworkDIO networkDIO;
	/**
	 * Non-null only when a single item was chosen; live mode then builds one row, and playback
	 * requests only that item.
	 */
	private Item item;
	/**
	 * Item id to item, filled only in live mode; onClick looks items up with the string form of a
	 * row's tag.
	 */
	private HashMap<String,Item> ItemsConfig;
	/**
	 * Item id to its icon; each icon's Boolean tag holds the last reported state (true meaning
	 * on). Also the lock shared by onClick and Update_DIO_Status.
	 */
	private HashMap<String,ImageView> DIOIcon;
	/**
	 * What values for MyHandler; removeMessage cancels the pending ones when the monitor stops or
	 * pauses.
	 */
	private final int Update_DIO_Status = 0;
	private final int PROGRESS_VISIBLE = 1;
	private final int Start_Platback = 2;
	private final int Update_Playback = 3;
	private final int Update_Event_Time = 4;
	private final int PLAYBACK_STATUS_INVISIBLE = 5;
	private final int Resume_Playback = 6;
	private MyHandler mMyHandler;
	/**
	 * Pixel height of each playback row, set by Start_Platback or Resume_Playback.
	 */
	private int eventItemHeight;
	/**
	 * Latest list from the stream. Update_Playback reads it, and stop clears it under the
	 * viewHolderList lock.
	 */
	private ArrayList<NetworkDIOEvent> eventList;	
	/**
	 * Playback position in milliseconds, formatted on screen by Update_Event_Time.
	 */
	private long eventTime;
	/**
	 * One holder per playback row, with index 0 as the top row; also the lock for eventList and
	 * both filters.
	 */
	private ArrayList<PlaybackViewHolder> viewHolderList;
	/**
	 * Number of rows that fit in EventFrame; Update_Playback fills exactly this many.
	 */
	private int totalEvent;	
	/**
	 * Item id to whether its events are shown; a null or empty map shows every item.
	 */
	private HashMap<String, Boolean> itemsFilter;
	/**
	 * Index 0 gates events with code "101" and index 1 gates code "102" in Update_Playback.
	 */
	private boolean[] eventFilter;

	private LinearLayout DIOFrame;
	private LinearLayout EventFrame;
	private LinearLayout PlaybackFrame;	
	private TextView FrameTimeText;
	
	/**
	 * Looks up the four frames in the given layout and creates the handler, which binds to the
	 * looper of the constructing thread, so construction belongs on the UI thread.
	 */
	public NetworkDIOMonitor(View view) 
	{
		super(view);
		
		DIOFrame = (LinearLayout)view.findViewById(R.id.live_dio_frame);
		EventFrame =(LinearLayout)view.findViewById(R.id.playback_event_frame);
		PlaybackFrame = (LinearLayout)view.findViewById(R.id .playback_frame);
		FrameTimeText = (TextView)view.findViewById(R.id.frame_time);
		
		mMyHandler = new MyHandler();		
	}

	/**
	 * Resets per-session state, resolves which device and item to show, and either builds the live
	 * icon grid or readies the playback frames. A missing Live or Playback permission shows
	 * lockView instead.
	 */
	@Override
	public void initView(Element element,PTZHandler ptzHandler,boolean isPlayback)
	{
		this.isPlayback = isPlayback;
		DIOIcon = new HashMap<String, ImageView>();
		viewHolderList = new ArrayList<PlaybackViewHolder>();
		// The element is either the device itself or one of its items; the item case reads the
		// device from getParent.
		if(element.getStructType() == Element.StructType.ExtendedDevice)
		{
			networkDIO = (NetworkDIO)element;
			item = null;
		}
		else if(element.getStructType() == Element.StructType.Item)
		{
			Item item = (Item)element;
			networkDIO = (NetworkDIO)item.getParent();
			this.item = item;
		}

		frameTime = 0;
		this.isPlayback = isPlayback;
		// Progress stays visible until the first status or event update; onClick ignores taps
		// while it is visible.
		playbackStatus.setVisibility(View.GONE);
		progressBarFrame.setVisibility(View.VISIBLE);
		lockView.setVisibility(View.GONE);
		
		if(!isPlayback)
		{
			if(networkDIO.getExtendedDevicePermission().Live)
			{
				PlaybackFrame.setVisibility(View.GONE);
				DIOFrame.setVisibility(View.VISIBLE);
				DIOFrame.removeAllViews();

				ItemsConfig = new HashMap<String, Item>();
				// Whole device: DI and DO items are split into two lists and paired row by row, DI
				// on the left and DO on the right.
				if(this.item == null)
				{
					ArrayList<Item> items = networkDIO.getItems();
					ArrayList<Item> DIitems = new ArrayList<Item>();			
					ArrayList<Item> DOitems = new ArrayList<Item>();
					for(int i=0;i<items.size();i++)
					{
						Item item = items.get(i);
						if(item.getItemType() == Item.ItemType.DI)
							DIitems.add(item);
						else if(item.getItemType() == Item.ItemType.DO)
							DOitems.add(item);
						// Items that are neither DI nor DO still enter ItemsConfig but get no row.
						ItemsConfig.put(item.getId(),item);
					}

					// Row count is the longer list. For example, 3 DI and 5 DO give 5 rows, and
					// rows 3 and 4 hide their DI half with INVISIBLE so the DO column stays
					// aligned.
					int size = DIitems.size() > DOitems.size() ? DIitems.size() : DOitems.size();

					for(int i=0;i<size;i++)
					{
						View view = LayoutInflater.from(context).inflate(R.layout.live_networkdio_item, null);

						ImageView DIIcon = (ImageView) view.findViewById(R.id.di_icon);
						TextView DIText = (TextView) view.findViewById(R.id.di_text);
						ImageView DOIcon = (ImageView) view.findViewById(R.id.do_icon);
						TextView DOText = (TextView) view.findViewById(R.id.do_text);
						LinearLayout DIFrame = (LinearLayout)view.findViewById(R.id.di_frame);
						LinearLayout DOFrame = (LinearLayout)view.findViewById(R.id.do_frame);

						if(i<DIitems.size())
						{
							Item DIItem = DIitems.get(i);
							DIText.setText(DIItem.getName());
							DIIcon.setImageResource(R.drawable.di_off_light_2x);
							DIOIcon.put(DIItem.getId(), DIIcon);
							// Starts as off; Update_DIO_Status replaces the tag when the device
							// reports a change.
							DIIcon.setTag(false);
						}
						else
						{
							DIFrame.setVisibility(View.INVISIBLE);
						}

						if(i<DOitems.size())
						{
							Item oDItem = DOitems.get(i);
							DOText.setText(oDItem.getName());
							// Stores the id as an Integer, so ids must parse as integers; onClick
							// turns it back into the map key with String.valueOf.
							DOFrame.setTag(R.id.do_frame, Integer.valueOf(oDItem.getId()));
							DOFrame.setOnClickListener(this);
							DOIcon.setImageResource(R.drawable.do_off_light_2x);
							DIOIcon.put(oDItem.getId(), DOIcon);
							DOIcon.setTag(false);
						}
						else
						{
							DOFrame.setVisibility(View.INVISIBLE);
						}

						DIOFrame.addView(view);	
					}
				}
				else
				{
					// Single item: one row whose unused half is GONE, so it takes no space, rather
					// than INVISIBLE.
					View view = LayoutInflater.from(context).inflate(R.layout.live_networkdio_item, null);

					ImageView DIIcon = (ImageView) view.findViewById(R.id.di_icon);
					TextView DIText = (TextView) view.findViewById(R.id.di_text);
					ImageView DOIcon = (ImageView) view.findViewById(R.id.do_icon);
					TextView DOText = (TextView) view.findViewById(R.id.do_text);
					LinearLayout DIFrame = (LinearLayout)view.findViewById(R.id.di_frame);
					LinearLayout DOFrame = (LinearLayout)view.findViewById(R.id.do_frame);

					ItemsConfig.put(item.getId(),item);

					if(item.getItemType() == Item.ItemType.DI)
					{
						DOFrame.setVisibility(View.GONE);
						DIText.setText(item.getName());
						DIIcon.setImageResource(R.drawable.di_off_light_2x);
						DIOIcon.put(item.getId(), DIIcon);
						DIIcon.setTag(false);
					}
					else
					{
						DIFrame.setVisibility(View.GONE);
						DOText.setText(item.getName());
						DOFrame.setTag(R.id.do_frame, Integer.valueOf(item.getId()));
						DOFrame.setOnClickListener(this);
						DOIcon.setImageResource(R.drawable.do_off_light_2x);
						DIOIcon.put(item.getId(), DOIcon);
						DOIcon.setTag(false);
					}
					DIOFrame.addView(view);	
				}
			}
			else
			{
				// No live permission: hide progress, show the lock, and build no rows.
				progressBarFrame.setVisibility(View.GONE);
				lockView.setVisibility(View.VISIBLE);				
			}	
		}
		else
		{
			// Rows and the stream are not built here; Start_Platback creates them later from the
			// handler, once EventFrame has a measured height.
			if(networkDIO.getExtendedDevicePermission().Playback)
			{
				EventFrame.setVisibility(View.VISIBLE);
				PlaybackFrame.setVisibility(View.VISIBLE);
				PlaybackFrame.setOnClickListener(this);

				DIOFrame.setVisibility(View.GONE);
			}
			else
			{
				progressBarFrame.setVisibility(View.GONE);
				lockView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Stops and drops the stream, shows progress so taps are ignored, cancels queued messages, and
	 * clears eventList under the lock Update_Playback uses.
	 */
	@Override
	public void stop()
	{		
		if(stream!=null) 
		{
			stream.stop();
			stream=null;
		}
		
		progressBarFrame.setVisibility(View.VISIBLE);
		removeMessage();
		synchronized(viewHolderList)
		{
			eventList = null;
		}		
	}

	@Override
	public void stopPlayback() 
	{		
		this.stop();		
		playbackTool.stop();
	}

	/**
	 * Unlike stop, keeps the stream so resumeShow or resumePlayback can reuse it later.
	 */
	@Override
	public void pause()
	{
		if(stream!=null) 
			stream.pause();
		progressBarFrame.setVisibility(View.VISIBLE);
		removeMessage();
	}
	
	@Override
	public void pausePlayback() 
	{
		this.pause();
		playbackTool.stop();
	}
	
	/**
	 * Builds connection parameters and opens a live message stream with this monitor as listener.
	 * CMS servers use the source's credentials and address plus the device's own id; otherwise the
	 * login host is used and the monitor's id fills both id fields.
	 */
	@Override
	public void startShow(String identify) 
	{			
		SitesListData sitesListData = DataManager.getInstance().getSitesListData();
		MessageParameter parameter = new MessageParameter();
		
		if( DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS )
		{
			Source source = DataManager.getInstance().getSource(networkDIO.getSourceId());		
			parameter.userId = source.getAccount();
	        parameter.password = source.getPassword();
	        parameter.ip = source.getIP();
	        parameter.port = source.getHTTPPort();	       
	        parameter.deviceId = networkDIO.getDeviceId();
	        parameter.cmsDeviceId = networkDIO.getId();
		}
		else
		{		
			parameter.userId = sitesListData.LoginAccount;
	        parameter.password = sitesListData.LoginPassword;
	        parameter.ip = sitesListData.LoginHost;
	        parameter.port = sitesListData.LoginPort;	        
	        parameter.deviceId = networkDIO.getId();	
	        parameter.cmsDeviceId = networkDIO.getId();
		}
		
		parameter.connectTimeOut = sitesListData.TimeoutValue;
		parameter.ConnectStatusChangeListener = ConnectStatusChangeListener;
		parameter.NetworkDIOLiveListener = this;        
		        
        //start stream
        stream=new MessageStream(parameter);
        stream.start();		
	}

	/**
	 * Reattaches this monitor's listeners to a stream kept from an earlier pause instead of
	 * opening a new one.
	 */
	@Override
	public void resumeShow(String identify,Stream stream) 
	{
		this.stream = stream;
		ListenerGroup listenerGroup = new ListenerGroup();		
		listenerGroup.ConnectStatusChangeListener = this.ConnectStatusChangeListener;
		listenerGroup.NetworkDIOEventListener = this;
		stream.resume(listenerGroup);
	}

	/**
	 * Shows the play icon, meaning paused, then queues Start_Platback so the rows and stream are
	 * built on the handler thread.
	 */
	@Override
	public void startPlayback(long startTime, String identify,
			DetailViewContent.PlaybackSource playbackSource) 
	{	
		playbackTool.start(startTime, identify);
		onPlaybackStatusChanged(false);
		sendMessage(Start_Platback, 0);
	}

	/**
	 * With an existing stream, Resume_Playback rebuilds the rows and rebinds listeners, and the
	 * play icon appears only when the stream is paused. A null stream falls back to a fresh
	 * Start_Platback. Either way the start time is shown and progress hidden.
	 */
	@Override
	public void resumePlayback(long startTime, Stream stream, String identify)
	{
		playbackTool.start(startTime, identify);
		this.stream = stream;		
		if(stream != null)
		{
			sendMessage(Resume_Playback, 0);	
			boolean isPlay = ((IPlayback)stream).isPlay();
			if(!isPlay)
				onPlaybackStatusChanged(false);
		}
		else
		{
			sendMessage(Start_Platback, 0);
		}
		this.OnCurrentTimeChanged(startTime);
		progressBarFrame.setVisibility(View.GONE);
	}

	/**
	 * A time of 0 posts immediately; any other value is a delay in milliseconds, such as 2000 to
	 * hide the status icon.
	 */
	private void sendMessage(int message,long time)
	{
		Message msg = new Message();		
        msg.what = message;
        if(time == 0)
        	mMyHandler.sendMessage(msg);
        else
        	mMyHandler.sendMessageDelayed(msg, time);
	}
	
	private void removeMessage()
	{
		mMyHandler.removeMessages(Update_DIO_Status);
		mMyHandler.removeMessages(PROGRESS_VISIBLE);
		mMyHandler.removeMessages(Start_Platback);
		mMyHandler.removeMessages(Update_Playback);	
		mMyHandler.removeMessages(PLAYBACK_STATUS_INVISIBLE);
		mMyHandler.removeMessages(Resume_Playback);
	}
	
	/**
	 * Live mode: a tap on a DO row asks the device to switch the output to the opposite of its
	 * last reported state; the icon itself changes only when the stream reports the new state.
	 * Playback mode: toggles play and pause unless the playback UI is locked. Both ignore taps
	 * while progress is visible.
	 */
	@Override
	public void onClick(View v) 
	{
		if(!isPlayback && progressBarFrame.getVisibility() != View.VISIBLE)
		{
			// The tag was set as an Integer; String.valueOf turns it back into the same string key
			// as getId.
			String itemId = String.valueOf(v.getTag(R.id.do_frame));
			Item item = ItemsConfig.get(itemId);
			String port;
			if(item.getItemType() == Item.ItemType.DI)
				port = ((DI)item).getPort();
			else
				port = ((DO)item).getPort();
			String account;
			String password;
			String command;
			SitesListData sitesListData = DataManager.getInstance().getSitesListData();
			// Holding the DIOIcon lock means the tag is not read while Update_DIO_Status is
			// rewriting it.
			synchronized(DIOIcon)
			{
				Boolean status = (Boolean) DIOIcon.get(itemId).getTag();
				// Off sends "1" and on sends "0" as the value argument of the output request.
				if(!status)
				{			
					if( DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS )
					{
						Source source = DataManager.getInstance().getSource(networkDIO.getSourceId());
						account = source.getAccount();
						password = source.getPassword();
						command = UrlManager.getInstance().getExtendedDOUrl(source.getIP(), source.getHTTPPort(), networkDIO.getDeviceId(), port, "1");
					}
					else
					{
						account = sitesListData.LoginAccount;
						password = sitesListData.LoginPassword;
						command = UrlManager.getInstance().getExtendedDOUrl(sitesListData.LoginHost, sitesListData.LoginPort, networkDIO.getId(), port, "1");
					}			
				}
				else
				{
					if( DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS )
					{
						Source source = DataManager.getInstance().getSource(networkDIO.getSourceId());		
						account = source.getAccount();
						password = source.getPassword();
						command = UrlManager.getInstance().getExtendedDOUrl(source.getIP(), source.getHTTPPort(), networkDIO.getDeviceId(), port, "0");
					}
					else
					{
						account = sitesListData.LoginAccount;
						password = sitesListData.LoginPassword;
						command = UrlManager.getInstance().getExtendedDOUrl(sitesListData.LoginHost, sitesListData.LoginPort, networkDIO.getId(), port, "0");
					}			
				}
			}
			// The request runs through HttpGetTool.execute, and its result is not used here.
			HttpGetTool httpTool = new HttpGetTool();
			httpTool.execute(command,account,password);
		}
		else if(isPlayback && progressBarFrame.getVisibility() != View.VISIBLE)
		{
			if(!PlaybackUILockListener.getLockUIStatus())
			{
				IPlayback playback = (IPlayback)stream;
				if(playback.isPlay())
				{
					playbackTool.pause(true);
				}
				else
				{
					playbackTool.play(true);
				}
			}
		}
	}
	
	/**
	 * Holds the icon and text views of one playback row, so updates skip findViewById.
	 */
	private class PlaybackViewHolder
	{
		public ImageView eventIcon;
		public TextView eventText;
	}

	/**
	 * A null list queues a progress message, so taps are ignored until data arrives. Live lists
	 * travel in the message object; playback lists are stored under the lock and read later by
	 * Update_Playback.
	 */
	@Override
	public void onNetworkDIOEventReceived(ArrayList<NetworkDIOEvent> list) 
	{
		if(list == null)
		{
			sendMessage(PROGRESS_VISIBLE,0);
		}
		else
		{
			if(!isPlayback)
			{
				eventList = list;
				mMyHandler.obtainMessage(Update_DIO_Status, list).sendToTarget();
			}
			else
			{
				synchronized(viewHolderList)
				{
					eventList = list;
				}
				sendMessage(Update_Playback, 0);	
			}
		}
	}

	/**
	 * Stores the time and lets the handler format it on the UI thread.
	 */
	@Override
	public void OnCurrentTimeChanged(long time) 
	{
		eventTime = time;
		sendMessage(Update_Event_Time,0);		
	}
	
	/**
	 * Shows the play icon while paused and the pause icon while playing. While playing, with
	 * progress hidden, the icon hides after 2000 ms; each call cancels any earlier pending hide
	 * first. The tag keeps the state.
	 */
	@Override
	public void onPlaybackStatusChanged(boolean isPlay) 
	{		
		playbackStatus.setVisibility(View.VISIBLE);
		mMyHandler.removeMessages(PLAYBACK_STATUS_INVISIBLE);
		if(!isPlay)
		{
			playbackStatus.setBackgroundResource(R.drawable.media_control_play_2x);
		}
		else
		{
			playbackStatus.setBackgroundResource(R.drawable.media_control_pause_2x);
			if(progressBarFrame.getVisibility() != View.VISIBLE)
				sendMessage(PLAYBACK_STATUS_INVISIBLE, 2000);
		}
		
		playbackStatus.setTag(isPlay);
	}
	
	/**
	 * Replaces both filters under the list lock and redraws only when events have already arrived.
	 */
	public void setFilter(boolean[] eventFilter,HashMap<String, Boolean> itemFilter)
	{
		synchronized(viewHolderList)
		{
			this.eventFilter = eventFilter;
			this.itemsFilter = itemFilter;
			
			if(eventList != null)
				sendMessage(Update_Playback, 0);
		}	
	}

	@Override
	public void reDraw()
	{
	}

	@Override
	public void snapshot()
	{
	}
	
	/**
	 * Runs every view change; each case handles one of the message codes above.
	 */
	public class MyHandler extends Handler 
	{
		public MyHandler() 
		{
		}

		public void handleMessage(Message msg) 
		{	
			int i;

			switch(msg.what)
			{
				// Same row sizing as Start_Playback, but reuses the kept stream and only rebinds
				// the playback tool and listeners.
				case Resume_Playback:
					EventFrame.removeAllViews();
					viewHolderList.clear();
					// Rows are at least 40 dp, and the leftover pixels are shared among them. For
					// example, a 500 px frame with 80 px rows gives 6 rows, a remainder of 20,
					// 20/6 = 3, so each row is 83 px.
					int minHeight = JUtil.dip2px(context, 40);	
					totalEvent = EventFrame.getHeight()/minHeight;
					eventItemHeight = minHeight + EventFrame.getHeight()%minHeight/totalEvent;
					for(i=0;i<totalEvent;i++)
					{
						View view = LayoutInflater.from(context).inflate(R.layout.extenddevice_list_item, null);
						LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,eventItemHeight);
						view.setLayoutParams(layoutParam);

						PlaybackViewHolder PlaybackViewHolder = new PlaybackViewHolder();
						PlaybackViewHolder.eventIcon = (ImageView) view.findViewById(R.id.event_icon);		
						PlaybackViewHolder.eventText = (TextView)view.findViewById(R.id.event_text);
						viewHolderList.add(PlaybackViewHolder);
						EventFrame.addView(view, i);	
					}				
					
					playbackTool.setPlaybackStream((IPlayback)stream);					
					ListenerGroup listenerGroup = new ListenerGroup();				
					listenerGroup.TimeChangedListener = playbackTool.getTimeChangedListener();
					listenerGroup.ConnectStatusChangeListener = ConnectStatusChangeListener; 
					listenerGroup.NetworkDIOEventListener = NetworkDIOMonitor.this;
					stream.resume(listenerGroup);
					break;			
				case PLAYBACK_STATUS_INVISIBLE:
					playbackStatus.setVisibility(View.GONE);
					break;
				// Walks eventList from its last element backward while filling rows from the
				// bottom up, so the last element lands in the bottom row.
				case Update_Playback:	
					synchronized(viewHolderList)
					{
						// startIndex is not bounds-checked, so the list is expected to hold at
						// least as many entries as rows consumed, including skipped ones.
						int startIndex = eventList.size()-1;			
						NetworkDIOEvent event;
						HashMap<String,Item> DIPortToItem = networkDIO.getDIPortToItem();
						HashMap<String,Item> DOPortToItem = networkDIO.getDOPortToItem();
						Item item;
						boolean firstEventEnable;
						for(i=0;i<totalEvent;i++)
						{
							event = eventList.get(startIndex);			
							PlaybackViewHolder viewHolder = viewHolderList.get(totalEvent-1-i);

							if(event.deviceId != null)
							{
								if(event.io.equals("input"))
									item = DIPortToItem.get(event.port);
								else
									item = DOPortToItem.get(event.port);

								// An unknown port gets a placeholder item with an empty name and
								// is shown whatever the item filter says.
								if(item == null)
								{
									item = new Item();
									item.setName("");
									firstEventEnable = true;
								}
								else if(itemsFilter == null || itemsFilter.size() == 0)
								{
									firstEventEnable = true;
								}
								else
								{
									firstEventEnable = itemsFilter.get(item.getId());
								}

								// Code "101" is drawn as On and "102" as Off, each only when its
								// eventFilter slot and the item filter allow it.
								if(event.code.equals("101") && eventFilter[0] && firstEventEnable)
								{
									viewHolder.eventIcon.setVisibility(View.VISIBLE);
									viewHolder.eventText.setVisibility(View.VISIBLE);
									if(event.io.equals("input"))
									{
										viewHolder.eventIcon.setImageResource(R.drawable.di_on_light_2x);
										// Text reads as time, port, colon, item name, then "DI
										// On"; for example, "12:00:01 2:Door DI On".
										viewHolder.eventText.setText(event.Time+" "+event.port+":"+item.getName()+" DI On");
									}
									else
									{
										viewHolder.eventIcon.setImageResource(R.drawable.do_on_light_2x);
										viewHolder.eventText.setText(event.Time+" "+event.port+":"+item.getName()+" DO On");
									}
								}
								else if(event.code.equals("102") && eventFilter[1] && firstEventEnable)
								{
									viewHolder.eventIcon.setVisibility(View.VISIBLE);
									viewHolder.eventText.setVisibility(View.VISIBLE);
									if(event.io.equals("input"))
									{
										viewHolder.eventIcon.setImageResource(R.drawable.di_off_light_2x);
										viewHolder.eventText.setText(event.Time+" "+event.port+":"+item.getName()+" DI Off");
									}
									else
									{
										viewHolder.eventIcon.setImageResource(R.drawable.do_off_light_2x);
										viewHolder.eventText.setText(event.Time+" "+event.port+":"+item.getName()+" DO Off");
									}
								}
								else
								{
									// A filtered-out event is compared with the next later entry,
									// which is the one in the row below. If both fall in the same
									// second, i-- keeps the same row for the next older event, so
									// no gap is left; otherwise the row is blanked.
									NetworkDIOEvent tempEvent;
									tempEvent = new NetworkDIOEvent();
									tempEvent.deviceId = null;
									if(startIndex+1 < eventList.size())
										tempEvent = eventList.get(startIndex+1);
									if(tempEvent.deviceId != null)
									{
										long timeA = event.TimeInUTC/1000;
										long timeB = tempEvent.TimeInUTC/1000;
										if(timeA==timeB)
										{
											i--;
										}
										else
										{
											viewHolder.eventIcon.setVisibility(View.INVISIBLE);
											viewHolder.eventText.setVisibility(View.INVISIBLE);
										}	
									}
									else
									{
										viewHolder.eventIcon.setVisibility(View.INVISIBLE);
										viewHolder.eventText.setVisibility(View.INVISIBLE);
									}						
								}
							}
							else
							{
								// Entries without a deviceId produce blank rows.
								viewHolder.eventIcon.setVisibility(View.INVISIBLE);
								viewHolder.eventText.setVisibility(View.INVISIBLE);
							}
							startIndex--;
						}	
					}
					// Hiding progress after the first fill is what lets onClick accept taps.
					progressBarFrame.setVisibility(View.GONE);
					break;
				case Update_Event_Time:
					// Formats the millisecond time in the device's default time zone, with
					// milliseconds after the seconds.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
					FrameTimeText.setText(formatter.format(eventTime));
					break;
				case PROGRESS_VISIBLE:
					progressBarFrame.setVisibility(View.VISIBLE);
					break;
				// Applies events in list order, so a later event for the same id wins. deviceId is
				// used as the item id key, unknown ids are skipped, and codes other than "101" and
				// "102" leave the icon unchanged.
				case Update_DIO_Status:
					synchronized(DIOIcon)
					{
						ArrayList<NetworkDIOEvent> eventList = (ArrayList<NetworkDIOEvent>) msg.obj;
						for(i = 0 ; i < eventList.size() ; i++)
						{
							NetworkDIOEvent event = eventList.get(i);							
							ImageView imageView = DIOIcon.get(event.deviceId);
							if(imageView != null)
							{
								if(event.code.equals("101"))
								{
									if(event.io.equals("input"))
										imageView.setImageResource(R.drawable.di_on_light_2x);
									else
										imageView.setImageResource(R.drawable.do_on_light_2x);
									imageView.setTag(true);
								}
								else if(event.code.equals("102"))
								{
									if(event.io.equals("input"))
										imageView.setImageResource(R.drawable.di_off_light_2x);
									else
										imageView.setImageResource(R.drawable.do_off_light_2x);
									imageView.setTag(false);
								}
							}
						}
					}
					progressBarFrame.setVisibility(View.GONE);
					break;
				// Builds the rows as Resume_Playback does, then opens a new playback stream from
				// the tool's current time.
				case Start_Platback:
					EventFrame.removeAllViews();
					viewHolderList.clear();
					minHeight = JUtil.dip2px(context, 40);
					totalEvent = EventFrame.getHeight()/minHeight;
					eventItemHeight = minHeight + EventFrame.getHeight()%minHeight/totalEvent;

					// number of events that fit on the longest screen side
					WindowManager windowManager = (WindowManager) context.getSystemService("window");
					int screenHeight = windowManager.getDefaultDisplay().getHeight();
					int screenWidth = windowManager.getDefaultDisplay().getWidth();
					// For example, a 1920 by 1080 screen with 83 px rows requests 1920 / 83 = 23
					// events.
					int maxEvent = (screenHeight > screenWidth ? screenHeight : screenWidth) / eventItemHeight;

					for(i=0;i<totalEvent;i++)
					{
						View view = LayoutInflater.from(context).inflate(R.layout.extenddevice_list_item, null);
						LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,eventItemHeight);
						view.setLayoutParams(layoutParam);

						PlaybackViewHolder PlaybackViewHolder  = new PlaybackViewHolder();
						PlaybackViewHolder.eventIcon = (ImageView) view.findViewById(R.id.event_icon);		
						PlaybackViewHolder.eventText = (TextView)view.findViewById(R.id.event_text);
						viewHolderList.add(PlaybackViewHolder);
						EventFrame.addView(view, i);	
					}

					SitesListData sitesListData = DataManager.getInstance().getSitesListData();
					String deviceId;
					if( DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS )
		        		deviceId = networkDIO.getDeviceId();
		        	else
		        		deviceId = networkDIO.getId();
					// Lists the device id, then each item as device-item. For example, device 7
					// with items 1 and 2 gives "7,7-1,7-2", and a single item 3 gives "7,7-3". The
					// trailing comma is trimmed.
					String identify = deviceId+",";
					if(item == null)
					{
						ArrayList<Item> items = networkDIO.getItems();
						for(int ii =0;ii<items.size();ii++)
						{
							identify += deviceId+"-"+items.get(ii).getId()+",";
						}
						if(identify.endsWith(","))
						{
							identify = (String)identify.subSequence(0, identify.length()-1);
						}
					}
					else
					{
						identify += deviceId+"-"+item.getId();
					}
							
					
					NetworkDIOPlaybackStreamParameter playbackParameter;					
					// CMS servers use the source's credentials and address; otherwise the login
					// host is used. The remaining fields are the same in both branches.
					if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
					{
						Source source = DataManager.getInstance().getSource(networkDIO.getSourceId());	
						playbackParameter = new NetworkDIOPlaybackStreamParameter();
						playbackParameter.userId = source.getAccount();
						playbackParameter.password = source.getPassword();
						playbackParameter.ip = source.getIP();
						playbackParameter.port = source.getHTTPPort();		
						playbackParameter.connectTimeOut = sitesListData.TimeoutValue;
						playbackParameter.identify = identify;
						playbackParameter.totalEvent = maxEvent;		
						playbackParameter.currentTime = playbackTool.getCurrentTime();
						playbackParameter.ConnectStatusChangeListener = ConnectStatusChangeListener;
						playbackParameter.TimeChangedListener = playbackTool.getTimeChangedListener();
						playbackParameter.NetworkDIOPlaybackListener = NetworkDIOMonitor.this;
						stream = new NetworkDIOPlaybackStream(playbackParameter);	
					}				
					else
					{
						playbackParameter = new NetworkDIOPlaybackStreamParameter();
						playbackParameter.userId = sitesListData.LoginAccount;
						playbackParameter.password = sitesListData.LoginPassword;
						playbackParameter.ip = sitesListData.LoginHost;
						playbackParameter.port = sitesListData.LoginPort;
						playbackParameter.connectTimeOut = sitesListData.TimeoutValue;
						playbackParameter.identify = identify;
						playbackParameter.totalEvent = maxEvent;		
						playbackParameter.currentTime = playbackTool.getCurrentTime();
						playbackParameter.ConnectStatusChangeListener = ConnectStatusChangeListener;
						playbackParameter.TimeChangedListener = playbackTool.getTimeChangedListener();
						playbackParameter.NetworkDIOPlaybackListener = NetworkDIOMonitor.this;
						stream = new NetworkDIOPlaybackStream(playbackParameter);	
					}
					// The tool is bound to the stream before start, so its time and play controls
					// act on this stream.
					playbackTool.setPlaybackStream((IPlayback)stream);
					stream.start();	
					break;
			}
		}
	}
}
