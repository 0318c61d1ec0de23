/*
 * Bundles what a playback stream is set up with: listeners for POS, car park, access, time, HTTP,
 * data and connection status, plus the server address, HTTP port, login, timeout, source and
 * device ids, a cell count, a start time and two identify strings. All fields are public and start
 * as null or zero.
 */
package acti.data.struct;

import acti.tool.listener.AccessListener;
import acti.tool.listener.CarParkListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.tool.listener.OnTimeChangedListener;
import acti.tool.listener.POSListener;

public class PlaybackStreamParameter {
	public POSListener POSListener;
	public CarParkListener CarParkListener;
	public OnTimeChangedListener TimeChangedListener;
	public OnHttpGetListener OnHttpGetListener;
	public OnDataReceivedListener dataReceivedListener;
	public OnConnectStatusChangeListener ConnectStatusChangeListener; 
	public int Cell_Count;
	public long currentTime;
	public String ip;
	public String deviceId;
	public String httpPort;
	public String account;
	public String password;
	public String connectTimeOut;
	public String identify_OldCommand;
	public String identify;
	public String sourceId;
	public AccessListener AccessListener;
}
