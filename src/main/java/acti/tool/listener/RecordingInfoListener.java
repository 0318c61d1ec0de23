/*
 * Callbacks for recording lock and unlock, time changes, insufficient size and errors.
 */
package acti.tool.listener;

public interface RecordingInfoListener {
	public void onRecordingLock();
	public void onRecordingUnlock();
	public void onRecordingTimeChange(String time);
	public void onSizeNotEnough();
	public void onError();
}
