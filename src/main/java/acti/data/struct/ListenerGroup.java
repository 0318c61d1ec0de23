/*
 * Holds one reference per callback type the app uses, in public fields that callers fill and read
 * directly. A new instance has every field null, so each listener is absent until it is assigned.
 * The fields carry no logic, and the inline comments sort them by feature area.
 */
package acti.data.struct;

import acti.tool.listener.AccessListener;
import acti.tool.listener.CarParkListener;
import acti.tool.listener.GoogleMapSourceGPSListener;
import acti.tool.listener.ManualRecordListener;
import acti.tool.listener.MapLiveListener;
import acti.tool.listener.MobileListener;
import acti.tool.listener.NetworkDIOEventListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDIChangedListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.tool.listener.OnIVSChangedListener;
import acti.tool.listener.OnMotionChangedListener;
import acti.tool.listener.OnSoundDetectedListener;
import acti.tool.listener.OnTimeChangedListener;
import acti.tool.listener.POSListener;
import acti.tool.listener.TransferStatusListener;

public class ListenerGroup {
		public OnDataReceivedListener dataReceivedListener;
		//Others
		public ManualRecordListener ManualRecordListener;
		public MapLiveListener MapLiveListener;
		public OnDIChangedListener DIChangedListener;
		public MobileListener MobileListener;
		public OnIVSChangedListener IVSChangedListener;
		public OnTimeChangedListener TimeChangedListener;
		public OnConnectStatusChangeListener ConnectStatusChangeListener;
		//POS
		public OnHttpGetListener OnHttpGetListener;
		public POSListener POSListener;
		public TransferStatusListener TransferStatusListener;
		public CarParkListener CarParkListener;
		//Motion
		public OnMotionChangedListener motionChangedListener;
		//Network DIO
		public NetworkDIOEventListener NetworkDIOEventListener;
		public OnSoundDetectedListener SoundDetectedListener;
		//MapView
		public GoogleMapSourceGPSListener GoogleMapSourceGPSListener;
		//AccessListener
		public AccessListener AccessListener;

}
