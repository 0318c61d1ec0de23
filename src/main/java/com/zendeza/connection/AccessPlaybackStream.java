package com.zendeza.connection;

import acti.data.struct.AccessEvent;
import acti.data.struct.AccessPlaybackStramParameter;
import acti.data.struct.DataManager;
import acti.data.struct.Event;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ListenerGroup;
import acti.data.struct.ProductInfo;
import acti.tool.listener.AccessListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnTimeChangedListener;
import acti.xml.action.AccessPlaybackAction;
import acti.xml.action.XmlHandler;

import com.zendeza.data.UrlManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A object which handle access playback connection.
 */
public class AccessPlaybackStream extends Stream implements
		OnActionFinishedListener, IPlayback {
	/** IP used to access event query. */
	private String ip;
	/** Port used to access event query. */
	private String port;
	/** User id used to access event query. */
	private String userId;
	/** Password of user id used to access event query. */
	private String password;
	/** ControlId of floor list. */
	private String identify;
	/** ControlId of floor list. */
	private String identify_OldCommand;
	/** Total query event time in millisecond. */
	private long durationTime;
	/** Time out when fail to access event query in millisecond. */
	private long connectTimeOut;
	/** Last start query time in millisecond. */
	private long lastStartQueryTime;
	/** Last end query time in millisecond. */
	private long lastEndQueryTime;
	/** Last get event time in millisecond. */
	private long lastGetEventTime;
	/**
	 * The listener that is used to assign a function which notify status
	 * change.
	 */
	private OnConnectStatusChangeListener ConnectStatusChangeListener;
	/**
	 * The listener that is used to assign a function which notify frame time
	 * change.
	 */
	private OnTimeChangedListener TimeChangedListener;
	/** The listener that is used to assign a function which get event list. */
	private AccessListener AccessListener;
	/** The product type of playbacked server. */
	private ProductInfo.ServerType serverType;
	/** The control Id of CMS floor list. */
	private String extendedDeviceID;
	/** The status of current connection. */
	private OnConnectStatusChangeListener.ConnectStatus status;
	/** The space used to controll to handle callback data. */
	private Object[] locks;
	/** The event list. */
	private ArrayList<Event> returnList;
	/** Task a period of time and get current buffer time. */
	private Timer timer;
	/** The last current time in millisecond. */
	private long lastCurrentTime;
	/** The size of max current time in long type. */
	private long MaxTime;
	/** Whether the playback is playing. */
	private boolean isPlay;
	/** XmlHandler is used to send the request of AccessPlaybackAction. */
	private XmlHandler xmlHandler;
	/** the rate to play the video. */
	private double playRate;
	/** The time period in milliseconds between successive task executions. */
	final private long Timer_Period = 300;

	/**
	 * The transferring data class for constructing playback stream request.
	 */
	public AccessPlaybackStream(AccessPlaybackStramParameter parameter) {
		userId = parameter.userId;
		password = parameter.password;
		ip = parameter.ip;
		port = parameter.port;
		identify = parameter.identify;
		identify_OldCommand=parameter.identify_OldCommand;
		// totalEvent is in seconds; the query window length is kept in milliseconds.
		durationTime = parameter.totalEvent * 1000;
		// connectTimeOut arrives as a string of seconds. A non-numeric value makes Long.valueOf
		// throw NumberFormatException.
		connectTimeOut = Long.valueOf(parameter.connectTimeOut) * 1000L;
		ConnectStatusChangeListener = parameter.ConnectStatusChangeListener;
		TimeChangedListener = parameter.TimeChangedListener;
		AccessListener = parameter.AccessListener;
		serverType = DataManager.getInstance().getProductInfo().getProduct();
		
		// The play-rate index selects from this table. Index 0 is read as 1, so a new stream never
		// starts at rate 0. For example, index 3 gives 2.0, and an index above 5 throws
		// ArrayIndexOutOfBoundsException.
		double arrayPlayrate[] = new double[] { 0, 0.5, 1, 2, 4, 8 };
		int playRateIndex = DataManager.getInstance().getPlaybackParameter()
				.getPlayRateIndex();
		playRate = arrayPlayrate[(playRateIndex == 0 ? 1 : playRateIndex)];

		// locks[0] guards lastCurrentTime, TimeChangedListener and the start of a query. locks[1]
		// guards status and ConnectStatusChangeListener. locks[2] guards AccessListener.
		locks = new Object[3];
		for (int i = 0; i < locks.length; i++)
			locks[i] = new Object();

		lastCurrentTime = parameter.currentTime;
		xmlHandler = new XmlHandler();
		isPlay = false;
		timer = new Timer();

		// MaxTime is the last millisecond of 2099 in the default time zone. If parsing fails,
		// MaxTime stays 0.
		SimpleDateFormat str = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		try {
			Date format = str.parse("2099-12-31 23:59:59 999");
			MaxTime = format.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the extended device ID. This function is for CMS floor list
	 * 
	 * @param extendedDeviceID
	 *            The extended device ID.
	 */
	public void setExtendedDeviceID(String extendedDeviceID) {
		this.extendedDeviceID = extendedDeviceID;
	}

	/**
	 * Sets the current time, start access event query.
	 * 
	 * @param currentTime
	 *            Set currentTime in millisecond.
	 */
	@Override
	public void setCurrentTime(long currentTime) {
		synchronized (locks[0]) {
			lastCurrentTime = currentTime;
		}

		// This is called outside locks[0]; startPlaybackAction takes that lock itself.
		startPlaybackAction();
	}

	/**
	 * Obtains the last current time.
	 * 
	 * @return lastCurrentTime
	 */
	@Override
	public long getLastCurrentTime() {
		synchronized (locks[0]) {
			return lastCurrentTime;
		}
	}

	/**
	 * Turn the playback on.
	 */
	public void setPlay() {
		// The timeout is measured from the moment play starts, not from the last response.
		lastGetEventTime = System.currentTimeMillis();
		isPlay = true;
	}

	/**
	 * Turn the playback off.
	 */
	public void setPause() {
		isPlay = false;
	}

	/**
	 * get the playback mode.
	 */
	public boolean isPlay() {
		return isPlay;
	}

	/**
	 * Set the play rate.
	 */
	@Override
	public void setPlayMode(String Audio_Video_Value, String playRateText) {
		// Audio_Video_Value is ignored. For example, "2.0" becomes "2" and "0.5" is unchanged;
		// both are then parsed as doubles.
		playRate = Double.valueOf(playRateText.replace(".0", ""));
	}

	/**
	 * @hide
	 */
	@Override
	public void setBitmapCallBack(boolean isCall) {
	}

	/**
	 * @hide
	 */
	@Override
	public void setBitmapCallBackAndDecode(boolean isCall) {
	}

	/**
	 * @hide
	 */
	@Override
	public void clearHttpQueue() {
	}

	/**
	 * @hide
	 */
	@Override
	public void setMute(boolean isMute) {

	}

	/**
	 * Start the access playback stream to set the status and start playback
	 * action.
	 */
	public void start() {
		// Status starts as Disconnection so the first successful response is reported as a change
		// to Success.
		status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
		startPlaybackAction();

		lastGetEventTime = System.currentTimeMillis();
		// The first tick runs at once, then one every 300 ms.
		timer.schedule(new TimeOutTask(), 0, Timer_Period);
	}

	/**
	 * Queries whole seconds from lastCurrentTime - durationTime up to lastCurrentTime. For
	 * example, lastCurrentTime 100500 and durationTime 30000 give startTime "70000" and endTime
	 * "100999". Java monitors are reentrant, so this can be called while locks[0] is already held.
	 */
	private void startPlaybackAction() {
		synchronized (locks[0]) {
			String accessCommandIsOld = null;
			// The command-format flag is keyed by the device's source id for CMS floor lists,
			// otherwise by the server type name. Only "true" (any case) selects the old command;
			// null or any other value selects the new one.
			if (serverType == ProductInfo.ServerType.CMS && extendedDeviceID != null) {
				ExtendedDevice extendedDevice = DataManager.getInstance()
						.getExtendedDeviceConfig().get(extendedDeviceID);
				accessCommandIsOld = DataManager.getInstance()
						.getAccessCommandIsOld(extendedDevice.getSourceId());
			} else {
				accessCommandIsOld = DataManager.getInstance()
						.getAccessCommandIsOld(serverType.toString());
			}

			AccessPlaybackAction action = new AccessPlaybackAction();
			long t = (lastCurrentTime - durationTime) / 1000L;
			String startTime = String.valueOf(t) + "000";
			
			long t2 = lastCurrentTime / 1000L;
			String endTime = String.valueOf(t2) + "999";

			String url = null;
			if (accessCommandIsOld != null && Boolean.valueOf(accessCommandIsOld)){
				url = UrlManager.getInstance().getAccessSearch_DOOR(ip, port,
						identify_OldCommand, startTime, endTime, "1002,1101,1102,1103,2000", null);
				action.setIsOldCommand(true);
			}else{
				url = UrlManager.getInstance().getAccessSearch(ip, port,
						identify, startTime, endTime, "1101,1102,1103,1104,1105,1106,1107,1108,1200,1202,1203,1002,1004,1005,2000,4,5", null);
				action.setIsOldCommand(false);
			}
			
			action.setParameter(url, userId, password, this);
			action.setStartTime(Long.valueOf(startTime));
			action.setEndTime(Long.valueOf(endTime));
			
			if (extendedDeviceID != null)
				action.setExtendedDeviceID(extendedDeviceID);
			xmlHandler.start(action);
		}
	}

	/**
	 * Stop the access playback stream to stop timer and xmlHandler,
	 */
	public void stop() {
		// A cancelled Timer cannot be scheduled again, so calling start() after stop() throws
		// IllegalStateException.
		timer.cancel();
		timer.purge();
		xmlHandler.stop();
	}

	/**
	 * Pause the access playback stream to set listener to null.
	 */
	public void pause() {
		// Listeners are detached under their own locks, so a callback already in progress finishes
		// first. Querying goes on.
		synchronized (locks[0]) {
			TimeChangedListener = null;
		}
		synchronized (locks[1]) {
			ConnectStatusChangeListener = null;
		}
		synchronized (locks[2]) {
			AccessListener = null;
		}
	}

	/**
	 * Called when the access event query finishes.
	 */
	@Override
	public void onFinished(XmlHandler.XmlType action, boolean isFinished, Object parseData) {
		// On success parseData is a map holding eventList, isOldCommand, startTime and endTime.
		if (isFinished) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> item = (HashMap<String, Object>) parseData;
			@SuppressWarnings("unchecked")
			ArrayList<Event> list = (ArrayList<Event>) item.get("eventList");

			// The format that worked is remembered, so the next startPlaybackAction uses it.
			boolean isOldCommand = (Boolean) item.get("isOldCommand");
			if (serverType == ProductInfo.ServerType.CMS && extendedDeviceID != null) {
				ExtendedDevice extendedDevice = DataManager.getInstance()
						.getExtendedDeviceConfig().get(extendedDeviceID);
				DataManager.getInstance().putAccessCommandIsOld(
						extendedDevice.getSourceId(),
						String.valueOf(isOldCommand));
			} else {
				DataManager.getInstance().putAccessCommandIsOld(
						serverType.toString(), String.valueOf(isOldCommand));
			}
			
			lastStartQueryTime = (Long) item.get("startTime");
			lastEndQueryTime = (Long) item.get("endTime");
			// Builds at least one entry per second of the window. Seconds without an event get a
			// placeholder whose deviceId is null. An event at or before the pointer is appended
			// without a gap. For example, window 70..74 with two events in second 72 gives 2
			// placeholders, both events, then 2 placeholders: 6 entries.
			long pointer = lastStartQueryTime / 1000L;
			long lastEndQueryTimeSecond = lastEndQueryTime / 1000L;

			returnList = new ArrayList<Event>();
			if (list.size() == 0) {
				// The window bounds are inclusive, so 70..100 gives 31 placeholders.
				int GapCount = (int) (lastEndQueryTimeSecond - pointer + 1);
				for (int j = 0; j < GapCount; j++) {
					AccessEvent item1 = new AccessEvent();
					item1.deviceId = null;
					returnList.add(item1);
				}
			} else {
				for (int i = 0; i < list.size(); i++) {
					long TimeInUTC = ((AccessEvent) list.get(i)).TimeInUTC / 1000L;
					if (pointer < TimeInUTC) {
						int GapCount = (int) (TimeInUTC - pointer);
						for (int j = 0; j < GapCount; j++) {
							AccessEvent item2 = new AccessEvent();
							item2.deviceId = null;
							returnList.add(item2);
						}
						pointer = TimeInUTC + 1;
					} else if (pointer == TimeInUTC) {
						pointer = TimeInUTC + 1;
					}

					returnList.add(list.get(i));
				}
	
				if (pointer <= lastEndQueryTimeSecond) {
					int GapCount = (int) (lastEndQueryTimeSecond - pointer) + 1;
					for (int j = 0; j < GapCount; j++) {
						AccessEvent item1 = new AccessEvent();
						item1.deviceId = null;
						returnList.add(item1);
					}
				}
			}

			synchronized (locks[1]) {
				if (ConnectStatusChangeListener != null) {
					// Success is reported only on a change from another status.
					if (status != OnConnectStatusChangeListener.ConnectStatus.Success) {
						status = OnConnectStatusChangeListener.ConnectStatus.Success;
						ConnectStatusChangeListener
								.onConnectStatusChange(status);
					}
				}
			}

			synchronized (locks[2]) {
				if (AccessListener != null) {
					AccessListener.onAccessListenerEventReceived(returnList);
				}
			}

			// Every successful response restarts the timeout clock.
			lastGetEventTime = System.currentTimeMillis();

			long t = lastStartQueryTime / 1000L;
			synchronized (locks[0]) {
				if (TimeChangedListener != null) {
					// At or past MaxTime, onFrameTimeGreater is sent instead, and here only while
					// playing.
					if (lastCurrentTime < MaxTime) {
						TimeChangedListener.onFrameTimeChanged(
								lastCurrentTime, isPlay);
					} else {
						if (isPlay) {
							TimeChangedListener.onFrameTimeGreater();
						}
					}
				}

				// If the current time has moved outside the window just received, a new query
				// starts at once.
				long e = lastCurrentTime / 1000L;
				if (e < t || e > lastEndQueryTimeSecond)
					startPlaybackAction();
			}
		} else if (parseData != null && (Boolean) parseData == false) {
			AccessPlaybackAction oldAction = new AccessPlaybackAction();
			oldAction.setIsOldCommand(true);
			long t = (lastCurrentTime - durationTime) / 1000L;
			String startTime = String.valueOf(t) + "000";
			long t2 = lastCurrentTime / 1000L;
			String endTime = String.valueOf(t2) + "999";
			String url = UrlManager.getInstance().getAccessSearch_DOOR(ip, port,
					identify_OldCommand, startTime, endTime, "1002,1101,1102,1103,2000", null);
			oldAction.setParameter(url, userId, password, this);
			oldAction.setStartTime(Long.valueOf(startTime));
			oldAction.setEndTime(Long.valueOf(endTime));
			if (extendedDeviceID != null) {
				oldAction.setExtendedDeviceID(extendedDeviceID);
			}
			xmlHandler.start(oldAction);
		} else {
			// Any other failure retries immediately with the remembered format.
			startPlaybackAction();
		}
	}

	/**
	 * Resume to set listener.
	 */
	@Override
	public void resume(ListenerGroup listenerGroup) {
		// Replays the current status and the last event list to the new listeners. Either may be
		// null if start() has not run or no query has finished yet.
		synchronized (locks[0]) {
			TimeChangedListener = listenerGroup.TimeChangedListener;
		}
		synchronized (locks[1]) {
			ConnectStatusChangeListener = listenerGroup.ConnectStatusChangeListener;
			if (ConnectStatusChangeListener != null) {
				ConnectStatusChangeListener.onConnectStatusChange(status);
			}
		}
		synchronized (locks[2]) {
			AccessListener = listenerGroup.AccessListener;
			if (AccessListener != null) {
				AccessListener.onAccessListenerEventReceived(returnList);
			}
		}
	}

	/**
	 * The timer task advances the current time while playing and restarts the
	 * access event query when needed. If no access event arrives in time, it
	 * notifies the disconnect state change.
	 */
	private class TimeOutTask extends TimerTask {

		@Override
		public void run() {
			if (isPlay) {
				synchronized (locks[0]) {
					// Each tick advances playRate × 300 ms; rate 2 gives 600 ms, rate 0.5 gives
					// 150 ms.
					lastCurrentTime += (long) (playRate * Timer_Period);

					if (TimeChangedListener
							!= null) {
						if (lastCurrentTime < MaxTime) {
							TimeChangedListener.onFrameTimeChanged(
									lastCurrentTime, isPlay);
						} else {
							TimeChangedListener.onFrameTimeGreater();
						}
					}

					long t = lastCurrentTime / 1000L;
					// Requery when the current second leaves the last received window.
					if (t < lastStartQueryTime / 1000L
							|| t > lastEndQueryTime / 1000L) {
						startPlaybackAction();
					}
				}

				// The timeout is checked only while playing. Resetting the clock makes this report
				// at most once per timeout period. The AccessListener gets null for the event
				// list.
				if ((System.currentTimeMillis() - lastGetEventTime) >= connectTimeOut) {
					lastGetEventTime = System.currentTimeMillis();
					synchronized (locks[1]) {
						if (ConnectStatusChangeListener != null) {
							if (status != OnConnectStatusChangeListener.ConnectStatus.Disconnection) {
								status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
								ConnectStatusChangeListener
										.onConnectStatusChange(status);
							}
						}
					}

					synchronized (locks[2]) {
						if (AccessListener != null) {
							AccessListener
									.onAccessListenerEventReceived(null);
						}
					}
				}
			}
		}
	}
}
