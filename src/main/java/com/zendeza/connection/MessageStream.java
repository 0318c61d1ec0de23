/*
 * Keeps one live message request open to a device and passes each parsed message to whichever of
 * seven optional listeners handles its type. start() builds a LiveMessageAction whose parsers and
 * URL depend on which listeners are non-null. The XmlHandler reports back through onFinished,
 * which dispatches results and, on failure, sends the request again. pause() only detaches
 * listeners while the request keeps running and caching results; resume() reattaches a
 * ListenerGroup and replays the cached state. Each listener, and the state it reads, is guarded by
 * its own entry in listenerLock.
 */
package com.zendeza.connection;

import acti.data.struct.Event;
import acti.data.struct.ListenerGroup;
import acti.data.struct.MessageParameter;
import acti.data.struct.MobileMessageEvent;
import acti.data.struct.NetworkDIOEvent;
import acti.tool.listener.AccessListener;
import acti.tool.listener.CarParkListener;
import acti.tool.listener.ManualRecordListener;
import acti.tool.listener.MobileListener;
import acti.tool.listener.NetworkDIOEventListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.POSListener;
import acti.tool.parser.MessageParser;
import acti.xml.action.LiveMessageAction;
import acti.xml.action.XmlHandler;

import com.zendeza.data.UrlManager;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageStream extends Stream implements OnActionFinishedListener
{

	private String userId;
	private String password;
	private String ip;
	private String port;
	private long connectTimeOut;
	private String cameraId;
	private String deviceId; // Extended Device ID
	private String cmsDeviceId;
	// Listener
	private OnConnectStatusChangeListener ConnectStatusChangeListener;
	private NetworkDIOEventListener NetworkDIOLiveListener;
	private ManualRecordListener ManualRecordListener;
	private CarParkListener ParkLiveListener;
	private AccessListener AccessListener;
	private POSListener POSLiveListener;
	private MobileListener MobileListener;
	/**
	 * Last connection state reported. It is guarded by listenerLock[1], raised to Success by the
	 * first NetworkDIO message and set back to Disconnection by stop().
	 */
	private OnConnectStatusChangeListener.ConnectStatus status;
	/**
	 * Latest result of each message type, kept so resume() can replay it to a reattached listener;
	 * a failed request nulls the NetworkDIO, park, access and POS lists.
	 */
	private ArrayList<NetworkDIOEvent> eventList;
	private ArrayList<Event> parkEventList;
	private ArrayList<Event> accessEventList;
	private ArrayList<Event> posEventList;
	private ArrayList<MobileMessageEvent> mobileEventList;
	private XmlHandler xmlHandler;
	/**
	 * Lock index per listener: 0 NetworkDIO, 1 connect status and status, 2 manual record and
	 * manualRecordStatus, 3 park, 4 POS, 5 access, 6 mobile.
	 */
	private Object[] listenerLock;
	/**
	 * Last manual-record flag, set by a RecordStatus message or by setMediaRecordStatus, and
	 * replayed by resume().
	 */
	private boolean manualRecordStatus;
	/**
	 * True when the last startLiveMessageAction found no listener and sent nothing; volatile so
	 * resume() on another thread sees the latest write.
	 */
	private volatile boolean requestIdle;

	public MessageStream(MessageParameter parameter)
	{
		this.userId = parameter.userId;
		this.password = parameter.password;
		this.ip = parameter.ip;
		this.port = parameter.port;
		this.connectTimeOut = Long.valueOf(parameter.connectTimeOut);
		this.cameraId = parameter.cameraId;
		this.deviceId = parameter.deviceId;
		this.cmsDeviceId = parameter.cmsDeviceId;
		// Listener
		this.ConnectStatusChangeListener = parameter.ConnectStatusChangeListener;
		this.NetworkDIOLiveListener = parameter.NetworkDIOLiveListener;
		this.ManualRecordListener = parameter.ManualRecordListener;
		this.ParkLiveListener = parameter.ParkLiveListener;
		this.AccessListener = parameter.AccessListener;
		this.POSLiveListener = parameter.POSLiveListener;
		this.MobileListener = parameter.MobileListener;
		xmlHandler = new XmlHandler();
		listenerLock = new Object[7]; // One lock per listener, 7 in total.
		for(int i = 0; i < listenerLock.length; i++)
		{
			listenerLock[i] = new Object();
		}
		manualRecordStatus = false; // <-- Default OFF
	}

	/**
	 * Builds and starts one request. Each parser is enabled only when its listener is non-null, so
	 * with every listener detached nothing is parsed and no URL is chosen. The URL follows a fixed
	 * priority: manual record takes the device event URL, then park, POS, access and NetworkDIO.
	 * Park, access and NetworkDIO share the extended device URL keyed by deviceId. Example: with
	 * only POS and access listeners set, both parsers are on and the POS URL is used.
	 */
	private void startLiveMessageAction()
	{
		LiveMessageAction action = new LiveMessageAction();
		// Message Parser
		if(NetworkDIOLiveListener == null)
		{
			action.setParseNetworkDIOEnable(false);
		}
		else
		{
			action.setParseNetworkDIOEnable(true);
		}
		if(ManualRecordListener == null)
		{
			action.setParseRecordStatusEnable(false);
		}
		else
		{
			action.setParseRecordStatusEnable(true);
		}
		if(ParkLiveListener == null)
		{
			action.setParseParkEnable(false);
		}
		else
		{
			action.setParseParkEnable(true);
		}
		if(AccessListener == null)
		{
			action.setParseAccessEnable(false);
		}
		else
		{
			action.setParseAccessEnable(true);
		}
		if(POSLiveListener == null)
		{
			action.setParsePOSEnable(false);
		}
		else
		{
			action.setParsePOSEnable(true);
		}
		if(MobileListener == null)
		{
			action.setParseMobileEnable(false);
		}
		else
		{
			action.setParseMobileEnable(true);
		}
		action.setCameraId(cameraId);
		action.setDeviceId(deviceId);
		// CMS ID
		if(NetworkDIOLiveListener != null)
			action.setCMSDeviceId(cmsDeviceId);
		String url = "";
		if(ManualRecordListener != null)
		{
			url = UrlManager.getInstance().getDeviceEventMessageUrl(ip, port);
		}
		else if(ParkLiveListener != null)
		{
			url = UrlManager.getInstance().getExtendedDeviceMessage(ip, port, deviceId);
		}
		else if(POSLiveListener != null)
		{
			url = UrlManager.getInstance().getPOSMessage(ip, port, deviceId);
		}
		else if(AccessListener != null)
		{
			url = UrlManager.getInstance().getExtendedDeviceMessage(ip, port, deviceId);
		}
		else if(NetworkDIOLiveListener != null)
		{
			url = UrlManager.getInstance().getExtendedDeviceMessage(ip, port, deviceId);
		}
		// An empty URL means no listener was attached; the flag lets resume() send the request
		// later.
		requestIdle = url.equals("");
		if(!url.equals(""))
		{
			// Passing this as the callback routes every response and failure back to onFinished.
			action.setParameter(url, userId, password, this);
			xmlHandler.start(action);
		}
	}

	@Override
	public void start()
	{
		// Starting in Disconnection makes the first successful NetworkDIO message raise a Success
		// notification.
		status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
		startLiveMessageAction();
	}

	@Override
	public void stop()
	{
		// The request is stopped first. Each listener is then nulled under its own lock, so a
		// callback already holding that lock finishes before its listener is dropped.
		xmlHandler.stop();
		synchronized(listenerLock[0])
		{
			NetworkDIOLiveListener = null;
		}
		synchronized(listenerLock[1])
		{
			// A final Disconnection is reported only if the last reported state was something
			// else, so no duplicate notice is sent.
			if(status != OnConnectStatusChangeListener.ConnectStatus.Disconnection)
			{
				status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
				if(ConnectStatusChangeListener != null)
					ConnectStatusChangeListener.onConnectStatusChange(status);
			}
			ConnectStatusChangeListener = null;
		}
		synchronized(listenerLock[2])
		{
			ManualRecordListener = null;
		}
		synchronized(listenerLock[3])
		{
			ParkLiveListener = null;
		}
		synchronized(listenerLock[4])
		{
			POSLiveListener = null;
		}
		synchronized(listenerLock[5])
		{
			AccessListener = null;
		}
		synchronized(listenerLock[6])
		{
			MobileListener = null;
		}
	}

	@Override
	public void pause()
	{
		// Unlike stop(), this leaves the request running, so onFinished keeps caching results for
		// resume(). status is left as it is and no notice is sent.
		synchronized(listenerLock[0])
		{
			NetworkDIOLiveListener = null;
		}
		synchronized(listenerLock[1])
		{
			ConnectStatusChangeListener = null;
		}
		synchronized(listenerLock[2])
		{
			ManualRecordListener = null;
		}
		synchronized(listenerLock[3])
		{
			ParkLiveListener = null;
		}
		synchronized(listenerLock[4])
		{
			POSLiveListener = null;
		}
		synchronized(listenerLock[5])
		{
			AccessListener = null;
		}
		synchronized(listenerLock[6])
		{
			MobileListener = null;
		}
	}

	/**
	 * Shares listenerLock[2] with the RecordStatus branch of onFinished, so a local change and a
	 * device report do not interleave; resume() replays whichever value was written last.
	 */
	public void setMediaRecordStatus(boolean status)
	{
		synchronized(listenerLock[2])
		{
			manualRecordStatus = status;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onFinished(XmlHandler.XmlType type, boolean isSuccess, Object result)
	{
		// On success, result is a map whose "Message Type" entry selects the branch and whose
		// "Result" entry holds the typed payload.
		if(isSuccess == true)
		{
			HashMap<String, Object> map = (HashMap<String, Object>)result;
			MessageParser.MessageType msgType = (MessageParser.MessageType)map.get("Message Type");
			if(msgType == MessageParser.MessageType.NetworkDIO)
			{ // Message - NetworkDIO
				synchronized(listenerLock[0])
				{
					eventList = (ArrayList<NetworkDIOEvent>)map.get("Result");
					if(NetworkDIOLiveListener != null)
						NetworkDIOLiveListener.onNetworkDIOEventReceived(eventList);
				}
				// Only NetworkDIO messages move status to Success; the other message types leave
				// it unchanged.
				synchronized(listenerLock[1])
				{
					if(status != OnConnectStatusChangeListener.ConnectStatus.Success)
					{
						status = OnConnectStatusChangeListener.ConnectStatus.Success;
						if(ConnectStatusChangeListener != null)
							ConnectStatusChangeListener.onConnectStatusChange(status);
					}
				}
			}
			else if(msgType == MessageParser.MessageType.RecordStatus)
			{ // Message - Device Event Message
				synchronized(listenerLock[2])
				{
					// Index 2 is read, so the array needs at least three elements or this throws.
					boolean[] booleanResult = (boolean[])map.get("Result");
					manualRecordStatus = booleanResult[2]; // Manual Record Status Position is 2
					if(ManualRecordListener != null)
						ManualRecordListener.onReceivedManualRecordStatus(manualRecordStatus);
				}
			}
			else if(msgType == MessageParser.MessageType.Park)
			{
				parkEventList = (ArrayList<Event>)map.get("Result");
				synchronized(listenerLock[3])
				{
					if(ParkLiveListener != null)
						ParkLiveListener.onCarParkEventReceived(parkEventList);
				}
			}
			else if(msgType == MessageParser.MessageType.POS)
			{
				posEventList = (ArrayList<Event>)map.get("Result");
				synchronized(listenerLock[4])
				{
					if(POSLiveListener != null)
						POSLiveListener.onPOSEventReceived(posEventList);
				}
			}
			else if(msgType == MessageParser.MessageType.Door)
			{
				accessEventList = (ArrayList<Event>)map.get("Result");
				synchronized(listenerLock[5])
				{
					if(AccessListener != null)
						AccessListener.onAccessListenerEventReceived(accessEventList);
				}
			}
			else if(msgType == MessageParser.MessageType.Mobile)
			{
				mobileEventList = (ArrayList<MobileMessageEvent>)map.get("Result");
				synchronized(listenerLock[6])
				{
					if(MobileListener != null)
						MobileListener.onMobileListenerEventReceived(mobileEventList);
				}
			}
		}
		else
		{
			// A failure with a non-null result clears four cached lists and sends null to those
			// listeners; the mobile list and the record flag are kept.
			if(result != null)
			{
				this.eventList = null;
				this.parkEventList = null;
				this.accessEventList = null;
				this.posEventList = null;
				synchronized(listenerLock[0])
				{
					if(NetworkDIOLiveListener != null)
						NetworkDIOLiveListener.onNetworkDIOEventReceived(null);
				}
				synchronized(listenerLock[3])
				{
					if(ParkLiveListener != null)
						ParkLiveListener.onCarParkEventReceived(null);
				}
				synchronized(listenerLock[4])
				{
					if(POSLiveListener != null)
						POSLiveListener.onPOSEventReceived(null);
				}
				synchronized(listenerLock[5])
				{
					if(AccessListener != null)
						AccessListener.onAccessListenerEventReceived(null);
				}
			}
			// Every failure sends the request again at once. Retries stop only when stop() or
			// pause() leaves no listener, because the URL then stays empty.
			startLiveMessageAction();
		}
	}

	/**
	 * Each listener is reattached under its lock and given the cached state at once: the
	 * NetworkDIO and mobile lists, the connection status and the record flag as they stand. The
	 * POS listener gets nothing replayed.
	 */
	@Override
	public void resume(ListenerGroup group)
	{
		synchronized(listenerLock[0])
		{
			this.NetworkDIOLiveListener = group.NetworkDIOEventListener;
			if(this.NetworkDIOLiveListener != null)
				this.NetworkDIOLiveListener.onNetworkDIOEventReceived(eventList);
		}
		synchronized(listenerLock[1])
		{
			this.ConnectStatusChangeListener = group.ConnectStatusChangeListener;
			if(this.ConnectStatusChangeListener != null)
				this.ConnectStatusChangeListener.onConnectStatusChange(status);
		}
		synchronized(listenerLock[2])
		{
			this.ManualRecordListener = group.ManualRecordListener;
			if(this.ManualRecordListener != null)
				this.ManualRecordListener.onReceivedManualRecordStatus(manualRecordStatus);
		}
		synchronized(listenerLock[3])
		{
			this.ParkLiveListener = group.CarParkListener;
			if(this.ParkLiveListener != null)
			{
				// The park and access caches are emptied in place, so the old events leave the
				// cache as well as the callback.
				if(parkEventList != null)
				{
					parkEventList.clear(); // Send an empty list to the resumed listener
					this.ParkLiveListener.onCarParkEventReceived(parkEventList);
				}
			}
		}
		synchronized(listenerLock[4])
		{
			this.POSLiveListener = group.POSListener;
		}
		synchronized(listenerLock[5])
		{
			this.AccessListener = group.AccessListener;
			if(this.AccessListener != null)
			{
				if(accessEventList != null)
				{
					accessEventList.clear(); // Send an empty list to the resumed listener
					this.AccessListener.onAccessListenerEventReceived(accessEventList);
				}
			}
		}
		synchronized(listenerLock[6])
		{
			this.MobileListener = group.MobileListener;
			if(this.MobileListener != null)
				this.MobileListener.onMobileListenerEventReceived(mobileEventList);
		}
		// A request that found no listeners while paused is started again now.
		if(requestIdle)
			startLiveMessageAction();
	}

	/**
	 * No audio is handled by this stream, so there is nothing to mute.
	 */
	@Override
	public void setMute(boolean audioMute)
	{
	}

}
