/*
 * Callback that reports the position of the quick action being dismissed.
 */
package acti.tool.listener;

public interface OnQuickActionDismissListener {
	void onDismiss(int pos);
}
