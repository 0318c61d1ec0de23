/*
 * Callback that receives the raw bytes of a detected sound change.
 */
package acti.tool.listener;

public interface OnSoundDetectedListener {
	void onSoundDetectedChanged(byte[] data);
}
