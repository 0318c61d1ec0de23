/*
 * Callbacks that report a frame UTC time with its direction, or a greater frame time.
 */
package acti.tool.listener;

public interface OnTimeChangedListener {
	void onFrameTimeChanged(long utc, boolean forward);
	void onFrameTimeGreater();
	
}
