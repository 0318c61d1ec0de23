/*
 * Mutable bundle of connection settings and listener callbacks for a stream. Unlike the RTSP
 * bundles, channel is an int here; streamId is a byte, while address, ports and timeout are
 * strings.
 */
package acti.data.struct;

import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDIChangedListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnMotionChangedListener;
import acti.tool.listener.OnSoundDetectedListener;

public class TCP20StreamParameter 
{
	public byte streamId;
	public String ip,account,password,controlPort,connectTimeOut, streamingPort, httpPort;
	public int channel;
	public OnConnectStatusChangeListener ConnectStatusChangeListener;
	public OnMotionChangedListener motionChangedListener;
	public OnSoundDetectedListener SoundDetectedListener;
	public OnDIChangedListener DIChangedListener;
	public OnDataReceivedListener dataReceivedListener;
}
