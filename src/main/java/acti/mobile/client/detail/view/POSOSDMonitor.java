/*
 * Shows a POS device's transaction events as a text overlay list on its video, in live view and in
 * playback. In live mode onPOSEventReceived appends each event to the shared OSDdata list, which
 * drops its oldest row once it holds Cell_Count rows. A message 9, rescheduled every
 * DisplayDwellTime seconds, appends a blank row, so shown events scroll up and off when no new
 * event arrives. In playback the list is replaced with the batch the playback stream sends,
 * keeping its last Cell_Count entries. The playback and resume paths build or reattach a stream
 * with this object as its data and POS listener, then start a new draw thread; changes to OSDdata
 * and the adapter's reads of it hold OSDLock.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.ListenerGroup;
import acti.data.struct.POS;
import acti.data.struct.POSEvent;
import acti.data.struct.PlaybackStreamParameter;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.tool.listener.POSListener;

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

public class POSOSDMonitor extends OSDMonitor implements POSListener {
	private MyHandler POSMyHandler;
	/**
	 * The element passed to initView, cast to POS; its device id or its id becomes the playback
	 * stream's identify value.
	 */
	private POS pos;
	/**
	 * Formats each event's TimeInUTC as a 24-hour time of day, in the device's default time zone,
	 * at the start of the row text.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

	public POSOSDMonitor(View view) {
		super(view);
		// Replaces the base adapter with POSAdapter, so the overlay list renders POS rows.
		adapter = new POSAdapter();
		OSDEventList.setAdapter(adapter);
	}

	@Override
	public void initView(Element e, PTZHandler ptzHandler, boolean mute) {
		super.initView(e, ptzHandler, mute);
		// The cast throws ClassCastException if the element is not a POS, and it must run before
		// either playback path, because both read pos.
		pos = (POS) e;
		POSMyHandler = new MyHandler();
	}

	/**
	 * Posts a message with the given what to mMyHandler, at once when delay is 0, otherwise after
	 * delay milliseconds.
	 */
	protected void sendMessage2(int what, long delay) {
		Message msg = new Message();
		msg.what = what;
		if (delay == 0) {
			mMyHandler.sendMessage(msg);
		} else {
			mMyHandler.sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * Dispatches by what: 9 pushes a blank row, PLAYBACK opens and starts a new playback stream,
	 * and RESUME reattaches listeners to the existing stream; hEventCounting, hPlayback and
	 * hResume repeat these same steps.
	 */
	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 9:
				synchronized (OSDLock) {
					// Drops the oldest row before appending once the list is full, so the size
					// stays at Cell_Count and the blank row moves every shown event up by one.
					if (Cell_Count == OSDdata.size())
						OSDdata.remove(0);
					OSDdata.add(new POSEvent());
					adapter.notifyDataSetChanged();
					// Reschedules itself, so until something removes it a blank row is added every
					// dwell period; DisplayDwellTime is in seconds, so 3 gives 3000 ms.
					sendMessage2(9, fontStyle.DisplayDwellTime * 1000);
				}
				break;
			case MJPEG:
				prepareData();
				super.handleMessage(msg);
				break;
			case PLAYBACK:
				prepareData();

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				liveView.setLayoutParams(layoutParams);
				liveView.setBackgroundColor(Color.TRANSPARENT);
				// A local CMS site connects straight to the device's source, using the source's
				// own credentials, address and port and no source id; every other setup goes
				// through the site login host and passes the device's source id.
				if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && DataManager.getInstance().getSitesListData().isLocal.equals("true")) {
					Source source = DataManager.getInstance().getSource(device.getSourceId());
					PlaybackStreamParameter param = new PlaybackStreamParameter();
					param.account = source.getAccount();
					param.password = source.getPassword();
					param.ip = source.getIP();
					param.deviceId = device.getDeviceId();
					param.httpPort = source.getHTTPPort();
					param.sourceId = null;
					param.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue.trim();
					param.dataReceivedListener = POSOSDMonitor.this;
					param.ConnectStatusChangeListener = ConnectStatusChangeListener;
					param.OnHttpGetListener = OnHttpGetListener;
					param.TimeChangedListener = playbackTool.getTimeChangedListener();
					// Playback starts at the playback tool's current time and reports time changes
					// back through the tool's listener.
					param.currentTime = playbackTool.getCurrentTime();
					param.POSListener = POSOSDMonitor.this;
					param.Cell_Count = query_Cell_Count;
					// Inside this branch the product is already known to be CMS, so identify is
					// always the POS device id.
					if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
						param.identify = pos.getDeviceId();
					else
						param.identify = pos.getId();
					stream = new PlaybackStream(param);
				} else {
					PlaybackStreamParameter param = new PlaybackStreamParameter();
					param.account = DataManager.getInstance().getSitesListData().LoginAccount;
					param.password = DataManager.getInstance().getSitesListData().LoginPassword;
					param.ip = DataManager.getInstance().getSitesListData().LoginHost;
					param.deviceId = device.getId();
					param.httpPort = DataManager.getInstance().getSitesListData().LoginPort;
					param.sourceId = device.getSourceId();
					param.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue.trim();
					param.dataReceivedListener = POSOSDMonitor.this;
					param.ConnectStatusChangeListener = ConnectStatusChangeListener;
					param.OnHttpGetListener = OnHttpGetListener;
					param.TimeChangedListener = playbackTool.getTimeChangedListener();
					param.currentTime = playbackTool.getCurrentTime();
					param.POSListener = POSOSDMonitor.this;
					param.Cell_Count = query_Cell_Count;
					// Here a CMS site that is not local uses the POS device id, and any other
					// product uses the POS element id.
					if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
						param.identify = pos.getDeviceId();
					else
						param.identify = pos.getId();
					stream = new PlaybackStream(param);
				}
				// The playback tool gets the stream before it starts; a new draw thread is then
				// started each time a stream is opened.
				playbackTool.setPlaybackStream((IPlayback) stream);
				stream.start();
				stream.setMute(false);
				drawThread = new Thread(new LiveViewDrawRunnable());
				drawThread.start();
				break;
			case RESUME:
				prepareData();
				ListenerGroup group = new ListenerGroup();
				// Live mode resumes with this object as listener for data, DI, motion, IVS and
				// sound changes, while playback mode registers data, connect status, HTTP, time
				// and POS listeners and skips resuming when no stream exists.
				if (!isPlayback) {
					group.dataReceivedListener = POSOSDMonitor.this;
					group.DIChangedListener = POSOSDMonitor.this;
					group.motionChangedListener = POSOSDMonitor.this;
					group.IVSChangedListener = POSOSDMonitor.this;
					group.SoundDetectedListener = POSOSDMonitor.this;
					group.ConnectStatusChangeListener = ConnectStatusChangeListener;
					stream.resume(group);
				} else {
					if (stream != null) {
						playbackTool.setPlaybackStream((IPlayback) stream);
						group.dataReceivedListener = POSOSDMonitor.this;
						group.ConnectStatusChangeListener = ConnectStatusChangeListener;
						group.OnHttpGetListener = OnHttpGetListener;
						group.TimeChangedListener = playbackTool.getTimeChangedListener();
						group.POSListener = POSOSDMonitor.this;
						stream.resume(group);
					}
				}
				drawThread = new Thread(new LiveViewDrawRunnable());
				drawThread.start();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	@Override
	public void onPOSEventReceived(ArrayList<Event> posEventList) {
		// Live mode uses only the first event of each batch, while playback mode replaces the
		// whole list with the batch.
		synchronized (OSDLock) {
			if (!isPlayback) {
				// An empty list is first padded with blank
				// rows up to Cell_Count - 1, so the new event fills it. For example, Cell_Count 5
				// gives 4 blanks plus the event. A full list drops its oldest row when an event is added.
				if (OSDdata.size() == 0)
					while (Cell_Count - OSDdata.size() > 1)
						OSDdata.add(new POSEvent());
				// A null or empty batch adds no event, though an empty list still gets its padding
				// first.
				if (posEventList != null && posEventList.size() > 0) {
					// events with code 1107 are not shown
					if (((POSEvent) posEventList.get(0)).code != null && !((POSEvent) posEventList.get(0)).code.equals("1107")) {
						// Pending message 9 is dropped from mMyHandler so the new event gets a
						// full dwell time before blank rows start pushing it up.
						mMyHandler.removeMessages(9);
						// Applies the same full-list rule as message 9, so the list never grows
						// past Cell_Count.
						if (Cell_Count == OSDdata.size())
							OSDdata.remove(0);
						OSDdata.add(posEventList.get(0));
						// Refreshes the list now, then restarts the blank-row timer one dwell
						// period from now.
						sendMessage(Update_OSDList, 0);
						sendMessage(9, fontStyle.DisplayDwellTime * 1000);
					}
				}
			} else {
				// A playback batch replaces the list outright, and a null batch leaves it empty.
				OSDdata.clear();
				if (posEventList != null) {
					OSDdata.addAll(posEventList);
					// Trims from the front so only the last Cell_Count events remain; for example,
					// 8 events with Cell_Count 5 lose the first 3 and keep events 4 to 8.
					int diff = Cell_Count;
					while (OSDdata.size() - diff > 0) {
						OSDdata.remove(0);
					}
				}
				sendMessage(Update_OSDList, 0);
			}
		}
	}

	@Override
	public void hPlayback() {
		prepareData();
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		liveView.setLayoutParams(layoutParams);
		liveView.setBackgroundColor(Color.TRANSPARENT);
		if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && DataManager.getInstance().getSitesListData().isLocal.equals("true")) {
			Source source = DataManager.getInstance().getSource(device.getSourceId());
			PlaybackStreamParameter param = new PlaybackStreamParameter();
			param.account = source.getAccount();
			param.password = source.getPassword();
			param.ip = source.getIP();
			param.deviceId = device.getDeviceId();
			param.httpPort = source.getHTTPPort();
			param.sourceId = null;
			param.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue.trim();
			param.dataReceivedListener = POSOSDMonitor.this;
			param.ConnectStatusChangeListener = ConnectStatusChangeListener;
			param.OnHttpGetListener = OnHttpGetListener;
			param.TimeChangedListener = playbackTool.getTimeChangedListener();
			param.currentTime = playbackTool.getCurrentTime();
			param.POSListener = POSOSDMonitor.this;
			param.Cell_Count = query_Cell_Count;
			if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
				param.identify = pos.getDeviceId();
			else
				param.identify = pos.getId();
			stream = new PlaybackStream(param);
		} else {
			PlaybackStreamParameter param = new PlaybackStreamParameter();
			param.account = DataManager.getInstance().getSitesListData().LoginAccount;
			param.password = DataManager.getInstance().getSitesListData().LoginPassword;
			param.ip = DataManager.getInstance().getSitesListData().LoginHost;
			param.deviceId = device.getId();
			param.httpPort = DataManager.getInstance().getSitesListData().LoginPort;
			param.sourceId = device.getSourceId();
			param.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue.trim();
			param.dataReceivedListener = POSOSDMonitor.this;
			param.ConnectStatusChangeListener = ConnectStatusChangeListener;
			param.OnHttpGetListener = OnHttpGetListener;
			param.TimeChangedListener = playbackTool.getTimeChangedListener();
			param.currentTime = playbackTool.getCurrentTime();
			param.POSListener = POSOSDMonitor.this;
			param.Cell_Count = query_Cell_Count;
			if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
				param.identify = pos.getDeviceId();
			else
				param.identify = pos.getId();
			stream = new PlaybackStream(param);
		}
		playbackTool.setPlaybackStream((IPlayback) stream);
		stream.start();
		stream.setMute(false);
		drawThread = new Thread(new LiveViewDrawRunnable());
		drawThread.start();
	}

	@Override
	public void hResume() {
		prepareData();
		ListenerGroup group = new ListenerGroup();
		if (!isPlayback) {
			group.dataReceivedListener = POSOSDMonitor.this;
			group.DIChangedListener = POSOSDMonitor.this;
			group.motionChangedListener = POSOSDMonitor.this;
			group.IVSChangedListener = POSOSDMonitor.this;
			group.SoundDetectedListener = POSOSDMonitor.this;
			group.ConnectStatusChangeListener = ConnectStatusChangeListener;
			stream.resume(group);
		} else {
			if (stream != null) {
				playbackTool.setPlaybackStream((IPlayback) stream);
				group.dataReceivedListener = POSOSDMonitor.this;
				group.ConnectStatusChangeListener = ConnectStatusChangeListener;
				group.OnHttpGetListener = OnHttpGetListener;
				group.TimeChangedListener = playbackTool.getTimeChangedListener();
				group.POSListener = POSOSDMonitor.this;
				stream.resume(group);
			}
		}
		drawThread = new Thread(new LiveViewDrawRunnable());
		drawThread.start();
	}

	@Override
	public void hMJPEG() {
		// Loads the element data before the base MJPEG handling runs.
		prepareData();
		super.hMJPEG();
	}

	@Override
	public void hEventCounting() {
		synchronized (OSDLock) {
			if (Cell_Count == OSDdata.size())
				OSDdata.remove(0);
			OSDdata.add(new POSEvent());
			adapter.notifyDataSetChanged();
			sendMessage2(9, fontStyle.DisplayDwellTime * 1000);
		}
	}

	/**
	 * Builds one text line per OSDdata row from the event's time, label and the fields its POS
	 * code selects.
	 */
	private class POSAdapter extends MyAdapter {
		@Override
		public int getCount() {
			// Playback always reports Cell_Count rows, so a short batch leaves blank rows at the
			// end; live mode shows exactly the rows OSDdata holds.
			if (isPlayback)
				return Cell_Count;
			else
				return OSDdata.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reads OSDdata under OSDLock, because onPOSEventReceived and the blank-row steps
			// change it under the same lock.
			synchronized (OSDLock) {
				View view = convertView;
				ViewHolder holder = null;
				// Font color and minimum row height are set only when a view is inflated, so
				// recycled views keep the values they were created with.
				if (view == null) {
					holder = new ViewHolder();
					view = LayoutInflater.from(context).inflate(R.layout.video_event_listview_item, null);
					holder.info = (TextView) view.findViewById(R.id.event_txt);
					holder.info.setTextColor(fontStyle.FontColor);
					view.setMinimumHeight(One_Cell_Hight);
					view.setTag(holder);
				} else {
					holder = (ViewHolder) view.getTag();
				}
				// Positions past the end of the data, which occur in playback, show empty text, as
				// do entries that are null or have no deviceId.
				if (position >= OSDdata.size())
					holder.info.setText("");
				else if (OSDdata.get(position) != null && OSDdata.get(position).deviceId != null) {
					POSEvent event = (POSEvent) OSDdata.get(position);
					// The row starts with the event time as HH:mm:ss and the label read from the
					// string resource id in EventString.
					String strEvent = sdf.format(Long.valueOf(event.TimeInUTC)) + " " + context.getString(event.EventString);
					// append the event's details according to its POS event code
					switch (Integer.valueOf(event.code)) {
					// The code is parsed as an integer, so a non-numeric code throws
					// NumberFormatException, and a code with no case keeps just the time and
					// label.
					case 1100:
					case 1102:
						strEvent += "  " + event.description + "  " + event.quantity + "  " + event.extendedPrice;
						break;
					case 1101:
						strEvent += "  " + event.description + "  " + event.quantity;
						break;
					case 1103:
						// Shows the original price when present, otherwise the price, followed by
						// the new price, as in "  Soda  2.00 - 1.50".
						if (event.originalPrice != null)
							strEvent += "  " + event.description + "  " + event.originalPrice + " - " + event.newPrice;
						else
							strEvent += "  " + event.description + "  " + event.price + " - " + event.newPrice;
						break;
					case 1104:
					case 1303:
					case 1313:
						// Each part is added only when set; the discount percentage takes the
						// place of the price, and the discount amount takes the place of the
						// extended price.
						if (event.description != null)
							strEvent += "  " + event.description;
						if (event.discountPercentage != null)
							strEvent += "  " + event.discountPercentage;
						else if (event.price != null)
							strEvent += "  " + event.price;
						if (event.quantity != null)
							strEvent += "  " + event.quantity;
						if (event.discountAmount != null)
							strEvent += "  " + event.discountAmount;
						else if (event.extendedPrice != null)
							strEvent += "  " + event.extendedPrice;

						break;
					case 1106:
					case 1304:
					case 1314:
						if (event.description != null)
							strEvent += "  " + event.description;
						// When both are set, the discount amount is shown instead of the price.
						if (event.discountAmount != null)
							strEvent += "  " + event.discountAmount;
						else if (event.price != null)
							strEvent += "  " + event.price;
						if (event.quantity != null)
							strEvent += "  " + event.quantity;
						break;
					case 1301:
					case 1305:
						if (event.description != null)
							strEvent += "  " + event.description;
						strEvent += "  " + event.discountPercentage;
						break;
					case 1302:
					case 1306:
						if (event.description != null)
							strEvent += "  " + event.description;
						if (event.discountAmount != null)
							strEvent += "  " + event.discountAmount;
						else if (event.extendedPrice != null)
							strEvent += "  " + event.extendedPrice;
						break;
					case 1312:
						if (event.description != null)
							strEvent += "  " + event.description;
						strEvent += "  " + event.discountAmount;
						break;
					case 1202:
						strEvent += "  " + event.cashierID + " ";
						break;
					// Shows the payment method, then the tender amount if set, otherwise the
					// payment amount.
					case 1105:
						strEvent += "  " + event.paymentMethod;
						if (event.tenderAmount != null)
							strEvent += "  " + event.tenderAmount;
						else if (event.paymentAmount != null)
							strEvent += "  " + event.paymentAmount;
						break;
					case 1112:
					case 1115:
						strEvent += "  " + event.InvoiceNumber;
						break;
					case 1113:
					case 1114:
						strEvent += "  " + event.stationID + "  " + event.InvoiceNumber;
						break;
					case 1251:
						strEvent += "  " + event.totalCounted;
						break;
					case 1108:
					case 1109:
						strEvent += "  " + event.cashierID;
						break;
					// Always shows the cashier id, then the payment method and an amount when they
					// are set, preferring the tender amount over the payment amount.
					case 1351:
					case 1352:
						strEvent += "  " + event.cashierID;
						if (event.paymentMethod != null)
							strEvent += "  " + event.paymentMethod;
						if (event.tenderAmount != null)
							strEvent += "  " + event.tenderAmount;
						else if (event.paymentAmount != null)
							strEvent += "  " + event.paymentAmount;
						break;
					}
					holder.info.setText(strEvent);
				} else
					holder.info.setText("");
				JUtil.setTextEllipsizeToEnd(holder.info);
				return view;
			}
		}
	}
}
