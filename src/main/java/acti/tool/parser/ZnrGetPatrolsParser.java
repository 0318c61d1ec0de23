package acti.tool.parser;

import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZnrGetPatrolsParser {
	/**
	 * "result" always holds the raw ResponseString, and "deviceId" is added only on "Succeed" and
	 * only when the response URL has the device id as its fifth segment.
	 * Patrols are attached only to a device already in the config; none is created here.
	 */
	public HashMap<String, String> parse(InputStream inputStream) {
		HashMap<String, String> map = new HashMap<String, String>();
		
		try {
			String responseString = ZnrUtil.getStringFromInputStream(inputStream);
			JSONObject jsonObject = new JSONObject(responseString);
			jsonObject = jsonObject.optJSONObject("Response");
			ZnrUtil.Log("znrlog", "responseString:"+jsonObject.toString());
			String responseCode = jsonObject.optString("ResponseString");
			String URL = jsonObject.optString("ResponseURL");
			String[] urlString = URL.split("/");
			// the device id is the fifth segment of the response URL
			String tourid = urlString.length > 4 ? urlString[4] : null;
			if(responseCode.equals("Succeed"))
			{
				jsonObject = jsonObject.optJSONObject("Data");
			// The count key here is "Num", not "Nums" as in the other replies.
			int nums = jsonObject.optInt("Num");
			ZnrUtil.Log("znrlog", "nums:"+nums);
			if(nums>0){
					JSONArray jsonArray = jsonObject.optJSONArray("PatrolInfos");
					for (int i = 0; i <nums; i++) {
						jsonObject = jsonArray.getJSONObject(i);
						int num = jsonObject.optInt("Num");
						// A patrol whose own Num is 0 or missing is skipped.
						if(num>0){
							String strIndex = jsonObject.optString("ID");
							// ID "3" gives the name "Preset Patrol3".
							String strName = "Preset Patrol"+strIndex;
						Device.Tour tour = new Device.Tour();
						tour.id = strIndex;
						tour.Name = strName;
						ZnrUtil.Log("znrlog", "tour.Name:"+tour.Name);
						ZnrUtil.Log("znrlog", "tourid"+tourid);
						if(tourid!=null&&DataManager.getInstance().getDeviceConfig().containsKey(tourid))
						{
							ZnrUtil.Log("znrlog", "addddddddddddd");
							DataManager.getInstance().getDeviceConfig().get(tourid).addPresetTour(tour);
						}
						}
					}
			}

			if(tourid != null)
				map.put("deviceId", tourid);
			}
			map.put("result", responseCode);
		} catch (JSONException e) {
			ZnrUtil.Log("znrlog", "parserError:"+e.getMessage());
			e.printStackTrace();
			return map;
		}
		return map;
	}
}
