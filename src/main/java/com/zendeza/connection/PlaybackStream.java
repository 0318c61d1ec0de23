/*
 * Plays back recorded video from a server through one synchronised HTTP playback session,
 * delivering decoded bitmaps, frame times, connection status and event lists to listeners. The
 * constructor opens a native stream handle, and start() launches four workers: a frame-fetching
 * thread that connects, re-seeks and pulls frames; a video decode thread that writes into two
 * alternating bitmaps and drives the callbacks; an audio thread feeding an AudioTrack; and a
 * one-second timeout timer. Play, pause, seek and play-mode commands go out as HTTP GETs through a
 * lazily created HttpGetTool, whose results come back in onFinished. While a car-park, POS or
 * access listener is set, the decode thread also fetches events for a window around the current
 * frame time. Listener fields and shared state are guarded by four lock objects, and pause/resume
 * detach and reattach listeners without stopping the workers.
 */
package com.zendeza.connection;

import acti.data.struct.AccessEvent;
import acti.data.struct.DataManager;
import acti.data.struct.Event;
import acti.data.struct.ListenerGroup;
import acti.data.struct.POSEvent;
import acti.data.struct.ParkEvent;
import acti.data.struct.PlaybackAction;
import acti.data.struct.PlaybackStreamParameter;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.Source;
import acti.tool.listener.AccessListener;
import acti.tool.listener.CarParkListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnConnectStatusChangeListener.ConnectStatus;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.tool.listener.OnTimeChangedListener;
import acti.tool.listener.POSListener;
import acti.tool.parser.AccessEventParser;
import acti.tool.parser.CarParkEventParser;
import acti.tool.parser.POSEventParser;
import acti.tool.stream.ActiStream;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zendeza.data.UrlManager;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Implements the playback controls, and acts as its own OnHttpGetListener so that it sees the
 * result of every command it sends before passing that result on.
 */
public class PlaybackStream extends Stream implements IPlayback,OnHttpGetListener{
	
	 //Event Data
	 private ArrayList<Event> eventlist = new ArrayList<Event>();
	 private CarParkListener CarParkListener;
	 private POSListener POSListener;
	 private AccessListener AccessListener;
	 /**
	  * Indexed by the play-rate index kept in DataManager; the "f" entry makes setPlay request a
	  * single step instead of continuous play.
	  */
	 private String []playRateArray = {"f","0.5","1.0","2.0","4.0","8.0"};
	 
	 /**
	  * The construction time in milliseconds, used as the syncsession in the stream URL and in
	  * every command URL, so commands reach this stream's session.
	  */
	 private String session;
	 private Thread decodeThread;
	 private Thread audioThread;
	 /**
	  * Loop condition for all three worker threads; stop() clears it to end them.
	  */
	 private volatile boolean isStart;
	 private AudioTrack mAudioTrack;
	 private ActiStream stream;
	 
	 /**
	  * Last connection status reported, kept so repeats are suppressed and resume() can replay it.
	  */
	 private OnConnectStatusChangeListener.ConnectStatus status;
	 
	 private OnDataReceivedListener dataReceivedListener; 
	 private OnConnectStatusChangeListener ConnectStatusChangeListener; 
	 private OnTimeChangedListener TimeChangedListener; 
	 private OnHttpGetListener OnHttpGetListener; 
	 private HttpGetTool httpGetTool;
	 
	 private String ip;
	 private String httpPort;
	 private String deviceId;
	 private String sourceId;
	 private String account;
	 private String password;
	 
	 //Timeline
	 private long lastCurrentTime;
	 
	 private Timer timer;
	 
	 private String identify;
	 private String identify_OldCommand;
	 
	 private int Cell_Count;
	 private ServerType serverType;
	 
	 /**
	  * Refreshed whenever a frame or a no-content result is taken; TimeOutTask compares it against
	  * timeout.
	  */
	 private long lastGetFrameTime;
	 private ByteBuffer handle;
	 /**
	  * Two buffers: the decoder writes into bitmapBuf[bitmapIndex] and then flips the index, so
	  * the bitmap delivered last sits at (bitmapIndex+1)%2.
	  */
	 private Bitmap bitmapBuf[];
	 private int bitmapIndex;
	 private byte audioOutput[];
	 private Object listenerLock[];
	 private boolean isConnect;
	 private boolean isPlay;
	 private boolean canBitmapCallback;
	 private boolean canDecode;
	 /**
	  * Connect timeout in milliseconds; the parameter is given in seconds and multiplied in the
	  * constructor.
	  */
	 private long timeout;
	 private boolean isMute;
	 private long lastCallbackTime;
	 /**
	  * Whole-second frame time of the last event query; 0 forces a full reload of the event
	  * window.
	  */
	 private long lastGetOSDEventTime;
	 /**
	  * Set by setCurrentTime; while true, bitmap callbacks stay off until a decoded frame lands
	  * near the requested time.
	  */
	 private boolean isCheckTime;
	 /**
	  * Set on a seek so that the decode thread reloads the five-second event window at the next
	  * new second.
	  */
	 private boolean getBack5sec;
	 private byte mVideoRotation;
	 private String playRate;
	 /**
	  * Upper bound for frame times; frames at or past it take the onFrameTimeGreater path instead
	  * of normal handling.
	  */
	 private long MaxTime;
	
