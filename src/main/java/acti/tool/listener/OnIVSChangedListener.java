/*
 * Callback that receives IVS change bytes together with the IVS mode.
 */
package acti.tool.listener;

public interface OnIVSChangedListener {
	void onIVSChanged(byte[] data, int ivsMode);
}
