/*
 * Gathers in one object what a live message connection needs: the listeners to notify, the server
 * address, timeout and login, the camera and device ids, and a helper for the device-GPS database.
 * All fields are public and start null, and the port and timeout are held as strings.
 */
package acti.data.struct;

import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.listener.AccessListener;
import acti.tool.listener.CarParkListener;
import acti.tool.listener.ManualRecordListener;
import acti.tool.listener.MapLiveListener;
import acti.tool.listener.MobileListener;
import acti.tool.listener.NetworkDIOEventListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.POSListener;

public class MessageParameter {
		public ManualRecordListener ManualRecordListener;
		public AccessListener AccessListener;
		public CarParkListener ParkLiveListener;
		public POSListener POSLiveListener;
		public MapLiveListener MapLiveListener;
		public MobileListener MobileListener;
		public NetworkDIOEventListener NetworkDIOLiveListener;
		public OnConnectStatusChangeListener ConnectStatusChangeListener;
		public String ip;
		public String port;
		public String connectTimeOut;
		public String userId;
		public String password;
		public String cameraId;
		public String cmsDeviceId;
		public String deviceId;
		public DeviceHasGPSDBHelper deviceHasGPSDBHelper;
}
