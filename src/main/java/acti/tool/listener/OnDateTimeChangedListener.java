/*
 * Callback that receives the final date and time strings.
 */
package acti.tool.listener;

public interface OnDateTimeChangedListener {
	void onFinalDateTime(String dateString, String timeString);
}
