/*
 * Public-field holder for opening a map playback stream: address and port, map key, user id,
 * password and timeout as strings, rangeTime and currentTime values, and listeners for connection
 * status, time changes and GPS source data.
 */
package acti.data.struct;

import acti.tool.listener.GoogleMapSourceGPSListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnTimeChangedListener;

public class GoogleMapPlaybackStreamParameter {
	
    public String ip;
    public String port;
    public String googlemapKey;
   
    public String userId;
    public String password;
    public String connectTimeOut;
    
    public long rangeTime;
    public long currentTime;
    
    public OnConnectStatusChangeListener ConnectStatusChangeListener;
    public OnTimeChangedListener TimeChangedListener;
    public GoogleMapSourceGPSListener googleMapSourceGPSListener;
}
