/*
 * Parses a JSON array of recordings and keeps those whose EndTime is after SearchTime. Each kept
 * recording becomes a map of StartTime, EndTime and StreamUrl, queued in array order for
 * getResult. parse returns false on any exception.
 */
package acti.tool.parser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudGetRecordingListParser{
	private Queue<HashMap<String,String>> result;
	/**
	 * Defaults to 0, so without setSearchTime every recording with a positive EndTime is kept.
	 */
	private long SearchTime;

	public boolean parse(InputStream in){
		// The queue is replaced on each parse; after a failure it keeps the entries added before
		// the error.
		result = new LinkedList<HashMap<String,String>>();
		boolean bSuccess =true;
		BufferedReader stream =  new BufferedReader(new InputStreamReader(in));
		StringBuilder resultBuilder =  new StringBuilder();
		String line;

		try{
			while ((line = stream.readLine()) != null) {
				resultBuilder.append(line);
			}

			//Parse Json
			JSONArray json = new JSONArray(resultBuilder.toString());
			for(int i=0 ; i<json.length() ; i++){
				JSONObject obj = json.getJSONObject(i);
				HashMap<String, String> recordingResult = new HashMap<String, String>();
				long eTime = obj.getLong("EndTime");
				// The comparison is strict, so a recording ending exactly at SearchTime is
				// skipped.
				if(SearchTime < eTime){

					recordingResult.put("StartTime", obj.getString("StartTime"));
					recordingResult.put("EndTime", String.valueOf(eTime));
					// ServerPath "srv" and StreamName "cam1" give "srv/cam1".
					recordingResult.put("StreamUrl", obj.getString("ServerPath") + "/" + obj.getString("StreamName"));
					result.add(recordingResult);
				}

			}
		}
		catch(Exception e){
			bSuccess =false;
		}
		return bSuccess;
	}

	public Queue<HashMap<String, String>> getResult() {
		return result;
	}

	public void setSearchTime(long sTime) {
		SearchTime = sTime;
	}
}
