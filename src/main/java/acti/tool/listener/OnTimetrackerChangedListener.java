/*
 * Callbacks that report the current UTC time and changes in playback status.
 */
package acti.tool.listener;

public interface OnTimetrackerChangedListener {
	void OnCurrentTimeChanged(long utc);
	void onPlaybackStatusChanged(boolean isPlayback);	
}
