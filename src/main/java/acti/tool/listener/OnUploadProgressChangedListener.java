/*
 * Callback that reports upload progress as a ratio, a percent and a position.
 */
package acti.tool.listener;

public interface OnUploadProgressChangedListener {
	public void OnUploadProgressChanged(int ratio, int percent, long position);
}
