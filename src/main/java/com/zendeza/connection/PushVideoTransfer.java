/*
 * Pushes locally captured video and PCM audio frames to a server over a stream handle and
 * reconnects whenever the connection fails. The constructor picks the video recorder by SDK level,
 * a SurfaceView-based one below M and a TextureView-based one from M on, and passes this object to
 * each recorder. The recorders feed the frame queue inherited from Transfer. run() drains that
 * queue on the transfer thread until mIsRunning goes false.
 */
package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.data.struct.Frame;
import acti.data.struct.PushVideoTransferParameter;
import acti.tool.recording.IVideoRecording;
import acti.tool.recording.PCMRecording;
import acti.tool.recording.VideoRecording;
import acti.tool.recording.VideoRecording_API21;

import android.os.Build;

import java.nio.ByteBuffer;

public class PushVideoTransfer extends Transfer {

	private PCMRecording mPCMRecording;
	private IVideoRecording mVideoRecording;
	private PushVideoTransferParameter mParm;

	public PushVideoTransfer(PushVideoTransferParameter parm) {
		super();
		mParm = parm;
		mPCMRecording = new PCMRecording(this, true);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			mVideoRecording = new VideoRecording(parm.context, parm.surfaceView,
					this, parm.recordingInfoListener);
		} else {
			mVideoRecording = new VideoRecording_API21(parm.context,
					parm.textureView, this, parm.recordingInfoListener);
		}
	}

	public PCMRecording getPCMRecording() {
		return mPCMRecording;
	}

	public IVideoRecording getVideoRecording() {
		return mVideoRecording;
	}

	public void run() {
		// A longitude of exactly "0" is treated as "no position", and the device location from
		// DataManager is used in its place.
		if (mParm.GPSAttribute.getLongitude().equals("0")) {
			mParm.GPSAttribute = DataManager.getInstance().getMobileLocation();
		}
		String path = "/Media/pushVideo"
				+ "?mobile_uuid=" 
				+ mParm.uuid	
				+ "&longitude=" + mParm.GPSAttribute.getLongitude()
				+ "&latitude=" + mParm.GPSAttribute.getLatitude();
		ByteBuffer handle = mStream.initPushVideoTransfer(mParm.account,
				mParm.password, mParm.ip, path, Long.valueOf(mParm.httpPort),
				Short.valueOf(mParm.connectTimeOut));		
		// Outer loop: each pass is one connect, stream and send session, and a failure at any step
		// tears down and retries while mIsRunning holds.
		while (mIsRunning) {

			if (mIsRunning && !mStream.connect(handle)) {
				callbackDisconnect();
				mStream.disconnect(handle);
				continue;
			}

			if (mIsRunning && !mStream.startStreaming(handle)) {
				callbackDisconnect();
				mStream.stopStreaming(handle);				
				mStream.disconnect(handle);				
				continue;
			}

			callbackConnect();

			Frame frame;
			long startTime = 0;
			long videoSpendTime = 0;
			while (mIsRunning) {

				frame = null;
				// The queue is shared with the recording threads, so removal happens under its
				// monitor. The loop polls and does not block when the queue is empty.
				synchronized (mFrameQueue) {
					if (mFrameQueue.size() > 0)
						frame = mFrameQueue.remove();
				}

				if (frame != null) {
					// type 1: video frame, paced by its frame rate
					if (frame.type == Frame.VIDEO_H264) {
						// The interval is fixed from the first video frame. For example, 25 fps
						// gives 40 ms. If 15 ms have passed since the last video send, it sleeps
						// 25 ms. The first frame has videoSpendTime 0, so the duration is negative
						// and it does not sleep.
						if (startTime == 0)
							startTime = 1000 / frame.frameRate;
						long duration = startTime
								- (System.currentTimeMillis() - videoSpendTime);

						if (duration > 0) {
							try {
								Thread.sleep(duration);
							} catch (InterruptedException e) {
							}
						}

						videoSpendTime = System.currentTimeMillis();
					}

					if (!mStream.sendPushVideoData(handle, frame.type,
							frame.data, frame.length, frame.frameRate,frame.videoRotation,frame.isSpecialFrame)) {
						callbackDisconnect();		
						break;
					}
				}
			}
			mStream.stopStreaming(handle);			
			mStream.disconnect(handle);
		}
		// Releases the audio codec and frees the handle only after the loop ends, so no send can
		// use them afterward.
		mStream.audioCodecRelease(handle);
		mStream.exit(handle);
	}

	public void startTransfer() {
		// The listener is assigned before the base start, so it is in place once the transfer
		// begins.
		mTransferStatusListener = mParm.transferStatusListener;
		super.startTransfer();
		mVideoRecording.startRecording();
		if (mPCMRecording.isRecording())
			mPCMRecording.startRecording();
	}

	public void stopTransfer() {
		if (mPCMRecording.isRecording())
			mPCMRecording.stopRecording();
		// Recorders stop before the base transfer stops, so capture ends before sending does.
		mVideoRecording.stopRecording();
		super.stopTransfer();
	}
}
