/*
 * Reads whether a channel supports PTZ and applies that to the device named in the reply's URL.
 * The same flag drives both the device's PTZ switch and its live-PTZ permission.
 */
package acti.tool.parser;

import acti.com.util.ActiLog;
import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.tool.listener.OnActionFinishedListener;
import acti.xml.action.XmlHandler;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ZnrPTZPermissionParser implements OnActionFinishedListener{
	private Device device;
	/**
	 * Taken from the response URL, so it may be null when the URL has fewer than five segments.
	 */
	private String id;
	@Override
	public void onFinished(XmlHandler.XmlType type, boolean isSuccess, Object objResult) {
	}
	
	/**
	 * Returns "result" holding the raw ResponseString, plus "deviceId" on success. The map is
	 * empty after a JSON error.
	 */
	public HashMap<String, String> parse(InputStream inputStream) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			ActiLog.getInstance().log("Start DeviceInfoParser");
			String responseString = ZnrUtil.getStringFromInputStream(inputStream);
			JSONObject jsonObject = new JSONObject(responseString);
			jsonObject = jsonObject.optJSONObject("Response");
			String responseCode = jsonObject.optString("ResponseString");
			String URL = jsonObject.optString("ResponseURL");
			String[] strArray = URL.split("/");
			// the device id is the fifth segment of the response URL
			id = strArray.length > 4 ? strArray[4] : null;
			if(responseCode.equals("Succeed"))
			{
				jsonObject = jsonObject.optJSONObject("Data");
				// Only 1 means PTZ is supported; 0, a missing field or any other value disables
				// it.
				int PTZPermission = jsonObject.optInt("IsSupportPTZ");
				// A device missing from the config is left alone, but its id is still reported
				// below.
				if(DataManager.getInstance().getDeviceConfig().containsKey(id))
				{
					device = (DataManager.getInstance().getDeviceConfig().get(id));
					device.setPTZEnable(PTZPermission==1);
					// This relies on the device already having a DevicePermission object.
					device.getDevicePermission().setLivePTZ(PTZPermission ==1);
				}
				map.put("deviceId", id);
			}
			// "result" is set even when the reply failed, so callers must compare it with
			// "Succeed".
			map.put("result", responseCode);
			ActiLog.getInstance().log("End DeviceInfoParser");
		} catch (JSONException e) {
			ZnrUtil.Log("znrlog", "parserError:"+e.getMessage());
			e.printStackTrace();
			return map;
		}
		return map;
	}
}