	public PlaybackStream(PlaybackStreamParameter para){
		eventlist = new ArrayList<Event>();
		playRateArray = new String[]{"f","0.5","1.0","2.0","4.0","8.0"};
		session = String.valueOf(System.currentTimeMillis());
		// The threads are created here but only started in start(), which therefore can run once,
		// since Thread.start throws on a second call.
		decodeThread = new Thread(new DecodeRunnable());
		audioThread = new Thread(new AudioDecodeRunnable());
		isStart = false;
		stream = new ActiStream();
		this.dataReceivedListener = para.dataReceivedListener;
		this.ConnectStatusChangeListener = para.ConnectStatusChangeListener;
		this.TimeChangedListener = para.TimeChangedListener;
		this.CarParkListener = para.CarParkListener;
		this.POSListener = para.POSListener;
		this.AccessListener = para.AccessListener;
		this.OnHttpGetListener = para.OnHttpGetListener;
		
		this.ip = para.ip;
		httpPort = para.httpPort;
		deviceId = para.deviceId;
		sourceId = para.sourceId;
		account = para.account;
		password = para.password;
		lastCurrentTime = para.currentTime;
		
		this.identify = para.identify;
		this.identify_OldCommand = para.identify_OldCommand;
		this.Cell_Count = para.Cell_Count;
		
		serverType = DataManager.getInstance().getProductInfo().getProduct();
		
		// connectTimeOut must parse as a short and httpPort as a long, or the constructor throws
		// NumberFormatException.
		handle = stream.initHttpPreview(account, password, ip, "/Media/SyncPlayback?deviceid="+para.deviceId+"&syncsession="+session, Long.valueOf(httpPort), Short.valueOf(para.connectTimeOut), true);
		
		bitmapBuf = new Bitmap[2];
		bitmapIndex = 0;
		// 32 KiB output buffer that the audio thread reuses for every decodeAudio call.
		audioOutput = new byte[1024*32];
		
		listenerLock = new Object[4];
		for(int i=0;i<listenerLock.length;i++){
			listenerLock[i] = new Object();
		}
		
		isPlay = false;
		canBitmapCallback = true;
		canDecode = true;
		timeout = Long.valueOf(para.connectTimeOut);
		timeout = timeout *1000;
		isMute = false;
		mVideoRotation = 0;
		
		//set max time to 2099/12/31 23:59:59 999
		SimpleDateFormat formatter  = new SimpleDateFormat  ( "yyyy-MM-dd HH:mm:ss SSS");
		try {
			Date date  = formatter.parse("2099-12-31 23:59:59 999");
			MaxTime =  date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// An index outside 0 to 5 throws ArrayIndexOutOfBoundsException here.
		playRate = playRateArray[DataManager.getInstance().getPlaybackParameter().getPlayRateIndex()];
	}

	/**
	 * Seeks to time, or with -1 re-seeks to the last known time, which GetFrameRunnable relies on
	 * after each reconnect. Callbacks are turned off and the native queue is emptied before the
	 * seek command, so frames buffered before the seek are never shown, and the event state is
	 * reset so the decode thread reloads the window.
	 */
	public void setCurrentTime(long time)
	{	
		// Set before taking the lock so that the decode thread's next check already uses the new
		// target.
		isCheckTime = true;
		
		synchronized (listenerLock[0]) { 
			if(time!=-1){
				lastCurrentTime = time;
			}	
			
			// Only delivery is gated; decoding goes on so each frame's time can be compared with
			// the target.
			setBitmapCallBack(false);
			
			stream.resetQueue(handle);
			 
			String url;
			// For a BKS server the command carries no source id.
			if(serverType == ServerType.BKS)
			{
				url = UrlManager.getInstance().getPBSetCurrentTimeUrl(ip, httpPort, session, String.valueOf(lastCurrentTime), null);
			}
			else
			{
				url = UrlManager.getInstance().getPBSetCurrentTimeUrl(ip, httpPort, session, String.valueOf(lastCurrentTime), sourceId);
			}
			executeHttp(url, account, password, String.valueOf(PlaybackAction.Playback_SetCurrentTime));	
			
			canDecode = true;
			
			// Zeroing lastGetOSDEventTime and raising getBack5sec make the decode thread rebuild
			// the event list; the null sent below tells the listener to clear what it shows.
			if(CarParkListener != null || POSListener != null || AccessListener != null)
			{
				lastGetOSDEventTime = 0;
				getBack5sec = true;
				eventlist.clear();			
				
				// Only one kind of event listener is served, the first non-null one in the order
				// car park, POS, access; the same order is used everywhere else.
				if(CarParkListener != null)
					CarParkListener.onCarParkEventReceived(null);
				else if (POSListener != null)
					POSListener.onPOSEventReceived(null);
				else if (AccessListener != null)
					AccessListener.onAccessListenerEventReceived(null);
			}			
		}
	}
	public long getLastCurrentTime(){ 
		// Read under lock 0 because the decode thread updates lastCurrentTime while holding it.
		synchronized (listenerLock[0]) { 
			return lastCurrentTime;
		}
	}
	public void setPlay(){
		// Refreshed before play so that the timeout task does not fire on the stale value left by
		// a long pause.
		lastGetFrameTime = System.currentTimeMillis();
		synchronized (listenerLock[2]) { 
			isPlay = true;
			getBack5sec = false;
		}
		
		String url;		
		String id;
		if(serverType == ServerType.BKS)
		{
			id = null;
		}
		else
		{
			id = sourceId;
		}
		
		url = UrlManager.getInstance().getPBPlayUrl(ip, httpPort, session, id);
		// In "f" mode, buffered frames are dropped and a single step is requested instead of
		// continuous play.
		if(playRate != null && playRate.equals("f")){
			clearStreamQueue();		
			url = UrlManager.getInstance().getPBStepNextUrl(ip, httpPort, session, id);
		}
		executeHttp(url, account, password, String.valueOf(PlaybackAction.Playback_Play));
		canDecode = true;
	}
	/**
	 * Switches native decoding and bitmap delivery together, whereas setBitmapCallBack below only
	 * gates delivery.
	 */
	public void setBitmapCallBackAndDecode(boolean canbitmapcallback){
		stream.setEnableDecode(canbitmapcallback, handle); 
		this.canBitmapCallback = canbitmapcallback; 
	}	
	public void setBitmapCallBack(boolean canbitmapcallback){
		this.canBitmapCallback = canbitmapcallback; 
	}	
	public void clearHttpQueue(){  
		// Does nothing before the first command, because the tool is created lazily.
		if(httpGetTool != null){
			httpGetTool.clearQueue();
		}
	}
	public void clearStreamQueue(){
		//clear stream queue 
		stream.resetQueue(handle);		
	}
	public void setPause(){ 
		// Cleared before the pause command goes out, so that the decode thread stops decoding at
		// once instead of waiting for the server.
		canDecode = false;	
		synchronized (listenerLock[2]) { 
			isPlay = false;
		}
		 
		String id;
		if(serverType == ServerType.BKS)
		{
			id = null;
		}
		else
		{
			id = sourceId;
		}
		
		String url = UrlManager.getInstance().getPBPauseUrl(ip, httpPort, session, id);
		executeHttp(url, account, password, String.valueOf(PlaybackAction.Playback_Pause));	
	}
	
	public boolean isPlay(){
		return isPlay;
	}
	

	/**
	 * The field keeps the rate exactly as given, so "f" stays lowercase for the comparisons
	 * elsewhere; only the parameter is changed to "F" for the URL.
	 */
	public void setPlayMode(String playMode,String playRate){
		this.playRate = playRate;
		
		String id;
		if(serverType == ServerType.BKS)
		{
			id = null;
		}
		else
		{
			id = sourceId;
		}
		
		String url;
		url = UrlManager.getInstance().getPBSetPlayModeUrl(ip, httpPort, session, playMode, playRate, id);
		
		if(playRate.equals("f")){
			// Assigns the parameter, which shadows the field, so this.playRate still holds "f".
			playRate = "F";
			
			url = UrlManager.getInstance().getPBSetPlayModeUrl(ip, httpPort, session, playMode, playRate, id);
		}
		
		executeHttp(url, account, password, String.valueOf(PlaybackAction.Playback_Set_PlayRate));
	}
	
 
	
	/**
	 * Creates the tool on first use and registers this object, so every result returns through
	 * onFinished; actionIndex is the PlaybackAction value as a string.
	 */
	private void executeHttp(String url,String account,String password,String actionIndex){
		if(httpGetTool==null){
			httpGetTool = new HttpGetTool();
			httpGetTool.setOnHttpGetListener(this);
		}
		httpGetTool.execute(url, account, password, actionIndex);
	}
	
	@Override
	public void onFinished(String url, boolean isSuccess) {
		// A failed command is handled like a lost connection: a null bitmap with false, a
		// Disconnection status, and a stop of native streaming, which happens only when a status
		// listener is attached.
		if(!isSuccess ){
			synchronized (listenerLock[0]) { 
				if(dataReceivedListener!=null){
					dataReceivedListener.onBitmapReceived(null, false,mVideoRotation); 
				} 
			}
			
			synchronized (listenerLock[1]) { 
				if(ConnectStatusChangeListener!=null){
					status = ConnectStatus.Disconnection;
					ConnectStatusChangeListener.onConnectStatusChange(status); 
					stream.stopStreaming(handle);
				}
			}
		}
	
		// The outer listener hears about every command, successful or not.
		if(OnHttpGetListener!=null){
			OnHttpGetListener.onFinished(url, isSuccess); 
		}
	}


	@Override
	public void start() {
		isStart = true;
		// Starts at Disconnection, so the first decoded frame reports Success.
		status = ConnectStatus.Disconnection; 
		
		// The AudioTrack must exist before audioThread starts, because its run method calls play()
		// on it at once.
		int audioBufSize = AudioTrack.getMinBufferSize(8000,AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBufSize,AudioTrack.MODE_STREAM);
		
		decodeThread.start();
		audioThread.start();
		
		new Thread(new GetFrameRunnable()).start();
		lastGetFrameTime = System.currentTimeMillis();
		timer = new Timer();
		// The timeout check runs immediately and then every 1000 ms.
		timer.schedule(new TimeOutTask(), 0,1000);
		
	}




	@Override
	public void stop() {
		timer.cancel();
		timer.purge();
		if(httpGetTool != null)
			httpGetTool.stop();
		
		mAudioTrack.flush();
		mAudioTrack.stop();
		
		isStart =false;
		synchronized (handle) { 
			stream.stopStreaming(handle);
		}

		synchronized (listenerLock[0]) { 
			this.dataReceivedListener = null; 
		}
		
		synchronized (listenerLock[1]) { 
			if(ConnectStatusChangeListener!=null){
				// A final Disconnection is reported only if it was not the last status sent.
				if(status!=ConnectStatus.Disconnection){
					status = ConnectStatus.Disconnection;
					ConnectStatusChangeListener.onConnectStatusChange(status); 
				}
			} 
			this.ConnectStatusChangeListener = null; 
		}

		synchronized (listenerLock[2]) { 
			this.TimeChangedListener = null; 
		}		
	
	}

	 

	@Override
	public void pause() { 
		synchronized (listenerLock[0]) { 
			this.dataReceivedListener = null; 
			this.CarParkListener = null; 
			this.POSListener = null; 
			this.AccessListener = null; 
		}
		synchronized (listenerLock[1]) { 
			this.ConnectStatusChangeListener = null; 
		}

		synchronized (listenerLock[2]) { 
			this.TimeChangedListener = null; 
		}
	}

	 

	@Override
	public void setMute(boolean mute) {	 
		this.isMute = mute;
	}


	/**
	 * Reconnect loop: a failed connect retries at once, and a failed startStreaming waits 500 ms
	 * before retrying. After connecting it re-seeks with setCurrentTime(-1), enables decoding,
	 * reapplies a play rate other than index 2 ("1.0"), resumes play if it was playing, and then
	 * pulls frames until getNextFrame fails.
	 */
	private class GetFrameRunnable implements Runnable{

		@Override
		public void run() {
			while(isStart){
				
				// Read by the decode thread to choose its result value while the codec is not yet
				// ready.
				isConnect = false;
			
				if(isStart &&  !stream.connect(handle)){ 
					stream.disconnect(handle);
					continue;
				}
	 
				setCurrentTime(-1);
				if(isStart && !stream.startStreaming(handle)){ 
					stream.stopStreaming(handle);
					stream.disconnect(handle);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					continue;
				} 

				setBitmapCallBackAndDecode(true);
				
				int playRateIndex = DataManager.getInstance().getPlaybackParameter().getPlayRateIndex();
				if (playRateIndex != 2)
				{
					setPlayMode("Forward",playRateArray[playRateIndex]);
				}
				
				if(isPlay){
					setPlay();
				}

				while(isStart){
					isConnect = true;
					if(stream.getNextFrame(handle)==ActiStream.FRAME_FAIL){
						stream.stopStreaming(handle);
						stream.disconnect(handle);
						break;
					}
				}
			}

			synchronized (handle) { 
				stream.stopStreaming(handle);
				stream.disconnect(handle);
			}

			// Both decoding threads are joined before exit(handle), so the native handle is not
			// released while they still use it.
			try{
				audioThread.join();
				decodeThread.join();
			}catch (Exception e) {
			}

			stream.exit(handle); 
		
		}

	}
	
	// Thread to decode audio
	private  class AudioDecodeRunnable implements Runnable{ 

		@Override
		public void run() {		 
			mAudioTrack.play();
			while(isStart){ 
				// The buffer is zeroed on each pass, and decodeAudio is told whether to produce
				// output; samples are written only when some were decoded and sound is not muted.
				Arrays.fill(audioOutput, (byte) 0);
				int size = stream.decodeAudio(audioOutput,handle,!isMute);
				
				if(size>0 && !isMute)
					mAudioTrack.write(audioOutput, 0, size);
			} 
 
			// The track is released only when isStart turns false, which makes stop() a
			// precondition for freeing it.
			mAudioTrack.release();
			mAudioTrack = null;
			stream.audioCodecRelease(handle);
		}	 
	}
	
	
	// Thread to decode bitmap
	private  class DecodeRunnable implements Runnable{ 
			 
		@Override
		public void run() {  
			// result of initCodec, 0 once the codec is ready
			int initResult = 1;
			int result;
			long framesectime = 0;
			long lastframetime = 0;
			
			while(isStart){ 
		
				// Codec setup is retried on each pass until it succeeds; on success the bitmaps
				// are rebuilt to the stream's current size.
				if(initResult != ActiStream.INIT_CODEC_SUUCESS){
					initResult = stream.initCodec(handle);
					if(initResult != ActiStream.INIT_CODEC_SUUCESS){
						if(!isConnect){
							result = 1;
						}else{
							result = 8;
						}
					}else{ 
						recycleBitmap();
						resetBitmap();
						
						if(!isConnect){
							result = 1;
						}else{
							result = 8;
						}
					}
					Thread.yield();
					
				}else{ 
					
					if(canDecode){
						// Decoding happens under lock 3 so that resetBitmap and recycleBitmap
						// cannot swap buffers mid-decode; a missing buffer yields ERROR_BITMAP,
						// which triggers resetBitmap below.
						synchronized (listenerLock[3]) { 
							if(bitmapBuf[bitmapIndex]!=null){
								result = stream.decode(bitmapBuf[bitmapIndex], false, handle);
							}else{
								result = ActiStream.ERROR_BITMAP;
							}
						}
					}else{
						result = 1;
					}	
					
				}

				// Frame time in milliseconds is sec*1000 + usec/1000; for example 12 s and 345678
				// µs give 12345.
				framesectime = stream.getFrameTimeSec(handle);
				framesectime = framesectime*1000;
				framesectime = framesectime + stream.getFrameTimeUSec(handle)/1000;
				
				// same frame time again while paused
				if(result == ActiStream.ERROR_NO_CONTENT && !isPlay && lastframetime==framesectime){
					result = 6;
				}
				else{
					// Updated except in the repeated paused no-content case, so a genuinely new
					// paused frame is still noticed.
					lastframetime = framesectime;
				}

				if(framesectime < MaxTime){
					
					// for Event 
					if((CarParkListener != null || POSListener != null || AccessListener != null) && framesectime != 0)
					{					
						synchronized (listenerLock[0]) {
							
							// Truncated to the whole second: 12345 becomes 12000.
							long eventTime = framesectime/1000*1000;
							
							// reload the events of the last 5 seconds after a seek, a jump back, a first frame or a new paused frame
							if((CarParkListener != null || POSListener != null || AccessListener != null) && ((getBack5sec && eventTime!=lastGetOSDEventTime) || (framesectime-lastGetOSDEventTime<0) || (lastGetOSDEventTime == 0) || (!isPlay && eventTime!=lastGetOSDEventTime)))
							{
								// set empty data first
								eventlist.clear();
								// Fills Cell_Count placeholder events with a null deviceId, so the
								// list has its full length before the results shift in.
								for(int i=0;i<Cell_Count;i++)
								{
									Event event = null;							
									if(CarParkListener != null)
										event = new ParkEvent();	
									else if (POSListener != null)
										event = new POSEvent();	
									else if (AccessListener != null)
										event = new AccessEvent();	
									
									event.deviceId = null;
									eventlist.add(0,event); 
								}
	
								String startTime = "";
								String endTime = "";
	
								// On the first load while playing, the window is centred on the
								// seek target rather than on the decoded frame.
								if(isPlay && lastGetOSDEventTime == 0)
									eventTime = lastCurrentTime/1000*1000;								
								// The window covers five whole seconds ending with the current
								// one: eventTime 12000 gives 8000 to 12999.
								startTime = String.valueOf(1000+eventTime-5000);
								endTime = String.valueOf(999+eventTime);
								getOSDEvent(startTime,endTime,true);							
	
								lastGetOSDEventTime = eventTime;
								getBack5sec = false;								
							}
							else if((CarParkListener != null || POSListener != null || AccessListener != null) && isPlay && (framesectime-lastGetOSDEventTime)>1000)
							{						
								String startTime = String.valueOf(eventTime);
								String endTime = String.valueOf(eventTime + 5000 - 1);
								getOSDEvent(startTime,endTime,false); 
								lastGetOSDEventTime = Long.valueOf(startTime);
							}
						}
					}
					// for bitmap		
					if(canDecode)
					{
						synchronized (listenerLock[0]) {
							if(!canBitmapCallback)
							{
								// Callbacks are off with no seek pending, so they are switched
								// back on at once.
								if(!isCheckTime)
								{
									setBitmapCallBackAndDecode(true);
								} 
								else if(isCheckTime)
								{
									// After a seek, bitmap callbacks stay off until a decoded
									// frame lies within the tolerance of the requested time, so
									// frames queued before the seek are not shown. The tolerance
									// is 5000 ms, or 8000 ms when playRate is the string "8" or
									// "8.0".
									if(Math.abs(framesectime - lastCurrentTime) <= ((playRate.equals("8")||playRate.equals("8.0"))?Double.parseDouble(playRate):5.0)*1000)
									{
										setBitmapCallBackAndDecode(true);
										isCheckTime = false;
									}	
								}		
							}
							else if(canBitmapCallback && framesectime != 0)
							{
								lastCurrentTime = framesectime;
							}
						}
					}
					// 0: frame decoded, 4/5: bitmaps to rebuild, 8: no content
					if(result==ActiStream.SUCCESS){ 

						// While playing with callbacks off (waiting on a seek check), this is not
						// refreshed, so the timeout can still fire.
						if((isPlay && canBitmapCallback) || !isPlay)
							lastGetFrameTime  = System.currentTimeMillis();	
						synchronized (listenerLock[0]) {
							synchronized (listenerLock[2]) { 
								if(TimeChangedListener!=null )
								{ 
									// Playing frames report their own time. When paused, a frame
									// is reported only within tolerance of lastCurrentTime, and in
									// "f" mode only if it is not earlier than the last report, so
									// stepping never moves backwards; otherwise lastCurrentTime is
									// reported.
									if(isPlay && canBitmapCallback)
 									{
										TimeChangedListener.onFrameTimeChanged(framesectime,true);	
										lastCallbackTime = framesectime;
									}
									else if(!isPlay)
									{
										// This tolerance is 5 s unless playRate is exactly "8".
										double time = 5;
										if(playRate.equals("8")) time=Double.parseDouble(playRate);
										
										if(Math.abs(framesectime - lastCurrentTime) <= time*1000)
										{
											if(!playRate.equals("f")||(framesectime >= lastCallbackTime && playRate.equals("f")))
											{
												TimeChangedListener.onFrameTimeChanged(framesectime,false);
												lastCallbackTime = framesectime;
											}
										}
										else
										{
											TimeChangedListener.onFrameTimeChanged(lastCurrentTime,false);
											lastCallbackTime = lastCurrentTime;
										}
									}
									else
									{
										// Playing with callbacks off keeps the timeline at the
										// seek target while frames catch up.
										TimeChangedListener.onFrameTimeChanged(lastCurrentTime,false);
										lastCallbackTime = lastCurrentTime;
									}
								} 
							}

							mVideoRotation = stream.getVideoRotation(handle);
							
							// The buffer delivered here is not written again until after the next
							// flip, because the next decode uses the other buffer.
							if(dataReceivedListener!=null && canBitmapCallback){  	
								dataReceivedListener.onBitmapReceived(bitmapBuf[bitmapIndex], true,mVideoRotation);							
							}
							
							// The current event list is sent again with every frame.
							if(CarParkListener != null)
								CarParkListener.onCarParkEventReceived(eventlist);
							else if (POSListener != null)
								POSListener.onPOSEventReceived(eventlist);
							else if (AccessListener != null)
								AccessListener.onAccessListenerEventReceived(eventlist);
							
							synchronized (listenerLock[1]) { 
								// Success is reported once per change, and only once callbacks are
								// enabled.
								if(ConnectStatusChangeListener!=null && status!=ConnectStatus.Success && canBitmapCallback){ 
									status = ConnectStatus.Success;
									ConnectStatusChangeListener.onConnectStatusChange(status); 
								}
							} 
						} 
						bitmapIndex = (bitmapIndex+1)%2; 	 
					}else if(result==ActiStream.ERROR_RESOLUTION || result==ActiStream.ERROR_BITMAP){ 
												
						resetBitmap();
					}else if(result==ActiStream.ERROR_NO_CONTENT){ 
						// No content: the listener receives a null bitmap flagged true, and
						// No_Content is reported once per change.
						if((isPlay && canBitmapCallback) || !isPlay)
							lastGetFrameTime = System.currentTimeMillis();	
						synchronized (listenerLock[0]) {
							synchronized (listenerLock[2]) { 
								if(TimeChangedListener!=null && framesectime != 0)
								{
									if(isPlay && canBitmapCallback)
 									{
										TimeChangedListener.onFrameTimeChanged(framesectime,true);
										lastCallbackTime = framesectime;
									}
									else if(!isPlay)
									{
										double time = 5;
										if(playRate.equals("8")) time =Double.parseDouble(playRate);
										
										if(Math.abs(framesectime - lastCurrentTime) <= time*1000)
										{
											TimeChangedListener.onFrameTimeChanged(framesectime,false);
											lastCallbackTime = framesectime;
										}
										else
										{
											TimeChangedListener.onFrameTimeChanged(lastCurrentTime,false);
											lastCallbackTime = lastCurrentTime;
										}
									}
									else
									{
										TimeChangedListener.onFrameTimeChanged(lastCurrentTime,false);
										lastCallbackTime = lastCurrentTime;
									}
								}				
							}	
							if(dataReceivedListener!=null  ){
								dataReceivedListener.onBitmapReceived(null, true,mVideoRotation);  
							} 

							if(CarParkListener != null)
								CarParkListener.onCarParkEventReceived(eventlist);
							else if (POSListener != null)
								POSListener.onPOSEventReceived(eventlist);
							else if (AccessListener != null)
								AccessListener.onAccessListenerEventReceived(eventlist);
							
							synchronized (listenerLock[1]) { 
								if(ConnectStatusChangeListener!=null  && status!=ConnectStatus.No_Content){ 
									status = ConnectStatus.No_Content;
									ConnectStatusChangeListener.onConnectStatusChange(status);
								}
							}
						}
					}else if(result==10 || playRate.equals("f")) {
						 synchronized (listenerLock[2]) {
							 if(TimeChangedListener!=null && framesectime != 0)
							 {
								if(isPlay && canBitmapCallback)
									{
										if(!playRate.equals("f") ||(framesectime >= lastCallbackTime && playRate.equals("f")) )
										{
											TimeChangedListener.onFrameTimeChanged(framesectime,true);
											lastCallbackTime = framesectime;
										}
									}
									else if(!isPlay)
									{
										double time = 5;
										if(playRate.equals("8")) time =Double.parseDouble(playRate);
										
										if(Math.abs(framesectime - lastCurrentTime) <= time*1000)
										{
											
											if(!playRate.equals("f")||(framesectime >= lastCallbackTime && playRate.equals("f")))
											{
												TimeChangedListener.onFrameTimeChanged(framesectime,false);
												lastCallbackTime = framesectime;
											}
										}
										else
										{
											TimeChangedListener.onFrameTimeChanged(lastCurrentTime,false);
											lastCallbackTime = lastCurrentTime;
										}
									}
									else
									{	
										TimeChangedListener.onFrameTimeChanged(lastCurrentTime,false);
										lastCallbackTime = lastCurrentTime;
									}									 
							 }
						 }
					} 
				}else{
					// A frame at or past MaxTime while playing is signalled with
					// onFrameTimeGreater rather than a time.
					if(isPlay){
						synchronized (listenerLock[2]) {
							if(TimeChangedListener!=null  ){
								TimeChangedListener.onFrameTimeGreater();
							}
						}
					}
				}
			}
		 
			stream.codecRelease(handle);
			recycleBitmap();
		}
		
			
		/**
		 * If the stream size is not yet positive, the old buffers stay as they are, null included;
		 * a null buffer makes the next decode return ERROR_BITMAP, so this is retried on each pass
		 * until a size is known.
		 */
		private void resetBitmap(){
			int width = stream.getWidth(handle);
			int height = stream.getHeight(handle);
			synchronized (listenerLock[3]) {
				if(width>0 && height>0){ 
					bitmapBuf[0] = Bitmap.createBitmap(width, height, Config.ARGB_8888);
					bitmapBuf[1] = Bitmap.createBitmap(width, height, Config.ARGB_8888);
					bitmapBuf[0].setHasAlpha(false);
					bitmapBuf[1].setHasAlpha(false);
				} 
				bitmapIndex = 0; 
			}
		}
		private void recycleBitmap(){
			synchronized (listenerLock[3]) {
				if(bitmapBuf[0]!=null){
					bitmapBuf[0].recycle();
					bitmapBuf[0] = null;
				}
				if(bitmapBuf[1]!=null){
					bitmapBuf[1].recycle();
					bitmapBuf[1] = null;
				}
			}
		}
		
	} 
	
	/**
	 * Fires when the stream is started and playing outside "f" mode and no frame has arrived for
	 * timeout ms; connectTimeOut "10", for example, gives 10000. Refreshing lastGetFrameTime
	 * afterwards delays the next report by a full timeout.
	 */
	private  class TimeOutTask extends TimerTask{
		@Override
		public void run() {
			 
			if(isStart && (System.currentTimeMillis()- lastGetFrameTime)>=timeout && isPlay && !playRate.equals("f")){
				synchronized (listenerLock[0]) { 
					if(dataReceivedListener!=null){
						dataReceivedListener.onBitmapReceived(null, false,mVideoRotation); 
					} 
				}
				
				synchronized (listenerLock[1]) { 
					if(ConnectStatusChangeListener!=null){
						status = ConnectStatus.Disconnection;
						ConnectStatusChangeListener.onConnectStatusChange(status); 
						stream.stopStreaming(handle);
					}
				}
				lastGetFrameTime = System.currentTimeMillis();
			 
			}
		}
	}


	@Override
	public void resume(ListenerGroup group) {
		synchronized (listenerLock[0]) { 
			this.dataReceivedListener = group.dataReceivedListener; 
			this.CarParkListener = group.CarParkListener;
			this.POSListener = group.POSListener;
			this.AccessListener = group.AccessListener;
			this.OnHttpGetListener =  group.OnHttpGetListener;
			
			if(status==ConnectStatus.Success){				
				dataReceivedListener.onBitmapReceived(bitmapBuf[(bitmapIndex+1)%2], true,mVideoRotation);
			}else if(status==ConnectStatus.No_Content){
				dataReceivedListener.onBitmapReceived(null, true,mVideoRotation);
			}else{
				dataReceivedListener.onBitmapReceived(null, false,mVideoRotation);
			}
			
			if(CarParkListener != null)
				CarParkListener.onCarParkEventReceived(eventlist);
			else if (POSListener != null)
				POSListener.onPOSEventReceived(eventlist);
			else if (AccessListener != null)
				AccessListener.onAccessListenerEventReceived(eventlist);
				
			
		}

		synchronized (listenerLock[1]) { 
			this.ConnectStatusChangeListener = group.ConnectStatusChangeListener; 
			ConnectStatusChangeListener.onConnectStatusChange(status);
		}

		synchronized (listenerLock[2]) { 
			this.TimeChangedListener = group.TimeChangedListener;
			// The time listener receives the last reported frame time along with the play state.
			TimeChangedListener.onFrameTimeChanged(lastCallbackTime,isPlay);
		}
	}
	
	/**
	 * Queries one event window and merges the result into eventlist. Credentials come from the
	 * Source when sourceId is set, otherwise from this stream. Access searches use a cached flag,
	 * keyed by sourceId for CMS and by server type otherwise, to choose between the newer command
	 * and the door command with identify_OldCommand; on a 404 it falls back to the door command,
	 * and the first 200 records which form works.
	 */
	private synchronized void getOSDEvent(String startTime,String endTime,boolean needClearAll){
		String ip,httpPort,account,password;
		if(sourceId != null){
			Source tempSrc = DataManager.getInstance().getSource(sourceId);
			ip = tempSrc.getIP();
			httpPort = tempSrc.getHTTPPort();
			account = tempSrc.getAccount();
			password = tempSrc.getPassword(); 
		}else{
			ip = this.ip;
			httpPort = this.httpPort;
			account = this.account;
			password = this.password; 
		}
		
		String url = "";
		String mAccessIsOld = null;
		if(CarParkListener != null)
		{
			url = UrlManager.getInstance().getCarParkSearch(ip, 
					httpPort, this.identify, startTime, endTime, "101,201,300,301,302,400,500",null); 
		}
		else if (POSListener != null)
		{
			url = UrlManager.getInstance().getPOSSearch(ip, 
					httpPort, this.identify, startTime, endTime, "1100,1101,1102,1103,1104,1105,1106,1108,1109,1111,1112,1113,1114,1115,1202,1251,1301,1302,1303,1304,1305,1306,1312,1313,1314,1351,1352",null);
		}
		else if (AccessListener != null)
		{
			if(serverType == ServerType.CMS)
				mAccessIsOld = DataManager.getInstance().getAccessCommandIsOld(this.sourceId);
			else
				mAccessIsOld = DataManager.getInstance().getAccessCommandIsOld(serverType.toString());				
				
			 
			// A missing cache entry counts as false, so the newer command is tried first.
			if (mAccessIsOld != null? Boolean.valueOf(mAccessIsOld):false ){
				url = UrlManager.getInstance().getAccessSearch_DOOR(ip, httpPort, identify_OldCommand, startTime, endTime,"1002,1101,1102,1103,2000",null);
			}
			else{
				 url = UrlManager.getInstance().getAccessSearch(ip, 
						httpPort, this.identify, startTime, endTime, "1101,1102,1103,1104,1105,1106,1107,1108,1200,1202,1203,1002,1004,1005,2000",null); 			
			}
		}
		HttpClient httpclient = BaseConnection.getHttpClient(5);
		HttpGet request = new HttpGet(url); 
		HttpAuthenticate httpAuth = new HttpAuthenticate(request, account, password,true);
		
		request = (HttpGet) httpAuth.getAuthHeader();
		ArrayList<? extends Event> list = null;
		try{
			HttpResponse response= httpclient.execute(request);
			int code = response.getStatusLine().getStatusCode();
			
			if(CarParkListener != null)
			{ 
				list = new CarParkEventParser().parse(response.getEntity().getContent());
			}
			else if (POSListener != null)
			{
				list = new POSEventParser().parse(response.getEntity().getContent());
			}
			else if (AccessListener != null)
			{
				
					AccessEventParser mAccessParser = new AccessEventParser(); 
					
					if (code != HttpStatus.SC_NOT_FOUND){ 
						list = mAccessParser.parse(response.getEntity().getContent()); 
					}
					else {
						httpclient = BaseConnection.getHttpClient(5);
						url = UrlManager.getInstance().getAccessSearch_DOOR(ip, httpPort, identify_OldCommand, startTime, endTime,"1002,1101,1102,1103,2000",null); 
					
						request = new HttpGet(url);
						
						httpAuth = new HttpAuthenticate(request, account, password,true);
						request = (HttpGet) httpAuth.getAuthHeader();
						try{
							response = httpclient.execute(request);
							int doorCode = response.getStatusLine().getStatusCode();
							
							mAccessParser = new AccessEventParser();						 
							if (doorCode != HttpStatus.SC_NOT_FOUND  )
								list = mAccessParser.parse(response.getEntity().getContent());
							 
							if (doorCode == HttpStatus.SC_OK && mAccessIsOld == null){
								if(serverType ==ServerType.CMS)
									DataManager.getInstance().putAccessCommandIsOld(this.sourceId, String.valueOf(true));
								else
									DataManager.getInstance().putAccessCommandIsOld(serverType.toString(), String.valueOf(true));
							}

						}catch (Exception e) {
							// A failed fallback leaves list null, so eventlist is left unchanged.
							list = null;
						}
					} 
				 
					// Only the first successful newer-command response records false; once an
					// entry exists, this step is skipped.
					if (code == HttpStatus.SC_OK && mAccessIsOld == null){
						if(serverType ==ServerType.CMS)
							DataManager.getInstance().putAccessCommandIsOld(this.sourceId, String.valueOf(false));
						else
							DataManager.getInstance().putAccessCommandIsOld(serverType.toString(), String.valueOf(false));
				}
				
			}
			 
		}catch (Exception e) {
			// Any network or parse failure leaves eventlist unchanged, so just-cleared
			// placeholders stay in place.
			list = null;
		}
			
		if(list != null)
		{
			// Each result pushes out the oldest slot: with three placeholders and two results, the
			// list becomes placeholder, r0, r1. If there are more results than slots, only the
			// last Cell_Count remain.
			if(needClearAll)
			{
				for(int i=0;i<list.size();i++)
				{
					eventlist.remove(0);
					eventlist.add(list.get(i));
				}
			}
			else if(list.size() == 0)
			{
				// An empty incremental result still shifts in a null, so older entries move along
				// once per query.
				eventlist.remove(0);
				eventlist.add(null);
			}
			else
			{				
				for(int i=0;i<list.size();i++)
				{
					// Appends only events that have a deviceId and a TimeInUTC earlier than
					// startTime plus 1000; with startTime 12000, an event at 12500 is kept and one
					// at 13000 is not.
					if(list.get(i).deviceId != null && Long.valueOf(list.get(i).TimeInUTC)-Long.valueOf(startTime) < 1000)
					{
						eventlist.remove(0);
						eventlist.add(list.get(i));
					}
				}
			}
		}
	}
	
}
