/*
 * Shows access-control events as a scrolling text overlay on a video view, for either one reader
 * or a device that groups several readers. initView builds two comma-separated identifier strings
 * from the device and reader ids, and each playback stream is given them along with this object as
 * its access listener. Received events go into the shared OSDdata list under OSDLock: live mode
 * appends one event at a time and drops the oldest entry when the list is full, while playback
 * replaces the list with the received batch. A repeating handler message 9 appends blank entries
 * once per dwell time so old lines scroll away, and AccessAdapter renders each entry as a
 * time-stamped line.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.AccessEvent;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.ListenerGroup;
import acti.data.struct.PlaybackStreamParameter;
import acti.data.struct.ProductInfo;
import acti.data.struct.Reader;
import acti.data.struct.Source;
import acti.tool.listener.AccessListener;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.connection.IPlayback;
import com.zendeza.connection.PlaybackStream;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Works in two modes chosen in initView: a single reader (item set) or a whole device
 * (extendedDevice set).
 */
public class AccessOSDMonitor extends OSDMonitor implements AccessListener  {
	/**
	 * Comma-separated "3-<device>-<reader>" entries, led by a "3-<device>" entry when a whole
	 * device is shown.
	 */
	private String  identify;
	/**
	 * Same entries as identify without the "3-" prefix.
	 */
	private String 	identify_OldCommand;
	private Item 	item;	
	private ExtendedDevice extendedDevice;
	private MyHandler mMyHandler;
	private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	ArrayList<Item> readers;
		
	/**
	 * Replaces the inherited adapter with AccessAdapter so the event list renders access events.
	 */
	public AccessOSDMonitor(View root) {
		super(root);
		adapter = new AccessAdapter();
		OSDEventList.setAdapter(adapter);
	}

	@Override
	public void initView(Element element, PTZHandler ptz_handler, boolean localfile) {
		super.initView(element, ptz_handler, localfile);
		// The handler is created here, so sendMessage2 and the dwell timer need initView to have
		// run first.
		mMyHandler = new MyHandler();
		
		if (element.getStructType() == Element.StructType.ExtendedDevice) {
			extendedDevice = (ExtendedDevice) element;
			identify = "";
			identify_OldCommand = "";
			String id = "";
			// CMS servers address the device by its device id; other servers use its plain id.
			if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)// if CMS
				id = extendedDevice.getDeviceId();
			else
				id = extendedDevice.getId();
			
			readers = extendedDevice.getItems();
			for (int i = 0; i < readers.size(); i++) {
				// Example: device id "7" with readers "1" and "2" gives "3-7-1,3-7-2," and
				// "7-1,7-2," after the loop.
				identify += "3" + "-" + id +"-" + readers.get(i).getId() + ",";
				identify_OldCommand += id +"-" + readers.get(i).getId() + ",";
			}
			
			// Strip the trailing comma; with no readers the strings stay empty and skip this step.
			if (identify.endsWith(","))
				identify = (String)identify.subSequence(0, identify.length()-1);
			
			if (identify_OldCommand.endsWith(","))
				identify_OldCommand = (String)identify_OldCommand.subSequence(0, identify_OldCommand.length()-1);
			
			//add the Identify for event
			identify = "3"+"-"+id+","+identify;
			// Continuing the example: identify becomes "3-7,3-7-1,3-7-2" and identify_OldCommand
			// "7,7-1,7-2"; with no readers they end up as "3-7," and "7,".
			identify_OldCommand = id+","+identify_OldCommand;
			
		} else if (element.getStructType() == Element.StructType.Item) {
			item = (Item) element;
			
			if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)// if CMS
				identify = "3" + "-" + item.getParent().getDeviceId() + "-" + item.getId();
			else
				identify = "3" + "-" + item.getParent().getId() + "-" + item.getId();
			
