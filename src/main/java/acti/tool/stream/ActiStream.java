/*
 * Declares the Java side of a native streaming and codec library. The init methods open a preview,
 * push-video or audio-talk session and return a ByteBuffer handle. Most other methods take that
 * handle as their instance argument, covering connecting, streaming, reading frames, decoding
 * audio and video, and releasing the codec or session. The int and byte constants name status,
 * frame-type and protocol values exchanged with the native code.
 */
package acti.tool.stream;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Every native method here is an instance method, so callers need an ActiStream object even though
 * each session call also takes its own handle.
 */
public	class	ActiStream
{
	/**
	 * These constants are named to pair with the int result of initCodec.
	 */
	public static final int	INIT_CODEC_SUUCESS				= 0;
	public static final int	INIT_CODEC_FAILED				= 1;
	public static final int	INIT_CODEC_ERROR_NO_CONTENT		= 2;
	public native int		initCodec(ByteBuffer instance);
	public native byte		getVideoRotation(ByteBuffer instance);
	public native boolean	connect(ByteBuffer instance);
	public native void		disconnect(ByteBuffer instance);
	public native void		codecRelease(ByteBuffer instance);
	public native void		audioCodecRelease(ByteBuffer instance);
	public native byte		getStreamId(ByteBuffer instance);
	public native void		exit(ByteBuffer instance);
	public native int		decode(Bitmap bitmap, boolean resetBitmap, ByteBuffer instance);
	/**
	 * These frame-type and status values are declared just ahead of getNextFrame, which returns an
	 * int. The numbering skips from 6 to 10, so the values must stay equal to those on the native
	 * side rather than being renumbered.
	 */
	public static final int	FRAME_SUCCESS	= 0;
	public static final int	FRAME_FAIL		= -1;
	public static final int	DI_CHANGE		= 1;
	public static final int	MOTION_CHANGE	= 2;
	public static final int	VIDEO_FRAME		= 3;
	public static final int	AUDIO_FRAME		= 4;
	public static final int	SOUND_DETECTED	= 5;
	public static final int	IVS_CHANGE		= 6;
	public static final int	TIME_FRAME		= 10;
	public native int		getNextFrame(ByteBuffer instance);
	public native int		getStatusCode(ByteBuffer instance);
	public native int		getWidth(ByteBuffer instance);
	public native int		getHeight(ByteBuffer instance);
	/**
	 * These getters return nothing and take caller-allocated byte arrays as parameters, so the
	 * caller sizes and owns the arrays that receive the values.
	 */
	public native void		getPIR(byte[] PirValue, ByteBuffer instance);
	public native void		getAllMD(byte[] allMD, ByteBuffer instance);
	public native void		getAllDI(byte[] allDI, ByteBuffer instance);
	public native void		getSoundDetected(byte[] allSD, ByteBuffer instance);
	public native void		getIVSData(byte[] newIVSData,byte[] isIVSEnable, ByteBuffer instance);
	/**
	 * A frame time is read in two calls, one giving seconds and one giving microseconds.
	 */
	public native long		getFrameTimeSec(ByteBuffer instance);
	public native long		getFrameTimeUSec(ByteBuffer instance);
	public native void		setEnableDecode(boolean enable, ByteBuffer instance);
	public native int		decodeAudio(byte[] audioBuffer, ByteBuffer instance, boolean isPlayback);
	public native void		resetQueue(ByteBuffer instance);
	public native void		setUniViewCamera(ByteBuffer instance,boolean uniView);
	
	/**
	 * These status codes are named after failures of frame reading, decoding, bitmaps, resolution
	 * and codec use; NO_DISPLAY is the highest value, 9.
	 */
	public static final int	SUCCESS					= 0;
	public static final int	ERROR_NO_FRAME			= 1;
	public static final int	ERROR_FRAME_TYPE		= 2;
	public static final int	ERROR_DECODE			= 3;
	public static final int	ERROR_BITMAP			= 4;
	public static final int	ERROR_RESOLUTION		= 5;
	public static final int	ERROR_FRAME				= 6;
	public static final int	ERROR_CODEC_USEAGE		= 7;
	public static final int	ERROR_NO_CONTENT	 	= 8;
	public static final int	NO_DISPLAY				= 9;
	/**
	 * These byte values have the same type as the protocol parameter of initRTSPPreview and name
	 * the transport choices, each RTSP variant being described by its trailing comment.
	 */
	public static final byte	HTTP 			= 0;
	public static final byte	TCP 			= 1;
	public static final byte	RTPUDP 			= 2; //RTSP/UDP
	public static final byte	RTPTCP 			= 3; //RTSP/TCP, Common RTSP/TCP
	public static final byte	ZNRRTPTCP 		= 4; //RTSP/TCP
	

	/*native API*/
	public native ByteBuffer		initHttpPreview(String account, String password, String ip, String path, long httpPort, short connectTimeOut, boolean isPlayback);
	public native ByteBuffer		initTCP20Preview(String account, String password, String ip, int channel, long httpPort, long streamingPort, long controlPort, short connectTimeOut, byte streamId);
	public native ByteBuffer 		initRTSPPreview(String account, String password, String ip, long rtspPort, long controlPort, byte streamId, short connectTimeOut, String playRate, byte protocol);
	public native ByteBuffer		initRTMPPreview(short connectTimeOut);
	/**
	 * decodePassword is the only string utility here, and it takes no session handle.
	 */
	public native String			decodePassword(String password);
	public native void				setRTSPPlayrate(ByteBuffer instance, String rate);
	public native void				setRTSPPlayFileName(ByteBuffer instance, String fileName);
	public native void				setRTMPParameter(ByteBuffer instance, String streamUrl, long startTimeSec, long startTimeMSec, long relativeTime);
	public native boolean		removeDumpData(ByteBuffer instance);
	public native boolean		dumpData(ByteBuffer instance, String fileName);
	public native boolean		startStreaming(ByteBuffer instance);
	public native void		stopStreaming(ByteBuffer instance);
	public native ByteBuffer 	initPushVideoTransfer(String account, String password, String ip, String path, long httpPort, short connectTimeOut);
	public native boolean 		sendPushVideoData(ByteBuffer instance, int frameType, byte []sendData, long dataLength, byte frameRate, byte videoRotation, boolean isSpecialFrame);
	public native ByteBuffer 	initAudioTalkTransfer(String account, String password, String ip, String path, long httpPort, short connectTimeOut);
	public native ByteBuffer 	initCameraAudioTalkTransfer(String account, String password, String ip, long controlPort, short connectTimeOut);
	public native boolean 		sendAudioTalkData(ByteBuffer instance, byte []sendData, long dataLength);
	public native boolean 		sendData(ByteBuffer instance, int dataSize, byte []sendData, long timeStamp);
	
	
	static {
		// The libraries load once, in this order, when the class is initialized, which happens
		// before any native method here can be called. System.loadLibrary throws
		// UnsatisfiedLinkError if a library cannot be found, and that makes class initialization
		// fail.
		System.loadLibrary("AADP");
		System.loadLibrary("RAADP");
		System.loadLibrary("ffmpeg");
		System.loadLibrary("ActiCodec");
		System.loadLibrary("ActiAudio");
		System.loadLibrary("ActiStream");
		System.loadLibrary("RActiStream");
		System.loadLibrary("Stream");
	}

}
