/*
 * Settings bundle for a stream: string address, port, credentials, channel, stream id and timeout,
 * a long current time, and three listeners.
 */
package acti.data.struct;

import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnTimeChangedListener;

public class RTMPStreamParameter 
{
	public String ip,rtmpPort,account,password,channel,streamId,connectTimeOut;
	public long currentTime;
	public OnConnectStatusChangeListener ConnectStatusChangeListener;
	public OnTimeChangedListener TimeChangedListener;
	public OnDataReceivedListener dataReceivedListener;
}
