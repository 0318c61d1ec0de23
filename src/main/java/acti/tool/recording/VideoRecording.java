/*
 * Captures camera video with MediaRecorder, reads the encoder's MP4 output back through a pipe,
 * and sends it onward as H.264 frames through a Transfer. A short test recording is parsed first
 * to obtain the profile, SPS and PPS, and the result is cached in SharedPreferences for each
 * frame-rate, size and bit-rate combination. A reader thread finds the 'mdat' box and replaces
 * each length prefix with a start code. It joins slices into whole pictures and pushes each
 * picture, putting SPS and PPS in front of IDR pictures. startPreview opens and configures the
 * camera, and it must run before startRecording, which uses mCamera. The class also builds the
 * resolution and ISO tables from the camera parameters and handles tap-to-focus.
 */
package acti.tool.recording;

import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Frame;
import acti.tool.listener.RecordingInfoListener;
import acti.tool.streaming.mp4.MP4Config;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.zendeza.connection.Transfer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Handles recorder info events, media-scan callbacks, touches on the preview surface and autofocus
 * results, besides the recording work inherited from VideoRecordingBase.
 */
public class VideoRecording extends VideoRecordingBase implements MediaRecorder.OnInfoListener,
		MediaScannerConnection.MediaScannerConnectionClient, View.OnTouchListener, Camera.AutoFocusCallback {
	/**
	 * Reader thread for one recording session; stopRecording joins it and clears the field.
	 */
	private RecordingThread mRecordingThread;
	/**
	 * One field serves both the test recording and the real recording, and stopRecording stops
	 * whichever instance is current.
	 */
	private MediaRecorder mRecorder;
	/**
	 * A nonzero value blocks taps for 2 s from that time; startRecording and stopRecording set it,
	 * and each accepted tap resets it to 0.
	 */
	private long mLastFocusTime;
	/**
	 * Set by createCamera from getMaxNumMeteringAreas; gates metering-area changes in onTouch and
	 * onAutoFocus.
	 */
	private boolean mIsMeteringAreaSupported;
	private boolean mIsOnline;
	/**
	 * Camera parameter key for ISO, taken from whichever flattened "...-values" entry contains
	 * "iso"; it stays null when none is found, and setISO then changes nothing.
	 */
	private String mISOTag;
	/**
	 * Key prefix of the supported video-size entry, recorded while createCamera parses the
	 * parameters.
	 */
	private String mResolutionTag;

	public VideoRecording(Context context, SurfaceView surfaceview, Transfer transfer, RecordingInfoListener listener) {
		mContext = context;
		mLastFocusTime = 0;
		mIsRecording = false;
		mIsOnline = true;
		// This preferences file holds the cached "profile,SPS,PPS" strings written by
		// testMediaRecorderConfig.
		mSettings = mContext.getSharedPreferences("Acti_H264_SPS_And_PPS_Info", Context.MODE_PRIVATE);
		mSurfaceView = surfaceview;
		mSurfaceView.setOnTouchListener(this);
		mTransfer = transfer;
		mListener = listener;
		mVideoQuality = new VideoQuality();
		mVideoQuality.VideoSource = MediaRecorder.VideoSource.CAMERA;
		mVideoQuality.OutputFormat = MediaRecorder.OutputFormat.THREE_GPP;
		mVideoQuality.VideoEncoder = MediaRecorder.VideoEncoder.H264;
		mTimeHandler = new TimeHandler();
		mISOTag = null;
		mResolutionTag = null;
		// The listener is created here, but nothing in this class enables it.
		mCameraOrientationEventListener = new CameraOrientationEventListener(mContext, SensorManager.SENSOR_DELAY_NORMAL);
		mFocusAreaSize = JUtil.dip2px(mContext, 100);
		
		// The focus square is 100 dip converted by JUtil and capped at 200; calculateTapArea
		// treats that size as units of the camera's -1000..1000 space.
		if(mFocusAreaSize > 200){
			mFocusAreaSize = 200;
		}
	}
	/**
	 * Builds the outgoing IDR frame as [header area][start code][SPS][start code][PPS][data's NAL
	 * bytes]. Example: a 4-byte start code, a 10-byte SPS, a 4-byte PPS and data.length 1000 give
	 * a length of 1022.
	 */
	private void pushIFrame(byte[] START_CODE, byte[] SPS, byte[] PPS,
			Frame data) {
		Frame frame = new Frame();
		frame.isSpecialFrame = true;
		// data.length already counts the B2_Header_Length header area, so that area is counted
		// once here.
		frame.length = START_CODE.length + SPS.length + START_CODE.length
				+ PPS.length + data.length;
		frame.type = Frame.VIDEO_H264;
		frame.frameRate = (byte) mVideoQuality.VideoFrameRate;
		// Rotation codes 1 and 3 are swapped for the front camera, and for the back setting on a
		// device without a back camera; every other code passes through unchanged.
		if (mCameraFrontBack == Camera.CameraInfo.CAMERA_FACING_FRONT
				|| (mCameraFrontBack == Camera.CameraInfo.CAMERA_FACING_BACK &&
                    !DataManager.getInstance().hasBackFacingCamera())) {
			if (mVideoRotation == 1) {
				frame.videoRotation = 3;
			} else if (mVideoRotation == 3) {
				frame.videoRotation = 1;
			} else {
				frame.videoRotation = mVideoRotation;
			}
		} else {
			frame.videoRotation = mVideoRotation;
		}
		// The first B2_Header_Length bytes are left at zero here and are not filled anywhere in
		// this class.
		frame.data = new byte[frame.length];
		System.arraycopy(START_CODE, 0, frame.data,
				B2_Header_Length, START_CODE.length);
		System.arraycopy(SPS, 0, frame.data, B2_Header_Length
				+ START_CODE.length, SPS.length);
		System.arraycopy(START_CODE, 0, frame.data,
				B2_Header_Length + START_CODE.length + SPS.length,
				START_CODE.length);
		System.arraycopy(PPS, 0, frame.data, B2_Header_Length
				+ START_CODE.length + SPS.length + START_CODE.length,
				PPS.length);
		// The source header area is skipped, so only data's start code and slices follow the PPS.
		System.arraycopy(data.data, B2_Header_Length, frame.data,
				B2_Header_Length + START_CODE.length + SPS.length
						+ START_CODE.length + PPS.length, data.length
						- B2_Header_Length);
		mTransfer.push(frame, true);
	}
	// Returns 0 for an IDR slice, 2 for SPS/PPS and 1 for any other NAL unit
	private int checkFrameType(byte[] frame, int offset) {
		int b1 = frame[B2_Header_Length + offset];
		// The low five bits of the NAL header byte are nal_unit_type; for example, 0x65 gives 5
		// (IDR) and 0x67 gives 7 (SPS).
		int type = b1 & 0x1F;
		b1 = frame[B2_Header_Length + 1 + offset];
		b1 = frame[B2_Header_Length + 1 + offset];
		if (type == 5) {
			return 0;
		}
		if (type == 7 || type == 8) {
			return 2;
		}
		return 1;
	}
	/**
	 * Returns the profile, SPS and PPS for the current quality settings, either from the cache or
	 * by recording a short throwaway MP4 and parsing it. It needs an open camera and takes over
	 * mRecorder while it runs.
	 */
	private MP4Config testMediaRecorderConfig() throws Exception {
		final Semaphore lock = new Semaphore(0);
		// The cache key holds every setting that can change the encoder's SPS or PPS, so a change
		// to any of them forces a new test recording.
		String key = "libstreaming-h264-mr-" + mVideoQuality.VideoFrameRate
				+ "," + mVideoQuality.ResX + "," + mVideoQuality.ResY + ","
				+ mVideoQuality.VideoEncodingBitRate;
		if (mSettings != null) {
			if (mSettings.contains(key)) {
				// The stored value is "profile,SPS,PPS"; Base64 text has no commas, so the split
				// gives exactly three parts.
				String[] s = mSettings.getString(key, "").split(",");
				return new MP4Config(s[0], s[1], s[2]);
			}
		}

		String tempPath;
		MP4Config config;

		// The temporary file goes to the first writable place of external storage, then /mnt/emmc,
		// then the first writable entry under /mnt, and plain /mnt if none of these is writable.
		String path = Environment.getExternalStorageDirectory() .getAbsolutePath();
		if (!new File(path).canWrite()) {
			// Change the path of storage, from internal sd card to external
			path = "/mnt/emmc";
			File mntEmmc = new File("/mnt/emmc");
			if (!mntEmmc.canWrite()) {
				path = "/mnt";
				String[] mountsVolume = new File("/mnt").list();
				if (mountsVolume != null) {
					for (int i = 0; i < mountsVolume.length; i++) {
						boolean flag = new File("/mnt/" + mountsVolume[i]).canWrite();
						if (flag) {
							path = "/mnt/" + mountsVolume[i];
							break;
						}
					}
				}
			}
		}

		tempPath = path + "/acti-test.mp4";
		mRecorder = new MediaRecorder();
		// The camera has to be unlocked before MediaRecorder.setCamera and locked again after the
		// recorder is released, or the app cannot use it afterwards.
		mCamera.unlock();
		mRecorder.setCamera(mCamera);
		mRecorder.setVideoSource(mVideoQuality.VideoSource);
		mRecorder.setOutputFormat(mVideoQuality.OutputFormat);
		mRecorder.setVideoEncoder(mVideoQuality.VideoEncoder);
		mRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
		mRecorder.setVideoSize(mVideoQuality.ResX, mVideoQuality.ResY);
		mRecorder.setVideoFrameRate(mVideoQuality.VideoFrameRate);
		mRecorder.setVideoEncodingBitRate(mVideoQuality.VideoEncodingBitRate);
		mRecorder.setOutputFile(tempPath);
		// A 500 ms limit makes the recorder raise an info event, which releases the semaphore.
		mRecorder.setMaxDuration(500);
		// We wait a little and stop recording
		mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				lock.release();
			}
		});
		mRecorder.prepare();
		mRecorder.start();
		// The wait is at most 1 s for that event; only if it arrives is there a further 1 s sleep
		// before the stop.
		if (lock.tryAcquire(1, TimeUnit.SECONDS)) {
			Thread.sleep(1000);
		}
		mRecorder.stop();
		mRecorder.reset();
		mRecorder.release();
		mRecorder = null;
		mCamera.lock();
		// Retrieve SPS & PPS
		config = new MP4Config(tempPath);
		// Delete temporary file
		File temperotoryFile = new File(tempPath);
		boolean deleted = temperotoryFile.delete();
		if(deleted == false){
			System.out.println("Temp file could not be erased");
		}else{
			System.out.println("Temp file was erased");
		}
		// Save preferences
		if (mSettings != null) {
			SharedPreferences.Editor editor = mSettings.edit();
			editor.putString(key, config.getProfileLevel() + ","
					+ config.getB64SPS() + "," + config.getB64PPS());
			editor.commit();
		}
		return config;
	}

	public void setOnline(boolean isOnline) {
		mIsOnline = isOnline;
	}

	@Override
	public void startPreview() {
		createCamera();
		super.startPreview();
	}

	@Override
	public void stopPreview() {
		// The base class is stopped before the camera is released, so its steps still have a
		// camera to work with.
		super.stopPreview();
		releaseCamera();
	}

	@Override
	public void startRecording() {
		super.startRecording();
		mListener.onRecordingLock();

		mIsRecording = true;
		// The preview is stopped here; the recorder shows the preview surface again once it is set
		// up, and stopRecording restarts the camera preview.
		mCamera.stopPreview();
		mRecordingThread = new RecordingThread();
		mRecordingThread.start();
		// This blocks tap-to-focus for 2 s after recording starts.
		mLastFocusTime = System.currentTimeMillis();
	}
	@Override
	public void stopRecording() {
		super.stopRecording();

		mListener.onRecordingLock();
		if (mTimeHandler != null) {
			mTimeHandler.removeMessages(Counting_Time);
		}
		try {
			// The flag is cleared first so the reader thread's loops can exit before it is joined.
			// Under the lock, the thread has either started its recorder, which is stopped below,
			// or will see the flag and build none.
			synchronized (this) {
				mIsRecording = false;
			}
			if (mRecorder != null) {
				mRecorder.stop();
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
				mCamera.lock();
				// Go back to the preview after stop recording
				mCamera.startPreview();
			}
			if (mRecordingThread != null) {
				mRecordingThread.join();
				mRecordingThread = null;
			}
		} catch (Exception e) {
			mListener.onError();
		}

		mLastFocusTime = System.currentTimeMillis();
		Message msg = new Message();
		msg.what = Unlock_Recording_Button;
		this.mTimeHandler.sendMessageDelayed(msg, 2000);
	}
	/**
	 * Runs a whole session: the config test, recorder setup, the MP4 header skip, the NAL loop,
	 * and cleanup of the pipe.
	 */
	private class RecordingThread extends Thread {
		@Override
		public void run() {
			ParcelFileDescriptor mParcelRead = null;
			ParcelFileDescriptor mParcelWrite = null;

			DataInputStream mDataInputStream = null;
			mDuration = 0;
			if (mListener != null) {
				// Counting_Time starts the on-screen timer; stopRecording removes pending ticks.
				Message msg = new Message();
				msg.what = Counting_Time;
				mTimeHandler.sendMessage(msg);
			}
			try {
				// This call can take about 2 s when nothing is cached, which is why the flag is
				// checked again under the lock afterwards.
				MP4Config config = testMediaRecorderConfig();
				synchronized (VideoRecording.this) {
					// A stop that came during the test recording leaves no recorder to build; the
					// preview comes back as after any stop.
					if (!mIsRecording) {
						mCamera.startPreview();
						return;
					}
					ParcelFileDescriptor[] mParcels = ParcelFileDescriptor
							.createPipe();
					mParcelRead = new ParcelFileDescriptor(mParcels[0]);
					mParcelWrite = new ParcelFileDescriptor(mParcels[1]);

					if (mRecorder == null) {
						mRecorder = new MediaRecorder();
					}
					mCamera.unlock();
					mRecorder.setCamera(mCamera);
					mRecorder.setVideoSource(mVideoQuality.VideoSource);
					mRecorder.setOutputFormat(mVideoQuality.OutputFormat);
					mRecorder.setVideoSize(mVideoQuality.ResX, mVideoQuality.ResY);
					mRecorder.setVideoEncodingBitRate(mVideoQuality.VideoEncodingBitRate);
					mRecorder.setVideoFrameRate(mVideoQuality.VideoFrameRate);
					mRecorder.setVideoEncoder(mVideoQuality.VideoEncoder);
					// The recorder writes into the pipe, and this thread reads the other end while
					// recording runs. The recorder keeps its own copy of the write end, so this one
					// is closed once it has started: the reader then sees end-of-stream when the
					// recorder is stopped and released.
					mRecorder.setOutputFile(mParcelWrite.getFileDescriptor());
					mRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
					mRecorder.prepare();
					mRecorder.start();
					mParcelWrite.close();
				}
				mDataInputStream = new DataInputStream(
						new BufferedInputStream(new FileInputStream(
								mParcelRead.getFileDescriptor())));

				// Each NAL unit's 4-byte length prefix is replaced by this Annex B start code in
				// the frames that are sent.
				byte[] START_CODE = { 0, 0, 0, 1 };
				Frame frameRecord;
				// Marks that the pending frame is an IDR picture, so it goes out through
				// pushIFrame with SPS and PPS in front.
				boolean firstData = false;
				Frame frame = null;
				frameRecord = new Frame();
				frameRecord.data = new byte[4096];
				frameRecord.type = Frame.VIDEO_H264;
				// Skip the header of the mp4 file up to the 'mdat' box;
				// buffer holds the four bytes in front of it
				byte[] buffer = new byte[4];
				while (mIsRecording) {
					byte readByte;
					// readByte throws EOFException at end of stream, which is how this scan ends
					// when the recorder stops before 'mdat' appears.
					while ((readByte = mDataInputStream.readByte()) != 'm') {
						buffer[0] = buffer[1];
						buffer[1] = buffer[2];
						buffer[2] = buffer[3];
						buffer[3] = readByte;
					}
					mDataInputStream.read(frameRecord.data, 0, 3);
					if (frameRecord.data[0] != 'd'
							|| frameRecord.data[1] != 'a'
							|| frameRecord.data[2] != 't') {
						// The bytes just read become the new four-byte window, so a match that
						// starts inside them is still found.
						buffer[0] = 'm';
						buffer[1] = frameRecord.data[0];
						buffer[2] = frameRecord.data[1];
						buffer[3] = frameRecord.data[2];
						continue;
					}
					// In ISO BMFF a box size of 1 means a 64-bit size follows the type. Those 8
					// bytes are skipped so the next read is the first NAL length.
					if (buffer[0] == 0x00 && buffer[1] == 0x00
							&& buffer[2] == 0x00 && buffer[3] == 0x01) {
						mDataInputStream.read(frameRecord.data, 0, 8);
					}

					break;
				}
				byte[] PPS = Base64.decode(config.getB64PPS(), Base64.NO_WRAP);
				byte[] SPS = Base64.decode(config.getB64SPS(), Base64.NO_WRAP);
				int maxReadSize = 1024;
				// Lengths are checked against ResX*ResY; at 1280x720, a dataSize of 921600 or more
				// does not get a buffer.
				int maxVideoLength = mVideoQuality.ResX * mVideoQuality.ResY;
				boolean hasSetMessage = false;
				while (mIsRecording) {
					// MediaRecorder writes each NAL unit into 'mdat' with a 4-byte big-endian
					// length, which readInt returns.
					int dataSize = mDataInputStream.readInt() + START_CODE.length
							+ B2_Header_Length;
					if (dataSize >= maxVideoLength) {
						continue;
					}
					frameRecord = new Frame();
					frameRecord.data = new byte[dataSize];
					frameRecord.type = Frame.VIDEO_H264;
					frameRecord.length = dataSize;
					frameRecord.frameRate = (byte) mVideoQuality.VideoFrameRate;
					if (mCameraFrontBack == Camera.CameraInfo.CAMERA_FACING_FRONT
							|| (mCameraFrontBack == Camera.CameraInfo.CAMERA_FACING_BACK &&
                                !DataManager.getInstance().hasBackFacingCamera())) {
						if (mVideoRotation == 1) {
							frameRecord.videoRotation = 3;
						} else if (mVideoRotation == 3) {
							frameRecord.videoRotation = 1;
						} else {
							frameRecord.videoRotation = mVideoRotation;
						}
					} else {
						frameRecord.videoRotation = mVideoRotation;
					}
					System.arraycopy(START_CODE, 0, frameRecord.data,
							B2_Header_Length, START_CODE.length);
					int cur = B2_Header_Length + START_CODE.length;
					int read = 0;
					// The payload is read in chunks of at most 1024 bytes; if recording stops
					// part-way, the loop exits and the partial unit is not used.
					while (cur < dataSize) {
						if (maxReadSize < dataSize - cur) {
							read = mDataInputStream
									.read(frameRecord.data, cur, maxReadSize);
							cur += read;
						} else {
							read = mDataInputStream.read(frameRecord.data, cur,
									dataSize - cur);
							cur += read;
						}
						if (!mIsRecording) {
							cur = dataSize;
							break;
						}
					}
					if (mIsRecording) {
						// For a slice, the top bit of the byte after the NAL header is set only
						// when first_mb_in_slice is 0 (the Exp-Golomb code "1"). So 0x80 marks the
						// first slice of a new picture.
						int lasttwobyte = frameRecord.data[B2_Header_Length
								+ START_CODE.length + 1] & 0x80;
						int type = checkFrameType(frameRecord.data,
								START_CODE.length);
						// Only IDR (0) and other (1) units are handled; SPS and PPS units found in
						// the stream (2) are dropped, since pushIFrame adds the stored copies.
						if (type == 0) { // I frame
							// A new IDR picture begins, so the pending picture is sent, with SPS
							// and PPS if it was itself IDR.
							if (lasttwobyte == 0x80) {
								if (frame != null) {
									if (firstData == true) {
										pushIFrame(START_CODE, SPS, PPS, frame);
									} else {
										mTransfer.push(frame, true);
									}
								}
								frame = new Frame();
								frame = frameRecord;
								firstData = true;
							} else if (frame != null) {
								// A later slice of the same picture: its start code and NAL bytes,
								// without the header area, are appended to the pending frame.
								byte[] temp = new byte[frame.data.length + dataSize
										- B2_Header_Length];
								System.arraycopy(frame.data, 0, temp, 0,
										frame.data.length);
								System.arraycopy(frameRecord.data,
										B2_Header_Length, temp,
										frame.data.length, dataSize
												- B2_Header_Length);
								frame.data = new byte[frame.data.length + dataSize
										- B2_Header_Length];
								System.arraycopy(temp, 0, frame.data, 0,
										temp.length);
								frame.length += dataSize
										- B2_Header_Length;
								firstData = true;
							}
						} else if (type == 1) { // P frame
							// A new non-IDR picture begins; the pending one is sent, and firstData
							// is cleared so this picture is sent without SPS and PPS.
							if (lasttwobyte == 0x80) {
								if (frame != null) {
									if (firstData == true) {
										pushIFrame(START_CODE, SPS, PPS, frame);
										firstData = false;
									} else {
										mTransfer.push(frame, true);
									}
								}
								frame = new Frame();
								frame = frameRecord;
							} else if (frame != null) {
								byte[] temp = new byte[frame.data.length + dataSize
										- B2_Header_Length];
								System.arraycopy(frame.data, 0, temp, 0,
										frame.data.length);
								System.arraycopy(frameRecord.data,
										B2_Header_Length, temp,
										frame.data.length, dataSize
												- B2_Header_Length);
								frame.data = new byte[frame.data.length + dataSize
										- B2_Header_Length];
								System.arraycopy(temp, 0, frame.data, 0,
										temp.length);
								frame.length += dataSize
										- B2_Header_Length;
							}
						}
					}
					// The recording button is unlocked once, after the first NAL unit is handled.
					if (!hasSetMessage) {
						Message msg = new Message();
						msg.what = Unlock_Recording_Button;
						mTimeHandler.sendMessage(msg);
						hasSetMessage = true;
					}
				}
			} catch (Exception e) {
				// After a stop, the flag is already cleared, so the end-of-stream exception raises
				// no error. An exception while still recording reports onError and clears the
				// flag.
				if (mIsRecording) {
					mListener.onError();
					mIsRecording = false;
				}
			}
			try {
				if (mParcelWrite != null) {
					// Closing the write end (if recording did not start) leaves the recorder's
					// copy as the only writer, so the drain below ends once it is released.
					mParcelWrite.close();
					// The drain needs mDataInputStream to exist; it is built only after the
					// recorder is started.
					byte[] buffer = new byte[8192];
					// Empty buffer for mParcelRead to close correctly
					while (mDataInputStream.read(buffer) != -1);
					mParcelRead.close();
					mDataInputStream.close();
				}
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Opens the camera if needed, sets orientation, focus mode and preview size, and fills the
	 * resolution, ISO and FPS tables. It then starts the preview. Any failure goes to onError.
	 */
	private void createCamera() {
		try {
			if (mCamera == null) {
				mCamera = setCameraOpen(mCameraFrontBack);
			}
			// mDegree is also used by calculateTapArea to map taps back to sensor coordinates.
			mCamera.setDisplayOrientation(mDegree);
			Camera.Parameters mParameters = mCamera.getParameters();

			// Continuous video focus is preferred; auto is used only when continuous is absent,
			// and the mode is left unchanged if neither is supported.
			if(mParameters.getSupportedFocusModes().contains(
					Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
			{
				mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			else if(mParameters.getSupportedFocusModes().contains(
					Camera.Parameters.FOCUS_MODE_AUTO))
			{
				mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}

			int maxNumMeteringAreas = mParameters.getMaxNumMeteringAreas();
			if(maxNumMeteringAreas > 0)
			{
				mIsMeteringAreaSupported = true;
			}
			else{
				mIsMeteringAreaSupported = false;
			}
			Camera.Size optimalSize = getOptimalPreviewSize(
					mParameters.getSupportedPreviewSizes(),
					mSurfaceView.getWidth(), mSurfaceView.getHeight());
			if (optimalSize != null) {
				mParameters.setPreviewSize(optimalSize.width, optimalSize.height);
			}

			boolean hasResolution = false;
			String[] values;
			// flatten() gives "key=value;key=value", and lists of values are comma-separated.
			String[] parameterList = mParameters.flatten().split(";");
			int index = -1;
			int i;
			// Slots 0-4 are VGA, 480P, 720P, 1080P and 2160P; -1 means not offered. Each size is
			// marked 1 if its slot is higher than every slot seen so far in list order, and 0
			// otherwise.
			mSupportResolution = new byte[] { -1, -1, -1, -1, -1 };
			for (i = 0; i < parameterList.length; i++) {
				String tempString = parameterList[i];
				tempString = tempString.toLowerCase();
				if (tempString.contains("video-size")
						&& tempString.contains("-values")) {
					int centerIndex = tempString.indexOf("=");
					mResolutionTag = tempString.substring(0, centerIndex);
					mResolutionTag = mResolutionTag.substring(0, mResolutionTag
							.indexOf("-values"));
					tempString = tempString.substring(centerIndex + 1);
					values = tempString.split(",");
					if (values.length > 0) {
						hasResolution = true;
						// Example: "1920x1080,1280x720,640x480" gives slots 3, 2 and 0 the values
						// 1, 0 and 0. "640x480,1280x720" gives slots 0 and 2 both the value 1. A
						// 2160P entry is always marked 1.
						for (int j = 0; j < values.length; j++) {
							if (values[j].contains("3840x2160")
									&& CamcorderProfile
											.hasProfile(CamcorderProfile.QUALITY_2160P)) { // 2160P
								index = 4;
								CamcorderProfile profile = CamcorderProfile
										.get(CamcorderProfile.QUALITY_2160P);
								ResolutionWidthMap[index] = profile.videoFrameWidth;
								ResolutionHeightMap[index] = profile.videoFrameHeight;
								VideoBitRateMap[index] = profile.videoBitRate;
								mSupportResolution[index] = 1;
							} else if (values[j].contains("1920x1080")
									&& CamcorderProfile
											.hasProfile(CamcorderProfile.QUALITY_1080P)) { // 1080P
								CamcorderProfile profile = CamcorderProfile
										.get(CamcorderProfile.QUALITY_1080P);
								ResolutionWidthMap[3] = profile.videoFrameWidth;
								ResolutionHeightMap[3] = profile.videoFrameHeight;
								VideoBitRateMap[3] = profile.videoBitRate;
								if (index < 3) {
									index = 3;
									mSupportResolution[index] = 1;
								} else {
									mSupportResolution[3] = 0;
								}
							} else if (values[j].contains("1280x720")
									&& CamcorderProfile
											.hasProfile(CamcorderProfile.QUALITY_720P)) { // 720P
								CamcorderProfile profile = CamcorderProfile
										.get(CamcorderProfile.QUALITY_720P);
								ResolutionWidthMap[2] = profile.videoFrameWidth;
								ResolutionHeightMap[2] = profile.videoFrameHeight;
								VideoBitRateMap[2] = profile.videoBitRate;
								if (index < 2) {
									index = 2;
									mSupportResolution[index] = 1;
								} else {
									mSupportResolution[2] = 0;
								}
							} else if (values[j].contains("720x480")
									&& CamcorderProfile
											.hasProfile(CamcorderProfile.QUALITY_480P)) { // 480P
								CamcorderProfile profile = CamcorderProfile
										.get(CamcorderProfile.QUALITY_480P);
								ResolutionWidthMap[1] = 720;
								ResolutionHeightMap[1] = 480;
								VideoBitRateMap[1] = profile.videoBitRate;
								if (index < 1) {
									index = 1;
									mSupportResolution[index] = 1;
								} else {
									mSupportResolution[1] = 0;
								}
							} else if (values[j].contains("640x480")
									&& CamcorderProfile
											.hasProfile(CamcorderProfile.QUALITY_480P)) { // VGA
								CamcorderProfile profile = CamcorderProfile
										.get(CamcorderProfile.QUALITY_480P);
								ResolutionWidthMap[0] = 640;
								ResolutionHeightMap[0] = 480;
								VideoBitRateMap[0] = profile.videoBitRate;
								if (index < 0) {
									index = 0;
									mSupportResolution[index] = 1;
								} else {
									mSupportResolution[0] = 0;
								}
							} else if (values[j].contains("1280x720")) { // 720P
								ResolutionWidthMap[2] = 1280;
								ResolutionHeightMap[2] = 720;
								VideoBitRateMap[2] = 8000000;
								if (index < 2) {
									index = 2;
									mSupportResolution[index] = 1;
								} else {
									mSupportResolution[2] = 0;
								}
							} else if (values[j].contains("720x480")) { // 480P
								ResolutionWidthMap[1] = 720;
								ResolutionHeightMap[1] = 480;
								VideoBitRateMap[1] = 5000000;
								if (index < 1) {
									index = 1;
									mSupportResolution[index] = 1;
								} else {
									mSupportResolution[1] = 0;
								}
							} else if (values[j].contains("640x480")) { // VGA
								ResolutionWidthMap[0] = 640;
								ResolutionHeightMap[0] = 480;
								VideoBitRateMap[0] = 5000000;
								if (index < 0) {
									index = 0;
									mSupportResolution[index] = 1;
								} else {
									mSupportResolution[0] = 0;
								}
							}
						}
					}
					break;
				}
			}
			// With no video-size list, the tables come from CamcorderProfile alone: the highest of
			// 1080P, 720P and 480P is marked 1, and lower ones present are marked 0.
			if (!hasResolution) {
				if (CamcorderProfile
						.hasProfile(CamcorderProfile.QUALITY_1080P)) { // 1080P
					CamcorderProfile profile = CamcorderProfile
							.get(CamcorderProfile.QUALITY_1080P);
					ResolutionWidthMap[3] = profile.videoFrameWidth;
					ResolutionHeightMap[3] = profile.videoFrameHeight;
					VideoBitRateMap[3] = profile.videoBitRate;
					index = 3;
					mSupportResolution[index] = 1;
				}
				if (CamcorderProfile
						.hasProfile(CamcorderProfile.QUALITY_720P)) { // 720P
					CamcorderProfile profile = CamcorderProfile
							.get(CamcorderProfile.QUALITY_720P);
					ResolutionWidthMap[2] = profile.videoFrameWidth;
					ResolutionHeightMap[2] = profile.videoFrameHeight;
					VideoBitRateMap[2] = profile.videoBitRate;
					if (index < 2) {
						index = 2;
						mSupportResolution[index] = 1;
					} else {
						mSupportResolution[2] = 0;
					}
				}
				if (CamcorderProfile
						.hasProfile(CamcorderProfile.QUALITY_480P)) { // 480P
					CamcorderProfile profile = CamcorderProfile
							.get(CamcorderProfile.QUALITY_480P);
					ResolutionWidthMap[1] = profile.videoFrameWidth;
					ResolutionHeightMap[1] = profile.videoFrameHeight;
					VideoBitRateMap[1] = profile.videoBitRate;
					if (index < 1) {
						index = 1;
						mSupportResolution[index] = 1;
					} else {
						mSupportResolution[1] = 0;
					}
				}
			}
			// The ISO table is built only once per instance. Slot 0 is auto, marked 1 from the
			// start, and slots 1-5 are ISO 100-1600, marked 0 when found.
			if (mSupportISO == null) {
				mSupportISO = new byte[] { 1, -1, -1, -1, -1, -1 };
				for (i = 0; i < parameterList.length; i++) {
					String tempString = parameterList[i];
					tempString = tempString.toLowerCase();
					if ((tempString.contains("iso"))
							&& tempString.contains("-values")) {
						int centerIndex = tempString.indexOf("=");
						mISOTag = tempString.substring(0, centerIndex);
						mISOTag = mISOTag.substring(0, mISOTag
								.indexOf("-values"));
						tempString = tempString.substring(centerIndex + 1);
						values = tempString.split(",");
						if (values.length > 0) {
							for (int j = 0; j < values.length; j++) {
								if (values[j].contains("auto")) {
									ISOMap[0] = values[j];
									mSupportISO[0] = 1;
								} else if (values[j].replaceAll("[^0-9]", "").equals("100")) {
									ISOMap[1] = values[j];
									mSupportISO[1] = 0;
								} else if (values[j].replaceAll("[^0-9]", "").equals("200")) {
									ISOMap[2] = values[j];
									mSupportISO[2] = 0;
								} else if (values[j].replaceAll("[^0-9]", "").equals("400")) {
									ISOMap[3] = values[j];
									mSupportISO[3] = 0;
								} else if (values[j].replaceAll("[^0-9]", "").equals("800")) {
									ISOMap[4] = values[j];
									mSupportISO[4] = 0;
								} else if (values[j].replaceAll("[^0-9]", "").equals("1600")) {
									ISOMap[5] = values[j];
									mSupportISO[5] = 0;
								}
							}
						}
						break;
					}
				}
			}
			if (mSupportFPS == null) {
				mSupportFPS = new byte[] { -1, -1, -1, 1, 0 };
			}
			// Parameters are applied before the preview surface is attached and started.
			mCamera.setParameters(mParameters);
			mCamera.setPreviewDisplay(mSurfaceView.getHolder());
			mCamera.startPreview();
		} catch (Exception e) {
			mListener.onError();
		}
	}
	/**
	 * The facing constant is passed to Camera.open as the camera id. If opening the front one
	 * throws, the back one is opened instead; for any other facing, an exception goes up to the
	 * caller.
	 */
	private Camera setCameraOpen(int CameraFacing) {
		Camera camera;
		if (CameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			try {
				camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
			} catch (Exception e) {
				camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
			}
		} else {
			camera = Camera.open(CameraFacing);
		}
		return camera;
	}
	// Picks the largest size that fits the view in either orientation
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		Camera.Size optimalSize = null;
		for (Camera.Size size : sizes) {
			// A size fits if it fits the view either as it is or turned 90°. Example: in a
			// 1080x1920 view, 1920x1080 fits turned. If no size fits, null is returned and the
			// preview size is left as it is.
			if (size.width <= w && size.height <= h || size.height <= w
					&& size.width <= h) {
				if (optimalSize != null
						&& (size.width * size.height) <= (optimalSize.width * optimalSize.height)) {
					continue;
				}
				optimalSize = size;
			}
		}
		return optimalSize;
	}
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
	@Override
	public void setFPS(int index) {
		// index must be a valid slot of FPSMap; the frame rate takes effect at the next recording,
		// and it is part of the config cache key.
		mVideoQuality.VideoFrameRate = this.FPSMap[index];
	}
	@Override
	public void setISO(int index) {
		mVideoQuality.ISO = this.ISOMap[index];
		// The value is applied at once only if createCamera found an ISO key; failures are
		// ignored.
		try {
			if (mISOTag != null) {
				Camera.Parameters parameter = mCamera.getParameters();
				parameter.set(mISOTag, mVideoQuality.ISO);
				mCamera.setParameters(parameter);
			}
		} catch (Exception e) {
		}
	}
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// At the maximum duration, recording restarts unless less than 10% of internal memory is
		// free, in which case onSizeNotEnough is reported instead.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			stopRecording();
			InternalSDCardTool iss = new InternalSDCardTool();
			double rate = iss.getAvailableInternalMemoryRate();
			if (rate < 0.1) {
				mListener.onSizeNotEnough();
			} else {
				startRecording();
			}
		}
	}
	@Override
	public void onScanCompleted(String path, Uri uri) {
		// Tags the scanned media entry with "MobileClient" in the content provider.
		ContentValues values = new ContentValues();
		values.put("tags", "MobileClient");
		mContext.getContentResolver().update(uri, values, null, null);
	}
	@Override
	public void onMediaScannerConnected() {
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Taps are ignored for 2 s after recording starts or stops. Setting mLastFocusTime to
			// 0 here means later taps are not throttled.
			if (mCamera != null && ((mLastFocusTime == 0) ||
			        ((System.currentTimeMillis() -mLastFocusTime) > 2000))) {
				mTimeHandler.removeMessages(Remove_Focus_View);
				mCamera.cancelAutoFocus();
				mLastFocusTime = 0;
				float x = event.getX();
				float y = event.getY();

				int halfareasize = mFocusAreaSize / 2;
				
				// focusrect is in view pixels and is only drawn by mDrawingFocusView; the camera
				// receives the -1000..1000 areas below.
				Rect focusrect = new Rect(
				          (int)(x - halfareasize),
				          (int)(y - halfareasize),
				          (int)(x + halfareasize),
				          (int)(y + halfareasize)
				);
				Rect focusArea = calculateTapArea(event.getX(), event.getY(), 1f);
				Rect meteringArea = calculateTapArea(event.getX(), event.getY(), 1.5f);

				Camera.Parameters parameters = mCamera.getParameters();
				// Focus and metering areas are set only when the camera supports focus areas, but
				// the focus square is drawn either way.
				if (parameters != null && parameters.getMaxNumFocusAreas() > 0) {
					if(parameters.getSupportedFocusModes().contains(
							Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
					{
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					}
					else if(parameters.getSupportedFocusModes().contains(
							Camera.Parameters.FOCUS_MODE_AUTO))
					{
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					}

					List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
					focusAreas.add(new Camera.Area(focusArea, 1000));
					parameters.setFocusAreas(focusAreas);

					if (mIsMeteringAreaSupported) {
						List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
						meteringAreas.add(new Camera.Area(meteringArea, 1000));
						parameters.setMeteringAreas(meteringAreas);
					}

					mCamera.setParameters(parameters);
					try {
						mCamera.autoFocus(this);
					} catch (Exception e) {
					}
				}

				mDrawingFocusView.setHaveTouch(true, focusrect);
		    	mDrawingFocusView.invalidate();
		    	
		    	Message message = new Message();
				message.what = Remove_Focus_View;
				// The drawn focus square is removed after 1 s; any removal still pending is
				// cancelled above when a new tap is handled.
				mTimeHandler.sendMessageDelayed(message, 1000);
			}
		}

		// Returning false leaves the touch event free for other handlers.
		return false;
	}

	/**
	 * Convert touch position x:y to {@link Camera.Area} position -1000:-1000 to 1000:1000.
	 */
	private Rect calculateTapArea(float x, float y, float coefficient) {
		// Example: a 200 focus size with coefficient 1.5 gives a 300-wide area, with half-size
		// 150.
		int areaSize = Float.valueOf(mFocusAreaSize * coefficient).intValue();
		// The tap is mapped from view pixels to -1000..1000; in a 1000-pixel-wide view, x=750
		// gives 500.
		int viewX = (int)(x / (float)mSurfaceView.getWidth() * 2000f - 1000f);
		int viewY = (int)(y / (float)mSurfaceView.getHeight() * 2000f - 1000f);
		// The display rotation is undone so the point is in sensor coordinates.
		int centerX = mDegree == 90 ? viewY : mDegree == 180 ? -viewX : mDegree == 270 ? -viewY : viewX;
		int centerY = mDegree == 90 ? -viewX : mDegree == 180 ? -viewY : mDegree == 270 ? viewX : viewY;

		int halfareasize = areaSize / 2;

		int left = clamp(centerX - halfareasize, -1000, 1000);
		// Right and bottom come from the clamped left and top, so near an edge the area shrinks:
		// centre 950 with size 200 gives left 850 and right 1000.
		int right = clamp(left + areaSize, -1000, 1000);
		int top = clamp(centerY - halfareasize, -1000, 1000);
		int bottom = clamp(top + areaSize, -1000, 1000);

		return new Rect(left, top, right, bottom);
    }

    private int clamp(int x, int min, int max){
    	int returnValue;

		if (x > max) {
			returnValue = max;
		}
		else if (x < min) {
			returnValue = min;
		}
		else {
			returnValue = x;
		}

		return returnValue;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// After a tap's focus run, the preferred focus mode is restored. Focus and metering areas
		// are cleared with null, which lets the camera choose its own areas again.
		Camera.Parameters parameters = mCamera.getParameters();
		if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
    		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    	}else if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)){
    		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    	}

		parameters.setFocusAreas(null);
		if (mIsMeteringAreaSupported) {
			parameters.setMeteringAreas(null);
		}

		mCamera.setParameters(parameters);
	}
}
