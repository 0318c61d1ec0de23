/*
 * Groups the status listener, login, control port, IP and timeout for audio talk with a camera.
 */
package acti.data.struct;

import acti.tool.listener.TransferStatusListener;

public class CameraAudioTalkTransferParameter {
	public TransferStatusListener transferStatusListener;
	public String account;
	public String password;
	public String controlPort;
	public String ip;
	public String connectTimeOut;
}
