/*
 * Overlays car park events on a live or playback video view as a plate-number line (parkIU) and a
 * list of event rows backed by OSDdata. Events arrive through onCarParkEventReceived under
 * OSDLock: live events go to mode1 or mode2 depending on the parent's mode, while playback
 * replaces the list with the newest batch. Each change is queued through sendMessage to MyHandler,
 * which applies text and layout, and a delayed message 9 clears the display when the dwell time
 * ends. prepareParkData sizes the rows from the font and frame, and runs at the start of the
 * MJPEG, RESUME and PLAYBACK cases.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.FontStyle.FontPosition;
import acti.data.struct.Item;
import acti.data.struct.ListenerGroup;
import acti.data.struct.ParkEvent;
import acti.data.struct.PlaybackStreamParameter;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.Source;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.connection.IPlayback;
import com.zendeza.connection.PlaybackStream;

import java.util.ArrayList;

public class ParkOSDMonitor extends OSDMonitor {

/**
 * Created in initView, so sendMessage and removeMessage depend on initView having run first.
 */
private ParkOSDMonitor.MyHandler parkMyHandler;
private Item item;
private String identify;
/**
 * Plate text waiting to be shown; it only reaches parkIU when an Update_IU message is handled.
 */
private String parkIU_str="";
/**
 * True while a code "400" event's dwell window is open; in mode2 the next event of any code ends
 * the window and clears the display first.
 */
private boolean isCounting;

/**
 * Replaces the base adapter with ParkAdapter, so the list's rows come from OSDdata through the
 * park-specific getView.
 */
public ParkOSDMonitor(View liveView) {
	super(liveView);
	adapter = new ParkAdapter();
	OSDEventList.setAdapter(adapter);
}

@Override
public void initView(Element element, PTZHandler ptzHandler, boolean isSupportAudio) {
	super.initView(element, ptzHandler, isSupportAudio);
	// The element must be an Item, or this cast throws; its parent's mode decides Mode1 or Mode2
	// handling.
	item = (Item) element;
	parkMyHandler = new MyHandler();
}

/**
 * Also cancels this class's own queued messages, including a delayed 9 clear, since sendMessage
 * posts to parkMyHandler rather than the base handler.
 */
@Override
protected void removeMessage() {
	super.removeMessage();
	if(parkMyHandler != null)
		parkMyHandler.removeCallbacksAndMessages(null);
}


private boolean showSelectEvent(String type)
{
	// Maps each code to a filter slot, for example "101" to slot 0 and "400" to slot 6; a code
	// outside these seven is hidden when a filter is set. Live view and a null filter show every
	// event.
	if(eventFilter != null && isPlayback) {
		return ((type.equals("101") && eventFilter[0]) || (type.equals("201") && eventFilter[1]) || (type.equals("300") && eventFilter[2]) || 
				(type.equals("301") && eventFilter[3]) || (type.equals("302") && eventFilter[4]) || (type.equals("500") && eventFilter[5]) || 
				(type.equals("400") && eventFilter[6]));
	}
	
	return true;
}

@Override
public void onCarParkEventReceived(ArrayList<Event> eventList) {
	synchronized (OSDLock) {
		if(!isPlayback){
			if(eventList == null)
				return;
			// Only the first event of the batch is used, and only when its itemId matches this
			// item's id.
			boolean isMode1 = item.getParent().getMode().equals("Mode1");
			if(eventList.size() == 0  || eventList.get(0).itemId==null || !eventList.get(0).itemId.equals(item.getId()))			
				return;
			// Mode1 ignores every code except "101".
			if(isMode1){
				if(((ParkEvent) eventList.get(0)).code.equals("101"))
					mode1((ParkEvent) eventList.get(0));
			}
			else
				mode2((ParkEvent) eventList.get(0));
		}
		else{
			// Playback replaces the whole list with the batch, then drops entries from the front
			// until only the last Cell_Count remain; for example 10 events with Cell_Count 4
			// removes 6 and keeps the last 4.
			OSDdata.clear();
			if(eventList != null)
			{
				OSDdata.addAll(eventList);
				int EventCount = OSDdata.size() - Cell_Count;
				int i =Cell_Count;
				while(EventCount > 0)
				{
					OSDdata.remove(0);
					EventCount--;
				}
			}
		
			sendMessage(Update_OSDList, 0);
		}
		
	}
}


