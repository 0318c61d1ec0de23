/*
 * Abstract base for the object that drives one video panel. It is an Android Handler that also
 * implements stream, playback and event listener interfaces with empty defaults, so subclasses
 * override only what they need. The constructor finds the progress frame, lock view and playback
 * status icon in the given sub layout. Subclasses implement the live lifecycle (initView,
 * startShow or resumeShow, pause, stop), the playback lifecycle, snapshot and reDraw. The stream
 * field is filled by subclasses and read by getStream and setMute.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.NetworkDIOEvent;
import acti.tool.listener.AccessListener;
import acti.tool.listener.CarParkListener;
import acti.tool.listener.NetworkDIOEventListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDIChangedListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnIVSChangedListener;
import acti.tool.listener.OnMotionChangedListener;
import acti.tool.listener.OnSoundDetectedListener;
import acti.tool.listener.OnTimetrackerChangedListener;
import acti.tool.listener.POSListener;
import acti.tool.view.PlaybackTool;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendeza.connection.Stream;

import java.util.ArrayList;

public abstract class Monitor extends Handler implements OnTimetrackerChangedListener, OnDataReceivedListener,
		OnMotionChangedListener, View.OnClickListener, NetworkDIOEventListener, CarParkListener, OnDIChangedListener,
		POSListener, AccessListener, OnIVSChangedListener, OnSoundDetectedListener {

	/**
	 * Null until a subclass opens a stream, so getStream can return null; setMute checks for this.
	 */
	protected Stream stream;
	protected View subLayout;
	protected OnConnectStatusChangeListener ConnectStatusChangeListener;
	protected long frameTime;
	protected boolean isPlayback;
	protected RelativeLayout progressBarFrame, lockView;
	protected Context context;
	protected ImageView playbackStatus;
	protected PlaybackTool playbackTool;

	/**
	 * The implicit Handler() super call binds to the constructing thread's Looper and throws if
	 * that thread has none. Create monitors on a Looper thread such as the main thread.
	 */
	public Monitor(View subLayout) {
		this.subLayout = subLayout;
		this.context = subLayout.getContext();
		progressBarFrame = (RelativeLayout) subLayout.findViewById(R.id.progress_bar_frame);
		lockView = (RelativeLayout) subLayout.findViewById(R.id.camera_lock);
		playbackStatus = (ImageView) subLayout.findViewById(R.id.playback_status);
	}

	public void setConnectStatusChangeListener(OnConnectStatusChangeListener onEventListener) {
		this.ConnectStatusChangeListener = onEventListener;
	}

	public void setPlaybackTool(PlaybackTool playbackTool) {
		this.playbackTool = playbackTool;
	}

	public abstract void initView(Element element, PTZHandler ptzHandler, boolean isImageRatio);

	public abstract void startShow(String connectionType);

	public abstract void resumeShow(String connectionType, Stream cstream);

	public abstract void pause();

	public abstract void stop();

	/**
	 * playbackSource selects origin or cloud footage, as defined by
	 * DetailViewContent.PlaybackSource.
	 */
	public abstract void startPlayback(long startTime, String connectionType , DetailViewContent.PlaybackSource playbackSource);

	public abstract void pausePlayback();

	public abstract void resumePlayback(long startTime, Stream stream, String connectionType);

	public abstract void stopPlayback();

	public abstract void snapshot();

	public Stream getStream() {
		return stream;
	}

	/**
	 * This and the other empty overrides drop their events unless a subclass overrides them.
	 */
	@Override
	public void onBitmapReceived(Bitmap bitmap, boolean arg1, byte arg2) {

	}

	/**
	 * Empty, so messages posted to this Handler are discarded unless a subclass handles them.
	 */
	@Override
	public void handleMessage(Message msg) {

	}

	/**
	 * Does nothing when no stream is open.
	 */
	public void setMute(boolean mute) {
		if (stream != null) stream.setMute(mute);
	}

	@Override
	public void OnCurrentTimeChanged(long device_time) {

	}

	@Override
	public void onPlaybackStatusChanged(boolean status) {

	}

	@Override
	public void onImageDataReceived(byte[] motion, String connectionType) {

	}
	
	@Override
	public void onMotionChanged(byte[] motion) {

	}
	
	@Override
	public void onPIRChanged(byte[] motion) {

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onNetworkDIOEventReceived(ArrayList<NetworkDIOEvent> array) {
	}

	@Override
	public void onCarParkEventReceived(ArrayList<Event> array) {

	}

	public abstract void reDraw();

	@Override
	public void onDIChanged(byte[] digitalInput) {

	}

	@Override
	public void onPOSEventReceived(ArrayList<Event> array) {

	}

	@Override
	public void onAccessListenerEventReceived(ArrayList<Event> array) {

	}

	@Override
	public void onIVSChanged(byte[] IVSone, int type) {

	}

	@Override
	public void onSoundDetectedChanged(byte[] isSounding) {

	}

	/**
	 * All three onBitmapReceived overloads are empty here; a subclass must override the one its
	 * stream calls.
	 */
	@Override
	public void onBitmapReceived(Bitmap bitmap, byte streamType, byte permission) {

	}

	@Override
	public void onBitmapReceived(Bitmap bitmap) {

	}
}
