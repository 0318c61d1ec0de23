/*
 * Plays recorded video from a device over RTSP through a native stream handle, using three worker
 * threads and a periodic timer. GetFrameRunnable opens a playback session at currentTime and pulls
 * frames until the stream reports a failure. DecodeRunnable decodes those frames into two
 * alternating bitmaps and pushes each one, with connection status and frame time, to the attached
 * listeners. AudioDecodeRunnable writes decoded PCM only at 1x and when not muted, while
 * TimeOutTask polls the recording state every 300 ms, advances time across gaps with no content
 * and reports disconnection when frames stop. Shared state is guarded by four lock objects, and
 * isRTSPReConnect tells the fetch loop to drop its session and reconnect at the new time.
 */
package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.data.struct.ListenerGroup;
import acti.data.struct.RTSPPlaybackStreamParameter;
import acti.mobile.client.detail.view.DeviceSearchTrackHandler;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnConnectStatusChangeListener.ConnectStatus;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnTimeChangedListener;
import acti.tool.stream.ActiStream;
import acti.xml.action.XmlHandler;
import acti.xml.action.XmlHandler.XmlType;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also acts as the IPlayback controller, so UI calls such as seek, rate change and pause arrive on
 * other threads while the workers run.
 */
public class RTSPPlaybackStream
		extends Stream implements IPlayback, OnActionFinishedListener {

	private Thread decodeThread;
	private Thread audioThread;
	private volatile boolean isStart;
	private ActiStream stream;
	private ByteBuffer handle;
	/**
	 * Double buffer: the decoder writes into bitmapBuf[bitmapIndex], while slot (bitmapIndex + 1)
	 * % 2 holds the last frame already published, which resume and TimeOutTask re-send.
	 */
	private Bitmap[] bitmapBuf;
	private int bitmapIndex;
	/**
	 * Milliseconds without a frame before TimeOutTask reports Disconnection.
	 */
	private long timeout;
	private long lastGetFrameTime;
	byte[] audioOutput;
	private ConnectStatus status;
	private RTSPPlaybackStreamParameter rtspStreamParameter;
	private OnDataReceivedListener dataReceivedListener;
	private OnConnectStatusChangeListener ConnectStatusChangeListener;
	private OnTimeChangedListener TimeChangedListener;
	private long currentTime;
	private double playRate;
	private boolean isMute;
	private volatile boolean isPlay;
	/**
	 * Set by seek, rate change, timeout or a rejected frame time; the fetch loop stops pulling
	 * frames and the decoder drops output while it is true.
	 */
	private boolean isRTSPReConnect;
	private Timer timer;
	private final long Timer_Period = 300;
	/**
	 * Index 0 guards the data listener and the bitmaps, 1 the status listener and status, 2 the
	 * time listener, and 3 currentTime together with the reconnect flag.
	 */
	private Object[] listenerLock;
	private long MaxTime;
	/**
	 * Last time sent to the time listener, replayed by resume so a reattached view starts where
	 * the old one stopped.
	 */
	private long lastCallbackTime;
	private volatile byte recordingState; // 1 valid, -1 invalid, 0: no content;
	private String playFileName;
	private XmlHandler xmlHandler;
	private AudioTrack mAudioTrack;
	private byte mVideoRotation;
	
	public RTSPPlaybackStream(
    		RTSPPlaybackStreamParameter streamParameter) {
    	rtspStreamParameter = streamParameter;
    	decodeThread = new Thread(new DecodeRunnable());
    	audioThread = new Thread(new AudioDecodeRunnable());
    	isStart = false;
    	stream = new ActiStream();
		// The stored index selects a rate from the table. For example, index 3 gives 2x and index
		// 1 gives 0.5x. An index outside 0..5 throws ArrayIndexOutOfBoundsException.
		int playRateIndex = DataManager.getInstance().getPlaybackParameter().getPlayRateIndex();
		double[] playBackRates = {0.0, 0.5, 1, 2, 4, 8};
		playRate = playBackRates[playRateIndex];
		dataReceivedListener = streamParameter.dataReceivedListener;
		ConnectStatusChangeListener = streamParameter.ConnectStatusChangeListener;
    	TimeChangedListener = streamParameter.TimeChangedListener;
    	handle = stream.initRTSPPreview(streamParameter.account,
    			streamParameter.password,
    			streamParameter.ip,
    			Long.valueOf(streamParameter.rtspPort),
    			0L,
    			(byte)0,
    			Short.valueOf(streamParameter.connectTimeOut),
    			String.valueOf(playRate),
    			streamParameter.protocol);
    	this.bitmapBuf = new Bitmap[2];
    	this.bitmapIndex = 0;
    	this.audioOutput = new byte[1024 * 32];
    	
    	// connectTimeOut is given in seconds. For example, "10" becomes 10000 ms.
    	this.timeout = Long.valueOf(streamParameter.connectTimeOut) * 1000L;
    	
    	this.listenerLock = new Object[4];
    	
    	for(int i = 0; i < this.listenerLock.length; i ++)
    	{
    		this.listenerLock[i] = new Object();
    	}
    	isMute = false;
    	isPlay = false;
    	isRTSPReConnect = false;
    	currentTime = streamParameter.currentTime;
    	
    	// Without an explicit uri, the path is built from stream and channel. For example,
    	// streamId 1 with no channel gives "/playback/video1&audio". The timestamp is appended on
    	// each connect.
    	if(streamParameter.uri == null){
            if(streamParameter.channel == null)
            {
                playFileName = "/playback/" + "video" + streamParameter.streamId + "&audio";
            }
            else{
                playFileName = "/playback/" + "channel"+ streamParameter.channel + "&video" + streamParameter.streamId + "&audio";
            }
        }
        else{
    		playFileName = streamParameter.uri;
        }
    	mVideoRotation = 0;
        // Upper limit on synthesized playback time; if parsing failed, MaxTime would stay 0.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        try {
			MaxTime = formatter.parse("2099-12-31 23:59:59 999").getTime();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void start() {
		// Starting from Disconnection makes the first decoded frame raise a Success callback.
		status = ConnectStatus.Disconnection;
		isStart = true;
        // The track is built before audioThread starts, because that thread calls play() on it at
        // once. The format is 8 kHz mono 16-bit PCM.
        final int buffSize = AudioTrack.getMinBufferSize(8000,				//播放时的采样频率
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);//播放时指定buffer的大小
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,            //播放数据的指定流类型
                8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,					//播放音轨的配置
                AudioFormat.ENCODING_PCM_16BIT,				//指定音频量化位数
                buffSize,									//配置的数据缓冲的大小
                AudioTrack.MODE_STREAM);					//数据加载模式
		
    	decodeThread.start();
    	audioThread.start();
        Thread getFrameThread = new Thread(new GetFrameRunnable());
        getFrameThread.start();
    	// stop() uses xmlHandler, timer and mAudioTrack created here, so start() has to run before
    	// stop().
    	xmlHandler = new XmlHandler();
		timer = new Timer();
		timer.schedule(new TimeOutTask(), 0, Timer_Period);
	}

	@Override
	public void stop() {
		xmlHandler.stop();
		timer.cancel();
		timer.purge();
		mAudioTrack.flush();
		mAudioTrack.stop();
		isPlay = false;
		// Clearing isStart ends every worker loop. The fetch thread then joins the others and
		// exits the handle.
		isStart = false;
		synchronized (listenerLock[0]) {
			dataReceivedListener = null;
		}
		
		synchronized (listenerLock[1]) {
			// A final Disconnection is reported only if another state was shown, and it is sent
			// before the listener is dropped.
			if(ConnectStatusChangeListener != null && status != ConnectStatus.Disconnection)
			{
				status = ConnectStatus.Disconnection;
	    		if(ConnectStatusChangeListener != null)
	    		{
	    			ConnectStatusChangeListener.onConnectStatusChange(status);
	    		}
			}
			ConnectStatusChangeListener = null;
		}
		
		synchronized (listenerLock[2]) {
			TimeChangedListener = null;
		}
	}

	/**
	 * Detaches the listeners only; decoding and the timer keep running until resume attaches new
	 * ones.
	 */
	@Override
	public void pause() {
		synchronized (listenerLock[0]) {
			dataReceivedListener = null;
		}
		
		synchronized (listenerLock[1]) {
			ConnectStatusChangeListener = null;
		}
		
		synchronized (listenerLock[2]) {
			TimeChangedListener = null;
		}
	}

	@Override
	public long getLastCurrentTime() {
		return currentTime;
	}

	@Override
	public void setCurrentTime(long time) {
		// Changing currentTime under lock 3 makes the fetch loop's time comparison fail and the
		// decoder's reconnect check skip frames from the old position.
		synchronized (listenerLock[3]) {
			this.currentTime = time;
			isRTSPReConnect = true;
		}

		synchronized (listenerLock[0]) {
			// Frees both buffers and sends a blank frame, so nothing from before the seek stays on
			// screen.
			recycleBitmap();
			if(dataReceivedListener != null)
			{
				dataReceivedListener.onBitmapReceived(null, true,mVideoRotation);
			}
		}

		synchronized (listenerLock[1]) {
            if(status != ConnectStatus.No_Content)
            {
                status = ConnectStatus.No_Content;
                if(ConnectStatusChangeListener != null)
                {
                    ConnectStatusChangeListener.onConnectStatusChange(status);
                }
            }
		}
	}

	@Override
	public void setPlay() {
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
	public void setPlayMode(String playMode, String playRate) {
		// Removes a trailing ".0" before the rate goes to the stream. For example, "2.0" becomes
		// "2" and "0.5" stays "0.5". The reconnect flag then restarts the session at the new rate.
		playRate = playRate.replace(".0", "");
		this.playRate = Double.valueOf(playRate);
        stream.setRTSPPlayrate(handle, playRate);
		isRTSPReConnect = true;
	}

	@Override
	public void setMute(boolean isMute) {
		this.isMute = isMute;
	}
	
	@Override
	public void resume(ListenerGroup listenerGroup) {
		synchronized (listenerLock[0]) {
			dataReceivedListener = listenerGroup.dataReceivedListener;
			if(status == ConnectStatus.Success) {
				// On Success, the last fully decoded slot is shown. The listeners in listenerGroup
				// are called directly here, so they must be non-null.
				dataReceivedListener.onBitmapReceived(bitmapBuf[(bitmapIndex + 1) % 2],
						stream.getStreamId(handle),
						mVideoRotation);
			}
			else {
				dataReceivedListener
				.onBitmapReceived(null,
						stream.getStreamId(handle),
						mVideoRotation);
			}
			
		}

		synchronized (listenerLock[1]) {
			ConnectStatusChangeListener = listenerGroup.ConnectStatusChangeListener;
			ConnectStatusChangeListener.onConnectStatusChange(status);
		}
		
		synchronized (listenerLock[2]) {
	    	TimeChangedListener = listenerGroup.TimeChangedListener;
	    	TimeChangedListener.onFrameTimeChanged(lastCallbackTime, isPlay);
		}
	}
	
	private class GetFrameRunnable implements Runnable
	{
		public void run()
		{
			while(isStart)
			{
				// Sessions are opened only while playing over valid recording; otherwise the loop
				// spins until state changes.
				if(isPlay && recordingState == 1)
				{
					long originCurrentTime;
					synchronized (listenerLock[3]) {
						// Steps one second ahead before connecting. For example, 12345000 ms
						// becomes 12346000 ms.
						currentTime += 1000;
						originCurrentTime = currentTime;
					}
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
					// A seek or decoder update during the 500 ms wait changes currentTime, and
					// this connection attempt is abandoned in favour of a new one.
					if(originCurrentTime != currentTime) {
						continue;
					}
					
					// Blanks the view and reports Disconnection while the new session is being set
					// up.
					synchronized (listenerLock[0]) {
						if(dataReceivedListener != null)
						{
							dataReceivedListener.onBitmapReceived(null, false, mVideoRotation);
						}
					}
					synchronized (listenerLock[1]) {
						if(ConnectStatusChangeListener != null)
						{
							status = ConnectStatus.Disconnection;
							ConnectStatusChangeListener.onConnectStatusChange(status);
						}
					}
					// The server takes whole seconds. For example, 12345678 ms is sent as
					// "&timestamp=12345".
					stream.setRTSPPlayFileName(handle, playFileName + "&timestamp="+String.valueOf(originCurrentTime / 1000));
					// When stopping, both branches are entered without touching the stream, the
					// inner loop exits at once and the cleanup below runs. A time change during
					// connect or startStreaming counts as a failure.
					if(!isStart || (stream.connect(handle) && originCurrentTime == currentTime ) )
					{
						if(!isStart || (stream.startStreaming(handle) && originCurrentTime == currentTime ) )
						{
							isRTSPReConnect = false;
							while(isStart)
							{
                                // While paused or with a reconnect pending, no frame is fetched;
                                // the session ends only when getNextFrame returns FRAME_FAIL.
                                int frameType = -1;
                                if (isPlay && !isRTSPReConnect) {
                                    frameType = stream.getNextFrame(handle);
                                }
                                if (frameType == ActiStream.FRAME_FAIL) {
                                    // Queued data is dropped when the session ends because of a
                                    // seek, rate change or pause, so stale frames don't reach the
                                    // next session.
                                    if (isRTSPReConnect || !isPlay) {
                                        stream.resetQueue(handle);
                                    }
									stream.stopStreaming(handle);
									stream.disconnect(handle);
									break;
								}
							}
						}
						else {
							stream.stopStreaming(handle);
							stream.disconnect(handle);
						}
					}
					else {
						stream.disconnect(handle);
					}
				}
			}
			// Waits for the audio and decode threads, which release their codecs on the same
			// handle, before exit frees the handle.
			stream.stopStreaming(handle);
			stream.disconnect(handle);
			try {
				audioThread.join();
				decodeThread.join();
			} catch (Exception e) {
				
			}
			stream.exit(handle);
		}
	}
	
	private class DecodeRunnable implements Runnable {  		 		
		public void run() {
    		// Retries codec setup until it succeeds or the stream is stopped.
    		while(isStart && stream.initCodec(handle) != ActiStream.INIT_CODEC_SUUCESS)
    		{
				Thread.yield();
    		}

    		if(isStart)
    		{
    			// If the size isn't known yet, both slots stay null. decode is then skipped with
    			// ERROR_BITMAP and resetBitmap is retried.
    			resetBitmap();
    		}
    		while(isStart) {
    			if(isPlay && !isRTSPReConnect)
    			{
					// 0: frame decoded, 4 and 5: the bitmaps have to be recreated
					int nState;

					// Decoding under lock 0 keeps setCurrentTime and resume from recycling or
					// reading the bitmap mid-decode.
					synchronized (listenerLock[0]) {
                        if (bitmapBuf[bitmapIndex] != null) {
                            nState = stream.decode(bitmapBuf[bitmapIndex], false, handle);
                        } else {
                            nState = ActiStream.ERROR_BITMAP;
                        }
					}

					if(nState == ActiStream.SUCCESS)
					{
						mVideoRotation = stream.getVideoRotation(handle);
						synchronized (listenerLock[3]) {
							// A seek or pause that arrived after decoding discards this frame.
							if(isRTSPReConnect || !isPlay) continue;
							long lastCurrentTime = currentTime;
							// Combines seconds and microseconds into milliseconds. For example,
							// 12345 s and 678000 µs give 12345678 ms.
							currentTime = stream.getFrameTimeSec(handle) * 1000 + stream.getFrameTimeUSec(handle) / 1000;
							double cha = 5;
							// A frame is rejected when recording isn't valid or the time jumps too
							// far: 8000 ms at 8x, otherwise 5000 ms. For example, at 1x going from
							// 10000 to 16000 differs by 6000, so currentTime becomes 11000 and the
							// session reconnects.
							if(recordingState != 1 || 
									(playRate == 8 && Math.abs(lastCurrentTime - currentTime) > playRate * 1000 ||
									playRate != 8 && Math.abs(lastCurrentTime - currentTime) > cha * 1000))
							{
								currentTime = lastCurrentTime + 1000;
								isRTSPReConnect = true;
								continue;
							}
							lastGetFrameTime = System.currentTimeMillis();
							synchronized (listenerLock[0]) {
								if(dataReceivedListener != null)
								{
									dataReceivedListener.onBitmapReceived(bitmapBuf[bitmapIndex],
											stream.getStreamId(handle),
											mVideoRotation);
								}
							}
	                        synchronized (listenerLock[1]) {
								if(ConnectStatusChangeListener != null && status != ConnectStatus.Success)
								{
									status = ConnectStatus.Success;
									ConnectStatusChangeListener.onConnectStatusChange(status);
								}
	                        }
							synchronized (listenerLock[2]) {
								if(TimeChangedListener != null)
								{
									TimeChangedListener.onFrameTimeChanged(currentTime,
											isPlay);
									lastCallbackTime = currentTime;
								}
							}
		
							// Flipping after publishing makes the frame just sent the one at
							// (bitmapIndex + 1) % 2 for later re-sends.
							bitmapIndex = (bitmapIndex + 1) % 2;
						}
					}
					else if(nState == ActiStream.ERROR_RESOLUTION || nState == ActiStream.ERROR_BITMAP) {
						// A resolution change or missing buffer needs bitmaps sized to the current
						// stream dimensions.
						synchronized (listenerLock[0]) {
							resetBitmap();
						}
					}
    			}
    		}
    		stream.codecRelease(handle);
    		recycleBitmap();
    	}
    	
    	/**
    	 * Always restarts at slot 0. Only the first call, made before decoding begins, runs
    	 * outside lock 0.
    	 */
    	private void resetBitmap() {
    		recycleBitmap();
    		int width = stream.getWidth(handle);
    		int height = stream.getHeight(handle);
    		if(width > 0 && height > 0)
    		{
				bitmapBuf[0] = Bitmap.createBitmap(width, height, Config.ARGB_8888);
	    		bitmapBuf[1] = Bitmap.createBitmap(width, height, Config.ARGB_8888);
	    		bitmapBuf[0].setHasAlpha(false);
	    		bitmapBuf[1].setHasAlpha(false);
    		}
    		bitmapIndex = 0;
    	}
    }
	
	/**
	 * Decodes audio continuously on its own thread and plays it only when the output is enabled.
	 */
	private class AudioDecodeRunnable implements Runnable
	{

		@Override
		public void run() {
			mAudioTrack.play();
			boolean check = false;
			while(isStart) {
				// Clears the buffer on each pass, so no bytes from a previous decode remain.
				Arrays.fill(audioOutput, (byte)0);
				// Output is enabled only when unmuted at exactly 1x. decodeAudio is still called
				// with check false, and nothing is written to the track then.
				check = !isMute && playRate == 1;
				int audiolen = stream.decodeAudio(audioOutput, handle, check);
				if(audiolen > 0 && check) {
					mAudioTrack.write(audioOutput, 0, audiolen);
				}
			}
			// Releases the track once stopped; the fetch thread joins this thread before exiting
			// the handle.
			mAudioTrack.release();
			mAudioTrack = null;
			stream.audioCodecRelease(handle);
		}
	}
	
	/**
	 * Nulls each slot after recycling, so the decoder and resume see a missing buffer instead of a
	 * recycled one.
	 */
	private void recycleBitmap()
	{
		if(bitmapBuf[0] != null)
		{
			bitmapBuf[0].recycle();
			bitmapBuf[0]= null;
		}
		if(bitmapBuf[1] != null)
		{
			bitmapBuf[1].recycle();
			bitmapBuf[1] = null;
		}
	}
	
	/**
	 * Left empty; this stream ignores callback and decode toggles.
	 */
	@Override
	public void setBitmapCallBack(boolean isCallBackOrDecode) {
	}

	@Override
	public void setBitmapCallBackAndDecode(boolean isStopOrStart) {
	}

	// 0: no content 1: valid -1: invalid
	private class TimeOutTask extends TimerTask {
		
		/**
		 * Runs every 300 ms on the timer thread. It looks up the recording state for currentTime
		 * in whole seconds and keeps view, status and clock in step when frames aren't arriving.
		 */
		@Override
		public void run() {  
			//recordingState 1 valid, -1 invalid, 0: no content
			DeviceSearchTrackHandler recordingHandler = DeviceSearchTrackHandler.getInstance();
			if(recordingHandler != null)
			{
				recordingState = recordingHandler.getRecordingState(currentTime / 1000L);
			}
			else {
				recordingState = 0;
			}
			if(recordingState == 1)//有录像
			{
				// While paused over valid recording, the last frame and time are re-sent and
				// lastGetFrameTime is refreshed, so the timeout never fires during a pause.
				if(!isPlay)
				{
					synchronized (listenerLock[0]) {
						if(dataReceivedListener != null)
						{
							dataReceivedListener.onBitmapReceived(bitmapBuf[(bitmapIndex + 1) % 2], true, mVideoRotation);
						}
					}
					lastGetFrameTime = System.currentTimeMillis();
					
					synchronized (listenerLock[2]) {
						if(TimeChangedListener != null)
						{
							TimeChangedListener.onFrameTimeChanged(currentTime, isPlay);
							lastCallbackTime = currentTime;
						}
					}
					
					synchronized (listenerLock[1]) {
						// No completed frame exists yet, so the view is reported as No_Content.
						if(status != ConnectStatus.No_Content && bitmapBuf[(bitmapIndex + 1) % 2] == null)//背景变黑
						{
							status = ConnectStatus.No_Content;
							if(ConnectStatusChangeListener != null)
							{
								ConnectStatusChangeListener.onConnectStatusChange(status);
							}
						}
					}
				}
			}
			else if(recordingState == 0 ) {//无录像内容
				// Over a gap with no recording, the clock runs without video.
				synchronized (listenerLock[0]) {
					if(dataReceivedListener != null)
					{
						dataReceivedListener.onBitmapReceived(null, true, mVideoRotation);
					}
				}
				if(status != ConnectStatus.No_Content)
				{
					status = ConnectStatus.No_Content;
					synchronized (listenerLock[1]) {
						if(ConnectStatusChangeListener != null)
						{
							ConnectStatusChangeListener.onConnectStatusChange(status);
						}
					}
				}

				if(currentTime < MaxTime){
					synchronized (listenerLock[2]) {
						if (TimeChangedListener != null) {
							TimeChangedListener.onFrameTimeChanged(currentTime, isPlay);
							lastCallbackTime = currentTime;
						}
					}
					if(isPlay) {
						synchronized (listenerLock[3]) {
							// Advances by rate times the period. For example, at 2x each 300 ms
							// tick adds 600 ms, and at 0.5x it adds 150 ms.
							currentTime += (long) (playRate * Timer_Period);
						}
					}
				}
				else {
					// Past MaxTime the clock stops, and the listener is told playback ran beyond
					// the limit.
					if(isPlay)
					{
						synchronized (listenerLock[2]) {
							if(TimeChangedListener != null)
							{
								TimeChangedListener.onFrameTimeGreater();
							}
						}
					}
				}
				lastGetFrameTime = System.currentTimeMillis();
			}
			else if(recordingState == -1 ) {//当前时间内不在服务时间内
				// The invalid state is handled only while paused; during play, lastGetFrameTime is
				// not refreshed here.
				if(!isPlay)//背景变黑与 无内容同样处理
				{
					synchronized (listenerLock[0]) {
						if(dataReceivedListener != null)
						{
							dataReceivedListener.onBitmapReceived(null, true, mVideoRotation);
						}
					}
					if(status != ConnectStatus.No_Content) {
						status = ConnectStatus.No_Content;
						synchronized (listenerLock[1]) {
							if (ConnectStatusChangeListener != null) {
								ConnectStatusChangeListener.onConnectStatusChange(status);
							}
						}
					}
					synchronized (listenerLock[2]) {
						if(TimeChangedListener != null)
						{
							TimeChangedListener.onFrameTimeChanged(currentTime, false);
							lastCallbackTime = currentTime;
						}
					}
					
					lastGetFrameTime = System.currentTimeMillis();
				}
			}
			
			// For example, with a 10 s connect timeout, a gap of 10000 ms without a frame blanks
			// the view, and the first such report also requests a reconnect.
			if(System.currentTimeMillis() - lastGetFrameTime >= timeout)
			{
				synchronized (listenerLock[0]) {
					if(dataReceivedListener != null)
					{
						dataReceivedListener.onBitmapReceived(null, false, mVideoRotation);
					}
				}
				synchronized (listenerLock[1]) {
					if( ConnectStatusChangeListener != null && 
							status != ConnectStatus.Disconnection )
					{
						status = ConnectStatus.Disconnection;
						ConnectStatusChangeListener.onConnectStatusChange(status);
						isRTSPReConnect = true;
					}
				}
				// Resets the clock so the next timeout report needs another full period.
				lastGetFrameTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Left empty; XML action results are not used by this stream.
	 */
	@Override
	public void onFinished(XmlType type, boolean isSuccess, Object value) {

	}

	/**
	 * Left empty; this stream keeps no HTTP queue to clear.
	 */
	@Override
	public void clearHttpQueue() {
	}
}