public void mode1(ParkEvent event)
{
	// A plate already on screen means a clear may be pending; removing it restarts the dwell timer
	// for the new plate. DisplayDwellTime is in seconds, so a value of 5 schedules the clear after
	// 5000 ms.
	if(parkIU.getText().length() != 0)
		parkMyHandler.removeMessages(9);
	parkIU_str = event.number;
	sendMessage(Update_IU, 0);
	sendMessage(9, this.fontStyle.DisplayDwellTime*1000);
}

public void mode2(ParkEvent event)
{
	// Any event during a counting window first cancels the pending clear and empties both plate
	// and list, then handles the new event from a blank display.
	if(isCounting)
	{
		parkMyHandler.removeMessages(9);
		isCounting = false;
		OSDdata.clear();
		parkIU_str="";
		sendMessage(Update_IU, 0);
		sendMessage(Update_OSDList, 0);
		if(event.code.equals("400"))
		{
			isCounting = true;
			sendMessage(9, this.fontStyle.DisplayDwellTime*1000);
		}
		else if(event.code.equals("101"))
		{
			parkIU_str = event.number;
			sendMessage(Update_IU, 0);
		}
		else
		{
			// At the top the newest event is appended below the older ones; at the bottom it is
			// inserted at index 0.
			if(fontStyle.Position == FontPosition.Top || fontStyle.Position == FontPosition.Top_Left || fontStyle.Position == FontPosition.Top_Right)
				OSDdata.add(event);
			else
				OSDdata.add(0, event);
			// The plate takes one row, so with a plate on screen the list keeps at most Cell_Count
			// - 1 rows, without one at most Cell_Count. For example, with Cell_Count 5 and a plate
			// shown, a fifth entry removes the oldest; with no plate only a sixth does. One entry
			// is removed per call.
			if(OSDdata.size() > Cell_Count - 1 &&(parkIU.getText().length() != 0 || (parkIU.getText().length() == 0 && OSDdata.size() > Cell_Count)))
			{
				if(fontStyle.Position == FontPosition.Top || fontStyle.Position == FontPosition.Top_Left || fontStyle.Position == FontPosition.Top_Right)
					OSDdata.remove(0);
				else
					OSDdata.remove(OSDdata.size() - 1);
			}
			sendMessage(Update_OSDList, 0);
		}
	}
	else
	{
		if(event.code.equals("101"))
		{
			parkIU_str = event.number;
			// parkIU still holds the previous plate here, because Update_IU has not yet been
			// handled. A new plate replacing an old one clears the list.
			if(parkIU.getText().length() != 0)
			{
				OSDdata.clear();
				sendMessage(Update_OSDList, 0);
				sendMessage(Update_IU, 0);
			}
			else{
				sendMessage(Update_IU, 0);
				// The plate row is about to appear, so one oldest entry is dropped when the list
				// already fills Cell_Count - 1 rows.
				if(Cell_Count!=0 &&OSDdata.size() > Cell_Count - 1)
				{
					if(fontStyle.Position == FontPosition.Top || fontStyle.Position == FontPosition.Top_Left || fontStyle.Position == FontPosition.Top_Right)
						OSDdata.remove(0);
					else
						OSDdata.remove(OSDdata.size() - 1);
					sendMessage(Update_OSDList, 0);
				}
			}
		}	
		else if(event.code.equals("400"))
		{
			// A "400" event only opens the counting window; the display is cleared when message 9
			// fires after the dwell time.
			isCounting = true;
			sendMessage(9, this.fontStyle.DisplayDwellTime*1000);
		}
		else
		{
			if(fontStyle.Position == FontPosition.Top || fontStyle.Position == FontPosition.Top_Left || fontStyle.Position == FontPosition.Top_Right)
				OSDdata.add(event);
			else
				OSDdata.add(0, event);
				if(Cell_Count!=0 &&OSDdata.size() > Cell_Count - 1 &&(parkIU.getText().length() != 0 || (parkIU.getText().length() == 0 && OSDdata.size() > Cell_Count)))
				{
					if(fontStyle.Position == FontPosition.Top || fontStyle.Position == FontPosition.Top_Left || fontStyle.Position == FontPosition.Top_Right)
						OSDdata.remove(0);
					else
						OSDdata.remove(OSDdata.size() - 1);
				}
				sendMessage(Update_OSDList, 0);
		}
	}
}

@Override
public void sendMessage(int id, long time) {
	Message msg = new Message();
	msg.what = id;
	
	// A zero delay posts the message at once; any other value is a delay in milliseconds.
	if(time == 0)
		this.parkMyHandler.sendMessage(msg);
	else
		this.parkMyHandler.sendMessageDelayed(msg, time);
}

