/*
 * Caches per-second timeline flags as 4-bit nibbles, packed eight seconds to an Integer and keyed
 * by second / 8 in a ConcurrentHashMap. addRecording and addEvent OR bits in, while getTrack,
 * getTrackByIndex and getRecordingState read them back. start() runs a one-second Timer that keeps
 * requesting the device's current time, through an XML action chosen by product type, until
 * onFinished stores a result; after that each tick advances the clock by one. stop() cancels the
 * timer, clears the cache and discards the singleton, so the next getInstance(Context) builds a
 * fresh one.
 */
package acti.mobile.client.detail.view;

import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.tool.listener.OnActionFinishedListener;
import acti.xml.action.DeviceCurrentTimeAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.ZnrDeviceCurrentTimeAction;

import android.content.Context;

import com.zendeza.data.UrlManager;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceSearchTrackHandler implements OnActionFinishedListener {

	private Timer timer;
	/**
	 * Device clock, where 0 means not yet known. It is advanced by 1 per timer tick, so it counts
	 * seconds.
	 */
	private long currentTime;
	private XmlHandler timeHandler;
	
	/**
	 * index will be :
	 * ------------------------------------------------------------------
	 * |Index    | Bit 0     |  Bit 1    |  Bit 2    |  Bit 3    |
	 * |index/8  | recording |  IVS/MD   |  DI       |  isUpdate |
	 * -------------------------------------------------------------------
	 */
	private ConcurrentHashMap<Long, Integer> TrackData;
	
	private static DeviceSearchTrackHandler instance;
	
	public static DeviceSearchTrackHandler getInstance(Context context){
		if(instance==null)
			instance = new DeviceSearchTrackHandler(context);
		return instance;
	}
	
	public static DeviceSearchTrackHandler getInstance(){
		return instance;
	}
	
	private DeviceSearchTrackHandler(Context context){
		timeHandler = new XmlHandler();
		TrackData = new ConcurrentHashMap<Long, Integer>();
	}
	
	//Recording
	public void addRecording(long startTime, long endTime, byte[] data , int start , int end){
		
		// Reads data[start..end] inclusive, with offset t mapping to second startTime + t. Only
		// entries equal to 1 are stored, in bit 0 of that second's nibble, and seconds at or past
		// endTime are skipped. Bits are ORed in, never cleared. Example: second 1003 gives group
		// 125 and shift (1003 % 8) * 4 = 12, so 0x1000 is ORed into group 125.
		long preIndex = -1 , index = -1;
		Integer DecodeInt = null;
		
		for(long time = start; time <= end ; time++) {
			if(data[(int)time] == 1){
				
				long tempTime = startTime + time;
				if(tempTime < endTime){
					
					index = tempTime / 8; 		//	index = the time / 8
					int byteIndex = (int)((tempTime % 8)*4) ;  	//	4 bits per second within the index
					
					// The working group is written back only when the loop moves to another group.
					// The next group is loaded from the map, so bits from earlier calls survive.
					if(preIndex != index){
						
						if(DecodeInt != null)
							TrackData.put(preIndex, DecodeInt);
						
						DecodeInt = TrackData.get(index);
						preIndex = index;
						
					}
					
					if(DecodeInt == null){
						
						DecodeInt = (data[(int)time] | 0x0000) << byteIndex;
						
					}else{
						
						int newValue = (data[(int)time] | 0x0000) << byteIndex;
						
						DecodeInt |= newValue;
						
					}
					
				}
				Thread.yield();
			}
		}
		
		if((preIndex != -1) && (DecodeInt != null)){
			
			TrackData.put(preIndex, DecodeInt);
			
		}
		
	}
	
	//Event
	public void addEvent(long startTime, long endTime, byte[] data, byte[] indata, byte[] motion,
			int start, int end) {
		
		// Same traversal as addRecording, gated by data. Each flagged second gets motion in bit 1,
		// indata in bit 2 and bit 3 always set, ORed with any recording bit already there. Both
		// inputs must be 0 or 1, since larger values spill into neighbouring bits. Example: motion
		// 1 and indata 0 at second 1003 give (2 | 8) << 12 = 0xA000.
		long preIndex = -1 , index = -1;
		Integer DecodeInt = null;
		
		for(long time = start; time <= end ; time++) {
			if(data[(int)time] == 1){
				
				long tempTime = startTime + time;
				if(tempTime < endTime){
					
					index = tempTime / 8; 		//	index = the time / 8
					int byteIndex = (int)((tempTime % 8)*4) ;  	//	4 bits per second within the index
					
					if(preIndex != index){
						
						if(DecodeInt != null)
							TrackData.put(preIndex, DecodeInt);
						
						DecodeInt = TrackData.get(index);
						preIndex = index;
						
					}
					
						int newValue = ((motion[(int)time] << 1) | 0x08 | (indata[ (int)time] << 2)) << byteIndex;
						DecodeInt = (DecodeInt == null ? 0 : DecodeInt) | newValue;
						
				}
				Thread.yield();
			}
		}
		
		if((preIndex != -1) && (DecodeInt != null)){
			
			TrackData.put(preIndex, DecodeInt);
			
		}
		
	}
	
	public Integer getTrackByIndex(long index){
		
		return TrackData.get(index);
		
	}
	
	/**
	 * Returns arrays for the inclusive range startTime..endTime, where entry i - startTime holds
	 * second i. isUpdate[0] stays 0 only if every second has a stored group with bit 3 set.
	 * Example: 16..23 yields eight entries, all read from group 2.
	 */
	public HashMap<String, byte[]> getTrack(long startTime, long endTime){
		
		HashMap<String, byte[]> actData = new HashMap<String, byte[]>();
		
		byte[] Recording = new byte[(int)(endTime - startTime + 1)];
		byte[] DI = new byte[(int)(endTime - startTime + 1)];
		byte[] Motion = new byte[(int)(endTime - startTime + 1)];
		byte[] isUpdate = {0};
		
		int index = 0;
		Integer DecodeInt = null;
		int byteIndex =0 ;
		long pre = -1;
		
		for(long i = startTime ; i < endTime + 1 ; i++ , index++){
			
			byteIndex = (int)((i % 8)*4) ;
			long tempIndex = i / 8;
			if (pre != tempIndex) {
				
				DecodeInt = TrackData.get(tempIndex);
				pre = tempIndex;
			}
			
			if(DecodeInt == null){
				
				isUpdate[0] = 1;
				Recording[index] = 0;
				DI[index] = 0;
				Motion[index] = 0;
				
			}else{
				
				// Shifting this second's nibble to the bottom lets the masks below read bits 0 to
				// 3 directly.
				byte decodeByte = (byte)(DecodeInt >>> byteIndex);
				
				Recording[index] = (byte)(decodeByte & 1);
				Motion[index] = (byte)((decodeByte & 2) >>> 1);
				DI[index] = (byte)((decodeByte & 4) >>> 2);
				
				if((isUpdate[0] == 0) && ((decodeByte & 8) == 0))
					isUpdate[0] = 1;
				
			}
			Thread.yield();
		}
		
		
		actData.put("Recording", Recording);
		actData.put("DI", DI);
		actData.put("Motion", Motion);
		actData.put("isUpdate", isUpdate);
		
		return actData;
	}
	
	/**
	 * Each start() resets the clock and schedules a task every 1000 ms. While the clock is 0,
	 * every tick sends a new time request, so a failed request is retried once per second.
	 */
	public void start(final Device device){
		
		currentTime = 0L;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				
				//get current time
				if(currentTime==0){
					DeviceCurrentTimeAction act = new DeviceCurrentTimeAction();
					act.setToLowerCase(false);
					
					// Uses the site login by default. ERCServer and Cloud instead use the device's
					// own address and credentials, with the camera URL when the device has no
					// channel.
					SitesListData siteData = DataManager.getInstance().getSitesListData();
					String url = null;
					String userName = siteData.LoginAccount;
					String passWord = siteData.LoginPassword;
					
					ProductInfo.ServerType product_type = DataManager.getInstance().getProductInfo().getProduct();
					
					if(product_type == ProductInfo.ServerType.Cam){
						
						url = UrlManager.getInstance().getCamCurrentTime(siteData.LoginHost, siteData.LoginPort);
						
					}else if(product_type == ProductInfo.ServerType.VideoServer){
						
						url = UrlManager.getInstance().getVSCurrentTime(siteData.LoginHost, siteData.LoginPort);
						
					}else if(product_type == ProductInfo.ServerType.ERCServer || product_type == ProductInfo.ServerType.Cloud){
						
						if (device.getChannel() == null)
							 url = UrlManager.getInstance().getCamCurrentTime(device.getIP(), device.getHTTPPort());
						else
							url = UrlManager.getInstance().getVSCurrentTime(device.getIP(), device.getHTTPPort());
						
						userName = device.getAccount();
						passWord = device.getPassword();
						act.setToLowerCase(false);
					}else if(product_type == ProductInfo.ServerType.ZNR){
						// ZNR starts its own action here, so the generic request below skips it.
						ZnrDeviceCurrentTimeAction znrAct = new ZnrDeviceCurrentTimeAction();
						
						url = UrlManager.getInstance().getZNRDeviceCurrentTimeUrl(siteData.LoginHost, siteData.LoginPort);
						
						znrAct.setParameter(url, userName, passWord, DeviceSearchTrackHandler.this);
						timeHandler.start(znrAct);
					}
					if (product_type != ProductInfo.ServerType.ZNR) {
						act.setParameter(url, userName, passWord, DeviceSearchTrackHandler.this);
						timeHandler.start(act);
					}
				}else
					currentTime++;
			}
		} , 0, 1000);
		
	}

	public void stop(){
		
		if(timer!=null){
			timer.cancel();
			timer.purge();
			timer = null;
		}
		
		timeHandler.stop();
		currentTime = 0L;
		TrackData.clear();
		instance =null;
	}

	/**
	 * Only a successful response sets the clock, and result must then be a Long. On failure the
	 * clock stays 0 and the timer tries again.
	 */
	@Override
	public void onFinished(XmlHandler.XmlType xmlType, boolean connectionResult,
			Object result) {
		
		if(connectionResult)
			currentTime = (Long) result;
		
	}
	
	public long getDeviceCurrentTime(){
		
		return this.currentTime;
	}
	
	/**
	 * Returns -1 while the clock is unknown, and 0 for times after the clock or with no stored
	 * group. Otherwise it returns bit 0 of that second's nibble; for example, 1003 reads group 125
	 * shifted right by 12.
	 */
	public byte getRecordingState(long timeInUTC){
		byte returnByte = 0;
		if(currentTime == 0)
			returnByte = -1;
		else{
			
			if(timeInUTC <=currentTime){
				
				long index = timeInUTC/8; // get data index
				int second = (int)((timeInUTC%8)*4) ;// get data second
				Integer oneIndex = null;
				if(TrackData!=null)
					oneIndex = TrackData.get(index);
				
				if(oneIndex != null){
					
					returnByte = (byte) ((oneIndex>>second) & 1);
					
				}
				
			}
			
		}
		
		return returnByte;
	}

}
