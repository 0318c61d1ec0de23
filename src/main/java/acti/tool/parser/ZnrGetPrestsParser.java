/*
 * Adds each preset in a JSON reply to the device named in the reply's URL. The device id comes
 * from the URL, not from the body. Presets go only to a device already in the shared config.
 */
package acti.tool.parser;

import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Preset;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZnrGetPrestsParser {
	/**
	 * The map holds "result", which is the raw ResponseString. On "Succeed" it also holds
	 * "deviceId", which may be null.
	 */
	public HashMap<String, String> parse(InputStream inputStream) {
		HashMap<String, String> map = new HashMap<String, String>();
		
		try {
			String responseString = ZnrUtil.getStringFromInputStream(inputStream);
			JSONObject jsonObject = new JSONObject(responseString);
			jsonObject = jsonObject.optJSONObject("Response");
			String responseCode = jsonObject.optString("ResponseString");
			String URL = jsonObject.optString("ResponseURL");
			// Splitting a URL with a leading slash gives an empty first element. For example,
			// "/a/b/c/7/x" becomes ["", "a", "b", "c", "7", "x"], and index 4 is "7".
			String[] strArray = URL.split("/");
			// the device id is the fifth segment of the response URL
			String tourid = strArray.length > 4 ? strArray[4] : null;
			if(responseCode.equals("Succeed"))
			{
				jsonObject = jsonObject.optJSONObject("Data");
			int nums = jsonObject.optInt("Nums");
			if(nums>0){
					JSONArray jsonArray = jsonObject.optJSONArray("PresetInfos");
					// The count comes from Nums, so PresetInfos needs at least that many entries
					// or getJSONObject throws.
					for (int i = 0; i <nums; i++) {
						jsonObject = jsonArray.getJSONObject(i);
						String strIndex = jsonObject.optString("ID");
						String strName = jsonObject.optString("Name");
						Preset preset = new Preset();
						// Integer.valueOf throws NumberFormatException for a non-numeric ID. Only
						// JSONException is caught, so that exception leaves parse.
						preset.id = Integer.valueOf(strIndex);
						preset.Name = strName;
						// When no device matches, the preset is built but dropped.
						if(tourid!=null&&DataManager.getInstance().getDeviceConfig().containsKey(tourid))
						{
							DataManager.getInstance().getDeviceConfig().get(tourid).addPTZPreset(preset);
						}
					}
			}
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