public class MyHandler extends Handler{
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what)
		{
		// Sizes the rows before passing the message on to the base Handler.
		case MJPEG:
			prepareParkData();
			super.handleMessage(msg);
			break;
		case RESUME:
			prepareParkData();
			ListenerGroup group = new ListenerGroup();
			// Live streams get the live listeners; playback streams are resumed only if one
			// exists, after the playback tool is pointed back at them.
			if(!isPlayback){
				group.dataReceivedListener = ParkOSDMonitor.this;
				group.DIChangedListener = ParkOSDMonitor.this;
				group.motionChangedListener = ParkOSDMonitor.this;
				group.IVSChangedListener = ParkOSDMonitor.this;
				group.SoundDetectedListener = ParkOSDMonitor.this;
				group.ConnectStatusChangeListener = ParkOSDMonitor.this.ConnectStatusChangeListener;
				stream.resume(group);
			}
			else if(stream != null){
				playbackTool.setPlaybackStream((IPlayback) stream);
				group.dataReceivedListener = ParkOSDMonitor.this;
				group.ConnectStatusChangeListener = ParkOSDMonitor.this.ConnectStatusChangeListener;
				group.OnHttpGetListener = ParkOSDMonitor.this.OnHttpGetListener;
				group.TimeChangedListener = ParkOSDMonitor.this.playbackTool.getTimeChangedListener();
				group.CarParkListener = ParkOSDMonitor.this;
				stream.resume(group);
			}
			// A fresh draw thread is started on every resume.
			drawThread = new Thread(new LiveViewDrawRunnable());
			drawThread.start();
			break;
		case PLAYBACK:
			// Runs before the parameters are built so identify and query_Cell_Count are already
			// set.
			prepareParkData();
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			liveView.setLayoutParams(lp);
			liveView.setBackgroundColor(Color.TRANSPARENT);
			// A local CMS site connects with the device's own source account, address and port and
			// no source id; otherwise the login host's credentials are used along with the
			// device's source id.
			if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && DataManager.getInstance().getSitesListData().isLocal.equals("true"))
			{
				Source source = DataManager.getInstance().getSource(device.getSourceId());
				PlaybackStreamParameter parameter = new PlaybackStreamParameter();
				parameter.account = source.getAccount();
				parameter.password = source.getPassword();
				parameter.ip = source.getIP();
				parameter.deviceId = device.getDeviceId();
				parameter.httpPort = source.getHTTPPort();
				parameter.sourceId = null;
				parameter.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue.trim();
				
				parameter.dataReceivedListener = ParkOSDMonitor.this;
				parameter.ConnectStatusChangeListener = ParkOSDMonitor.this.ConnectStatusChangeListener;
				parameter.OnHttpGetListener = ParkOSDMonitor.this.OnHttpGetListener;
				parameter.TimeChangedListener = ParkOSDMonitor.this.playbackTool.getTimeChangedListener();
				parameter.currentTime = ParkOSDMonitor.this.playbackTool.getCurrentTime();
				parameter.CarParkListener = ParkOSDMonitor.this;
				parameter.identify = ParkOSDMonitor.this.identify;
				parameter.Cell_Count = query_Cell_Count;
				stream = new PlaybackStream(parameter);	
			}
			else
			{
				PlaybackStreamParameter parameter = new PlaybackStreamParameter();
				parameter.account = DataManager.getInstance().getSitesListData().LoginAccount;
				parameter.password = DataManager.getInstance().getSitesListData().LoginPassword;
				parameter.ip = DataManager.getInstance().getSitesListData().LoginHost;
				parameter.deviceId = device.getId();
				parameter.httpPort = DataManager.getInstance().getSitesListData().LoginPort;
				parameter.sourceId = device.getSourceId();
				parameter.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue.trim();
				
				parameter.dataReceivedListener = ParkOSDMonitor.this;
				parameter.ConnectStatusChangeListener = ParkOSDMonitor.this.ConnectStatusChangeListener;
				parameter.OnHttpGetListener = ParkOSDMonitor.this.OnHttpGetListener;
				parameter.TimeChangedListener = ParkOSDMonitor.this.playbackTool.getTimeChangedListener();
				parameter.currentTime = ParkOSDMonitor.this.playbackTool.getCurrentTime();
				parameter.CarParkListener = ParkOSDMonitor.this;
				parameter.identify = ParkOSDMonitor.this.identify;
				parameter.Cell_Count = query_Cell_Count;
				stream = new PlaybackStream(parameter);	
			}
			playbackTool.setPlaybackStream((IPlayback)stream);
			stream.start();
			stream.setMute(false);
			drawThread = new Thread(new LiveViewDrawRunnable());
			drawThread.start();
			break;
		case Update_IU:
			// The text is set before adjustParkList so the Mode2 visibility check sees the new
			// plate.
			parkIU.setText(parkIU_str);
			adjustParkList();
			break;
		case 9:	// dwell time elapsed: clear the plate number and the event list
			isCounting = false;
			parkIU_str = "";
			parkIU.setText(parkIU_str);
			parkIU.setVisibility(View.GONE);
			OSDdata.clear();
			adapter.notifyDataSetChanged();
			break;
			default:
				super.handleMessage(msg);
		}
	}
	
}

