/*
 * Opens an audio-talk connection from either of two parameter kinds and pushes queued audio frames
 * to it. run() builds a connection handle from whichever parameter was given, then loops: connect,
 * start streaming, then send frames taken from mFrameQueue until a send fails or mIsRunning
 * clears. A failure at any stage tears down and retries from connect. startTransfer creates and
 * starts a PCMRecording bound to this transfer, and stopTransfer stops it.
 */
package com.zendeza.connection;

import acti.data.struct.AudioTalkTransferParameter;
import acti.data.struct.CameraAudioTalkTransferParameter;
import acti.data.struct.Frame;
import acti.tool.recording.PCMRecording;

import java.nio.ByteBuffer;

/**
 * The object which handle audio talk transfer connection.
 */
public class AudioTalkTransfer extends Transfer {
	/**
	 * Null until startTransfer runs, so stopTransfer and getPCMRecording rely on startTransfer
	 * having been called first.
	 */
	private PCMRecording mPCMRecording;
	private AudioTalkTransferParameter mAudioTalkTransferParameter;
	private CameraAudioTalkTransferParameter mCameraAudioTalkTransferParameter;

	/**
	 * The transferring data class for constructing audio talk transfer
	 * connection.
	 */
	public AudioTalkTransfer(AudioTalkTransferParameter mDrawBitmapBuilder) {
		mAudioTalkTransferParameter = mDrawBitmapBuilder;
		mTransferStatusListener = mAudioTalkTransferParameter.listener;
	}

	public AudioTalkTransfer(
			CameraAudioTalkTransferParameter cameraAudioTalkParameterBuilder) {
		mCameraAudioTalkTransferParameter = cameraAudioTalkParameterBuilder;
		mTransferStatusListener = mCameraAudioTalkTransferParameter.transferStatusListener;
	}

	/**
	 * @hide
	 */
	@Override
	public void run() {
		ByteBuffer httpBuffer = null;

		// Only the parameter from the constructor used is non-null, so this test picks the server
		// URL path or the camera control-port path.
		if (mAudioTalkTransferParameter != null) {
			String URL_SUFFIX = "/Media/AudioTransfer?deviceid="
					+ mAudioTalkTransferParameter.deviceId;

			httpBuffer = mStream.initAudioTalkTransfer(
					mAudioTalkTransferParameter.account,
					mAudioTalkTransferParameter.password,
					mAudioTalkTransferParameter.ip,
					URL_SUFFIX,
					Long.valueOf(mAudioTalkTransferParameter.httpPort),
					Short.valueOf(mAudioTalkTransferParameter.connectTimeOut));

		} else {
			httpBuffer = mStream.initCameraAudioTalkTransfer(
					mCameraAudioTalkTransferParameter.account,
					mCameraAudioTalkTransferParameter.password,
					mCameraAudioTalkTransferParameter.ip,
					Long.valueOf(mCameraAudioTalkTransferParameter.controlPort),
					Short.valueOf(mCameraAudioTalkTransferParameter.connectTimeOut));
		}

		// Outer retry loop: a failed connect or startStreaming reports a disconnect, releases what
		// was opened, and retries at once while mIsRunning holds.
		while (mIsRunning) {
			if (mIsRunning && !mStream.connect(httpBuffer)) {
				callbackDisconnect();
				mStream.disconnect(httpBuffer);
				continue;
			}

			if (mIsRunning && !mStream.startStreaming(httpBuffer)) {
				callbackDisconnect();
				mStream.stopStreaming(httpBuffer);
				mStream.disconnect(httpBuffer);
				continue;
			}

			// callbackConnect runs on every pass, even when the queue is empty; a failed send
			// breaks back to the outer loop to reconnect.
			while (mIsRunning) {
				callbackConnect();

				synchronized (mFrameQueue) {
					if (mFrameQueue.size() > 0) {

						Frame frame = mFrameQueue.remove();

						if (!mStream.sendAudioTalkData(httpBuffer, frame.data,
								frame.length)) {
							mStream.stopStreaming(httpBuffer);
							mStream.disconnect(httpBuffer);
							break;
						}
					}
				}
			}
		}

		// Final teardown once mIsRunning is false, ending with exit on the handle.
		mStream.stopStreaming(httpBuffer);
		mStream.disconnect(httpBuffer);
		mStream.exit(httpBuffer);
	}

	/**
	 * Start audio talk transfer connection.
	 */
	@Override
	public void startTransfer() {
		// The recorder exists before the transfer starts and only begins recording after
		// super.startTransfer.
		mPCMRecording = new PCMRecording(this, false);
		super.startTransfer();
		mPCMRecording.startRecording();
	}

	/**
	 * Stop audio talk transfer connection.
	 */
	@Override
	public void stopTransfer() {
		mPCMRecording.stopRecording();
		super.stopTransfer();
	}

	/**
	 * Obtain the PCM recorder which feeds this transfer.
	 * 
	 * @return The PCM recorder which feeds this transfer.
	 */
	public PCMRecording getPCMRecording() {
		return mPCMRecording;
	}
}
