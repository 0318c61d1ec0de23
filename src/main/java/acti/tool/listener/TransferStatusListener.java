/*
 * Callbacks for transfer connect and disconnect, and for connection status and finish, both with
 * an image size.
 */
package acti.tool.listener;

public interface TransferStatusListener {
	public void onTransferConnect();
	public void onTransferDisconnect();
	public void onTransferConnectionStatus(int imageSize); 
	public void onTransferFinished(int imageSize);
}