@Override
public void stop() {
	super.stop();
	// Stores an empty plate for Mode2 so the next prepareParkData does not restore an old one. The
	// context must be an Activity for this cast.
	synchronized (OSDLock) {
		if(item != null){
			parkIU_str = "";
			OSDdata.clear();
			
			if(item.getParent().getMode().equals("Mode2"))
				((Activity) context).getIntent().putExtra("parkIU_str", parkIU_str);
		}
	}
}

@Override
public void pause() {
	super.pause();
	if(item != null){
		// A plate shown during a counting window is not saved; otherwise the current plate is kept
		// in the intent for prepareParkData to restore.
		if(isCounting)
			parkIU_str = "";
		if(item.getParent().getMode().equals("Mode2"))
			((Activity) context).getIntent().putExtra("parkIU_str", parkIU_str);
	}
}

private void prepareParkData() {
	int oSDFrameHeight = OSDFrame.getHeight();
	// The 25 dip removed here matches the top margin that adjustParkList gives the playback list.
	if(isPlayback)
		oSDFrameHeight -= JUtil.dip2px(context, 25);

	Paint pt = new Paint();
	pt.setTextSize(fontStyle.FontSize);
	Paint.FontMetrics fm = pt.getFontMetrics();
	// Row height is the font's top-to-bottom span plus 1 px. The remainder is then spread over the
	// rows: a 300 px frame with 41 px rows gives 7 rows, remainder 13, so each row grows by 13 / 7
	// = 1 to 42 px before 1 dip is taken off. A frame with no height gives 0 rows, and the guard
	// avoids dividing by zero.
	One_Cell_Hight = JUtil.dip2px(context, (fm.bottom - fm.top))+1;
	Cell_Count = oSDFrameHeight / One_Cell_Hight;
	if(Cell_Count != 0)
		One_Cell_Hight+=oSDFrameHeight%One_Cell_Hight/Cell_Count;
	One_Cell_Hight -= JUtil.dip2px(context, 1);
	if(isPlayback)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
		int high_size = wm.getDefaultDisplay().getHeight();  
		int width_size = wm.getDefaultDisplay().getWidth();
		int totle_height=high_size > width_size ? high_size:width_size;	
		// Counts the rows that fit along the screen's longer side, less the 25 dip margin; this
		// count goes to the playback stream as its Cell_Count.
		query_Cell_Count=(totle_height-JUtil.dip2px(context, 25))/One_Cell_Hight;
	}
	if(isPlayback && Cell_Count > fontStyle.DisplayRow)
		Cell_Count = Integer.valueOf(fontStyle.DisplayRow);
	// The key joins the parent's device id (CMS) or id with the item id, separated by "-", and is
	// passed to the playback stream.
	if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS)
		identify = item.getParent().getDeviceId()+"-"+item.getId();
	else
		identify = item.getParent().getId()+"-"+item.getId();
	parkIU.setTextSize(fontStyle.FontSize);
	parkIU.setHeight(One_Cell_Hight);
	parkIU.setTextColor(fontStyle.FontColor);
	adjustParkList();
	if(!isPlayback){		
		// Restores the plate saved by pause or stop; a missing extra becomes "".
		parkIU_str = ((Activity) context).getIntent().getStringExtra("parkIU_str");
		if(parkIU_str == null)
			parkIU_str = "";
	}
	OSDdata.clear();
}

