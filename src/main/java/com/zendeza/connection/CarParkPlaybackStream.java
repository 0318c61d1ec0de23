/*
 * Plays back car park events over a moving time window. A 300 ms timer advances a playback clock
 * at the chosen rate, and whenever that clock leaves the last queried window, a new search for the
 * span before it is sent through XmlHandler. onFinished pads each result into one entry per second
 * and hands it to the car park listener, while status and clock updates go to their own listeners.
 * locks[0] guards the clock, the query window and the time listener, locks[1] the status and its
 * listener, and locks[2] the car park listener. pause and resume detach and reattach listeners
 * without stopping the stream.
 */
package com.zendeza.connection;

import acti.data.struct.CarParkPlaybackStramParameter;
import acti.data.struct.DataManager;
import acti.data.struct.Event;
import acti.data.struct.ListenerGroup;
import acti.data.struct.ParkEvent;
import acti.tool.listener.CarParkListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnConnectStatusChangeListener.ConnectStatus;
import acti.tool.listener.OnTimeChangedListener;
import acti.xml.action.CarParkPlaybackAction;
import acti.xml.action.XmlHandler;

import com.zendeza.data.UrlManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class CarParkPlaybackStream extends Stream implements IPlayback,OnActionFinishedListener {
	private OnConnectStatusChangeListener.ConnectStatus status;
	private OnConnectStatusChangeListener ConnectStatusChangeListener;
	private OnTimeChangedListener TimeChangedListener;
	private CarParkListener CarParkListener;
	private XmlHandler xmlHandler;
	private String userId;
	private String password;
	private String ip;
	private String port;
	private String identify;
	private volatile boolean isPlay;
	private double playRate;
	private long lastCurrentTime;
	private ArrayList<Event> returnList;
	private Object[] locks;
	private long connectTimeOut;
	private final long Timer_Period = 300;
	private long lastGetEventTime;
	private Timer timer;
	private long lastStartQueryTime;
	private long lastEndQueryTime;
	private long durationTime;
	private long MaxTime;

	public CarParkPlaybackStream(CarParkPlaybackStramParameter parameter) {
		userId = parameter.userId;
		password = parameter.password;
		ip = parameter.ip;
		port = parameter.port;
		identify = parameter.identify;
		// totalEvent is taken as seconds, and the query window reaches this many milliseconds back
		// from the current time.
		durationTime = parameter.totalEvent * 1000;
		// connectTimeOut arrives as a count of seconds in a string and is stored in milliseconds
		// for the timer's comparison.
		connectTimeOut = Long.valueOf(parameter.connectTimeOut) * 1000;
		ConnectStatusChangeListener = parameter.ConnectStatusChangeListener;
		TimeChangedListener = parameter.TimeChangedListener;
		CarParkListener = parameter.CarParkListener;
		double[] srcValue = {0, 0.5, 1, 2, 4, 8};
		int index = DataManager.getInstance().getPlaybackParameter()
				.getPlayRateIndex();
		// Index 0 would select a rate of 0, which would freeze the clock, so it is lifted to 1,
		// making 0.5 the slowest starting rate.
		index = index == 0 ? 1 : index;
		playRate = srcValue[index];
		locks = new Object[3];
		for (int i = 0; i < locks.length; i++) {
			locks[i] = new Object();
		}
		lastCurrentTime = parameter.currentTime;
		xmlHandler = new XmlHandler();
		isPlay = false;
		timer = new Timer();

		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss SSS");
		try {
			// Upper limit of the playback clock: at or past it the time listener gets
			// onFrameTimeGreater instead of a frame time.
			MaxTime = formatter.parse("2099-12-31 23:59:59 999").getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void setCurrentTime(long time) {
		synchronized (locks[0]) {
			lastCurrentTime = time;
		}
		// Moving the clock requests the window ending at the new time right away, instead of
		// waiting for a timer tick to notice that the clock left the old window.
		startPlaybackAction();
	}
	@Override
	public long getLastCurrentTime() {
		synchronized (locks[0]) {
			return lastCurrentTime;
		}
	}
	@Override
	public void setPlay() {
		// Restarting the timeout count here keeps a long pause from being reported as a lost
		// connection just after play resumes.
		lastGetEventTime = System.currentTimeMillis();
		isPlay = true;
	}
	@Override
	public void setPause() {
		isPlay = false;
	}
	@Override
	public boolean isPlay() {
		return isPlay;
	}
	@Override
	public void setPlayMode(String mode, String speed) {
		// mode is ignored; for example "2.0" becomes "2" and parses to 2.0, while "0.5" is left
		// unchanged.
		playRate = Double.valueOf(speed.replace(".0", ""));
	}
	@Override
	public void start() {
		// Starting from Disconnection makes the first successful result report a change to
		// Success.
		status = ConnectStatus.Disconnection;
		startPlaybackAction();
		lastGetEventTime = System.currentTimeMillis();
		// A cancelled Timer cannot take new tasks, so start cannot be called again after stop.
		timer.schedule(new TimeOutTask(), 0, Timer_Period);
	}
	private void startPlaybackAction() {
		synchronized (locks[0]) {
			CarParkPlaybackAction action = new CarParkPlaybackAction();
			// Example: lastCurrentTime 1700000005432 and durationTime 10000 give startTime
			// "1699999995000" and endTime "1700000005999", so the window covers whole seconds at
			// both ends.
			String startTime = String
					.valueOf((lastCurrentTime - durationTime) / 1000) + "000";
			String endTime = String.valueOf(lastCurrentTime / 1000) + "999";
			String category = "101,201,300,301,302,400,500";
			String url = UrlManager.getInstance().getCarParkSearch(ip, port,
					identify, startTime, endTime, category, null);
			action.setParameter(url, userId, password, this);
			action.setStartTime(Long.valueOf(startTime));
			action.setEndTime(Long.valueOf(endTime));
			xmlHandler.start(action);
		}
	}
	@Override
	public void stop() {
		timer.cancel();
		timer.purge();
		xmlHandler.stop();
	}
	@Override
	public void pause() {
		synchronized (locks[0]) {
			// Only the listeners are cleared; the timer and handler keep running, so resume can
			// reattach to a live stream.
			TimeChangedListener = null;
		}
		synchronized (locks[1]) {
			ConnectStatusChangeListener = null;
		}
		synchronized (locks[2]) {
			CarParkListener = null;
		}
	}
	@SuppressWarnings("unchecked")
	@Override
	public void onFinished(XmlHandler.XmlType type, boolean isSuccess, Object result) {
		if (isSuccess) {
			HashMap<String, Object> resultMap = (HashMap<String, Object>) result;
			ArrayList<ParkEvent> list = (ArrayList<ParkEvent>) resultMap
					.get("eventList");
			synchronized (locks[0]) {
				// The window comes from the result, not from the clock, so later range checks
				// compare against what was actually returned.
				lastStartQueryTime = (Long) resultMap.get("startTime");
				lastEndQueryTime = (Long) resultMap.get("endTime");
			}
			long startSec = lastStartQueryTime / 1000;
			long endSec = lastEndQueryTime / 1000;
			long showTime = -1;
			returnList = new ArrayList<Event>();
			// Fill each second without an event with an empty placeholder event
			if (list.size() == 0) {
				// With an empty list and a window from second 100 to 104, this adds five
				// placeholders.
				showTime = endSec - startSec + 1;
				for (int i = 0; i < showTime; i++) {
					ParkEvent newEvent = new ParkEvent();
					newEvent.deviceId = null;
					returnList.add(newEvent);
				}
			} else {
				// The events must be in ascending time order. Placeholders fill the gap before
				// each event, and startSec then moves past that event's second. Example: window
				// 100..104 with one event at 102 gives placeholders for 100 and 101, then the
				// event, then placeholders for 103 and 104.
				for (int i = 0; i < list.size(); i++) {
					long sec = list.get(i).TimeInUTC / 1000;
					if (startSec < sec) {
						int blankNumber = (int) (sec - startSec);
						for (int j = 0; j < blankNumber; j++) {
							ParkEvent newEvent = new ParkEvent();
							newEvent.deviceId = null;
							returnList.add(newEvent);
						}
						startSec = sec + 1;
					} else if (startSec == sec) {
						startSec = sec + 1;
					}
					// A second event in the same second, or an event earlier than startSec, is
					// appended without placeholders, so that second holds more than one entry.
					returnList.add(list.get(i));
				}
				if (startSec <= endSec) {
					showTime = endSec - startSec + 1;
					for (int i = 0; i < showTime; i++) {
						ParkEvent newEvent = new ParkEvent();
						newEvent.deviceId = null;
						returnList.add(newEvent);
					}
				}
			}
			synchronized (locks[1]) {
				if (ConnectStatusChangeListener != null
						&& status != ConnectStatus.Success) {
					status = ConnectStatus.Success;
					ConnectStatusChangeListener.onConnectStatusChange(status);
				}
			}
			synchronized (locks[2]) {
				if (CarParkListener != null) {
					CarParkListener.onCarParkEventReceived(returnList);
				}
			}
			// Any successful reply resets the disconnection timeout that the timer checks.
			lastGetEventTime = System.currentTimeMillis();
			long start = lastStartQueryTime / 1000;
			synchronized (locks[0]) {
				if (TimeChangedListener != null) {
					if (lastCurrentTime < MaxTime) {
						TimeChangedListener.onFrameTimeChanged(lastCurrentTime,
								isPlay);
					} else if (isPlay) {
						TimeChangedListener.onFrameTimeGreater();
					}
				}
				long current = lastCurrentTime / 1000;
				// If the clock has already moved outside the window just received, the next window
				// is requested at once.
				if (current < start || current > endSec) {
					startPlaybackAction();
				}
			}
		} else {
			// A failed query is retried immediately with the window for the current clock.
			startPlaybackAction();
		}
	}
	@Override
	public void resume(ListenerGroup group) {
		synchronized (locks[0]) {
			TimeChangedListener = group.TimeChangedListener;
		}
		synchronized (locks[1]) {
			ConnectStatusChangeListener = group.ConnectStatusChangeListener;
			if (ConnectStatusChangeListener != null) {
				// Replays the current status and the last event list, so a reattached listener
				// sees the state it missed; returnList holds whatever the last success produced.
				ConnectStatusChangeListener.onConnectStatusChange(status);
			}
		}
		synchronized (locks[2]) {
			CarParkListener = group.CarParkListener;
			if (CarParkListener != null) {
				CarParkListener.onCarParkEventReceived(returnList);
			}
		}
	}
	@Override
	public void setMute(boolean isMute) {
	}
	@Override
	public void setBitmapCallBack(boolean isBitmapCallBack) {
	}
	@Override
	public void setBitmapCallBackAndDecode(boolean isBitmapCallBackAndDecode) {
	}
	@Override
	public void clearHttpQueue() {
	}
	private class TimeOutTask extends TimerTask {
		@Override
		public void run() {
			if (isPlay) {
				synchronized (locks[0]) {
					// Each tick moves the clock by the rate times 300 ms, e.g. 600 ms at rate 2 or
					// 150 ms at rate 0.5.
					lastCurrentTime = lastCurrentTime
							+ (long) (playRate * Timer_Period);
					if (TimeChangedListener != null) {
						if (lastCurrentTime < MaxTime) {
							TimeChangedListener.onFrameTimeChanged(
									lastCurrentTime, isPlay);
						} else {
							TimeChangedListener.onFrameTimeGreater();
						}
					}
					long current = lastCurrentTime / 1000;
					// Before any result arrives, both bounds are 0, so each tick requests a window
					// until one does.
					if (current < lastStartQueryTime / 1000
							|| current > lastEndQueryTime / 1000) {
						startPlaybackAction();
					}
				}
				// This is checked only while playing, and resetting lastGetEventTime means the
				// disconnection report fires at most once per timeout period.
				if (System.currentTimeMillis() - lastGetEventTime >= connectTimeOut) {
					lastGetEventTime = System.currentTimeMillis();
					synchronized (locks[1]) {
						if (ConnectStatusChangeListener != null
								&& status != ConnectStatus.Disconnection) {
							status = ConnectStatus.Disconnection;
							ConnectStatusChangeListener
									.onConnectStatusChange(status);
						}
					}
					synchronized (locks[2]) {
						if (CarParkListener != null) {
							// When the timeout hits, the car park listener receives null instead
							// of a list.
							CarParkListener.onCarParkEventReceived(null);
						}
					}
				}
			}
		}
	}
}
