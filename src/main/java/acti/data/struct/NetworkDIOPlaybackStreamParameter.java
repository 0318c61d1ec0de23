/*
 * Bundles the listeners, server address, login and timeout strings, start time and event count
 * that describe a network DIO playback stream. Every field is public and starts as null or zero.
 */
package acti.data.struct;

import acti.tool.listener.NetworkDIOEventListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnTimeChangedListener;

public class NetworkDIOPlaybackStreamParameter {
	public NetworkDIOEventListener NetworkDIOPlaybackListener; 
	public OnTimeChangedListener TimeChangedListener;
	public OnConnectStatusChangeListener ConnectStatusChangeListener;
	public long currentTime;
	public String ip;
	public String port;
	public String connectTimeOut;
	public String userId;
	public String password;
	public int totalEvent;
	public String identify; 

}
