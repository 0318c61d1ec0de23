/*
 * Abstract base fragment for a view that shows a camera stream live or in playback. The view
 * constructor takes the progress bar, lock overlay and playback-status icon from a given layout,
 * and setters store the listeners and playback tool for subclasses to use. Subclasses implement
 * the show, snapshot, stop and playback lifecycle. Each event-listener callback is an empty
 * default, so a subclass overrides only the events it displays, and muting goes to whatever stream
 * the subclass has set.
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
import acti.tool.listener.OnHttpGetListener;
import acti.tool.listener.OnIVSChangedListener;
import acti.tool.listener.OnMotionChangedListener;
import acti.tool.listener.OnSoundDetectedListener;
import acti.tool.listener.OnTimetrackerChangedListener;
import acti.tool.listener.POSListener;
import acti.tool.listener.PlaybackUILockListener;
import acti.tool.view.PlaybackTool;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendeza.connection.Stream;

import java.util.ArrayList;

/**
 * Implements every callback below as a no-op, so a concrete monitor reacts only to the events it
 * overrides.
 */
public abstract class MonitorFragment extends Fragment implements OnTimetrackerChangedListener,
		OnDataReceivedListener, OnMotionChangedListener,
		View.OnClickListener,NetworkDIOEventListener, CarParkListener,OnDIChangedListener,POSListener,AccessListener,OnIVSChangedListener,OnSoundDetectedListener {

	/**
	 * Taken from subLayout in the view constructor, so it stays null when the no-argument
	 * constructor is used.
	 */
	protected Context context;
	protected View subLayout;
	protected RelativeLayout progressBarFrame;
	protected RelativeLayout lockView;
	protected ImageView playbackStatus;

	/**
	 * Set by subclasses when showing or resuming; null until then, which getStream and setMute
	 * both allow for.
	 */
	protected Stream stream;
	protected OnConnectStatusChangeListener ConnectStatusChangeListener;
	protected OnHttpGetListener OnHttpGetListener;
	protected PlaybackUILockListener PlaybackUILockListener;
	protected PlaybackTool playbackTool;

	/**
	 * Chooses live or playback mode; subclasses read it to size and place their overlays.
	 */
	protected boolean isPlayback;
	/**
	 * Leaves every view field null; only the View constructor resolves them.
	 */
	protected MonitorFragment() {
	}

	public abstract void initView(Element c,
			PTZHandler PTZControlHandler, boolean is_HD_Resolution);

	public abstract void snapshot();

	public abstract void startShow(String caprue_id);

	/**
	 * Takes an already-open stream so a subclass can keep using it instead of opening a new one.
	 */
	public abstract void resumeShow(String capture_id, Stream stream);

	/**
	 * stop process capture && playback if exist
	 */
	public abstract void stop();

	public abstract void pause();

	public abstract void reDraw();

	/**
	 * subLayout must contain the progress_bar_frame, camera_lock and playback_status views; a
	 * missing id makes the matching field null.
	 */
	public MonitorFragment(View subLayout) {
		this.subLayout = subLayout;
		this.context = subLayout.getContext();
		progressBarFrame = (RelativeLayout) subLayout.findViewById(R.id.progress_bar_frame);
		lockView = (RelativeLayout) subLayout.findViewById(R.id.camera_lock);
		playbackStatus = (ImageView) subLayout.findViewById(R.id.playback_status);
	}
	public void setConnectStatusChangeListener(OnConnectStatusChangeListener listener) {
		this.ConnectStatusChangeListener = listener;
	}
	public void setOnHttpGetListener(OnHttpGetListener listener) {
		this.OnHttpGetListener = listener;
	}
	public void setPlaybackUILockListener(PlaybackUILockListener listener) {
		this.PlaybackUILockListener = listener;
	}
	public void setPlaybackTool(PlaybackTool playbackTool) {
		this.playbackTool = playbackTool;
	}
	/**
	 * @return a Stream object if exist, otherwise null
	 */
	public Stream getStream() {
		return stream;
	}

	// ------------ Playback API ---------------
	public abstract void startPlayback(long start_time, String epoch_id, DetailViewContent.PlaybackSource videoSource);

	public abstract void pausePlayback();

	/**
	 * frame_ms is the frame time to continue from, and stream is the connection to reuse.
	 */
	public abstract void resumePlayback(long frame_ms, Stream stream,String epoch_id);

	public abstract void stopPlayback();

	/**
	 * switch mute or unmute
	 * 
	 * @param mute
	 *            true - mute, false - unmute
	 */
	public void setMute(boolean mute) {
		// With no stream yet, the call does nothing and the mute choice is not kept for later.
		if(stream!=null)
			stream.setMute(mute );
	}

	/**
	 * Last frame time kept for subclasses; not updated here, since OnCurrentTimeChanged is empty.
	 */
	protected long frameTime;

	@Override
	public void OnCurrentTimeChanged(long frame_ms) {
	}

	@Override
	public void onIVSChanged(byte[] trigger_sources, int channels) {
		
	}
	@Override
	public void onImageDataReceived(byte[] imageData, String file_type) {

	}

	@Override
	public void onBitmapReceived(Bitmap videoFrame) {

	}
	@Override
	public void onBitmapReceived(Bitmap videoFrame,boolean metaOK,byte channelID) {

	}
	@Override
	public void onBitmapReceived(Bitmap videoFrame,byte streamType,byte source_channel) {

	}
	/**
	 * Not an override; a plain hook that subclasses may call from their own handlers.
	 */
	public void handleMessage(Message msg) {

	}
	@Override
	public void onDIChanged(byte[] bis) {
	}
	@Override
	public void onPlaybackStatusChanged(boolean catchFrameOK) {

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onPIRChanged(byte[] pir_info) {

	}

	@Override
	public void onMotionChanged(byte[] trigger_sources) {

	}

	@Override
	public void onSoundDetectedChanged(byte[] sound_info) {

	}

	@Override
	public void onNetworkDIOEventReceived(ArrayList<NetworkDIOEvent> NetworkDIOEventlist) {

	}

	@Override
	public void onCarParkEventReceived(ArrayList<Event> list) {

	}

	@Override
	public void onPOSEventReceived(ArrayList<Event> posEventList) {

	}

	@Override
	public void onAccessListenerEventReceived(ArrayList<Event> list) {

	}

}