			// Example: "3-7-1" becomes "7-1". If the element is neither type, both identifiers
			// keep their earlier values.
			identify_OldCommand = identify.substring(2); // drop the "3-" prefix
		}

	}
	
 	/**
 	 * Posts to this class's own handler, not the inherited one, so message 9 reaches the
 	 * dwell-tick case below; a delay of 0 sends at once.
 	 */
 	protected void sendMessage2(int what,long delay){
		 Message m = new Message();
		 m.what = what;
		 if(delay == 0)
			 mMyHandler.sendMessage(m);
		 else
			 mMyHandler.sendMessageDelayed(m,delay);
	}
	
	/**
	 * Decides whether an event passes the user's filters. When eventFilter is null the result is
	 * true whatever the reader filter says; otherwise the event must match an enabled code and not
	 * belong to a reader switched off in itemsFilter.
	 */
	private boolean showSelectEvent(AccessEvent event){
		String code = event.code;
		boolean startShow = true;
		// The per-reader filter applies only when the event names a site, an interface and an item
		// id that the map contains.
		if(itemsFilter != null && event.site != null && !event.site.equals("") && event.access_interface != null && !event.access_interface.equals("") && event.itemId != null && itemsFilter.containsKey(event.itemId)){
			if(!itemsFilter.get(event.itemId))
				startShow = false;
		}
		if(eventFilter != null){
				// Codes map to fixed slots, not in numeric order: "1104" uses slot 3, "1108" slot
				// 4, "1107" slot 5. Any code not listed, such as "1002" or "2000", yields false.
				return (code.equals("1101") && eventFilter[0]||
					code.equals("1102") && eventFilter[1]||
					code.equals("1103") && eventFilter[2]||
					code.equals("1108") && eventFilter[4]||
					code.equals("1107") && eventFilter[5]||
					code.equals("1104") && eventFilter[3]||
					code.equals("1105") && eventFilter[6]||
					code.equals("1106") && eventFilter[7]||
					code.equals("1200") && eventFilter[8]||
					code.equals("1202") && eventFilter[9]||
					code.equals("1203") && eventFilter[10]||
					code.equals("1005") && eventFilter[11]||
					code.equals("1004") && eventFilter[12]||
					code.equals("5") && eventFilter[13]||
					code.equals("4") && eventFilter[14])&&
					startShow;
		}
		return true;
	}
	
	@Override
	public void onAccessListenerEventReceived(ArrayList<Event> lisAccessEvent) {
		// OSDLock guards OSDdata against the handler tick and the adapter, which read and change
		// it on other threads.
		synchronized (OSDLock) {
			if(!isPlayback){
				// Example: with Cell_Count 5 an empty list gets four blank events, so the first
				// real event fills the bottom cell.
				if (OSDdata.size() == 0) {
					// fill the osdEvent with empty event, so that OSDEventList can show from bottom.
					while (Cell_Count-OSDdata.size() > 1)
						OSDdata.add(new AccessEvent());
				}
				if(lisAccessEvent != null && lisAccessEvent.size() > 0){
					// Live mode looks only at the first event of each batch.
					AccessEvent event = (AccessEvent) lisAccessEvent.get(0);
					
					// In single-reader view only these codes are accepted; any other code is
					// dropped without touching the list.
					if(item != null && event != null && event.code != null && (event.code.equals("1101") || event.code.equals("1102") || event.code.equals("1103") ||
							event.code.equals("1104") || event.code.equals("1105") || event.code.equals("1106") ||
							event.code.equals("1107") || event.code.equals("1108") || event.code.equals("1200") ||
							event.code.equals("1202") || event.code.equals("1203") || event.code.equals("1002") ||						
							event.code.equals("1004") || event.code.equals("1005") || event.code.equals("4") ||
							event.code.equals("5") || event.code.equals("2000"))){
					
						// Drop the oldest line when the list is full, keeping its size at
						// Cell_Count.
						if(OSDdata.size() > 0 && Cell_Count == OSDdata.size())
							OSDdata.remove(0);
					
						if(lisAccessEvent.size() > 0 && showSelectEvent((AccessEvent)lisAccessEvent.get(0))){// event filter
							// The event must also come from this reader's site and interface.
							if(event.site.equals(((Reader)item).getSite()) && event.access_interface.equals(((Reader)item).getInterface())){// event filter
								// Cancel the pending blank-line tick so the dwell time restarts
								// from this event.
								mMyHandler.removeMessages(9);
								OSDdata.add(lisAccessEvent.get(0));	
								sendMessage(Update_OSDList,0);
								// DisplayDwellTime is in seconds: a value of 3 schedules the next
								// tick after 3000 ms.
								sendMessage2(9,fontStyle.DisplayDwellTime*1000);
							}
						}
					}else{
						// In device view any code is accepted, subject only to showSelectEvent.
						if(item == null){
							if(OSDdata.size() > 0 && Cell_Count == OSDdata.size())
								OSDdata.remove(0);
							
							if(lisAccessEvent.size() > 0 && showSelectEvent((AccessEvent)lisAccessEvent.get(0))){// event filter
								mMyHandler.removeMessages(9);
								OSDdata.add(lisAccessEvent.get(0));
								sendMessage(Update_OSDList,0);
								sendMessage2(9,fontStyle.DisplayDwellTime*1000);
							}
						}
					}
				}
			}else{
				// Playback redraws from scratch with each batch instead of appending.
				OSDdata.clear();
				if(lisAccessEvent != null && lisAccessEvent.size() > 0){
					// Only the last event of the batch is checked against the code list; it is
					// removed from the caller's list in single-reader view when its code is not
					// listed.
					AccessEvent event = (AccessEvent) lisAccessEvent.get(lisAccessEvent.size()-1);
						
					if(item != null && event != null && event.code != null && (!event.code.equals("1101") && !event.code.equals("1102") && !event.code.equals("1103") &&
							!event.code.equals("1104") && !event.code.equals("1105") && !event.code.equals("1106") &&
							!event.code.equals("1107") && !event.code.equals("1108") && !event.code.equals("1200") &&
							!event.code.equals("1202") && !event.code.equals("1203") && !event.code.equals("1002") &&						
							!event.code.equals("1004") && !event.code.equals("1005") && !event.code.equals("4") &&
							!event.code.equals("5") && !event.code.equals("2000")))
						lisAccessEvent.remove(lisAccessEvent.size()-1);
					OSDdata.addAll(lisAccessEvent);
					// Keep the newest Cell_Count events: a batch of 8 with Cell_Count 5 loses its
					// 3 oldest.
					while(OSDdata.size()-Cell_Count > 0){
						OSDdata.remove(0);
					}
				}
				sendMessage(Update_OSDList,0);
			}
		}
		
	}
	
	/**
	 * Opens a playback stream that also carries access events for this view's identifiers.
	 */
	@Override
	public void hPlayback() {
		prepareData();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT); 
		liveView.setLayoutParams(params);
		liveView.setBackgroundColor(Color.TRANSPARENT);
		
		// A local CMS site connects with the source's own credentials and the device id and sends
		// no source id; otherwise the login host's credentials are used with the plain device id
		// and the source id.
		if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && DataManager.getInstance().getSitesListData().isLocal.equals("true")){
			
			Source sourceL = DataManager.getInstance().getSource(device.getSourceId());
			PlaybackStreamParameter param = new PlaybackStreamParameter();
			param.account = sourceL.getAccount();
			param.password = sourceL.getPassword();
			param.ip = sourceL.getIP();
			param.deviceId = device.getDeviceId();
			param.httpPort = sourceL.getHTTPPort();
			param.sourceId = null;
			param.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue.trim();

			param.dataReceivedListener = this;
			param.ConnectStatusChangeListener = ConnectStatusChangeListener;
			param.OnHttpGetListener = OnHttpGetListener;
			param.TimeChangedListener = playbackTool.getTimeChangedListener();
			param.currentTime = playbackTool.getCurrentTime();
			param.identify = identify;
			param.identify_OldCommand = identify_OldCommand;
		 	param.AccessListener = this;
			// query_Cell_Count tells the stream how many events to fetch for one screen.
			param.Cell_Count = query_Cell_Count;
	
			stream = new PlaybackStream(param);
			
		}else{
			PlaybackStreamParameter param = new PlaybackStreamParameter();
			// connect with the same host information as the login
			param.account = DataManager.getInstance().getSitesListData().LoginAccount;
			param.password = DataManager.getInstance().getSitesListData().LoginPassword;
			param.ip = DataManager.getInstance().getSitesListData().LoginHost;
			param.deviceId = device.getId();
			param.httpPort = DataManager.getInstance().getSitesListData().LoginPort;
			
			param.sourceId = device.getSourceId();
			param.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue.trim();

			param.dataReceivedListener = this;
			param.ConnectStatusChangeListener = ConnectStatusChangeListener;
			param.OnHttpGetListener = OnHttpGetListener;
			param.TimeChangedListener = playbackTool.getTimeChangedListener();
			param.currentTime = playbackTool.getCurrentTime();
			param.identify = identify;
			param.identify_OldCommand = identify_OldCommand;
		 	param.AccessListener = this;
			param.Cell_Count = query_Cell_Count;
			
			stream = new PlaybackStream(param);
		}
		
		// The stream is handed to the playback controls before it starts.
		playbackTool.setPlaybackStream((IPlayback) stream);

		stream.start();
		stream.setMute(false);
		drawThread = new Thread(new LiveViewDrawRunnable());
		drawThread.start();
	}
	
	/**
	 * Restarts the stream with fresh listeners. Live mode calls stream.resume without a null
	 * check, so a stream must already exist there.
	 */
	@Override
	public void hResume() {
		prepareData();
		
		ListenerGroup listenerGroup = new ListenerGroup();
		if (!isPlayback) {
			listenerGroup.dataReceivedListener = this;
			listenerGroup.DIChangedListener = this;
			listenerGroup.motionChangedListener = this;
			listenerGroup.IVSChangedListener = this;
			listenerGroup.SoundDetectedListener = this;
			listenerGroup.ConnectStatusChangeListener = ConnectStatusChangeListener;
			stream.resume(listenerGroup);
		} else {
			if (stream != null) {
				playbackTool.setPlaybackStream((IPlayback) stream);
				listenerGroup.dataReceivedListener = this;
				listenerGroup.ConnectStatusChangeListener = ConnectStatusChangeListener;
				listenerGroup.OnHttpGetListener = OnHttpGetListener;
				listenerGroup.TimeChangedListener = playbackTool.getTimeChangedListener();
				// In playback the access listener is registered again so events keep arriving
				// after resume.
				listenerGroup.AccessListener= this ;
				stream.resume(listenerGroup);
			}
		}
		
		drawThread = new Thread(new LiveViewDrawRunnable());
		drawThread.start();
	}		
	
	@Override
	public void hMJPEG() {
		prepareData();
		super.hMJPEG();
	}

	/**
	 * Runs on the thread whose looper it was created on and repeats the resume and playback
	 * start-up of the methods above, plus the dwell tick.
	 */
	public class MyHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MJPEG:
				prepareData();
				super.handleMessage(msg);
				break;
			case RESUME:
				prepareData();
				ListenerGroup listenerGroup = new ListenerGroup();
				if (!isPlayback) {
					listenerGroup.dataReceivedListener = AccessOSDMonitor.this;
					listenerGroup.DIChangedListener = AccessOSDMonitor.this;					
					listenerGroup.motionChangedListener = AccessOSDMonitor.this;
					listenerGroup.IVSChangedListener = AccessOSDMonitor.this;
					listenerGroup.SoundDetectedListener = AccessOSDMonitor.this;
					listenerGroup.ConnectStatusChangeListener = ConnectStatusChangeListener;
					stream.resume(listenerGroup);
				} else {
					if (stream != null) {
						playbackTool.setPlaybackStream((IPlayback) stream);
						listenerGroup.dataReceivedListener = AccessOSDMonitor.this;
						listenerGroup.ConnectStatusChangeListener = ConnectStatusChangeListener;
						listenerGroup.OnHttpGetListener = OnHttpGetListener;
						listenerGroup.TimeChangedListener = playbackTool.getTimeChangedListener();
						listenerGroup.AccessListener = AccessOSDMonitor.this;
						stream.resume(listenerGroup);
					}
				}	
				drawThread = new Thread(new LiveViewDrawRunnable());
				drawThread.start();
				break;
			// Dwell tick: append a blank line and reschedule, so with Cell_Count 5 and a dwell of
			// 3 s every line has scrolled off about 15 s after the last event.
			case 9:
			{
				synchronized (OSDLock) {
					if(OSDdata.size() > 0 && Cell_Count == OSDdata.size())
						OSDdata.remove(0);
					
					OSDdata.add(new AccessEvent());	
					// The adapter is notified directly because this already runs on the handler
					// thread.
					adapter.notifyDataSetChanged();
					sendMessage2(9,fontStyle.DisplayDwellTime*1000);
				}
				break;
			}
			// Same stream set-up as hPlayback, done from a message.
			case PLAYBACK:
				prepareData();
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT); 
				liveView.setLayoutParams(params);
				liveView.setBackgroundColor(Color.TRANSPARENT);
				
				if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && DataManager.getInstance().getSitesListData().isLocal.equals("true")){
					
					Source sourceL = DataManager.getInstance().getSource(device.getSourceId());
					PlaybackStreamParameter param = new PlaybackStreamParameter();
					param.account = sourceL.getAccount();
					param.password = sourceL.getPassword();
					param.ip = sourceL.getIP();
					param.deviceId = device.getDeviceId();
					param.httpPort = sourceL.getHTTPPort();
					param.sourceId = null;
					param.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue.trim();

					param.dataReceivedListener = AccessOSDMonitor.this;
					param.ConnectStatusChangeListener = ConnectStatusChangeListener;
					param.OnHttpGetListener = OnHttpGetListener;
					param.TimeChangedListener = playbackTool.getTimeChangedListener();
					param.currentTime = playbackTool.getCurrentTime();
					param.identify = identify;
					param.identify_OldCommand = identify_OldCommand;
				 	param.AccessListener = AccessOSDMonitor.this;
					param.Cell_Count = query_Cell_Count;

					stream = new PlaybackStream(param);
					
				}else{					
					PlaybackStreamParameter param = new PlaybackStreamParameter();
					// connect with the same host information as the login
					param.account = DataManager.getInstance().getSitesListData().LoginAccount;
					param.password = DataManager.getInstance().getSitesListData().LoginPassword;
					param.ip = DataManager.getInstance().getSitesListData().LoginHost;
					param.deviceId = device.getId();
					param.httpPort = DataManager.getInstance().getSitesListData().LoginPort;
					
					param.sourceId = device.getSourceId();
					param.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue.trim();

					param.dataReceivedListener = AccessOSDMonitor.this;
					param.ConnectStatusChangeListener = ConnectStatusChangeListener;
					param.OnHttpGetListener = OnHttpGetListener;
					param.TimeChangedListener = playbackTool.getTimeChangedListener();
					param.currentTime = playbackTool.getCurrentTime();
					param.identify = identify;
					param.identify_OldCommand = identify_OldCommand;
				 	param.AccessListener = AccessOSDMonitor.this;
					param.Cell_Count = query_Cell_Count;

					stream = new PlaybackStream(param);
					
				}
				
				playbackTool.setPlaybackStream((IPlayback) stream);
				stream.start();
				stream.setMute(false);
				drawThread = new Thread(new LiveViewDrawRunnable());
				drawThread.start();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}
	
	/**
	 * Starts the dwell-tick cycle by pushing one blank line and scheduling message 9.
	 */
	@Override
	public void hEventCounting() {
		synchronized (OSDLock) {
			if(OSDdata.size() > 0 && Cell_Count == OSDdata.size())
				OSDdata.remove(0);
			
			OSDdata.add(new AccessEvent());	
			adapter.notifyDataSetChanged();
			sendMessage2(9,fontStyle.DisplayDwellTime*1000);
		}
	}

	/**
	 * In playback the list always shows Cell_Count rows; in live mode it shows one row per stored
	 * entry.
	 */
	private class AccessAdapter extends MyAdapter {
		@Override
		public int getCount() {
			if(isPlayback)
				return Cell_Count;
			else
				return OSDdata.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reads OSDdata under the same lock the writers use.
			synchronized (OSDLock) {
				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = LayoutInflater.from(context).inflate(R.layout.video_event_listview_item, null);
					holder.info = (TextView) convertView.findViewById(R.id.event_txt);
					holder.info.setTextColor(fontStyle.FontColor);
					
					// Gives each row the inherited one-cell height so the list lines up with the
					// padding logic.
					convertView.setMinimumHeight(One_Cell_Hight);
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Playback can report more rows than stored events; the extra rows stay blank.
				if(position >= OSDdata.size()){
					holder.info.setText("");
				}else{
					// A null deviceId marks the blank padding and tick events, which render as
					// empty rows.
					if(OSDdata.get(position) == null || OSDdata.get(position).deviceId == null){
						holder.info.setText("");
					}else{
						AccessEvent event = (AccessEvent)OSDdata.get(position);
						boolean startShow = true;
						
						// Playback batches are not filtered on arrival, so the filter is applied
						// here; live events were filtered before being added.
						if(isPlayback)
							startShow = showSelectEvent((AccessEvent)OSDdata.get(position));
						
						if(startShow){// event filter
							String eventString = context.getString(event.EventString);
							switch(Integer.valueOf(event.code)){
								case 1101:
								case 1102:
								case 1103:
								case 1104:
								case 1105:
								case 1106:
								case 1107:
								case 1108:
								case 1200:
								case 1202:
								case 1203:
								case 1002:
								case 1003:
								case 1004:
								case 1005:
								case 5:
								case 4:
									// Single-reader view prefixes the time; device view finds the
									// reader by site and interface and adds its name too, and
									// leaves the text bare if no reader matches.
									if(isPlayback){
										// In playback, the device view prefixes the name of the
										// reader that matches the event. Live mode also searches
										// all readers.
										if(item != null){
											eventString = sdf.format(event.TimeInUTC) + " " + eventString;
										}else if(extendedDevice != null){
											ArrayList<Item> items = extendedDevice.getItems();
											for(int i = 0;i< items.size();i++){
												Item itemA = items.get(i);
												if(((Reader)itemA).getSite().equals(event.site) && ((Reader)itemA).getInterface().equals(event.access_interface)){
													eventString = sdf.format(event.TimeInUTC) + " " + itemA.getName() + " " + eventString;
													break;
												}
											}
										}
									}else{
										if(item != null){
											eventString = sdf.format(event.TimeInUTC) + " " + eventString;
										}else if(extendedDevice != null){
											ArrayList<Item> items = extendedDevice.getItems();
											for(int i = 0;i< items.size();i++){
												Item itemA = items.get(i);
												if(((Reader)itemA).getSite().equals(event.site) && ((Reader)itemA).getInterface().equals(event.access_interface)){
													eventString = sdf.format(event.TimeInUTC) + " " + itemA.getName() + " " + eventString;
													break;
												}
											}
										}
									}
									break;
								// Other codes get a time prefix only in live device view.
								default:
									if(extendedDevice != null){
										if(!isPlayback)
											eventString = sdf.format(event.TimeInUTC) + " " + eventString;
									}
									break;
							}
							holder.info.setText(eventString);
						}else{
							holder.info.setText("");
						}
					}
				}
				
				
				JUtil.setTextEllipsizeToEnd(holder.info);
			
			} // end of synchronized
			return convertView;
		}
	}	

}