private void adjustParkList() {
	RelativeLayout.LayoutParams list_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	RelativeLayout.LayoutParams text_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	if(!isPlayback){
		// Mode1 shows only the plate line and hides the event list.
		if(item.getParent().getMode().equals("Mode1")){
			parkIU.setVisibility(View.VISIBLE);
			OSDEventList.setVisibility(View.GONE);
		}
		else{
			if(parkIU.getText().length() == 0){	//沒有車號時隱藏
				parkIU.setVisibility(View.GONE);
			}
			else
				parkIU.setVisibility(View.VISIBLE);
			OSDEventList.setVisibility(View.VISIBLE);
		}
		list_lp.leftMargin = JUtil.dip2px(context, 5f);
		list_lp.rightMargin = JUtil.dip2px(context, 5f);
		
		if(fontStyle.Position == FontPosition.Top || fontStyle.Position == FontPosition.Top_Left || fontStyle.Position == FontPosition.Top_Right){	//放至頂部
			text_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			text_lp.leftMargin = JUtil.dip2px(context, 5f);
			text_lp.rightMargin = JUtil.dip2px(context, 5f);
			text_lp.topMargin = JUtil.dip2px(context, 5f);
			parkIU.setLayoutParams(text_lp);
			list_lp.addRule(RelativeLayout.BELOW, R.id.park_IU);
			OSDEventList.setLayoutParams(list_lp);
			if(fontStyle.Position == FontPosition.Top_Left)
				parkIU.setGravity(Gravity.LEFT);
			else if(fontStyle.Position == FontPosition.Top_Right)
				parkIU.setGravity(Gravity.RIGHT);
			else
				parkIU.setGravity(Gravity.CENTER);
		}
		else{	//放至底部
			text_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			text_lp.leftMargin = JUtil.dip2px(context, 5f);
			text_lp.rightMargin = JUtil.dip2px(context, 5f);
			text_lp.bottomMargin = JUtil.dip2px(context, 5f);
			parkIU.setLayoutParams(text_lp);
			// A hidden plate takes no space, so the list is pinned to the bottom edge instead of
			// above it.
			if(parkIU.getVisibility() == View.VISIBLE)
				list_lp.addRule(RelativeLayout.ABOVE, R.id.park_IU);
			else
				list_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			OSDEventList.setLayoutParams(list_lp);
			if(fontStyle.Position == FontPosition.Bottom_Left)
				parkIU.setGravity(Gravity.LEFT);
			else if(fontStyle.Position == FontPosition.Bottom_Right)
				parkIU.setGravity(Gravity.RIGHT);
			else
				parkIU.setGravity(Gravity.CENTER);
		}
	}
	else
	{
		// Playback shows only the event list, starting 25 dip below the top.
		parkIU.setVisibility(View.GONE);
		list_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		list_lp.leftMargin = JUtil.dip2px(context, 5);
		list_lp.rightMargin = JUtil.dip2px(context, 5);
		list_lp.topMargin = JUtil.dip2px(context, 25);
		OSDEventList.setLayoutParams(list_lp);
	}
}

private class ParkAdapter extends MyAdapter {
	@Override
	public int getCount() {
		// Playback always reports Cell_Count rows, so rows with no event are drawn blank.
		if(isPlayback)
			return Cell_Count;
		else
			return OSDdata.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Takes the same lock as onCarParkEventReceived so OSDdata does not change while a row is
		// read.
		synchronized (OSDLock) {
			ViewHolder holder = null;
			if (convertView == null) {			
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.video_event_listview_item, null);
				holder.info = (TextView) convertView.findViewById(R.id.event_txt);
				// Font color, size and height are applied only when a row is inflated; recycled
				// rows keep them.
				holder.info.setTextColor(fontStyle.FontColor);
				holder.info.setTextSize(fontStyle.FontSize);
				convertView.setMinimumHeight(One_Cell_Hight);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if(isPlayback)
				holder.info.setGravity(Gravity.LEFT);
			else{
				if(fontStyle.Position == FontPosition.Top_Left || fontStyle.Position == FontPosition.Bottom_Left)
					holder.info.setGravity(Gravity.LEFT);
				else if(fontStyle.Position == FontPosition.Top_Right || fontStyle.Position == FontPosition.Bottom_Right)
					holder.info.setGravity(Gravity.RIGHT);
				else
					holder.info.setGravity(Gravity.CENTER);
			}
			if(position >= OSDdata.size())
				holder.info.setText("");
			else if (OSDdata.get(position) == null || OSDdata.get(position).deviceId == null)
			{
				holder.info.setText("");
			}
			else
			{
				ParkEvent evt = (ParkEvent)OSDdata.get(position);
				if(showSelectEvent(evt.code))
				{
					// A "101" event shows its plate number; other codes show the text of their
					// EventString resource.
					if(evt.code.equals("101"))
						holder.info.setText(evt.number);
					else	
						holder.info.setText(context.getResources().getString(evt.EventString));
				}
				else
					holder.info.setText("");
			}
			return convertView;
		}
	}
}
}
