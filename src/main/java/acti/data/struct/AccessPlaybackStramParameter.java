/*
 * Bundles the listeners, connection settings and playback position for an access playback stream.
 * All fields are public and start at Java defaults: null for objects and 0 for currentTime and
 * totalEvent.
 */
package acti.data.struct;

import acti.tool.listener.AccessListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnTimeChangedListener;

public class AccessPlaybackStramParameter{
	public AccessListener AccessListener;
	public OnConnectStatusChangeListener ConnectStatusChangeListener;
	public OnTimeChangedListener TimeChangedListener;

	public String identify_OldCommand;
	public String identify;
	public String ip;
	public String port;
	public String connectTimeOut;
	public String userId;
	public String password;
	public long currentTime;
	public int totalEvent;
	
}
