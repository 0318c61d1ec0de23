/*
 * Callbacks fired when the keyboard becomes hidden or becomes visible.
 */
package acti.tool.listener;

public interface OnKeyboardHiddenListener {
	public void onKeyboardHidden();
	public void onKeyboardVisible();
}
