/*
 * Public-field holder for opening an HTTP media stream: address, port, stream id, media type,
 * account, password, device id and timeout as strings, plus listeners for received data,
 * connection status, motion, IVS, sound detection and DI changes.
 */
package acti.data.struct;

import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDIChangedListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnIVSChangedListener;
import acti.tool.listener.OnMotionChangedListener;
import acti.tool.listener.OnSoundDetectedListener;

public class HttpStreamParameter {

    public String ip;
    public String httpPort;
    public String streamId;
    public String mediaType;
   
    public String account;
    public String password;
    public String deviceId;
    public String connectTimeOut;
    
    public OnDataReceivedListener dataReceivedListener;
    public OnConnectStatusChangeListener ConnectStatusChangeListener;
    public OnMotionChangedListener motionChangedListener;
    public OnIVSChangedListener IVSChangedListener;
    public OnSoundDetectedListener SoundDetectedListener;
    public OnDIChangedListener DIChangedListener;
}
