package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.data.struct.Event;
import acti.data.struct.GoogleMapPlaybackStreamParameter;
import acti.data.struct.ListenerGroup;
import acti.data.struct.SourceGPS;
import acti.tool.listener.GoogleMapSourceGPSListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnTimeChangedListener;
import acti.xml.action.GetSoursGPSAction;
import acti.xml.action.XmlHandler;

import com.zendeza.data.UrlManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class GoogleMapPlaybackStream extends Stream implements IPlayback,OnActionFinishedListener{
	private ArrayList<GoogleMapPlaybackStreamParameter> googleMapPlaybackStreamList;
	public XmlHandler[] xmlHandlerArray;
	private Timer timer;
	private long updateTime;
	// 时间戳播放模式
	private boolean isPlay;
	private OnConnectStatusChangeListener ConnectStatusChangeListener;
	private long lastCurrentTime;
	private long rangeTime;
	private long MaxTime;
	private long sendTime;
	private Object[] locks;
	public String currentPostionState;
	private ArrayList<SourceGPS> returnList2;
	public int currentIndex;
	private OnTimeChangedListener TimeChangedListener;
    private GoogleMapSourceGPSListener googleMapSourceGPSListener;
    private String returnId;
    private long lastGetEventTime;
    private long lastStartQueryTime;
    private long lastEndQueryTime;
    private ArrayList<Event> returnList;
    private HashMap<String, ArrayList<SourceGPS>> eventList;
    private OnConnectStatusChangeListener.ConnectStatus status;
    private double connectTimeOut;
    private double playRate;
    private final double Timer_Period = 300;
    private long pauseTime;

	// Construction function.
	public GoogleMapPlaybackStream(ArrayList<GoogleMapPlaybackStreamParameter> googleMapPlaybackStreamList){
		super();
		this.googleMapPlaybackStreamList = googleMapPlaybackStreamList;
		double[] playRateArray = new double[] {0, 0.5, 1, 2, 4, 8};
		int playRateIndex = DataManager.getInstance().getPlaybackParameter().getPlayRateIndex();
		if(playRateIndex == 0){
			playRateIndex = playRateIndex + 1;
		}
		playRate = playRateArray[playRateIndex];
		locks=new Object[4];
		for(int i = 0 ; i < locks.length ; i++){
			locks[i]=new Object();
		}
		if (googleMapPlaybackStreamList.size()>0) {
			TimeChangedListener=googleMapPlaybackStreamList.get(0).TimeChangedListener;
			lastCurrentTime = googleMapPlaybackStreamList.get(0).currentTime;
			rangeTime = googleMapPlaybackStreamList.get(0).rangeTime;
			if (googleMapPlaybackStreamList.get(0).ip!=null) {
				this.googleMapSourceGPSListener = googleMapPlaybackStreamList.get(0).googleMapSourceGPSListener;
				xmlHandlerArray = new XmlHandler[googleMapPlaybackStreamList.size()];
				ConnectStatusChangeListener=googleMapPlaybackStreamList.get(0).ConnectStatusChangeListener;
				this.connectTimeOut = Double.parseDouble(googleMapPlaybackStreamList.get(0).connectTimeOut);
			    for(int i = 0 ; i < googleMapPlaybackStreamList.size() ; i++){
				   xmlHandlerArray[i] = new XmlHandler();
			    }
			}
		}
		isPlay=false;
		updateTime=3000;
		timer = new Timer();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		try {
			MaxTime=formatter.parse("2099-12-31 23:59:59 999").getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	
	// Get the data source and need to do processing, the callback events.
	@Override
	public void onFinished(XmlHandler.XmlType type, boolean success, Object object)
	{  
		// The need to provide event data in the event list.
		if(success)
		{ 
			synchronized(locks[3])
			{ 
                HashMap<String, Object> objList = (HashMap<String, Object>) object;
                this.returnId = (String) objList.get("googlemapKey");
                this.eventList = (HashMap<String, ArrayList<SourceGPS>>) objList.get("gpsData");
                HashMap<String, Integer> totalCurrentIndex = (HashMap<String, Integer>) objList.get("totalCurrentIndex");
                HashMap<String, String> totalCurrentPostionState = (HashMap<String, String>) objList.get("totalCurrentPostionState");
                lastStartQueryTime = (Long) objList.get("startTime");
                lastEndQueryTime = (Long) objList.get("endTime");
				// Add GPS trajectory.
                if (this.eventList != null && this.eventList.size() > 0) {
					Iterator<String> iterator1 = this.eventList.keySet().iterator();
					while (iterator1.hasNext()) {
						String key = iterator1.next();
						returnList2 = new ArrayList<SourceGPS>();
						if (this.eventList != null
								&& this.eventList.get(key) != null
								&& this.eventList.get(key).size() > 0) {
							for(int j = 0 ; j < this.eventList.get(key).size(); j++){
								int index = totalCurrentIndex.get(key);
								if (index >= 0 && j == index) {
			    					this.eventList.get(key).get(j).isCurrentPlaceMarker = true;
			    					this.eventList.get(key).get(j).CurrentPostionState = totalCurrentPostionState.get(key);
			    				}
								if (this.eventList.get(key).get(j) != null) {
									returnList2.add(this.eventList.get(key).get(j));
								}
							}
							this.eventList.put(key, returnList2);
						}
					}
				}
			}
			synchronized (locks[1]) {
				if(ConnectStatusChangeListener != null){
					if(status != OnConnectStatusChangeListener.ConnectStatus.Success){
						status = OnConnectStatusChangeListener.ConnectStatus.Success;
						ConnectStatusChangeListener.onConnectStatusChange(status);
					}
				}
			}
			synchronized (locks[2]) {
				if (googleMapSourceGPSListener != null && this.returnId != null) {
					googleMapSourceGPSListener.onGoogleMapSourceGPSReceived(this.returnId, this.eventList);
				}
			}
			lastGetEventTime = System.currentTimeMillis();
			synchronized (locks[0]) {
				if(TimeChangedListener != null){
					if (lastCurrentTime< MaxTime) {
						TimeChangedListener.onFrameTimeChanged(lastCurrentTime,isPlay);
					}else {
						if (isPlay) {
							TimeChangedListener.onFrameTimeGreater();
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Function: setCurrentTime
	 * Description: Set up the current time.
	 * Input parameters: currentTime: Current time (in milliseconds).
	 * Output parameter: N / A.
	 *  Return Value: N / A.
	 */
	@Override
	public void setCurrentTime(long currentTime) {
		synchronized (locks[0]) {
			this.lastCurrentTime=currentTime;
		}
		startPlaybackAction();
	}
	
	public void setRangeTime(long rangeTime){
		synchronized (locks[0]) {
			this.rangeTime = rangeTime;
		}
		startPlaybackAction();
	}
	
	private void startPlaybackAction(){
		synchronized (locks[0]) {
			pauseTime=0;
			if (googleMapPlaybackStreamList != null && googleMapPlaybackStreamList.size()>0) {
				for (int i = 0; i < googleMapPlaybackStreamList.size(); i++) {
					GetSoursGPSAction getSourceGPSAction = new GetSoursGPSAction();
					String startTimeStr = String.valueOf((lastCurrentTime -(rangeTime/2)) / 1000) + "000";
					String endTimeStr = String.valueOf((lastCurrentTime+(rangeTime/2)) / 1000) + "999";
					GoogleMapPlaybackStreamParameter parameter = googleMapPlaybackStreamList.get(i);
					if (parameter.ip!=null) {
						String sourceUrl = UrlManager.getInstance().getSourceGPS(parameter.ip, parameter.port, startTimeStr, endTimeStr);
						getSourceGPSAction.setSourceKey(parameter.googlemapKey);
						getSourceGPSAction.setParameter(sourceUrl, parameter.userId, parameter.password, this);
						getSourceGPSAction.setStartTime(Long.parseLong(startTimeStr));
						getSourceGPSAction.setEndTime(Long.parseLong(endTimeStr));
						getSourceGPSAction.setLastCurrentTime(lastCurrentTime);
						getSourceGPSAction.setRangeTime(rangeTime);
						xmlHandlerArray[i].start(getSourceGPSAction);
					}
				}
			}
		}
	}
	
	
	/**
	 * Function: getLastCurrentTime
	 * Description: Get Now current time.
	 * Input parameters: N / A.
	 * Output parameter: N / A.
	 * Return value: current time (in milliseconds).
	 */
	@Override
	public long getLastCurrentTime() {
		synchronized (locks[0]) {
			return lastCurrentTime; 
		}
	}
	
	
	/**
	 * Function: setPlay
	 * Description: Set the timestamp auto-play.
	 * Input parameters: N / A.
	 * Output parameter: N / A.
	 *  Return Value: N / A.
	 */
	@Override
	public void setPlay() {
		lastGetEventTime = System.currentTimeMillis();
		isPlay=true;
	}
	
	
	
	/**
	 * Function: setPause
	 * Description: Set the timestamp to stop auto play.
	 * Input parameters: N / A.
	 * Output parameter: N / A.
	 *  Return Value: N / A.
	 */
	@Override
	public void setPause() {
		isPlay=false;
	}
	
	
	
	/**
	 * Function: isPlay
	 * Description: Query auto play timestamp enabled.
	 * Input parameters: N  / A.
	 * Output parameter: N / A.
	 *  Return value: the current state auto .
	 */
	@Override
	public boolean isPlay() {
		return isPlay;
	}
	
	
	
	/**
	 * Function: setMute
	 * Description: No effect for this stream.
	 * Output parameter: N / A.
	 *  Return Value: N / A.
	 */
	@Override
	public void setMute(boolean isOn) {
		
	}
	
	
	
	/**
	 * Function: setPlayMode
	 * Description: Set the playback rate.
	 * Enter the parameters: isAudioOn: not used; playNhancer: playback rate.
	 * Output parameter: N / A.
	 *  Return Value: N / A.
	 */
	@Override
	public void setPlayMode(String isAudioOn, String playNhancer) 
	{
		playRate = Double.valueOf(playNhancer.replace(".0", ""));
	}
	
	
	
	/**
	 * Function: start
	 * Description: Start working.
	 * Input parameters: N / A.
	 * Output parameter: N / A.
	 *  Return Value: N / A.
	 */
	@Override
	public void start() 
	{
		status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
		startPlaybackAction();
		lastGetEventTime = System.currentTimeMillis();
		timer.schedule(new TimeOutTask(), 0, (long)Timer_Period);
	}
	
	
	
	/**
	 * Function: stop
	 * Description: Stop working.
	 * Input parameters: N / A.
	 * Output parameter: N / A.
	 * Return value: N/ A.
	 */
	@Override
	public void stop() 
	{ 
		    timer.cancel();
		    timer.purge();
		    if(xmlHandlerArray != null)
		    {   
			    for(int i = 0 ; i < xmlHandlerArray.length ; i++)
			    {   
			    	xmlHandlerArray[i].stop();
			    }
		    }
	}
	
	
	
	/**
	 * Function: resume
	 * Description: to continue the event notification.
	 * Input parameters: listener: specify the event to continue the group (including the connection state, a frame rate, etc. notification).
	 * Output parameter: N / A.
	 *  Return Value: N / A.
	 */
	@Override
	public void resume(ListenerGroup listener) 
	{
		synchronized(locks[0])
		{ 
			TimeChangedListener=listener.TimeChangedListener;
		}
		synchronized(locks[1])
		{
			ConnectStatusChangeListener=listener.ConnectStatusChangeListener;
			if(ConnectStatusChangeListener != null)
			{
				ConnectStatusChangeListener.onConnectStatusChange(status);
			}
		}
		synchronized(locks[2])
		{
			googleMapSourceGPSListener = listener.GoogleMapSourceGPSListener;
			if (googleMapSourceGPSListener != null) {
				googleMapSourceGPSListener.onGoogleMapSourceGPSReceived(returnId, eventList);
			}
		}
		
	}
	
	
	
	/**
	 * Function: pause
	 * Description: To suspend the event notification.
	 * Input parameters: N / A.
	 * Output parameter: N / A.
	 *  Return Value: N / A.
	 */
	@Override
	public void pause() 
	{
		synchronized(locks[0])
		{
			TimeChangedListener=null;
		}
		synchronized(locks[1])
		{
			ConnectStatusChangeListener=null;
		}
		synchronized(locks[2])
		{
			googleMapSourceGPSListener = null;
		}
	}
	
	
	
	@Override
	public void clearHttpQueue() 
	{
		
	}
	
	
	
	/**
	 * Function: setBitmapCallBack
	 * Description: No effect for this stream.
	 * Output parameter: N / A.
	 *  Return Value: N / A.
	 */
	@Override
	public void setBitmapCallBack(boolean isOn) 
	{
		 
	}
	
	
	
	@Override
	public void setBitmapCallBackAndDecode(boolean isOn) 
	{
		 
	}

	
	private class TimeOutTask extends TimerTask
	{
		@Override
		public void run() 
		{
			if (isPlay) {
				synchronized (locks[0]) {
					lastCurrentTime = lastCurrentTime + (long) (playRate * Timer_Period);
					if (TimeChangedListener != null) {
						if (lastCurrentTime < MaxTime) {
							TimeChangedListener.onFrameTimeChanged(lastCurrentTime, isPlay);
						} else {
							TimeChangedListener.onFrameTimeGreater();
						}
					}
					long lastCurrentTimeS = lastCurrentTime / 1000;
					if (lastCurrentTimeS < (lastStartQueryTime + rangeTime / 2) / 1000
							|| lastCurrentTimeS > (lastEndQueryTime - rangeTime / 2) / 1000) {
						double tmp = (double) (lastCurrentTime - sendTime); 
						if (tmp >= ((double)updateTime * 1.5) || lastCurrentTime - sendTime <= 0) {
							sendTime = lastCurrentTime;
							startPlaybackAction();
						}
					}
				}
				if(System.currentTimeMillis() - lastGetEventTime >= connectTimeOut * 1000)
				{
					lastGetEventTime = System.currentTimeMillis();
					synchronized (locks[1]) {
						if(ConnectStatusChangeListener != null && status != OnConnectStatusChangeListener.ConnectStatus.Disconnection){
			                status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
			                ConnectStatusChangeListener.onConnectStatusChange(status);
			            }
					}
					synchronized (locks[2]) {
						if (googleMapSourceGPSListener != null) {
							googleMapSourceGPSListener.onGoogleMapSourceGPSReceived(null, null);
						}
					}
				}
			}else{	 
     			long currentTime = System.currentTimeMillis();  
     			synchronized (locks[0]) {
     				if(pauseTime==0)
         			{  
         				pauseTime=currentTime;
         			}
         			else if(currentTime-pauseTime >=updateTime*2)
         			{  
         				pauseTime=currentTime;
         				startPlaybackAction();
         			}
				} 
			}
		}
	} 
}
