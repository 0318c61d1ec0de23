/*
 * Plays cloud recordings through an ActiStream handle on a background play thread. start() creates
 * the handle and launches PlayRunnable. Seeking with setCurrentTime raises flags that make the
 * play thread call getRecordingList, which issues an asynchronous list query. onFinished then
 * starts DumpFileRunnable, which connects to each listed StreamUrl and dumps its data into the
 * handle. Meanwhile the play thread pulls frames, decodes them into two alternating bitmaps and
 * hands them to the dataReceivedListener. The flags mIsChangeCurrentTime, mIsDump and
 * mIsNoRecording coordinate the play thread, the dump thread and the query callback.
 */
package com.zendeza.connection;

import acti.data.struct.ListenerGroup;
import acti.data.struct.RTMPStreamParameter;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.stream.ActiStream;
import acti.xml.action.CloudGetRecordingListAction;
import acti.xml.action.XmlHandler;

import android.graphics.Bitmap;

import com.zendeza.data.UrlManager;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Queue;

public class RTMPStream extends Stream implements IPlayback,
		OnActionFinishedListener {

	private ActiStream mStream;
	private long mCurrentTime;
	private Bitmap[] mBitmapBuf;
	private int mBitmapIndex;
	private boolean mIsPlay;
	private boolean mIsPreview;
	private volatile boolean mIsStart;
	private boolean mIsChangeCurrentTime;
	private boolean mIsMute;
	private RTMPStreamParameter mRTMPStreamParameter;
	/**
	 * Holds the end time of the last fully dumped recording, in ms, and is -1 while a new list is
	 * pending.
	 */
	private long mEndTime;
	private boolean mIsDump;
	private boolean mIsNoRecording;
	/**
	 * Holds the search time of the last list query, used to offset playback into the first
	 * returned recording.
	 */
	private long mQueryListTime;
	private XmlHandler mXmlHandler = new XmlHandler();
	/**
	 * In the shown code, mLock[0] serializes listener bitmap calls between setCurrentTime and the
	 * play thread.
	 */
	private Object mLock[];
	private Thread mDumpFileThread;
	private OnConnectStatusChangeListener.ConnectStatus mStatus;
	private ByteBuffer mHandle;

	public RTMPStream(RTMPStreamParameter parm) {
		mRTMPStreamParameter = parm;
		mStream = new ActiStream();
		mBitmapBuf = new Bitmap[2];
		mIsChangeCurrentTime = false;
		mIsMute = false;
		mIsNoRecording = false;
		mEndTime = -1;
		mLock = new Object[4];
		for (int i = 0; i < 4; i++) {
			mLock[i] = new Object();
		}
	}

	@Override
	public void setMute(boolean isMute) {
	}

	@Override
	public void setBitmapCallBack(boolean isSetCallBack) {		
	}

	@Override
	public void setBitmapCallBackAndDecode(boolean isSetCallBack) {
	}

	@Override
	public void start() {
		// The handle must exist before the play thread starts, because every ActiStream call takes
		// it.
		mHandle = mStream.initRTMPPreview(Short.valueOf(mRTMPStreamParameter.connectTimeOut));

		mIsStart = true;
		setCurrentTime(1449209709000L);
		mStatus = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
		new Thread(new PlayRunnable()).start();
	}

	@Override
	public void setPlayMode(String playbackType, String direction) {

	}

	@Override
	public void setCurrentTime(long currentTime) {

		mIsChangeCurrentTime = true;
		mIsPreview = true;
		// Sends a null bitmap to the listener, clearing the displayed image before the seek.
		synchronized (mLock[0]) {
			if (mRTMPStreamParameter.dataReceivedListener != null)
				mRTMPStreamParameter.dataReceivedListener.onBitmapReceived(null,
						true, (byte) 0);
		}
		mIsNoRecording = false;
		mIsDump = false;
		mCurrentTime = currentTime;
	}

	@Override
	public void clearHttpQueue() {
	}

	@Override
	public long getLastCurrentTime() {
		return 0;
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume(ListenerGroup listenerGroup) {

	}

	@Override
	public void stop() {
		mIsStart = false;
	}

	@Override
	public void setPlay() {
		mIsPlay = true;
	}

	@Override
	public void setPause() {
		mIsPlay = false;
	}

	@Override
	public boolean isPlay() {
		return mIsPlay;
	}

	/**
	 * Both buffers take the stream's current size. If width or height is not positive, they stay
	 * null and decoding reports ERROR_BITMAP, which calls this again later.
	 */
	private void resetBitmap() {
		recycleBitmap();
		int w, h;
		w = mStream.getWidth(mHandle);
		h = mStream.getHeight(mHandle);
		if (w > 0 && h > 0) {
			mBitmapBuf[0] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mBitmapBuf[1] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mBitmapBuf[0].setHasAlpha(false);
			mBitmapBuf[1].setHasAlpha(false);
		}
		mBitmapIndex = 0;
	}

	private void recycleBitmap() {
		if (mBitmapBuf[0] != null) {
			mBitmapBuf[0].recycle();
			mBitmapBuf[0] = null;
		}
		if (mBitmapBuf[1] != null) {
			mBitmapBuf[1].recycle();
			mBitmapBuf[1] = null;
		}
	}

	private class PlayRunnable implements Runnable {
		@Override
		public void run() {
			int getFrameStatus = -1;

			// wait for the first frame and a working codec
			while (mIsStart && getFrameStatus != ActiStream.VIDEO_FRAME) {
				// When the query found no recordings, this spins until a new setCurrentTime clears
				// mIsNoRecording.
				if (mIsNoRecording) {
					continue;
				}
				// getRecordingList sets mIsDump, so the query is issued once per seek. A failed
				// query clears mIsDump again, and the query is retried.
				if (mIsChangeCurrentTime && !mIsDump) {
					getRecordingList();
					continue;
				}
				getFrameStatus = mStream.getNextFrame(mHandle);

				if (getFrameStatus == ActiStream.VIDEO_FRAME) {
					// A codec that fails to initialise discards the frame and keeps waiting for
					// the next video frame.
					if (mStream.initCodec(mHandle) != ActiStream.INIT_CODEC_SUUCESS) {
						getFrameStatus = -1;
						continue;
					}
				}
			}

			long frameTime;
			frameTime = 0;
			if (mIsStart)
				resetBitmap();
			long mStartTime = System.currentTimeMillis();
			long mDecodeTime = System.currentTimeMillis();

			boolean isDecodeOK = true;
			int getFrame = 1;

			while (mIsStart) {

				if (mIsChangeCurrentTime) {
					is_change_current_time: {
						if (mIsNoRecording)
							break is_change_current_time;
						if (mIsDump)
							break is_change_current_time;
						System.out.println("hhhhhhh");
						mStartTime = System.currentTimeMillis();
						getRecordingList();
						getFrameStatus = -1;
						isDecodeOK = true;
					}
					continue;
				}

				// A video frame not yet shown is kept, so the same frame is tested again on the
				// next pass.
				if (getFrameStatus != ActiStream.VIDEO_FRAME) {
					getFrameStatus = mStream.getNextFrame(mHandle);
				}

				if (getFrameStatus == ActiStream.VIDEO_FRAME) {

					if (mBitmapBuf[mBitmapIndex] != null) {
						// isDecodeOK makes each fetched frame decode once, even while it waits for
						// its display time.
						if (isDecodeOK) {
							getFrame = mStream.decode(
									mBitmapBuf[mBitmapIndex], false, mHandle);
							isDecodeOK = false;
						}
					} else {
						// no bitmap buffer yet: error code 4 makes the buffers get recreated
						getFrame = ActiStream.ERROR_BITMAP;
					}
					if (mIsPlay) {
						long nextStartTime = 0;
						// Frame time is in ms. For example, 12 s and 345678 µs give 12000 + 345 =
						// 12345.
						frameTime = mStream.getFrameTimeSec(mHandle)
								* 1000
								+ mStream.getFrameTimeUSec(mHandle)
								/ 1000;
						long elapsedTime = System.currentTimeMillis() - mDecodeTime;
						long playTime = mStartTime + elapsedTime;
						mDecodeTime += elapsedTime;

						if (getFrame == ActiStream.SUCCESS) {
							// playTime is the wall time accumulated since the last shown frame.
							// For example, with the last frame at 10000, the next at 10040 and 15
							// ms elapsed, 15 < 40 holds, so the frame waits and 15 carries over.
							// Gaps are capped at about 1000 ms.
							if (playTime < frameTime - mCurrentTime
									&& playTime <= 1000) {
								// not yet time to show this frame
								nextStartTime = playTime;
							} else {
								synchronized (mLock[0]) {
									if (mRTMPStreamParameter.dataReceivedListener != null) {
										mRTMPStreamParameter.dataReceivedListener
												.onBitmapReceived(
														mBitmapBuf[mBitmapIndex],
														true,
														(byte) 0);
									}
								}
								mCurrentTime = frameTime;
								// Alternating buffers keep the bitmap just handed to the listener
								// from being overwritten by the next decode.
								mBitmapIndex = (mBitmapIndex + 1) % 2;
								getFrameStatus = -1;
								isDecodeOK = true;
							}
						} else {
							// NO_DISPLAY advances the clock but keeps the accumulated wait, so
							// pacing continues across the skipped frame.
							if (getFrame == ActiStream.NO_DISPLAY) {
								mCurrentTime = frameTime;
								nextStartTime = playTime;
							} else {
								mCurrentTime = frameTime;
								if(getFrame == ActiStream.ERROR_RESOLUTION || getFrame == ActiStream.ERROR_BITMAP){
									resetBitmap();
								}
							}
							getFrameStatus = -1;
							isDecodeOK = true;
						}
						mStartTime = nextStartTime;
					} else if (mIsPreview) {
						frameTime = mStream.getFrameTimeSec(mHandle)
								* 1000
								+ mStream.getFrameTimeUSec(mHandle)
								/ 1000;
						// In preview, only a frame within 1000 ms of the seek time is shown.
						// mIsPreview clears after the first successful decode either way.
						if (getFrame == ActiStream.SUCCESS) {
							if ((Math.abs(frameTime
									- (mCurrentTime)) <= 1000)) {
								synchronized (mLock[0]) {
									if (mRTMPStreamParameter.dataReceivedListener != null) {
										mRTMPStreamParameter.dataReceivedListener
												.onBitmapReceived(
														mBitmapBuf[mBitmapIndex],
														true,
														(byte) 0);
									}
									
								}
								mCurrentTime = frameTime;
								mBitmapIndex = (mBitmapIndex + 1) % 2;
								mStartTime = 0;
								getFrameStatus = -1;
								isDecodeOK = true;
							}
							mIsPreview = false;
						}else{
							if (getFrame == ActiStream.NO_DISPLAY) {
								mCurrentTime = frameTime;
							}else{
								mCurrentTime = frameTime;
								if(getFrame == ActiStream.ERROR_RESOLUTION || getFrame == ActiStream.ERROR_BITMAP){
									resetBitmap();
								}
								mStartTime = 0;
							}
							getFrameStatus = -1;
							isDecodeOK = true;
						}
					}

				} else if (getFrameStatus == ActiStream.FRAME_SUCCESS && !mIsDump && !mIsNoRecording) {
					getFrameStatus = -1;
					isDecodeOK = true;
				}
				// fetch the next recording list shortly before the dumped data ends
				if (mEndTime - mCurrentTime < 60 * 1000) {
					if (mIsDump)
						continue;
					if (mIsNoRecording)
						continue;
					System.out.println("cccccccccccccc");
					getRecordingList();
				}
			}
			// The dump thread is stopped by ending streaming and then joined, before exit frees
			// the handle it uses.
			mStream.codecRelease(mHandle);
			recycleBitmap();

			mIsDump = false;
			mXmlHandler.stop();
			if (mDumpFileThread != null) {
				mStream.stopStreaming(mHandle);
				try {
					mDumpFileThread.join();
				} catch (InterruptedException e) {
				}
				mDumpFileThread = null;
			}

			mStream.exit(mHandle);
		}
	}

	private class DumpFileRunnable implements Runnable {
		private Queue<HashMap<String, String>> recordingListData;

		public void setRecordingListData(
				Queue<HashMap<String, String>> recordingListData) {
			this.recordingListData = recordingListData;
		}

		@Override
		public void run() {

			// Only the list head is processed, and it is removed only after dumpData succeeds. A
			// failed connect or dump retries the same entry while mIsDump holds.
			while (mIsDump && recordingListData.size() > 0) {
				HashMap<String, String> endTimeData = recordingListData.peek();
				long recordingStartTime = Long.valueOf(endTimeData
						.get("StartTime"));
				long relativeTime = 0;
				// A query time inside the first recording starts playback partway in. For example,
				// start 100000 and query 130000 give 30000. The start is passed as seconds and
				// milliseconds, 100 and 0.
				if(mQueryListTime > recordingStartTime){
					relativeTime = mQueryListTime - recordingStartTime;
				}
				mStream.setRTMPParameter(mHandle, endTimeData.get("StreamUrl"),
						recordingStartTime / 1000, recordingStartTime % 1000,
						relativeTime);
				if (mIsDump && !mStream.connect(mHandle)) {
					mStream.disconnect(mHandle);
					continue;
				}

				if (mIsDump && !mStream.startStreaming(mHandle)) {
					mStream.stopStreaming(mHandle);
					mStream.disconnect(mHandle);
					continue;
				}
				if (mIsDump
						&& mStream.dumpData(mHandle,
								"/sdcard/" + System.currentTimeMillis()
										+ ".tmp")) {
					mEndTime = Long.valueOf(endTimeData.get("EndTime"));
					recordingListData.remove();
				}
				mStream.stopStreaming(mHandle);
				mStream.disconnect(mHandle);
			}
			mIsDump = false;
		}
	}

	/**
	 * Runs on the query's callback. A non-empty list starts a dump thread. An empty list sets
	 * mIsNoRecording, halting queries until the next seek. A failure clears mIsDump, so the play
	 * thread queries again.
	 */
	@Override
	public void onFinished(XmlHandler.XmlType action, boolean result, Object object) {
		System.out.println("onFinish : " + result);
		if (result) {
			Queue<HashMap<String, String>> listData = ((Queue<HashMap<String, String>>) object);
			System.out.println("size : " + listData.size());
			if (listData.size() > 0) {
				DumpFileRunnable dumpFileRunnable = new DumpFileRunnable();
				dumpFileRunnable.setRecordingListData(listData);
				mDumpFileThread = new Thread(dumpFileRunnable);
				mDumpFileThread.start();
			} else {
				mIsNoRecording = true;
			}
			mIsChangeCurrentTime = false;
		} else
			mIsDump = false;
	}

	private void getRecordingList() {
		// Cancels any pending query and stops streaming, so a running dumpData returns and the
		// dump thread can be joined.
		mXmlHandler.stop();
		mStream.stopStreaming(mHandle);
		Thread dumpFileThread = mDumpFileThread;
		if (dumpFileThread != null) {
			try {
				dumpFileThread.join();
			} catch (InterruptedException e) {
			}
			mDumpFileThread = null;
		}
		// On a seek, previously dumped data is discarded, so playback starts from the new time.
		if (mIsChangeCurrentTime)
			mStream.removeDumpData(mHandle);
		// Set before the query starts, so the play thread does not issue a second query while this
		// one is pending.
		mIsDump = true;
		CloudGetRecordingListAction listData = null;
		listData = new CloudGetRecordingListAction();
		listData.setParameter(UrlManager.getInstance()
				.getCloudRecordingListUrl("172.16.17.122", "80"),
				"viewer@example.com", "PASSWORD_PLACEHOLDER",this);
		listData.setProjectUID("PROJECT_UID_PLACEHOLDER");
		listData.setUID("DEVICE_UID_PLACEHOLDER");
		mQueryListTime = mCurrentTime;
		listData.setSearchTime(mQueryListTime);

		mXmlHandler.start(listData);
		mEndTime = -1;
	}

}
