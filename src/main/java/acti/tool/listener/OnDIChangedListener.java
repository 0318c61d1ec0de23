/*
 * Callback that receives the raw bytes of a DI change.
 */
package acti.tool.listener;

public interface OnDIChangedListener {
	void onDIChanged(byte[] diData);
}
