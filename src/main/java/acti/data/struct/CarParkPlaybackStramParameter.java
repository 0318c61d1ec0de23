/*
 * Bundles the listeners, connection settings and playback position for a car park playback stream.
 * Public fields start at Java defaults: null for objects and 0 for the numbers.
 */
package acti.data.struct;

import acti.tool.listener.CarParkListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnTimeChangedListener;

public class CarParkPlaybackStramParameter{
	public CarParkListener CarParkListener;
	public OnConnectStatusChangeListener ConnectStatusChangeListener;
	public OnTimeChangedListener TimeChangedListener;

	public String identify;
	public String ip;
	public String port;
	public String connectTimeOut;
	public String userId;
	public String password;
	public long currentTime;
	public int totalEvent;
	
}
