/*
 * Callback that reports a connection status, taken from the enum declared here.
 */
package acti.tool.listener;

public interface OnConnectStatusChangeListener {
	public enum ConnectStatus {
		Success,
		VideoLoss,
		Disconnection,
		No_Content;
	}

	public void onConnectStatusChange(ConnectStatus status);
}
