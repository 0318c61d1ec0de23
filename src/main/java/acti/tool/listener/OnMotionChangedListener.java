/*
 * Callbacks that receive raw bytes for motion changes and for PIR changes.
 */
package acti.tool.listener;

public interface OnMotionChangedListener {
	void onMotionChanged(byte[] motionData);
	void onPIRChanged(byte[] pirData);
}
