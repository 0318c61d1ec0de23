/*
 * Callback that receives an HTTP GET result string and a cancel flag.
 */
package acti.tool.listener;

public interface OnHttpGetListener {
	void onFinished(String str, boolean isCancel);
}
