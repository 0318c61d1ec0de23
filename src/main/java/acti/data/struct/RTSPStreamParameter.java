/*
 * Mutable bundle of stream settings: address, ports, credentials, channel, URI and timeout as
 * strings, and stream id and protocol as bytes. It also carries listeners for connection status,
 * motion, sound, DI changes and received data.
 */
package acti.data.struct;

import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDIChangedListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnMotionChangedListener;
import acti.tool.listener.OnSoundDetectedListener;

public class RTSPStreamParameter 
{
	public byte streamId,protocol;
	public String ip,rtspPort,account,password,channel,controlPort,connectTimeOut,uri;
	public OnConnectStatusChangeListener ConnectStatusChangeListener;
	public OnMotionChangedListener motionChangedListener;
	public OnSoundDetectedListener SoundDetectedListener;
	public OnDIChangedListener DIChangedListener;
	public OnDataReceivedListener dataReceivedListener;
}
