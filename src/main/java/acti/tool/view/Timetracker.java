/*
 * Builds a layout with a TimeContainer between left and right arrow images and forwards almost
 * every call to that container. Both arrows move the container to the "blueLineTime" extra of the
 * hosting Activity's intent. setParameter also hands the arrow views to the container. start shows
 * the layout, starts the container and enables it; stop disables it, stops it and hides both
 * arrows.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.ProductInfo;
import acti.tool.listener.OnTimeChangedListener;
import acti.tool.listener.OnTimetrackerChangedListener;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendeza.connection.IPlayback;

public class Timetracker extends RelativeLayout implements View.OnClickListener{
	private ImageView leftArrow;
	private ImageView rightArrow;
	private View contentView;
	private TimeContainer timeContainer;
	private Context context;

	public Timetracker(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflated without a parent, so the XML root's layout attributes are not applied. addView
		// then gives it default parameters.
		contentView = LayoutInflater.from(context).inflate(R.layout.timetracker, null);
		leftArrow = (ImageView) contentView.findViewById(R.id.left);
		rightArrow = (ImageView) contentView.findViewById(R.id.right);
		timeContainer = (TimeContainer) contentView.findViewById(R.id.timeContainer);

		leftArrow.setOnClickListener(this);
		rightArrow.setOnClickListener(this);
		addView(contentView);
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Both arrows do the same thing: jump to the marker time, passed on as the tap-triggered
		// time. When the extra is missing, 0 is passed on as is.
		long blueLineTime = ((Activity) this.context).getIntent().getLongExtra("blueLineTime", 0);
		if (id == R.id.left) {
			timeContainer.setCurrentTime(blueLineTime,true);
		} else if (id == R.id.right) {
			timeContainer.setCurrentTime(blueLineTime,true);
		}
	}
	
	public void setOnTimetrackerChangedListener(OnTimetrackerChangedListener timetrackerChangedListenter) {
		timeContainer.setOnTimetrackerChangedListener(timetrackerChangedListenter);
	}

	public void setParameter(String account, String password, String ip, String port, String deviceId,
			Element element, String channel, ProductInfo.ServerType serverType, DisplayMode displayMode) {
		timeContainer.setParameter(account, password, ip, port, deviceId, element, channel, serverType,
				displayMode, leftArrow, rightArrow);
	}

	public void setScreenTime(long time) {
		timeContainer.setScreenTime(time);
	}
	
	public long getCurrentTime() {
		return timeContainer.getCurrentTime();
	}
	
	public void pause(boolean isSetFlag) {
		timeContainer.pause(isSetFlag);
	}
	
	public void play(boolean isSetFlag) {
		timeContainer.play(isSetFlag);
	}

	/**
	 * The container is started before input is enabled, so no touch arrives before start has run.
	 */
	public void start(long screenTime, String streamId) {
		setVisibility(View.VISIBLE);
		timeContainer.start(screenTime, streamId);
		setEnable(true);
	}
	
	public void setPlaybackStream(IPlayback playback) {
		timeContainer.setPlaybackStream(playback);
	}

	/**
	 * Input is disabled first so no touch reaches the container while it stops.
	 */
	public void stop() {
		setEnable(false);
		timeContainer.stop();
		leftArrow.setVisibility(View.GONE);
		rightArrow.setVisibility(View.GONE);
	}
	
	private void setEnable(boolean enable) {
		timeContainer.setEnabled(enable);
	}

	/**
	 * The container itself is the listener returned.
	 */
	public OnTimeChangedListener getTimeChangedListener() {
		return timeContainer;
	}

	public void clearStreamQueue() {
		timeContainer.clearStreamQueue();
	}

	public long getCurrentFrameTime() {
		return timeContainer.getCurrentFrameTime();
	}
	
	/**
	 * Update the current time of the time container
	 * @param screenTime
	 * @param onSingleTap
	 *       whether the change was triggered by a tap
	 */
	public void setCurrentTime(long screenTime,boolean onSingleTap){
		timeContainer.setCurrentTime(screenTime,onSingleTap);
	}

	public void isFinished(Object screenTime) {
		 // The argument must be a String holding a decimal millisecond value; anything else
		 // throws. A value of 0, or any value while the user is scrolling, is ignored so a drag in
		 // progress is not overridden.
		 long startTime = Long.valueOf((String) screenTime);
		 if (startTime != 0 && !timeContainer.isScrolling()) {
			 timeContainer.setNearTime(startTime);
		 }
	}

	public void setEnableFilter(boolean[] isEnableFilter) {
		timeContainer.setEnableFilter(isEnableFilter);
	}

	public boolean isScrolling() {
		return timeContainer.isScrolling();
	}

	public void setNearTime(long time) {
		timeContainer.setNearTime(time);
	}
	
}
