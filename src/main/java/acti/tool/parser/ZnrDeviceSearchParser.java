/*
 * Turns a record-search JSON reply into two lists of TrackEvent, one of recordings and one of
 * motion or digital-input events. Both lists are returned in a map together with the query time
 * and two finished flags. RecordType is read as a sum of flags. Each flag set in a type adds its
 * own TrackEvent, with the same begin and end, to the matching list.
 */
package acti.tool.parser;

import acti.com.util.ActiLog;
import acti.com.util.ZnrUtil;
import acti.data.struct.TrackEvent;
import acti.data.struct.TrackEvent.EventType;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZnrDeviceSearchParser {

	/**
	 * The map is rebuilt only when Nums is positive. A failed or empty search returns the map from
	 * the previous call on this instance, or an empty map on the first call.
	 */
	private HashMap<String, Object> result = new HashMap<String, Object>();
	private ArrayList<TrackEvent>recordResult;
	private ArrayList<TrackEvent>eventResult;
	String id;
	/**
	 * queryTime is echoed back under "QueryTime" so the caller can match the answer to its
	 * request.
	 */
	public HashMap<String, Object> parse(InputStream inputStream, long queryTime) {
		
		try {
			ActiLog.getInstance().log("Start ZnrDeviceSearchParser");
			String responseString = ZnrUtil.getStringFromInputStream(inputStream);
			JSONObject jsonObject = new JSONObject(responseString);
			jsonObject = jsonObject.optJSONObject("Response");
			String responseResult = jsonObject.optString("ResponseString");
			if(responseResult.equals("Succeed"))
			{
				
				jsonObject = jsonObject.optJSONObject("Data");
				int nums = jsonObject.optInt("Nums");
				JSONArray jsonArray = jsonObject.optJSONArray("RecordInfos");
				// On success with entries, the map holds QueryTime, Recording, Event,
				// isRecordingFinished and isEventFinished. Both flags are always true.
				if(nums>0){
				recordResult = new ArrayList<TrackEvent>();
				eventResult = new ArrayList<TrackEvent>();
				result = new HashMap<String, Object>();
				result.put("QueryTime", queryTime);
				// Entries are read by index up to Nums, so RecordInfos must hold at least that
				// many objects.
				for (int i = 0; i < nums; i++) {
					jsonObject = jsonArray.optJSONObject(i);
					int recordType = jsonObject.optInt("RecordType");
					long start = jsonObject.optLong("Begin");
					long end = jsonObject.optLong("End");

					// record type flags: 4 = MD, 8 = DI, 128 = recording
					if(recordType ==128){
						ZnrUtil.Log("znrlog", "ininininin128:");
					TrackEvent recordingTrackEvent = new TrackEvent();
					recordingTrackEvent.eventType = EventType.Recording;
					recordingTrackEvent.startTime = start;
					recordingTrackEvent.endTime  = end;
					recordResult.add(recordingTrackEvent);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					}
					else if(recordType ==4){
						TrackEvent mdTrackEvent = new TrackEvent();
						mdTrackEvent.eventType = EventType.MD;
						mdTrackEvent.startTime = start;
						mdTrackEvent.endTime  = end;
						eventResult.add(mdTrackEvent);
					}
					else if(recordType ==8){
						TrackEvent diTrackEvent = new TrackEvent();
						diTrackEvent.eventType = EventType.DI;
						diTrackEvent.startTime = start;
						diTrackEvent.endTime  = end;
						eventResult.add(diTrackEvent);
					}
					else if(recordType ==132){
						TrackEvent mdTrackEvent = new TrackEvent();
						mdTrackEvent.eventType = EventType.MD;
						mdTrackEvent.startTime = start;
						mdTrackEvent.endTime  = end;
						eventResult.add(mdTrackEvent);
						
						TrackEvent recordingTrackEvent = new TrackEvent();	
						recordingTrackEvent.eventType = EventType.Recording;
						recordingTrackEvent.startTime = start;
						recordingTrackEvent.endTime  = end;
						recordResult.add(recordingTrackEvent);

						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					}
					else if(recordType ==136){
						TrackEvent diTrackEvent = new TrackEvent();
						diTrackEvent.eventType = EventType.DI;
						diTrackEvent.startTime = start;
						diTrackEvent.endTime  = end;
						eventResult.add(diTrackEvent);
						
						TrackEvent recordingTrackEvent = new TrackEvent();	
						recordingTrackEvent.eventType = EventType.Recording;
						recordingTrackEvent.startTime = start;
						recordingTrackEvent.endTime  = end;
						recordResult.add(recordingTrackEvent);
					}
					else if(recordType ==140){
						TrackEvent diTrackEvent = new TrackEvent();
						diTrackEvent.eventType = EventType.DI;
						diTrackEvent.startTime = start;
						diTrackEvent.endTime  = end;
						eventResult.add(diTrackEvent);
						
						TrackEvent recordingTrackEvent = new TrackEvent();	
						recordingTrackEvent.eventType = EventType.Recording;
						recordingTrackEvent.startTime = start;
						recordingTrackEvent.endTime  = end;
						recordResult.add(recordingTrackEvent);

						TrackEvent mdTrackEvent = new TrackEvent();
						mdTrackEvent.eventType = EventType.MD;
						mdTrackEvent.startTime = start;
						mdTrackEvent.endTime  = end;
						eventResult.add(mdTrackEvent);
					}
				}
				
				result.put("Recording", recordResult);	
				result.put("Event", eventResult);	
				result.put("isRecordingFinished", true);	
				result.put("isEventFinished", true);	
				}	
			}
			ActiLog.getInstance().log("End ZnrDeviceSearchParser");
		} catch (JSONException e) {
			ZnrUtil.Log("znrlog", "parserError:"+e.getMessage());
			e.printStackTrace();
			return result;
		}
		return result;
	}
}
