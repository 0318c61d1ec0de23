/*
 * Settings for a playback stream: a protocol byte, string address, ports, credentials, ids and
 * URI, a long current time, and connection, time and data listeners.
 */
package acti.data.struct;

import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnTimeChangedListener;

public class RTSPPlaybackStreamParameter 
{
	public byte protocol;
	public String ip,rtspPort,httpPort,account,password,channel,streamId,connectTimeOut,deviceId,companyName,uri;
	public long currentTime;
	public OnConnectStatusChangeListener ConnectStatusChangeListener;
	public OnTimeChangedListener TimeChangedListener;
	public OnDataReceivedListener dataReceivedListener;
}
