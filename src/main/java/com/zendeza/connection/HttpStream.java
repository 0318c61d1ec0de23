/*
 * Plays a camera's HTTP media stream through ActiStream: it decodes video into bitmaps, plays
 * audio, and passes device events (digital inputs, motion and PIR, sound, IVS) to listeners. start
 * launches three threads and a one-second timer. One thread reads frames, reconnects and handles
 * events, one decodes video, and one decodes audio; the timer expires IVS alarms and reports frame
 * timeouts. They share the native handle, the isStart flag and one lock per listener. stop clears
 * isStart so the loops end; the frame thread then joins the other two before it releases the
 * handle. pause detaches the listeners while streaming goes on, and resume attaches new ones and
 * replays the last known state.
 */
package com.zendeza.connection;

import acti.data.struct.HttpStreamParameter;
import acti.data.struct.ListenerGroup;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnConnectStatusChangeListener.ConnectStatus;
import acti.tool.listener.OnDIChangedListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnIVSChangedListener;
import acti.tool.listener.OnMotionChangedListener;
import acti.tool.listener.OnSoundDetectedListener;
import acti.tool.stream.ActiStream;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zendeza.data.IVSEventTable;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class HttpStream extends Stream {
	/**
	 * Native stream handle passed to every ActiStream call. It is also the monitor that keeps
	 * stop's stopStreaming from running at the same moment as the frame thread's final teardown.
	 */
	private ByteBuffer handle;
	private ActiStream stream;
	private AudioTrack mAudioTrack;
	private Thread decodeThread;
	private Thread audioThread;
	/**
	 * Two-slot double buffer: the decoder fills bitmapBuf[bitmapIndex] while the listener still
	 * holds the other bitmap, which was delivered one frame earlier.
	 */
	private Bitmap[] bitmapBuf;
	private int bitmapIndex;
	private boolean isConnect;
	/**
	 * Loop condition for all three worker threads and the timer's timeout check; volatile so that
	 * a false written by stop is seen by those other threads.
	 */
	private volatile boolean isStart;
	byte[] audioOutput;
	/**
	 * Frame timeout in milliseconds, taken from the connect timeout given in seconds.
	 */
	private long timeout;
	/**
	 * Time of the last decoded frame or no-content report. The decode thread and the timer each
	 * compare it against their thresholds and reset it after reporting.
	 */
	private long lastGetFrameTime;

	private Timer timer;
	private OnDataReceivedListener dataReceivedListener;
	private OnMotionChangedListener motionChangedListener;
	private OnDIChangedListener DIChangedListener;
	private OnConnectStatusChangeListener ConnectStatusChangeListener;
	private OnIVSChangedListener IVSChangedListener;
	private OnSoundDetectedListener SoundDetectedListener;
	private boolean isMute;
	private ConnectStatus status;
	private byte mVideoRotation;

	/**
	 * Maps an IVS event id to five per-slot timestamps of when that slot was last seen active; 0
	 * means the slot is inactive.
	 */
	private HashMap<Integer, long[]> mIVSEventTimer;
	/**
	 * Indices of digital inputs currently reported high, kept in the order they became high. For
	 * example, inputs 2 then 5 going high gives [2, 5], and input 2 going low then leaves [5].
	 */
	private ArrayList<Byte> mDIIndexList;
	/**
	 * One monitor per listener field: 0 DI, 1 motion, 2 bitmap data, 3 connect status, 4 IVS, 5
	 * sound. Each read, swap or call of a listener happens under its own lock, so pause or stop
	 * cannot null a listener in the middle of a callback.
	 */
	private Object[] listenerLock;

	public HttpStream(HttpStreamParameter streamParameter) {
		// The thread objects are built once here, so start can run only once per instance; a
		// second Thread.start throws IllegalThreadStateException.
		decodeThread = new Thread(new DecodeRunnable());
		audioThread = new Thread(new AudioDecodeRunnable());
		isStart = false;
		stream = new ActiStream();
		dataReceivedListener = streamParameter.dataReceivedListener;
		motionChangedListener = streamParameter.motionChangedListener;
		DIChangedListener = streamParameter.DIChangedListener;
		ConnectStatusChangeListener = streamParameter.ConnectStatusChangeListener;
		IVSChangedListener = streamParameter.IVSChangedListener;
		SoundDetectedListener = streamParameter.SoundDetectedListener;
		// ONVIF media selects the stream by profile token rather than stream id.
		if(streamParameter.mediaType != null && streamParameter.mediaType.contains("ONVIF")){
			// URLEncoder turns spaces into "+", so those are rewritten to "%20" to keep a token
			// containing spaces intact in the query string.
			handle = stream.initHttpPreview(streamParameter.account,
					streamParameter.password, streamParameter.ip,"/Media/Streaming?deviceid="+streamParameter.deviceId+"&mediatype=ONVIF&profiletoken="+URLEncoder.encode(streamParameter.streamId).replace("+", "%20"),
					Long.valueOf(streamParameter.httpPort), Short.valueOf(streamParameter.connectTimeOut),
					false);
		}
		else{
		handle = stream.initHttpPreview(streamParameter.account,
				streamParameter.password, streamParameter.ip,
				"/Media/Streaming?deviceid="+streamParameter.deviceId+"&streamid="+streamParameter.streamId, Long.valueOf(streamParameter.httpPort),
				Short.valueOf(streamParameter.connectTimeOut),
				false);
		}
		bitmapBuf = new Bitmap[2];
		bitmapIndex = 0;
		audioOutput = new byte[32768];
		// For example, a connectTimeOut of "10" gives 10000 ms before the timer reports a
		// disconnection.
		timeout = Long.valueOf(streamParameter.connectTimeOut) * 1000L;
		listenerLock=new Object[6];
		for(int i=0;i<listenerLock.length;i++)
			listenerLock[i]=new Object();
		isMute=false;
		mVideoRotation=0;
		mDIIndexList = new ArrayList<>();
		mIVSEventTimer = new HashMap<>();
	}

	@Override
	public void start() {
		isStart = true;
		isConnect = false;
		// Starts as Disconnection so that the first decoded frame triggers a Success notification.
		status=ConnectStatus.Disconnection;
		// Audio is played as 8 kHz mono 16-bit PCM in streaming mode, using the smallest buffer
		// the platform accepts for that format.
		int minBufferSize = android.media.AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
				AudioTrack.MODE_STREAM);

		// The audio thread calls mAudioTrack.play(), so the track must be created before the
		// threads start.
		decodeThread.start();
		audioThread.start();
		new Thread(new GetFrameRunnable()).start();
		lastGetFrameTime = System.currentTimeMillis();
		timer = new Timer();
		// First run is immediate, then once every 1000 ms on the Timer's own thread.
		timer.schedule(new TimeOutTask(), 0, 1000);
	}

	@Override
	public void stop() {
		timer.cancel();
		timer.purge();
		mAudioTrack.flush();
		mAudioTrack.stop();
		// Clearing this ends every worker loop. The frame thread then disconnects, joins the other
		// threads and exits the handle.
		isStart=false;
		// Stopping the stream here can unblock a frame thread that is waiting in getNextFrame.
		synchronized(handle){
			stream.stopStreaming(handle);
		}
			synchronized(listenerLock[0]){
				DIChangedListener = null;
			}
			synchronized(listenerLock[1]){
				motionChangedListener = null;
			}
			synchronized(listenerLock[2]){
				dataReceivedListener = null;
			}
			// The status listener is told Disconnection once, and only if it had not already been
			// told, before it is detached.
			synchronized(listenerLock[3]){
				if(status!=ConnectStatus.Disconnection){
					status=ConnectStatus.Disconnection;
					if (ConnectStatusChangeListener != null)
						ConnectStatusChangeListener
								.onConnectStatusChange(status);
				}
				ConnectStatusChangeListener = null;
			}
			synchronized(listenerLock[4]){
				IVSChangedListener = null;
			}
			synchronized(listenerLock[5]){
				SoundDetectedListener = null;
			}
		
		
	}
	
	/**
	 * Only detaches listeners: connection, decoding and state tracking keep running, so resume can
	 * replay up-to-date state.
	 */
	@Override
	public void pause() {
		
			synchronized(listenerLock[0]){
				DIChangedListener = null;
			}
			synchronized(listenerLock[1]){
				motionChangedListener = null;
			}
			synchronized(listenerLock[2]){
				dataReceivedListener = null;
			}
			synchronized(listenerLock[3]){
				ConnectStatusChangeListener = null;
			}
			synchronized(listenerLock[4]){
				IVSChangedListener = null;
			}
			synchronized(listenerLock[5]){
				SoundDetectedListener = null;
			}
	}
	
	@Override
	public void setMute(boolean isMute)
	{
		this.isMute=isMute;
	}	
	/**
	 * Attaches new listeners and immediately pushes the current state to each. These calls have no
	 * null checks, so every listener in listenerGroup must be non-null.
	 */
	@Override
	public void resume(ListenerGroup listenerGroup) {
		
			synchronized(listenerLock[0]){
				DIChangedListener = listenerGroup.DIChangedListener;
				// Replays the tracked list of active inputs rather than reading the device again.
				byte[] nowDIStatus = new byte[mDIIndexList.size()];
				for (int i = 0;i < mDIIndexList.size();i++)
					nowDIStatus[i] = mDIIndexList.get(i);
				DIChangedListener.onDIChanged(nowDIStatus);
				
			}
			synchronized(listenerLock[1]){
				motionChangedListener = listenerGroup.motionChangedListener;
				// Motion state is read fresh from the stream: 16 motion-detection regions plus one
				// PIR flag.
				byte[] nowMDStatus = new byte[16];
				Arrays.fill(nowMDStatus, (byte) 0);
				stream.getAllMD(nowMDStatus, handle);
				motionChangedListener.onMotionChanged(nowMDStatus);
				
				byte[] nowPIRStatus = new byte[1];
				Arrays.fill(nowPIRStatus, (byte) 0);
				stream.getPIR(nowPIRStatus, handle);
				motionChangedListener.onPIRChanged(nowPIRStatus);
			}
			synchronized(listenerLock[2]){
				dataReceivedListener = listenerGroup.dataReceivedListener;
				// After each successful decode bitmapIndex moves on, so (bitmapIndex + 1) % 2 is
				// the last bitmap delivered. For example, after decoding into slot 0 the index is
				// 1, and (1 + 1) % 2 = 0.
				if (status == ConnectStatus.Success)
					dataReceivedListener.onBitmapReceived(
							bitmapBuf[(bitmapIndex + 1) % 2],
							stream.getStreamId(handle),mVideoRotation);
				else
					dataReceivedListener.onBitmapReceived(null,
							stream.getStreamId(handle),mVideoRotation);
			}
			synchronized(listenerLock[3]){
				ConnectStatusChangeListener = listenerGroup.ConnectStatusChangeListener;
				ConnectStatusChangeListener.onConnectStatusChange(status);
			}
			synchronized(listenerLock[4]){
				IVSChangedListener = listenerGroup.IVSChangedListener;
				// Rebuilds the five-slot flags of each tracked event from its non-zero timestamps,
				// the same payload shape the frame thread sends.
				if (mIVSEventTimer.size() > 0) {					
					for (Integer key : mIVSEventTimer.keySet()) {
						long[] timeOutArray = mIVSEventTimer.get(key);
						byte[] nowIVS = new byte[5];
						Arrays.fill(nowIVS, (byte) 0);
						ArrayList<Byte> nowList = new ArrayList<Byte>();
						for (int i = 0; i < timeOutArray.length; i++) {
							if (timeOutArray[i] != 0) {
								nowIVS[i] = 1;
								nowList.add((byte)i);
							}
						}
						// These four events are reported as a list of active slot indices instead
						// of five flags. For example, timestamps in slots 1 and 3 give [1, 3].
						if( key == IVSEventTable.REQ_TAMPERING_NOTIFICATIONS ||
							key == IVSEventTable.REQ_SMOKE_NOTIFICATIONS ||
							key == IVSEventTable.REQ_SHOCK_NOTIFICATIONS ||
							key == IVSEventTable.REQ_TRACKING_NOTIFICATIONS)
						{
							nowIVS = new byte[nowList.size()];
							for(int i = 0; i < nowList.size();i++)
								nowIVS[i] = nowList.get(i);
						}
						synchronized(listenerLock[4]){
							if (IVSChangedListener != null)								
								IVSChangedListener.onIVSChanged(nowIVS, key);						
						}	
					
					}
				
				}
			}
			synchronized(listenerLock[5]){
				SoundDetectedListener = listenerGroup.SoundDetectedListener;
				// Sends the indices whose sound flag is 1; with a single slot the result is either
				// [0] or an empty array.
				byte[] nowSoundDetected = new byte[1];
				Arrays.fill(nowSoundDetected, (byte) 0);
				stream.getSoundDetected(nowSoundDetected, handle);
				ArrayList<Byte> nowList = new ArrayList<Byte>();	
				
				for(int i = 0;i < nowSoundDetected.length;i++)
				{
					if(nowSoundDetected[i] == 1){
						nowList.add((byte) i);
					}
					else if(nowSoundDetected[i] == 0 && nowList.contains((byte)i) ){							
							nowList.remove((Byte)(byte)i);
					}
				}
				
				byte[] nowUpdate = new byte[nowList.size()];
				for(int i = 0;i < nowList.size();i++)
					nowUpdate[i] = nowList.get(i);
				SoundDetectedListener.onSoundDetectedChanged(nowUpdate);
			}
			
			
		
		
	
	}
	
	/**
	 * Video decode loop. It first waits for the codec to initialise, then decodes frames into the
	 * double buffer until isStart is cleared.
	 */
	private class DecodeRunnable implements Runnable {
		@Override
		public void run() {
			int res;
			while (isStart) {
				// Retries until the stream has enough content to set up the codec, yielding
				// between attempts.
				res = stream.initCodec(handle);
				if (res == ActiStream.INIT_CODEC_SUUCESS)
					break;
				else if (res == ActiStream.INIT_CODEC_ERROR_NO_CONTENT) {
					// Reports no content at most once every 3000 ms. The status listener hears
					// No_Content only when the status actually changes.
					if (System.currentTimeMillis() - lastGetFrameTime >= 3000) {
						synchronized (listenerLock[2]) {
							if (dataReceivedListener != null)
								dataReceivedListener.onBitmapReceived(null,
										true,mVideoRotation);
						}
						synchronized(listenerLock[3]){
							if(ConnectStatusChangeListener!=null&&status!=ConnectStatus.No_Content){
								status=ConnectStatus.No_Content;
								ConnectStatusChangeListener
								.onConnectStatusChange(status);
							}
						}
						// Restarts the 3-second window so the null bitmap is repeated every 3 s
						// rather than on every retry.
						lastGetFrameTime = System.currentTimeMillis();
					}
				}
				Thread.yield();
			}
			// Skipped when stop came during codec setup, so no bitmaps are allocated that would
			// never be used.
			if (isStart)
				resetBitmap();
			while (isStart) {
				// A null buffer means the size was not yet known. ERROR_BITMAP then sends the loop
				// back to resetBitmap.
				if (bitmapBuf[bitmapIndex] != null)
					res = stream.decode(bitmapBuf[bitmapIndex], false,handle);
				else
					res = ActiStream.ERROR_BITMAP;

				// Only a successful decode refreshes lastGetFrameTime, which holds off both the
				// no-content report and the timer's disconnection report.
				if (res == ActiStream.SUCCESS) {
					lastGetFrameTime = System.currentTimeMillis();
					mVideoRotation = stream.getVideoRotation(handle);
					synchronized (listenerLock[2]) {
						if (dataReceivedListener != null)
							dataReceivedListener.onBitmapReceived(
									bitmapBuf[bitmapIndex],
									stream.getStreamId(handle),mVideoRotation);
					}
					synchronized(listenerLock[3]){
						if(ConnectStatusChangeListener!=null&&status!=ConnectStatus.Success){
							status=ConnectStatus.Success;
							ConnectStatusChangeListener
							.onConnectStatusChange(status);
						}
					}
					// Flips to the other slot so the next decode does not overwrite the bitmap
					// just delivered.
					bitmapIndex = (bitmapIndex+1)%2;
				} else if (res == ActiStream.ERROR_RESOLUTION || res == ActiStream.ERROR_BITMAP) {
					// Reallocates both buffers at the stream's current size, which covers a
					// resolution change or buffers that were never allocated.
					resetBitmap();
				} else if (res == ActiStream.ERROR_NO_CONTENT) {
					// Same 3-second no-content reporting as during codec setup.
					if (System.currentTimeMillis() - lastGetFrameTime >= 3000) {
						synchronized (listenerLock[2]) {
							if (dataReceivedListener != null)
								dataReceivedListener.onBitmapReceived(null,
										true,mVideoRotation);
						}
						synchronized(listenerLock[3]){
							if(ConnectStatusChangeListener!=null&&status!=ConnectStatus.No_Content){
								status=ConnectStatus.No_Content;
								ConnectStatusChangeListener
								.onConnectStatusChange(status);
							}
						}
						lastGetFrameTime = System.currentTimeMillis();
					}
				} else
					continue;
			}
			// Runs only after isStart is false; the frame thread joins this thread before it calls
			// exit on the handle.
			stream.codecRelease(handle);
			recycleBitmap();

		}
		/**
		 * Frees both bitmaps, then allocates two opaque ARGB_8888 bitmaps at the stream's size.
		 */
		private void resetBitmap(){
			int width, height;
			recycleBitmap();
			width = stream.getWidth(handle);
			height = stream.getHeight(handle);
			// If the width or height is not yet positive, both slots stay null. The next decode
			// then returns ERROR_BITMAP and this is retried until the stream reports a size.
			if (width > 0 && height > 0) {
				bitmapBuf[0] = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				bitmapBuf[1] = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				bitmapBuf[0].setHasAlpha(false);
				bitmapBuf[1].setHasAlpha(false);
			}
			bitmapIndex = 0;
		}
		private void recycleBitmap(){
			if (bitmapBuf[0] != null) {
				bitmapBuf[0].recycle();
				bitmapBuf[0] = null;
			}
			if (bitmapBuf[1] != null) {
				bitmapBuf[1].recycle();
				bitmapBuf[1] = null;
			}
		}

	}

	/**
	 * Decodes audio into audioOutput and writes the returned byte count to the AudioTrack.
	 */
	private class AudioDecodeRunnable implements Runnable {

		public void run() {
			mAudioTrack.play();
			while (isStart) {
				int result;
				Arrays.fill(audioOutput, (byte) 0);
				// The buffer is cleared before each call. The mute state is passed inverted, and
				// muted output is decoded but not written.
				result = stream.decodeAudio(audioOutput, handle,!isMute);
				if (result <= 0)
					continue;
				else if(!isMute){
					mAudioTrack.write(audioOutput, 0, result);
				}
			}
			// The track is released here, on this thread, only after the loop ends; stop has
			// already flushed and stopped it.
			mAudioTrack.release();
			mAudioTrack = null;
			stream.audioCodecRelease(handle);
		}

	}

	/**
	 * Owns the connection. Its outer loop connects and starts streaming, retrying at once on
	 * failure. Its inner loop pulls frames and dispatches event frames until a frame fails or
	 * isStart is cleared.
	 */
	private class GetFrameRunnable implements Runnable {

		public void run() {
			while (isStart) {
				isConnect = false;
				// Each failed step is cleaned up before the next attempt, so every retry starts
				// from a disconnected handle.
				if (isStart && !stream.connect(handle)) {
					stream.disconnect(handle);
					continue;
				}
				// Streaming is stopped and the handle disconnected before retrying, as on a
				// connect failure.
				if (isStart && !stream.startStreaming(handle)) {
					stream.stopStreaming(handle);
					stream.disconnect(handle);
					continue;
				}
				// isConnect is true only while this inner loop is pulling frames.
				while (isStart) {
					isConnect = true;
					int status = stream.getNextFrame(handle);
					if (status == ActiStream.VIDEO_FRAME)
						continue;
					else if (status == ActiStream.FRAME_FAIL) {
						stream.stopStreaming(handle);
						stream.disconnect(handle);
						break;
					} else if (status == ActiStream.DI_CHANGE) {
						// The active-input list is updated only while a DI listener is attached,
						// so changes during a pause are not tracked.
						synchronized(listenerLock[0]){
						if (DIChangedListener != null) {							
								byte[] nowDIStatus = new byte[17];
								Arrays.fill(nowDIStatus, (byte) 0);
								stream.getAllDI(nowDIStatus, handle);

								// Slots are 0 to 16. A slot is added when it reads 1 and removed
								// when it reads 0, so the list holds no duplicates.
								for (int i = 0;i < nowDIStatus.length;i++){
									if(nowDIStatus[i] == 1 && !mDIIndexList.contains((byte)i)){
										mDIIndexList.add((byte) i);
									}
									else if(nowDIStatus[i] == 0 && mDIIndexList.contains((byte)i)){
										mDIIndexList.remove((Byte)(byte)i);
									}
										
							    }
								byte[] updateDI = new byte[mDIIndexList.size()];
								for (int i = 0;i < mDIIndexList.size();i++)
									updateDI[i] = mDIIndexList.get(i);
								DIChangedListener.onDIChanged(updateDI);
						 }}

					} else if (status == ActiStream.MOTION_CHANGE) {
						synchronized(listenerLock[1]){
							if (motionChangedListener != null) {
								// Same reads as the motion replay in resume: 16 region flags, then
								// one PIR flag.
								byte[] nowMDStatus = new byte[16];
								Arrays.fill(nowMDStatus, (byte) 0);
								stream.getAllMD(nowMDStatus, handle);
								motionChangedListener.onMotionChanged(nowMDStatus);
								byte[] nowPIRStatus = new byte[1];
								Arrays.fill(nowPIRStatus, (byte) 0);
								stream.getPIR(nowPIRStatus, handle);
								motionChangedListener.onPIRChanged(nowPIRStatus);
							}}

					}
					else if (status == ActiStream.SOUND_DETECTED) {
						synchronized(listenerLock[5]){
						if(SoundDetectedListener != null){
							byte[] nowSoundDetected = new byte[1];
							Arrays.fill(nowSoundDetected, (byte) 0);
							stream.getSoundDetected(nowSoundDetected, handle);
							// The list starts empty on each event, so it ends up holding exactly
							// the slots whose flag is 1.
							ArrayList<Byte> nowList = new ArrayList<Byte>();
													
							for(int i = 0;i < nowSoundDetected.length;i++)
							{
								if(nowSoundDetected[i] == 1 && (!nowList.contains((byte)i)) ){
									nowList.add((byte) i);
								}
								else if(nowSoundDetected[i] == 0 && nowList.contains((byte)i) ){							
										nowList.remove((Byte)(byte)i);
								}
							}
							byte[] updateSound = new byte[nowList.size()];
							for(int i = 0;i < nowList.size();i++)
								updateSound[i] = nowList.get(i);
							SoundDetectedListener.onSoundDetectedChanged(updateSound);
						}}
	
					}
					else if (status == ActiStream.IVS_CHANGE) {
					synchronized(listenerLock[4]){
						if (IVSChangedListener != null) {
							// getIVSData fills five slot flags and the event id that selects the
							// timestamp array.
							byte[] nowIVS = new byte[5];
							byte[] eventId = new byte[1];
							Arrays.fill(nowIVS, (byte) 0);
							Arrays.fill(eventId, (byte) 0);
							stream.getIVSData(nowIVS, eventId, handle);							
							// A new event id starts with all-zero timestamps; the array is stored
							// only if some slot ends up active.
							long[] timeOutArray = mIVSEventTimer
									.get((int) eventId[0]);
							if (timeOutArray == null) {
								timeOutArray = new long[nowIVS.length];
								Arrays.fill(timeOutArray, (long) 0);
							}
							boolean isExistData = false;
							ArrayList<Byte> nowList = new ArrayList<Byte>();
							// A slot reading 1 gets a fresh timestamp. For time-expiring events, a
							// slot with an earlier timestamp is still reported as 1 until
							// TimeOutTask expires it. For on/off events, a slot reading 0 has its
							// timestamp cleared.
							for (int i = 0; i < nowIVS.length; i++) {
								if (nowIVS[i] == 1) {
									isExistData = true;
									timeOutArray[i] = System.currentTimeMillis();
									nowList.add((byte)i);
								} else if (timeOutArray[i] != 0
										&& !hasOnOffEvent(eventId[0])) {
									isExistData = true;
									nowIVS[i] = 1;
								} else if (hasOnOffEvent(eventId[0])) {
									timeOutArray[i] = 0;
								}
							}
							// For these four events the payload becomes the list of active
							// indices.
							if( eventId[0] == IVSEventTable.REQ_TAMPERING_NOTIFICATIONS ||
								eventId[0] == IVSEventTable.REQ_SMOKE_NOTIFICATIONS ||
								eventId[0] == IVSEventTable.REQ_SHOCK_NOTIFICATIONS ||
								eventId[0] == IVSEventTable.REQ_TRACKING_NOTIFICATIONS)
							{
								int length= nowList.size();
								// Tampering is always sent as the single index [0], with slot 0
								// timestamped. For example, flags at slots 2 and 3 give [2, 3],
								// which is rewritten to [0, 3] and cut to length 1, giving [0]. No
								// flags at all still gives [0].
								if(eventId[0] == IVSEventTable.REQ_TAMPERING_NOTIFICATIONS)
								{
									if(nowList.size() == 0)
									{
										timeOutArray[0] = System.currentTimeMillis();
										nowList.add((byte) 0);isExistData = true;
										length = nowList.size();
									}
									else if(nowList.get(0)!=0)
										nowList.set(0,(byte) 0);
									if(nowList.size() > 1)
										length = 1;									
								}
								nowIVS = new byte[length];
								for(int i = 0; i < nowList.size();i++)
									if(nowIVS.length>i)
										nowIVS[i] = nowList.get(i);
							}
								
							// The timestamps are kept for TimeOutTask. When nothing is active,
							// only smoke, shock and tracking drop their entry.
							if (isExistData)
								mIVSEventTimer.put((int) eventId[0],
										timeOutArray);
							else {
								if( eventId[0] == IVSEventTable.REQ_SMOKE_NOTIFICATIONS ||
									eventId[0] == IVSEventTable.REQ_SHOCK_NOTIFICATIONS ||
									eventId[0] == IVSEventTable.REQ_TRACKING_NOTIFICATIONS)
									mIVSEventTimer.remove((int) eventId[0]);
							}
								
							IVSChangedListener.onIVSChanged(nowIVS,
									eventId[0]);
						
						}}
					}
				}
			}
			// Locked on handle so this teardown cannot overlap stop's stopStreaming.
			synchronized (handle) {
				stream.stopStreaming(handle);
				stream.disconnect(handle);
			}
			try {				
				// Waiting for both threads ensures no other thread is still using the handle when
				// exit releases it. Interruptions and other exceptions are ignored.
				audioThread.join();
				decodeThread.join();
			} catch (Exception e) {

			}

			// Final release of the native handle; no ActiStream call on it may follow.
			stream.exit(handle);

		}
	}

	// Events that report their own on/off state instead of expiring by time
	private boolean hasOnOffEvent(int key){
		// True means the device sends an explicit off: a 0 flag clears the slot, and TimeOutTask
		// skips the event instead of expiring it.
		if(key == IVSEventTable.QUERY_CROWD_DETECTION_STATUS ||
			key == IVSEventTable.QUERY_LONG_QUEUE_STATUS ||
			key == IVSEventTable.QUERY_SMOKE_STATUS ||
			key == IVSEventTable.QUERY_SHOCK_STATUS ||
			key == IVSEventTable.QUERY_TRACKING_STATUS ||
			key == IVSEventTable.QUERY_FIRE_DETECTION_STATUS ||
			key == IVSEventTable.REQ_CROWD_DETECTION_NOTIFICATIONS ||
			key == IVSEventTable.REQ_LONG_QUEUE_NOTIFICATIONS ||
			key == IVSEventTable.REQ_SMOKE_NOTIFICATIONS ||
			key == IVSEventTable.REQ_SHOCK_NOTIFICATIONS ||
			key == IVSEventTable.REQ_TRACKING_NOTIFICATIONS ||
			key == IVSEventTable.REQ_FIRE_DETECTION_NOTIFICATIONS				
			)
			return true;
		else 
			return false;
		
	}
	
	/**
	 * Runs every second. It expires time-based IVS alarms, then checks whether frames have stopped
	 * arriving.
	 */
	private class TimeOutTask extends TimerTask {
		@Override
		public void run() {
			// Only events without an off notification are processed here; on/off events keep their
			// entries until the frame thread changes them.
			if (mIVSEventTimer.size() > 0) {				
				synchronized(listenerLock[4]){
				Iterator<Integer> list = mIVSEventTimer.keySet().iterator();
				long nowTimeMillis = System.currentTimeMillis();
				while (list.hasNext()) {
					Integer key = list.next();					
					if(!hasOnOffEvent(key)){
						long timeOutArray[] = mIVSEventTimer.get(key);
						byte[] nowIVS = new byte[5];
						Arrays.fill(nowIVS, (byte) 0);
						boolean isAlarm = false;
						// alarms without an off notification expire after 5 seconds
						for (int i = 0; i < timeOutArray.length; i++) {
							// For example, a slot stamped at 10000 ms is still active on a tick at
							// 14500, since 4500 is less than 5000. On a tick at 15200 the gap is
							// 5200, so the slot is cleared.
							if (timeOutArray[i] != 0
									&& nowTimeMillis - timeOutArray[i] >= 5000) {
								timeOutArray[i] = 0;
							} else if (timeOutArray[i] != 0) {
								isAlarm = true;
								nowIVS[i] = 1;
							}
						}
						// Once every slot has expired, the event is no longer tracked.
						if (!isAlarm){
							list.remove();
							mIVSEventTimer.remove(key);
						}
						// Tampering is reported only when it clears, as an empty array. Other
						// events get their current flags on every tick while they are tracked.
						if (key == IVSEventTable.REQ_TAMPERING_NOTIFICATIONS)
						{
							if(!isAlarm && IVSChangedListener != null)
								IVSChangedListener
								.onIVSChanged(new byte[0], key);
						}else if (IVSChangedListener != null)
							IVSChangedListener
									.onIVSChanged(nowIVS, key);
					}
				}
			}
			}

			if (isStart) {
				// For example, with a 10000 ms timeout and no decoded frame for that long, this
				// sends a null bitmap, Disconnection and a cleared tampering event.
				if (System.currentTimeMillis() - lastGetFrameTime >= timeout) {
					synchronized (listenerLock[2]) {
						if (dataReceivedListener != null)
							dataReceivedListener.onBitmapReceived(null,
									stream.getStreamId(handle),mVideoRotation);
					}
					synchronized(listenerLock[3]){
						if(ConnectStatusChangeListener!=null){
							// Unlike the decode thread, this reports Disconnection on every
							// timeout, even if the status is already Disconnection.
							status=ConnectStatus.Disconnection;
							ConnectStatusChangeListener
							.onConnectStatusChange(status);
						}
					}
					synchronized(listenerLock[4]){
						if (IVSChangedListener != null)
							IVSChangedListener
									.onIVSChanged(new byte[0], IVSEventTable.REQ_TAMPERING_NOTIFICATIONS);
					}
					// Resetting the clock makes the timeout reports repeat once per timeout period
					// rather than once per tick.
					lastGetFrameTime = System.currentTimeMillis();
				}
			}
		}

	}

}
