/*
 * Groups the status listener, login and HTTP connection values used to start an audio talk
 * transfer.
 */
package acti.data.struct;

import acti.tool.listener.TransferStatusListener;

public class AudioTalkTransferParameter {
	public TransferStatusListener listener;
	public String account;
	public String password;
	public String deviceId;
	public String ip;
	public String httpPort;
	public String connectTimeOut;
}
