/*
 * Plays a TCP preview stream. start launches three worker threads that share the isStart flag, the
 * stream handle, the two-slot bitmap buffer and the connection status. One thread connects and
 * pulls frames and event notifications, one decodes video into alternating bitmaps, and one
 * decodes audio into an AudioTrack; a timer watches for frames that stop arriving. Listeners are
 * guarded by five locks: index 0 for DI, 1 for motion, 2 for data, 3 for connect status and 4 for
 * sound. pause detaches listeners while the threads keep running, and resume reattaches them and
 * replays the current state; stop clears isStart so each thread winds down, and the frame thread
 * calls exit on the handle last.
 */
package com.zendeza.connection;

import acti.data.struct.ListenerGroup;
import acti.data.struct.TCP20StreamParameter;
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

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class TCP20Stream extends Stream {
	private AudioTrack mAudioTrack;

	/**
	 * Both threads are created once with the object, so start may run at most once per instance,
	 * since a Thread cannot be started twice.
	 */
	private Thread decodeThread = new Thread(
			new DecodeRunnable());
	private Thread audioThread = new Thread(
			new AudioDecodeRunnable());
	private volatile boolean isStart = false;
	private boolean isConnect;
	private OnDataReceivedListener dataReceivedListener;
	private OnMotionChangedListener motionChangedListener;
	private OnDIChangedListener DIChangedListener;
	private OnConnectStatusChangeListener ConnectStatusChangeListener;
	private OnSoundDetectedListener SoundDetectedListener;

	private ActiStream stream;
	private ByteBuffer handle;
	private ConnectStatus status;
	private Bitmap[] bitmapBuf;
	private int bitmapIndex;

	private Timer timer;
	private long lastGetFrameTime;
	private long timeout;
	byte[] audioOutput;

	private Object[] listenerLock;
	private boolean mMute;
	private byte mVideoRotation;
	private ArrayList<Byte> mDIIndexList;
	public TCP20Stream(TCP20StreamParameter parameter) {
		dataReceivedListener = parameter.dataReceivedListener;
		motionChangedListener = parameter.motionChangedListener;
		DIChangedListener = parameter.DIChangedListener;
		ConnectStatusChangeListener = parameter.ConnectStatusChangeListener;
		SoundDetectedListener = parameter.SoundDetectedListener;

		stream = new ActiStream();
		// The handle made here is passed to every later stream call and is only released by exit
		// at the end of the frame thread.
		handle = stream.initTCP20Preview(parameter.account, parameter.password,
				parameter.ip, parameter.channel, Long.valueOf(parameter.httpPort), Long.valueOf(parameter.streamingPort),
				Long.valueOf(parameter.controlPort), Short.valueOf(parameter.connectTimeOut), parameter.streamId);
		// Two slots let decoding fill one bitmap while the other still holds the last finished
		// frame for resume to hand out.
		bitmapBuf = new Bitmap[2];
		bitmapIndex = 0;
		// The audio thread reuses this 32768-byte buffer on every decode and clears it first each
		// time.
		audioOutput = new byte[32768];

		// connectTimeOut is in seconds and timeout is in milliseconds; for example, a value of 10
		// gives 10000 ms for the timer check.
		timeout = Long.valueOf(parameter.connectTimeOut) * 1000L;

		// Each listener has its own lock, so a slow callback of one kind does not block callbacks
		// of the other kinds.
		listenerLock = new Object[5];
		for (int i = 0; i < 5; i++) {
			listenerLock[i] = new Object();
		}

		mMute = false;
		mVideoRotation = 0x00;
		mDIIndexList = new ArrayList<Byte>();
	}

	@Override
	public void start() {
		isStart = true;
		isConnect = false;
		status = ConnectStatus.Disconnection;

		// The AudioTrack is sized to the minimum buffer for 8000 Hz mono 16-bit PCM, and it is
		// released by the audio thread when that thread exits.
		int bufSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);//PCM格式 单声道
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
		decodeThread.start();
		audioThread.start();
		new Thread(new GetFrameRunnable()).start();

		// The timeout is measured from this point until the first frame is decoded.
		lastGetFrameTime = System.currentTimeMillis();

		timer = new Timer();
		// The timeout check runs at once and then every second.
		timer.schedule(new TimeOutTask(), 0, 1000);
	}

	@Override
	public void stop() {
		// Only the timer and the track are stopped here; clearing isStart lets each worker loop
		// end and do its own codec and connection cleanup.
		timer.cancel();
		timer.purge();
		mAudioTrack.flush();
		mAudioTrack.stop();

		isStart = false;

		synchronized (listenerLock[0]) {
			DIChangedListener = null;
		}

		synchronized (listenerLock[1]) {
			motionChangedListener = null;
		}

		synchronized (listenerLock[2]) {
			dataReceivedListener = null;
		}

		synchronized (listenerLock[3]) {
			// A Disconnection event is sent only if the stream had reached Success, and the
			// listener is dropped afterwards so no later status change is reported.
			if (status == ConnectStatus.Success) {
				status = ConnectStatus.Disconnection;

				if (ConnectStatusChangeListener != null) {
					ConnectStatusChangeListener.onConnectStatusChange(status);
				}
			}

			ConnectStatusChangeListener = null;
		}

		synchronized (listenerLock[4]) {
			SoundDetectedListener = null;
		}
	}

	@Override
	public void pause() {
		// Worker callbacks check for null under the same lock, so they skip events while paused.
		// Status does not move to Success or VideoLoss meanwhile, because the decode thread and
		// the timer both require a listener.
		synchronized (listenerLock[0]) {
			DIChangedListener = null;
		}

		synchronized (listenerLock[1]) {
			motionChangedListener = null;
		}

		synchronized (listenerLock[2]) {
			dataReceivedListener = null;
		}

		synchronized (listenerLock[3]) {
			ConnectStatusChangeListener = null;
		}

		synchronized (listenerLock[4]) {
			SoundDetectedListener = null;
		}
	}

	@Override
	public void setMute(boolean mute) {
		mMute = mute;
	}

	@Override
	public void resume(ListenerGroup listenerGroup) {
		synchronized (listenerLock[0]) {
			DIChangedListener = listenerGroup.DIChangedListener;
			// The DI state is replayed from the index list that the frame thread keeps, instead of
			// querying the stream.
			byte[] diIndexByte = new byte[mDIIndexList.size()];
			for (int i = 0; i < mDIIndexList.size(); i++) {
				diIndexByte[i] = mDIIndexList.get(i).byteValue();
			}
			DIChangedListener.onDIChanged(diIndexByte);
		}

		synchronized (listenerLock[1]) {
			motionChangedListener = listenerGroup.motionChangedListener;
			byte[] sensors = new byte[16];
			Arrays.fill(sensors, (byte) 0);
			// Motion replay queries 16 motion bytes and one PIR byte fresh from the stream, as the
			// frame thread does.
			stream.getAllMD(sensors, handle);
			motionChangedListener.onMotionChanged(sensors);

			sensors = new byte[1];
			Arrays.fill(sensors, (byte) 0);
			stream.getPIR(sensors, handle);
			motionChangedListener.onPIRChanged(sensors);
		}

		synchronized (listenerLock[2]) {
			dataReceivedListener = listenerGroup.dataReceivedListener;

			if (status == ConnectStatus.Success) {
				// After a frame goes into slot 0, bitmapIndex becomes 1, so (1 + 1) % 2 = 0
				// selects that last finished frame.
				dataReceivedListener.onBitmapReceived(bitmapBuf[(bitmapIndex + 1) % 2], stream.getStreamId(handle), mVideoRotation);
			} else {
				dataReceivedListener.onBitmapReceived(null, stream.getStreamId(handle), mVideoRotation);
			}
		}

		synchronized (listenerLock[3]) {
			ConnectStatusChangeListener = listenerGroup.ConnectStatusChangeListener;
			ConnectStatusChangeListener.onConnectStatusChange(status);
		}

		synchronized (listenerLock[4]) {
			SoundDetectedListener = listenerGroup.SoundDetectedListener;

			byte[] notifications = new byte[1];
			Arrays.fill(notifications, (byte) 0);
			stream.getSoundDetected(notifications, handle);
			// The index list is local and starts empty, so with one notification byte the result
			// is {0} if the byte is 1 and empty otherwise.
			ArrayList<Byte> indexList =
					new ArrayList<Byte>();
			for (byte i = 0; i < notifications.length; i++) {
					if (notifications[i] == 1) {
						if (!indexList.contains(i)) {
							indexList.add(i);
						}
					} else if (notifications[i] == 0) {
						if (indexList.contains(i)) {
							indexList.remove((Byte) i);
						}
					}
				}

			byte[] indexBytes = new byte[indexList.size()];
			for (int i = 0; i < indexList.size(); i++) {
				indexBytes[i] = indexList.get(i);
			}
			SoundDetectedListener.onSoundDetectedChanged(indexBytes);
		}
	}

	private class DecodeRunnable implements Runnable {
		@Override
		public void run() {
			// Initialisation is retried, yielding between tries, until it succeeds or stop clears
			// isStart.
			while (isStart
					&& stream.initCodec(handle) != ActiStream.INIT_CODEC_SUUCESS) {
				Thread.yield();
			}

			if (isStart) {
				// Bitmaps are sized only after the codec is ready, because width and height come
				// from the stream.
				resetBitmap();
			}

			int result;

			while (isStart) {
				// A missing bitmap counts as ERROR_BITMAP, which sends the loop to resetBitmap to
				// try allocating again.
				result = bitmapBuf[bitmapIndex] != null ? stream.decode(bitmapBuf[bitmapIndex], false, handle) : ActiStream.ERROR_BITMAP;

				if (result == ActiStream.SUCCESS) {
					// Each decoded frame resets lastGetFrameTime, which keeps the timeout task
					// from firing.
					mVideoRotation = stream.getVideoRotation(handle);
					lastGetFrameTime = System.currentTimeMillis();

					synchronized (listenerLock[2]) {
						if (dataReceivedListener != null) {
							dataReceivedListener.onBitmapReceived(bitmapBuf[bitmapIndex], stream.getStreamId(handle), mVideoRotation);
						}
					}

					// The first decoded frame after any other status reports Success once, and
					// only while a listener is attached.
					synchronized (listenerLock[3]) {
						if (ConnectStatusChangeListener != null
								&& status != ConnectStatus.Success) {
							status = ConnectStatus.Success;
							ConnectStatusChangeListener.onConnectStatusChange(status);
						}
					}


					// Flipping the slot keeps the bitmap just delivered untouched while the next
					// frame decodes into the other one.
					bitmapIndex = (bitmapIndex + 1) % 2;
				} else if (result == ActiStream.ERROR_RESOLUTION || result == ActiStream.ERROR_BITMAP) {
					resetBitmap();
				}
			}

			// The codec and bitmaps are released only after the loop ends, so no decode uses them
			// after release.
			stream.codecRelease(handle);
			recycleBitmap();
		}

		private void resetBitmap() {
			recycleBitmap();

			int width = stream.getWidth(handle);
			int height = stream.getHeight(handle);

			// When the size is not yet known, both slots stay null and the next decode attempt
			// returns ERROR_BITMAP and retries.
			if (width > 0 && height > 0) {
				bitmapBuf[0] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bitmapBuf[1] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bitmapBuf[0].setHasAlpha(false);
				bitmapBuf[1].setHasAlpha(false);
			}

			bitmapIndex = 0;
		}

		/**
		 * Each bitmap is locked while it is recycled and its slot is set to null.
		 */
		private void recycleBitmap() {
			if (bitmapBuf[0] != null) {
				synchronized (bitmapBuf[0]) {
					bitmapBuf[0].recycle();
					bitmapBuf[0] = null;
				}
			}

			if (bitmapBuf[1] != null) {
				synchronized (bitmapBuf[1]) {
					bitmapBuf[1].recycle();
					bitmapBuf[1] = null;
				}
			}
		}
	}

	private class AudioDecodeRunnable implements Runnable {
		@Override
		public void run() {
			// The track starts playing before the loop, and writes are streamed to it as decoded
			// data arrives.
			mAudioTrack.play();

			int result;
			while (isStart) {
				Arrays.fill(audioOutput, (byte) 0);
				// The third argument is true when not muted. The result is the number of bytes
				// decoded, and those bytes are written only when the result is positive and sound
				// is on.
				result = stream.decodeAudio(audioOutput, handle,!mMute);

				if (result > 0 && !mMute) {
					mAudioTrack.write(audioOutput, 0, result);
				}
			}

			// The track is released here, so a new AudioTrack is needed for any later playback.
			mAudioTrack.stop();
			mAudioTrack.release();

			stream.audioCodecRelease(handle);
		}
	}

	private class GetFrameRunnable implements Runnable {
		@Override
		public void run() {
			while (isStart) {
				// isConnect stays false during connection attempts, so the timer reports
				// Disconnection rather than VideoLoss.
				isConnect = false;

				if (isStart
						&& !stream.connect(handle)) {
					// After a failed connect or startStreaming, the connection is torn down and
					// retried right away.
					stream.disconnect(handle);
					continue;
				}

				if (isStart
						&& !stream.startStreaming(handle)) {
					stream.stopStreaming(handle);
					stream.disconnect(handle);
					continue;
				}

				while (isStart) {
					isConnect = true;
					int result = stream.getNextFrame(handle);
					// A frame failure tears down the connection and breaks to the outer loop,
					// which reconnects.
					if (result == ActiStream.FRAME_FAIL) {
						stream.stopStreaming(handle);
						stream.disconnect(handle);
						break;
					} else if (result == ActiStream.DI_CHANGE) {
						synchronized (listenerLock[0]) {
							if (DIChangedListener != null) {
								byte[] notifications = new byte[17];
								Arrays.fill(notifications, (byte) 0);
								stream.getAllDI(notifications, handle);

								// mDIIndexList persists between events and keeps inputs in
								// activation order; for example, inputs 2 then 0 going high give
								// [2, 0], and 2 dropping leaves [0].
								for (int i = 0; i < notifications.length; i++) {
									if (notifications[i] == 1) {
										if (!mDIIndexList.contains((byte) i)) {
											mDIIndexList.add((byte) i);
										}
									} else if (notifications[i] == 0) {
										if (mDIIndexList.contains((byte) i)) {
											// The cast to Byte selects remove(Object) rather than
											// remove(int index).
											mDIIndexList.remove((Byte) (byte) i);
										}
									}
								}

								byte[] indexBytes = new byte[mDIIndexList.size()];
								for (int i = 0; i < mDIIndexList.size(); i++) {
									indexBytes[i] = mDIIndexList.get(i);
								}

								DIChangedListener.onDIChanged(indexBytes);
							}
						}
					} else if (result == ActiStream.MOTION_CHANGE) {
						synchronized (listenerLock[1]) {
							if (motionChangedListener != null) {
								byte[] sensors = new byte[16];
								Arrays.fill(sensors, (byte) 0);
								stream.getAllMD(sensors, handle);
								motionChangedListener.onMotionChanged(sensors);

								sensors = new byte[1];
								Arrays.fill(sensors, (byte) 0);
								stream.getPIR(sensors, handle);
								motionChangedListener.onPIRChanged(sensors);
							}
						}
					} else if (result == ActiStream.SOUND_DETECTED) {
						synchronized (listenerLock[4]) {
							if (SoundDetectedListener != null) {
								byte[] notifications = new byte[1];
								Arrays.fill(notifications, (byte) 0);
								stream.getSoundDetected(notifications, handle);

								ArrayList<Byte> indexList =
										new ArrayList<Byte>();
								for (byte i = 0; i < notifications.length; i++) {
									if (notifications[i] == 1) {
										if (!indexList.contains(i)) {
											indexList.add(i);
										}
									} else if (notifications[i] == 0) {
										if (indexList.contains(i)) {
											indexList.remove((Byte) i);
										}
									}
								}

								byte[] indexBytes = new byte[indexList.size()];
								for (int i = 0; i < indexList.size(); i++) {
									indexBytes[i] = indexList.get(i);
								}

								SoundDetectedListener.onSoundDetectedChanged(indexBytes);
							}
						}
					}
				}
			}

			// Once isStart is false, streaming and the connection are closed. The audio and decode
			// threads are then joined so their codec releases finish before exit frees the handle.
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

	private class TimeOutTask extends TimerTask {
		@Override
		public void run() {
			// The task fires after timeout ms without a decoded frame. It sends a null bitmap,
			// VideoLoss if streaming or Disconnection if not, and an empty sound list.
			if(isStart && (System.currentTimeMillis() - lastGetFrameTime >= timeout)) {
				synchronized (listenerLock[2]) {
					if (dataReceivedListener != null) {
						dataReceivedListener.onBitmapReceived(null, stream.getStreamId(handle),mVideoRotation);
					}
				}

				synchronized (listenerLock[3]) {
					if (ConnectStatusChangeListener != null
							&& isConnect
							&& status != ConnectStatus.VideoLoss) {
						status = ConnectStatus.VideoLoss;
						ConnectStatusChangeListener.onConnectStatusChange(status);
					} else if (ConnectStatusChangeListener != null
							&& !isConnect
							&& status != ConnectStatus.Disconnection) {
						status = ConnectStatus.Disconnection;
						ConnectStatusChangeListener.onConnectStatusChange(status);
					}
				}

				synchronized (listenerLock[4]) {
					if (SoundDetectedListener != null) {
						byte[] indexBytes = new byte[0];
						SoundDetectedListener.onSoundDetectedChanged(indexBytes);
					}
				}

				// Resetting the time makes the next report wait for another full timeout.
				lastGetFrameTime = System.currentTimeMillis();
			}
		}
	}
}
