/*
 * Reads the device clock from a JSON reply and keeps it for later reads through getCurrentTime.
 */
package acti.tool.parser;

import acti.com.util.ZnrUtil;

import android.util.Log;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ZnrDeviceCurrentTimeParser{

	/**
	 * Stays 0 until a successful parse, and keeps the last good value after a failed one.
	 */
	long currentTime =0;
	
	public boolean parse(InputStream inputStream) {
		boolean isReady = false;
		try {
			String responseString = ZnrUtil.getStringFromInputStream(inputStream);
			JSONObject jsonObject = new JSONObject(responseString);
			jsonObject = jsonObject.optJSONObject("Response");

			
			ZnrUtil.Log("znrlog", "responseString:"+jsonObject.toString());
			String response = jsonObject.optString("ResponseString");
			// Any ResponseString other than "Succeed" returns false and leaves currentTime
			// unchanged.
			if(response.equals("Succeed")){
				jsonObject = jsonObject.optJSONObject("Data");
				int time = jsonObject.optInt("DeviceTime");
				Log.e("znrlog","deviceTime:"+time);
				currentTime = time;
				
				isReady = true;
			}
		} catch (JSONException e) {
			ZnrUtil.Log("znrlog", "parserError:"+e.getMessage());
			e.printStackTrace();
			return false;
		}
		return isReady;
	}
	public long getCurrentTime(){
		return currentTime;
	}
}
