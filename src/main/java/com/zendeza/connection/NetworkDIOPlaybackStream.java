/*
 * Replays NetworkDIO events for a moving playback clock. It queries the device for a window of
 * seconds ending at the current time and turns each response into one entry per second. The clock
 * is set through setCurrentTime and advanced by a Timer task every 300 ms while playing. Whenever
 * the clock leaves the last queried range, or a request fails, startPlaybackAction sends a new
 * query whose result returns through onFinished. The same timer reports Disconnection when no
 * successful response arrives within the connect timeout.
 */
package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.data.struct.ListenerGroup;
import acti.data.struct.NetworkDIOEvent;
import acti.data.struct.NetworkDIOPlaybackStreamParameter;
import acti.tool.listener.NetworkDIOEventListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnConnectStatusChangeListener.ConnectStatus;
import acti.tool.listener.OnTimeChangedListener;
import acti.xml.action.NetworkDIOPlaybackAction;
import acti.xml.action.XmlHandler;

import com.zendeza.data.UrlManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkDIOPlaybackStream extends Stream implements IPlayback, OnActionFinishedListener
{

	private String userId;
	private String password;
	private String ip;
	private String port;
	private String identify;
	private long durationTime;
	private long connectTimeOut;
	// Listener
	private OnConnectStatusChangeListener ConnectStatusChangeListener;
	private OnTimeChangedListener TimeChangedListener;
	private NetworkDIOEventListener NetworkDIOPlaybackListener;
	// Other
	private ConnectStatus status;
	/**
	 * Last padded per-second list, replayed to the event listener by resume().
	 */
	private ArrayList<NetworkDIOEvent> returnList;
	private Object[] locks;
	/**
	 * Upper bound for the clock; at or beyond it the time listener gets onFrameTimeGreater instead
	 * of a time.
	 */
	private long MaxTime;
	private XmlHandler xmlHandler;
	/**
	 * Playback clock in milliseconds, read and written under locks[0].
	 */
	private long lastCurrentTime;
	/**
	 * Wall-clock time of the last successful response or play start; the timer compares the time
	 * since then with connectTimeOut to detect a stall.
	 */
	private long lastGetEventTime;
	/**
	 * Millisecond bounds of the last answered query, taken from the response; the timer checks the
	 * clock against them in whole seconds.
	 */
	private long lastStartQueryTime;
	private long lastEndQueryTime;
	private Timer timer;
	/**
	 * Timer tick in milliseconds and the clock step at 1x, so each tick advances the clock by
	 * playRate * 300 ms.
	 */
	private final long Timer_Period = 300;
	private double playRate;
	private boolean isPlay;

	public NetworkDIOPlaybackStream(NetworkDIOPlaybackStreamParameter parameter)
	{
		this.userId = parameter.userId;
		this.password = parameter.password;
		this.ip = parameter.ip;
		this.port = parameter.port;
		this.identify = parameter.identify;
		this.durationTime = parameter.totalEvent * 1000; //	The totalEvent is same as duration in playback.
		this.connectTimeOut = Long.valueOf(parameter.connectTimeOut) * 1000; // Seconds to milliseconds
		this.ConnectStatusChangeListener = parameter.ConnectStatusChangeListener;
		this.TimeChangedListener = parameter.TimeChangedListener;
		this.NetworkDIOPlaybackListener = parameter.NetworkDIOPlaybackListener;
		// The stored play-rate index must be 0 to 5 or the lookup throws.
		double[] rateArray = { 0, 0.5f, 1f, 2f, 4f, 8f };
		int index = DataManager.getInstance().getPlaybackParameter().getPlayRateIndex();
		this.playRate = rateArray[(index == 0) ? 1 : index]; // Index 0 has no usable rate, so use 0.5x instead.
		locks = new Object[3]; // Total 3 locks.
		for(int i = 0; i < locks.length; i++)
		{
			locks[i] = new Object();
		}
		this.lastCurrentTime = parameter.currentTime;
		xmlHandler = new XmlHandler();
		isPlay = false;
		timer = new Timer();

		// The maxTime is 2099-12-31 23:59:59:999
		String dateTimeFormat = "yyyy-MM-dd HH:mm:ss SSS";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateTimeFormat);
		try
		{
			// Parsed in the JVM's default time zone, since no zone is set on the format.
			Date maxDateTime = simpleDateFormat.parse("2099-12-31 23:59:59 999");
			this.MaxTime = maxDateTime.getTime();
		}
		catch(ParseException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A seek: the clock moves, then a window ending at the new time is requested at once, even if
	 * that time is inside the current window.
	 */
	@Override
	public void setCurrentTime(long currentTime)
	{
		synchronized(locks[0])
		{
			lastCurrentTime = currentTime;
		}
		startPlaybackAction();
	}

	@Override
	public long getLastCurrentTime()
	{
		synchronized(locks[0])
		{
			return lastCurrentTime;
		}
	}

	/**
	 * Resetting lastGetEventTime starts the timeout count from now, so time spent paused is not
	 * counted as a stall.
	 */
	@Override
	public void setPlay()
	{
		lastGetEventTime = System.currentTimeMillis();
		isPlay = true;
	}

	@Override
	public void setPause()
	{
		isPlay = false;
	}

	@Override
	public boolean isPlay()
	{
		return isPlay;
	}

	/**
	 * Only interval is used. Removing ".0" turns "2.0" into "2", giving rate 2, while "0.5"
	 * contains no ".0" and parses as 0.5.
	 */
	@Override
	public void setPlayMode(String mode, String interval)
	{
		playRate = Double.valueOf(interval.replace(".0", ""));
	}

	@Override
	public void setBitmapCallBack(boolean isOpen)
	{
	}

	@Override
	public void setBitmapCallBackAndDecode(boolean isOpen)
	{
	}

	/**
	 * status starts as Disconnection so the first successful response raises Success; the timer
	 * fires once at once, then every Timer_Period ms.
	 */
	@Override
	public void start()
	{
		status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
		startPlaybackAction();
		lastGetEventTime = System.currentTimeMillis();
		timer.schedule(new TimeOutTask(), 0, Timer_Period);// Period is Timer_Period ms
	}

	/**
	 * The window covers whole seconds from lastCurrentTime - durationTime to lastCurrentTime, with
	 * 000 and 999 appended to form milliseconds. Example: a clock of 1,000,500 ms and a duration
	 * of 10,000 ms give start 990 -> "990000" and end 1000 -> "1000999", which is seconds 990 to
	 * 1000, eleven in all. Callers that already hold locks[0] can call this because Java monitors
	 * are reentrant.
	 */
	private void startPlaybackAction()
	{
		synchronized(locks[0])
		{
			NetworkDIOPlaybackAction action = new NetworkDIOPlaybackAction();
			String startTime = String.valueOf((lastCurrentTime - durationTime) / 1000) + "000";
			String endTime = String.valueOf(lastCurrentTime / 1000) + "999";
			String url = UrlManager.getInstance().getNetworkDIOPBUrl(ip, port, identify, startTime, endTime);
			action.setParameter(url, userId, password, this);
			action.setStartTime(Long.valueOf(startTime));
			action.setEndTime(Long.valueOf(endTime));
			xmlHandler.start(action);
		}
	}

	/**
	 * Cancelling a java.util.Timer is final: a cancelled Timer rejects new schedules, so start()
	 * cannot run again on this instance.
	 */
	@Override
	public void stop()
	{
		synchronized(locks[0])
		{
			TimeChangedListener = null;
		}
		synchronized(locks[1])
		{
			ConnectStatusChangeListener = null;
		}
		synchronized(locks[2])
		{
			NetworkDIOPlaybackListener = null;
		}

		timer.cancel();
		timer.purge();
		xmlHandler.stop();
	}

	/**
	 * Only detaches listeners. The timer and any request keep running, so the clock still advances
	 * while playing and returnList is still rebuilt for resume().
	 */
	@Override
	public void pause()
	{
		synchronized(locks[0])
		{
			TimeChangedListener = null;
		}
		synchronized(locks[1])
		{
			ConnectStatusChangeListener = null;
		}
		synchronized(locks[2])
		{
			NetworkDIOPlaybackListener = null;
		}
	}

	/**
	 * On success the map holds "eventList", "startTime" and "endTime"; the times are in
	 * milliseconds and are cut to seconds for the padding below.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onFinished(XmlHandler.XmlType type, boolean isSuccess, Object result)
	{
		if(isSuccess == true)
		{
			HashMap<String, Object> getMap = (HashMap<String, Object>)result;
			ArrayList<NetworkDIOEvent> eventList = (ArrayList<NetworkDIOEvent>)getMap.get("eventList");
			lastStartQueryTime = (long)getMap.get("startTime");
			lastEndQueryTime = (long)getMap.get("endTime");
			long startTime = lastStartQueryTime / 1000;
			long endTime = lastEndQueryTime / 1000;
			// One entry per second; seconds without an event get an empty entry
			returnList = new ArrayList<NetworkDIOEvent>();
			// With no events, every second in the window is padded; seconds 990 to 1000 give 11
			// empty entries.
			if(eventList.size() == 0)
			{ //if there is no event
				int middleNullCount = (int)(endTime - startTime + 1);
				for(int i = 0; i < middleNullCount; i++)
				{
					NetworkDIOEvent event = new NetworkDIOEvent();
					event.deviceId = null;
					returnList.add(event);
				}
			}
			else
			{ // If there are several events
				// Seconds before each event are padded, then startTime moves past that event's
				// second. Example for window 990..1000 with events at 992 s and 995 s: 2 pads, the
				// event, 2 pads, the event, then 5 trailing pads, 11 entries in all. An event in
				// an already-passed second, or a second event in the same second, is appended with
				// no padding, so that second gets more than one entry.
				for(int j = 0; j < eventList.size(); j++)
				{
					long getTime = eventList.get(j).TimeInUTC;
					long getTimeTrim = getTime / 1000; // Event time in seconds

					if(startTime < getTimeTrim)
					{
						int middleNullCount = (int)(getTimeTrim - startTime);
						for(int i = 0; i < middleNullCount; i++)
						{
							NetworkDIOEvent event = new NetworkDIOEvent();
							event.deviceId = null;
							returnList.add(event);
						}
						startTime = getTimeTrim + 1;
					}
					else if(startTime == getTimeTrim)
					{ // If two times are equal, startTime should increase one
						startTime = getTimeTrim + 1;
					}
					returnList.add(eventList.get(j));
				}
				// Add the last empty array
				if(startTime <= endTime)
				{ // The equal sign is to make sure that the size of the empty array is not 0
					int lastNullSize = (int)(endTime - startTime) + 1;
					for(int i = 0; i < lastNullSize; i++)
					{
						NetworkDIOEvent event = new NetworkDIOEvent();
						event.deviceId = null;
						returnList.add(event);
					}
				}
			}
			// Success is recorded only while a status listener is attached, so a response during
			// pause leaves status unchanged.
			synchronized(locks[1])
			{
				if(ConnectStatusChangeListener != null)
				{
					if(status != ConnectStatus.Success)
					{
						status = ConnectStatus.Success;
						ConnectStatusChangeListener.onConnectStatusChange(status);
					}
				}
			}
			synchronized(locks[2])
			{
				if(NetworkDIOPlaybackListener != null)
					NetworkDIOPlaybackListener.onNetworkDIOEventReceived(returnList);
			}
			// A successful response restarts the stall timeout.
			lastGetEventTime = System.currentTimeMillis();
			long startQueryTimeTrim = lastStartQueryTime / 1000;

			synchronized(locks[0])
			{
				if(TimeChangedListener != null)
				{
					// Past MaxTime, this callback sends onFrameTimeGreater only while playing.
					if(lastCurrentTime < MaxTime)
					{
						TimeChangedListener.onFrameTimeChanged(lastCurrentTime, isPlay);
					}
					else
					{
						// only call back when it is playing and the time over the max time
						if(isPlay)
							TimeChangedListener.onFrameTimeGreater();
					}
				}
				// Request again when the current time is outside the queried range
				long getCurrentTime = lastCurrentTime / 1000;
				// The check uses the window the response reports, so a clock that moved during the
				// request triggers a query for the new window.
				if(getCurrentTime < startQueryTimeTrim)
				{
					startPlaybackAction();
				}
				else if(getCurrentTime > endTime)
				{
					startPlaybackAction();
				}
			}

		}
		else
		{
			// Any failure sends the query again for the current clock, with no delay.
			startPlaybackAction();
		}
	}

	/**
	 * Reattaches the listeners and replays the status and the last returnList; the time listener
	 * gets nothing until the next tick or response.
	 */
	@Override
	public void resume(ListenerGroup group)
	{
		synchronized(locks[0])
		{
			this.TimeChangedListener = group.TimeChangedListener;
		}
		synchronized(locks[1])
		{
			this.ConnectStatusChangeListener = group.ConnectStatusChangeListener;
			if(this.ConnectStatusChangeListener != null)
				this.ConnectStatusChangeListener.onConnectStatusChange(status);
		}
		synchronized(locks[2])
		{
			this.NetworkDIOPlaybackListener = group.NetworkDIOEventListener;
			if(this.NetworkDIOPlaybackListener != null)
				this.NetworkDIOPlaybackListener.onNetworkDIOEventReceived(returnList);
		}
	}

	@Override
	public void clearHttpQueue()
	{
	}

	@Override
	public void setMute(boolean audioMute)
	{
	}

	/**
	 * Runs on the Timer's own thread every Timer_Period ms and does nothing while paused.
	 */
	private class TimeOutTask extends TimerTask
	{

		@Override
		public void run()
		{
			if(isPlay == true)
			{
				synchronized(locks[0])
				{
					// At rate 2 each tick moves the clock by 2 * 300 = 600 ms; at 0.5 it moves by
					// 150 ms.
					lastCurrentTime = lastCurrentTime + (long)(playRate * Timer_Period);
					if(TimeChangedListener != null)
					{
						if(lastCurrentTime < MaxTime)
						{
							TimeChangedListener.onFrameTimeChanged(lastCurrentTime, isPlay);
						}
						else
						{
							TimeChangedListener.onFrameTimeGreater();
						}
					}
					// Request again when the current time is outside the queried range
					long getCurrentTime = lastCurrentTime / 1000;
					// Leaving the last answered window in either direction triggers a new query.
					if(getCurrentTime < lastStartQueryTime / 1000)
					{
						startPlaybackAction();
					}
					else if(getCurrentTime > lastEndQueryTime / 1000)
					{
						startPlaybackAction();
					}
				}
				long currentTime = System.currentTimeMillis();
				long interval = currentTime - lastGetEventTime;
				// After connectTimeOut ms with no successful response, Disconnection is reported
				// once and the event listener gets null. Resetting lastGetEventTime means the null
				// list repeats at most once per timeout period while failures last.
				if(interval >= connectTimeOut)
				{
					lastGetEventTime = System.currentTimeMillis();
					synchronized(locks[1])
					{
						if(ConnectStatusChangeListener != null)
							if(status != ConnectStatus.Disconnection)
							{
								status = ConnectStatus.Disconnection;
								ConnectStatusChangeListener.onConnectStatusChange(status);
							}
					}
					synchronized(locks[2])
					{
						if(NetworkDIOPlaybackListener != null)
							NetworkDIOPlaybackListener.onNetworkDIOEventReceived(null);
					}
				}
			}
		}
	}

}
