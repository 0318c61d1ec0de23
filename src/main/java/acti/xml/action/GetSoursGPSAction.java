/*
 * Fetches a batch of GPS events over HTTP on a worker thread, parses them with SourseGPSParser in
 * non-live mode, and reports the outcome once to the registered listener as a result map. The
 * source key, range time and start, end and last-current times must be set before start, because
 * run reads them to configure the parser and to fill the result. The per-source index and
 * position-state maps are read from the parser after parsing and passed on to the listener.
 */
package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.SourseGPSParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class GetSoursGPSAction extends Action {
	
	
	
	private String sourceKey;
	private String CurrentPostionState;
	private int currentIndex;
	private HashMap<String, String> totalCurrentPostionState;
	private HashMap<String, Integer> totalCurrentIndex;
	
	private long startTime;
	private long endTime;
	private long lastCurrentTime;
	
	
	
	public void start() {
		super.start();
		
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}
	
	public void setSourceKey(String value) {
		sourceKey = value;
	}
	
	@Override
	public void stop() {
		super.stop();
	}
	
	private long rangeTime;
	public void setRangeTime(long time) {
		rangeTime = time;
	}
	
	public void setStartTime(long startTime){
		this.startTime = startTime;
	}
	public void setEndTime(long endTime){
		this.endTime = endTime;
	}
	public void setLastCurrentTime(long lastCurrentTime){
		this.lastCurrentTime = lastCurrentTime;
	}
	
	/**
	 * Exceptions from the request or the parser are swallowed, leaving eventHashMap null and the
	 * index and state maps unchanged. The connection manager is shut down and isRuning cleared
	 * before the listener is notified.
	 */
	public void run() {
		boolean isSuccess = false;
		HashMap<String, ArrayList<Event>> eventHashMap = null;
		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				SourseGPSParser parser = new SourseGPSParser();
				
				parser.setlastCurrent(lastCurrentTime);
				parser.setMapKey(sourceKey);
				parser.setIsLive(false);
				parser.setRangeTime(rangeTime);
				
				eventHashMap = parser.parse(response.getEntity().getContent());
				
				totalCurrentIndex = parser.getTotalCurrentIndex();
				totalCurrentPostionState = parser.getTotalCurrentPostionState();
				
	                   
			}
		}catch (Exception e) {
			
			
		}

		client.getConnectionManager().shutdown();
		
		isRuning = false;
		
		
		synchronized(listenerLock) {
			if(listener !=null)
			{
				HashMap<String,Object> resultHashMap= new HashMap<String, Object>() ;
				
				
				// Parsed data is reported as success. When no source key was set, the literal
				// System fills the key entry, so a null sourceKey with a parsed map gives key
				// System and success true.
				if(eventHashMap != null){
					if (sourceKey != null)
					{
						resultHashMap.put("gpsData", eventHashMap);
						resultHashMap.put("googlemapKey", sourceKey);
						resultHashMap.put("startTime", startTime);
						resultHashMap.put("endTime", endTime);
						resultHashMap.put("lastCurrentTime",lastCurrentTime);
						resultHashMap.put("totalCurrentIndex", totalCurrentIndex);
						resultHashMap.put("totalCurrentPostionState", totalCurrentPostionState);
					}else
					{
						resultHashMap.put("gpsData", eventHashMap);
						resultHashMap.put("googlemapKey", "System");
						resultHashMap.put("startTime", startTime);
						resultHashMap.put("endTime", endTime);
						resultHashMap.put("lastCurrentTime",lastCurrentTime);
						resultHashMap.put("totalCurrentIndex", totalCurrentIndex);
						resultHashMap.put("totalCurrentPostionState", totalCurrentPostionState);
					}
					listener.onFinished(XmlHandler.XmlType.GetSourceGPS, true, resultHashMap);
				}
				else{
					// With no data but a source key set, success true is still reported with
					// gpsData null, so listeners must check that entry. Only when there is neither
					// data nor a key is a failure reported, with a null payload, because isSuccess
					// keeps its initial false here.
					if(sourceKey != null)
					{
						
						resultHashMap.put("gpsData", eventHashMap);
						resultHashMap.put("googlemapKey", sourceKey);
						resultHashMap.put("startTime", startTime);
						resultHashMap.put("endTime", endTime);
						resultHashMap.put("lastCurrentTime",lastCurrentTime);
						resultHashMap.put("totalCurrentIndex", totalCurrentIndex);
						resultHashMap.put("totalCurrentPostionState", totalCurrentPostionState);
						
						listener.onFinished(XmlHandler.XmlType.GetSourceGPS, true, resultHashMap);
					}
					else
						listener.onFinished(XmlHandler.XmlType.GetSourceGPS, isSuccess, null);

				}
			}
		}
	}
}
