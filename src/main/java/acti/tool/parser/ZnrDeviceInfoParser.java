/*
 * Checks whether the device is a server and records the result in DataManager. The reply's status
 * text decides between success and failure. DeviceType 1 creates a ProductInfo with product "11".
 * That ProductInfo is then stored on the shared manager.
 */
package acti.tool.parser;

import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;

import android.util.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ZnrDeviceInfoParser{

	private ProductInfo productInfo;
	JsonReader jsonReader;
	InputStreamReader reader;
    /**
     * The map's "result" is "Succeed", "notServer" or "fail". It has no entry when the JSON cannot
     * be parsed.
     */
    public HashMap<String, String>parse(InputStream inputStream) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			String response = "";
			String responseString = ZnrUtil.getStringFromInputStream(inputStream);
			JSONObject jsonObject = new JSONObject(responseString);
			jsonObject = jsonObject.optJSONObject("Response");

			
			ZnrUtil.Log("znrlog", "responseString:"+jsonObject.toString());
			
			// ResponseString wins when both are present; if neither exists, response stays "" and
			// the result is "fail".
			if(jsonObject.has("ResponseString"))
				response = jsonObject.optString("ResponseString");
			else if (jsonObject.has("StatusString")) {
				response = jsonObject.optString("StatusString");
			}
			
			int responseCode = jsonObject.optInt("ResponseCode");
			int StatusString = jsonObject.optInt("StatusCode");
			if(response.equals("Succeed")){
				jsonObject = jsonObject.optJSONObject("Data");
				if(jsonObject.has("DeviceType"))
				{
					int deviceType = jsonObject.optInt("DeviceType");
					// Only DeviceType 1 counts as a server; any other value, or a missing field,
					// gives "notServer".
					if(deviceType==1){
						productInfo = new ProductInfo();
						productInfo.setProduct("11");
						map.put("result", "Succeed");
					}
					else
						map.put("result", "notServer");
				}
				else
					map.put("result", "notServer");
			}
			else
				map.put("result", "fail");
			// productInfo is a field and is only assigned for servers. Otherwise the ProductInfo
			// from an earlier call on this instance, or null, is stored.
			DataManager.getInstance().setProductInfo(productInfo);
		} catch (JSONException e) {
			ZnrUtil.Log("znrlog", "parserError:"+e.getMessage());
			e.printStackTrace();
			return map;
		}
		return map;
	}


}
