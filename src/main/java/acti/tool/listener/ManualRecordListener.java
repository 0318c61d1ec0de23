/*
 * Callback that receives the manual record status as a boolean.
 */
package acti.tool.listener;

public interface ManualRecordListener {
	public void onReceivedManualRecordStatus(boolean Status);
}
