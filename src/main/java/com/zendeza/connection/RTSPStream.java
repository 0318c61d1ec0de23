/*
 * Plays one RTSP camera feed on Android. A connection thread pulls frames and event notices from a
 * native stream handle, a decode thread renders video into two alternating bitmaps, and an audio
 * thread writes decoded PCM to an AudioTrack. A one-second timer reports video loss or
 * disconnection when no frame has been decoded within the connect timeout. The threads share the
 * handle, the isStart flag, the connection status and five listener slots, each slot guarded by
 * its own lock object so that pause, resume and stop can swap listeners while worker threads call
 * them. stop only clears isStart; the connection thread then tears the stream down after the other
 * two threads end.
 */
package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.data.struct.ListenerGroup;
import acti.data.struct.ProductInfo;
import acti.data.struct.RTSPStreamParameter;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnConnectStatusChangeListener.ConnectStatus;
import acti.tool.listener.OnDIChangedListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnMotionChangedListener;
import acti.tool.listener.OnSoundDetectedListener;
import acti.tool.stream.ActiStream;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class RTSPStream extends Stream {

	private ActiStream stream;
	/**
	 * Native session handle from initRTSPPreview, passed to every stream call by all threads.
	 */
	private ByteBuffer handle;
	private Thread decodeThread, audioThread;
	private Timer timer;
	/**
	 * Double buffer: the decode thread writes into slot bitmapIndex and then flips the index, so
	 * the other slot holds the last complete frame.
	 */
	private Bitmap[] bitmapBuf;
	private int bitmapIndex;
	/**
	 * Volatile because each flag is written on one thread and polled on others.
	 */
	private volatile boolean isStart, isConnect, isMute;
	/**
	 * timeout is in milliseconds; lastGetFrameTime is written by the decode thread and the timer.
	 */
	private long timeout, lastGetFrameTime;
	/**
	 * Lock slots: 0 DI, 1 motion, 2 data received, 3 connect status, 4 sound.
	 */
	private Object[] listenerLock;
	private AudioTrack mAudioTrack;
	/**
	 * Reused 8 KB buffer for decoded audio, zeroed before each decode.
	 */
	byte[] audioOutput;
	private byte mVideoRotation;
	private ConnectStatus status;

	private OnDataReceivedListener dataReceivedListener;
	private OnMotionChangedListener motionChangedListener;
	private OnDIChangedListener DIChangedListener;
	private OnConnectStatusChangeListener ConnectStatusChangeListener;
	private OnSoundDetectedListener SoundDetectedListener;
	/**
	 * Indexes of digital inputs currently at 1, kept across events so resume can replay the set.
	 */
	private ArrayList<Byte> mDIIndexList;

	/**
	 * The threads are built here but started in start, and a Java Thread cannot be started twice,
	 * so each instance can be started only once.
	 */
	public RTSPStream(RTSPStreamParameter param) {
		decodeThread = new Thread(new DecodeRunnable());
		audioThread = new Thread(new AudioDecodeRunnable());
		isStart = false;
		dataReceivedListener = param.dataReceivedListener;
		motionChangedListener = param.motionChangedListener;
		DIChangedListener = param.DIChangedListener;
		ConnectStatusChangeListener = param.ConnectStatusChangeListener;
		SoundDetectedListener = param.SoundDetectedListener;
		stream = new ActiStream();
		// Cloud servers get the stream id and a path of "/channel" plus channel plus uri; channel
		// "2" with uri "/media" gives "/channel2/media". Other servers use stream id 0 and only
		// the uri.
		if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cloud){
			handle = stream.initRTSPPreview(param.account, param.password, param.ip, Long.valueOf(param.rtspPort), Long.valueOf(param.controlPort), param.streamId, Short.valueOf(param.connectTimeOut), "", param.protocol);
			String streamName = "";
			if(param.channel != null)
				streamName = "/channel" + param.channel;
			if(param.uri != null)
				streamName+=param.uri;
			stream.setRTSPPlayFileName(handle, streamName);

		}else{
			handle = stream.initRTSPPreview(param.account, param.password, param.ip, Long.valueOf(param.rtspPort), Long.valueOf(param.controlPort), (byte)0, Short.valueOf(param.connectTimeOut), "", param.protocol);
			String streamName = "";
			if(param.uri != null)
				streamName+=param.uri;
			stream.setRTSPPlayFileName(handle, streamName);
		}

		bitmapBuf = new Bitmap[2];
		bitmapIndex = 0;
		audioOutput = new byte[1024*8];
		// connectTimeOut is taken as seconds; a value of 10 gives 10000 ms.
		timeout = Long.valueOf(param.connectTimeOut) * 1000L;
		listenerLock = new Object[5];
		for(int i = 0; i < listenerLock.length; i++) listenerLock[i] = new Object();
		isMute = false;
		mVideoRotation = 0;
		mDIIndexList = new ArrayList<>();
	}

	@Override
	public void start() {
		isStart = true;
		isConnect = false;
		// Starting from Disconnection makes the first decoded frame report Success.
		status = ConnectStatus.Disconnection;
		//Init the Audiotrack for play Audio
		int intSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// 8 kHz mono 16-bit PCM in stream mode; it must exist before audioThread starts, since
		// that thread calls play at once.
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, intSize, AudioTrack.MODE_STREAM);

		decodeThread.start();
		audioThread.start();
		new Thread(new GetFrameRunnable()).start();

		//timer to listen video status
		lastGetFrameTime = System.currentTimeMillis();
		// lastGetFrameTime is set just before this, so the first timeout is measured from start;
		// the first check runs immediately and then every 1000 ms.
		timer = new Timer();
		timer.schedule(new TimeOutTask(), 0, 1000);
	}

	@Override
	public void stop() {
		if(timer != null) {
			timer.cancel();
			timer.purge();
		}
		if (mAudioTrack != null) {
			mAudioTrack.flush();
			mAudioTrack.stop();
		}

		// Clearing this ends all three worker loops; teardown of the handle happens on the
		// connection thread.
		isStart = false;

		synchronized (listenerLock[0]) {
			DIChangedListener = null;
		}
		synchronized ((listenerLock[1])) {
			motionChangedListener = null;
		}
		synchronized ((listenerLock[2])) {
			dataReceivedListener = null;
		}
		synchronized ((listenerLock[3])) {
			// Disconnection is reported only when the stream was live, and the listener is dropped
			// afterwards so no later callback reaches it.
			if(status == ConnectStatus.Success) {
				status = ConnectStatus.Disconnection;
				if(ConnectStatusChangeListener != null)
					ConnectStatusChangeListener.onConnectStatusChange(status);
			}
			ConnectStatusChangeListener  = null;
		}

		synchronized (listenerLock[4]) {
			SoundDetectedListener = null;
		}
	}

	@Override
	public void pause() {
		// Only detaches listeners; the threads keep running and state keeps updating, so resume
		// can replay it.
		synchronized (listenerLock[0]) {
			DIChangedListener = null;
		}
		synchronized ((listenerLock[1])) {
			motionChangedListener = null;
		}
		synchronized ((listenerLock[2])) {
			dataReceivedListener = null;
		}
		synchronized ((listenerLock[3])) {
			ConnectStatusChangeListener  = null;
		}
		synchronized (listenerLock[4]) {
			SoundDetectedListener = null;
		}
	}

	@Override
	public void setMute(boolean isMute) {
		this.isMute = isMute;
	}

	@Override
	public void resume(ListenerGroup param) {
		// Each new listener is called at once with current state and without a null check, so
		// every listener in param must be non-null.
		synchronized (listenerLock[0]) {
			DIChangedListener = param.DIChangedListener;
			byte[] DIArray = new byte[mDIIndexList.size()];
			for(int i = 0; i < mDIIndexList.size(); i++)
				DIArray[i] = mDIIndexList.get(i);
			DIChangedListener.onDIChanged(DIArray);
		}
		synchronized (listenerLock[1]) {
			motionChangedListener = param.motionChangedListener;
			byte[] mdDate = new byte[16];
			Arrays.fill(mdDate, (byte) 0);
			// The 16 motion regions are read fresh from the stream rather than from a cache.
			stream.getAllMD(mdDate, handle);
			motionChangedListener.onMotionChanged(mdDate);
			byte[] pirDate = new byte[1];
			Arrays.fill(pirDate, (byte) 0);
			stream.getPIR(pirDate, handle);
			motionChangedListener.onPIRChanged(pirDate);
		}
		synchronized ((listenerLock[2])) {
			dataReceivedListener = param.dataReceivedListener;
			// (bitmapIndex + 1) % 2 is the slot written last; with bitmapIndex 0 the newest frame
			// is in slot 1.
			if(status == ConnectStatus.Success)
				dataReceivedListener.onBitmapReceived(bitmapBuf[(bitmapIndex + 1) % 2], stream.getStreamId(handle), mVideoRotation);
			else
				dataReceivedListener.onBitmapReceived(null, stream.getStreamId(handle), mVideoRotation);
		}
		synchronized ((listenerLock[3])) {
			ConnectStatusChangeListener  = param.ConnectStatusChangeListener;
			ConnectStatusChangeListener.onConnectStatusChange(status);
		}
		synchronized (listenerLock[4]){
			SoundDetectedListener = param.SoundDetectedListener;
			byte[] soundDate = new byte[1];
			Arrays.fill(soundDate, (byte) 0);
			stream.getSoundDetected(soundDate, handle);
			// soundDate has one entry, so the resulting array is either empty or holds index 0.
			ArrayList<Byte> mList = new ArrayList<>();
			for(int i = 0; i < soundDate.length; i++) {
				if (soundDate[i] == 1 && (!mList.contains((byte) i)))
					mList.add((byte) i);
				else if (soundDate[i] == 0 && mList.contains((byte) i))
					mList.remove(Byte.valueOf((byte) i));
			}
			byte[] mSoundArry = new byte[mList.size()];
			for(int i = 0; i < mList.size(); i++)
				mSoundArry[i] = (byte) mList.get(i);
			SoundDetectedListener.onSoundDetectedChanged(mSoundArry);
		}

	}

	private class DecodeRunnable implements Runnable {

		@Override
		public void run() {
			while(isStart && stream.initCodec(handle) != ActiStream.INIT_CODEC_SUUCESS) Thread.yield();
			if(isStart) resetBitmap();
			while(isStart) {
				// A null buffer takes the ERROR_BITMAP path, which allocates bitmaps once the
				// video size is known.
				int result = ActiStream.ERROR_BITMAP;
				if(bitmapBuf[bitmapIndex] != null){
					result = stream.decode(bitmapBuf[bitmapIndex], false, handle);
				}
				switch(result) {
					case ActiStream.SUCCESS:

						mVideoRotation = stream.getVideoRotation(handle);
						// Any successfully decoded frame pushes the timeout back.
						lastGetFrameTime = System.currentTimeMillis();
						synchronized (listenerLock[2]) {
							if(dataReceivedListener != null) dataReceivedListener.onBitmapReceived(bitmapBuf[bitmapIndex], stream.getStreamId(handle), mVideoRotation);
						}
						synchronized (listenerLock[3]) {
							if (ConnectStatusChangeListener != null && status != ConnectStatus.Success) {
								status = ConnectStatus.Success;
								ConnectStatusChangeListener.onConnectStatusChange(status);
							}
						}
						// Flip only after the listener has been given the finished frame.
						bitmapIndex = (bitmapIndex + 1) % 2;
						break;
					case ActiStream.ERROR_NO_FRAME:
					case ActiStream.ERROR_FRAME_TYPE:
					case ActiStream.ERROR_DECODE:
						// Frame not usable; the loop simply tries the next decode.
						break;
					case ActiStream.ERROR_BITMAP:
					case ActiStream.ERROR_RESOLUTION:
						//Change res
						resetBitmap();
						break;
				}
			}
			// The codec is released before the bitmaps, after the loop has stopped decoding into
			// them.
			stream.codecRelease(handle);
			recycleBitmap();
		}

		private void resetBitmap() {

			recycleBitmap();
			int videoWidth = stream.getWidth(handle);
			int videoHeight = stream.getHeight(handle);
			// If the size is not yet known, both slots stay null and the next ERROR_BITMAP
			// retries.
			if(videoWidth > 0 && videoHeight > 0) {
				bitmapBuf[0] = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
				bitmapBuf[1] = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
				bitmapBuf[0].setHasAlpha(false);
				bitmapBuf[1].setHasAlpha(false);
			}
			bitmapIndex = 0;
		}

		private void recycleBitmap() {
			if(bitmapBuf[0] != null) {
				// Locks on the bitmap itself so code holding that lock is not mid-use when it is
				// recycled.
				synchronized (bitmapBuf[0]) {
					bitmapBuf[0].recycle();
					bitmapBuf[0] = null;
				}
			}
			if(bitmapBuf[1] != null) {
				synchronized (bitmapBuf[1]) {
					bitmapBuf[1].recycle();
					bitmapBuf[1] = null;
				}
			}
		}

	}

	private class GetFrameRunnable implements Runnable {

		@Override
		public void run() {
			while(isStart) {
				// isConnect stays false until streaming starts; the timer uses it to choose
				// between Disconnection and VideoLoss.
				isConnect = false;
				// On failure the connection is closed and the outer loop retries immediately.
				if(isStart && !stream.connect(handle)) {
					stream.disconnect(handle);
					continue;
				}
				if(isStart && !stream.startStreaming(handle)) {
					stream.stopStreaming(handle);
					stream.disconnect(handle);
					continue;
				}
				while(isStart) {
					isConnect = true;
					int getFrameResult = stream.getNextFrame(handle);
					// Any failed read closes the session and falls back to the outer loop to
					// reconnect.
					if(getFrameResult == ActiStream.FRAME_FAIL) {
						stream.stopStreaming(handle);
						stream.disconnect(handle);
						break;
					}
					else if (getFrameResult == ActiStream.AUDIO_FRAME){
						Log.e("streamdbg", "ActiStream.AUDIO_FRAME");
					}
					else if(getFrameResult == ActiStream.DI_CHANGE) {
						synchronized (listenerLock[0]) {
							if(DIChangedListener != null) {
								byte[] DIData = new byte[17];
								Arrays.fill(DIData, (byte)0);
								stream.getAllDI(DIData, handle);
								// Seventeen inputs; an index is added when it reads 1 and removed
								// when it reads 0. With DIData[3]=1 the list becomes [3], and when
								// it later reads 0 it becomes [].
								for(int i = 0; i < DIData.length; i++){
									if(DIData[i] == 1 &&  (!mDIIndexList.contains((byte)i)))
										mDIIndexList.add((byte)i);
									else if(DIData[i] == 0 && mDIIndexList.contains((byte)i))
										mDIIndexList.remove(Byte.valueOf((byte)i));
								}

								byte[] mDIArry = new byte[mDIIndexList.size()];
								for(int i = 0; i < mDIIndexList.size(); i++)
									mDIArry[i] = (byte) mDIIndexList.get(i);
								DIChangedListener.onDIChanged(mDIArry);

							}
						}
					}
					else if(getFrameResult == ActiStream.MOTION_CHANGE) {
						synchronized (listenerLock[1]) {
							if(motionChangedListener != null) {
								byte[] MDData = new byte[16];
								Arrays.fill(MDData, (byte)0);
								stream.getAllMD(MDData, handle);
								motionChangedListener.onMotionChanged(MDData);
								byte[] PIRData = new byte[1];
								Arrays.fill(PIRData, (byte)0);
								stream.getPIR(PIRData, handle);
								motionChangedListener.onPIRChanged(PIRData);

							}
						}
					}else if(getFrameResult == ActiStream.SOUND_DETECTED){ //eSoundFrame(soundAlarm )
						synchronized (listenerLock[4]) {
							if (SoundDetectedListener != null) {
								byte[] soundData = new byte[1];
								Arrays.fill(soundData,(byte)0);
								stream.getSoundDetected(soundData, handle);
								ArrayList<Byte> mList = new ArrayList<>();
								for(int i = 0; i < soundData.length; i++){
									if (soundData[i] == 1 &&  (!mList.contains((byte)i)))
										mList.add((byte)i);
									else if(soundData[i] == 0 && mList.contains((byte)i))
										mList.remove(Byte.valueOf((byte)i));
									}
								// The sound list is built fresh from one entry, so the result is
								// either empty or {0}.
								byte[] mSoundArry = new byte[mList.size()];
								for(int i = 0; i < mList.size(); i++)
									mSoundArry[i] = (byte) mList.get(i);

								SoundDetectedListener.onSoundDetectedChanged(mSoundArry);
							}
						}

					}

				}
			}
			// Runs only after stop; exit is called last because the audio and decode threads still
			// use the handle until they end.
			stream.stopStreaming(handle);
			stream.disconnect(handle);
			try {
				audioThread.join();
				decodeThread.join();
			} catch(Exception ex) {}
			stream.exit(handle);
		}

	}

	private class AudioDecodeRunnable implements Runnable {

		@Override
		public void run() {
			// Playback begins before any data is written; writes below feed the stream-mode track.
			mAudioTrack.play();
			while (isStart) {
				Arrays.fill(audioOutput, (byte) 0);
				Log.e("streamdbg", " stream.decodeAudio(audioOutput ,handle , !isMute);");
				// The flag tells decodeAudio whether output is wanted.
				int decodeAudioLen = stream.decodeAudio(audioOutput ,handle , !isMute);
				Log.e("streamdbg", " len:" + decodeAudioLen);
				// Data goes to the track only when something was decoded and the stream is not
				// muted.
				if(decodeAudioLen > 0 && !isMute) {
					mAudioTrack.write(audioOutput, 0, decodeAudioLen);
				}
            }
			// Track and audio codec are freed once isStart is false.
			mAudioTrack.stop();
			mAudioTrack.release();
			stream.audioCodecRelease(handle);
		}

	}

	private class TimeOutTask extends TimerTask {

		@Override
		public void run() {
			// Fires when no frame has been decoded for timeout ms; with a 10000 ms timeout and a
			// last frame at t, the first report comes on the first tick at or after t+10000.
			if(isStart && System.currentTimeMillis() - lastGetFrameTime >= timeout) {
				synchronized (listenerLock[2]) {
					if (dataReceivedListener != null)
						dataReceivedListener.onBitmapReceived(null, stream.getStreamId(handle), mVideoRotation);
				}
				synchronized (listenerLock[3]) {
					// Connected but frameless means VideoLoss and not connected means
					// Disconnection; each is reported only once until the status changes.
					if (ConnectStatusChangeListener != null && isConnect && status != ConnectStatus.VideoLoss) {
						status = ConnectStatus.VideoLoss;
						ConnectStatusChangeListener.onConnectStatusChange(status);
					} else if (ConnectStatusChangeListener != null && !isConnect && status != ConnectStatus.Disconnection) {
						status = ConnectStatus.Disconnection;
						ConnectStatusChangeListener.onConnectStatusChange(status);
					}
				}
				synchronized (listenerLock[4]){
					// An empty array clears any shown sound alarm.
					if(SoundDetectedListener != null) SoundDetectedListener.onSoundDetectedChanged(new byte[0]);
				}
				// Reset so the next report needs another full timeout without frames.
				lastGetFrameTime = System.currentTimeMillis();
			}
		}

	}



}
