/*
 * Registers each reported device in the shared device config and tags it with a company name. A
 * serial-number test chooses the tag. It returns true only when the reply succeeded and listed at
 * least one device.
 */
package acti.tool.parser;

import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZnrDeviceInfosParser{

	/**
	 * A missing "Succeed" or a Nums of 0 returns false. A JSON error, including an index past the
	 * end of DeviceInfos, also returns false.
	 */
	public boolean parse(InputStream inputStream) {
		try {

			String responseString = ZnrUtil.getStringFromInputStream(inputStream);
			JSONObject jsonObject = new JSONObject(responseString);
			jsonObject = jsonObject.optJSONObject("Response");
			
			ZnrUtil.Log("znrlog", "responseString:"+jsonObject.toString());
			String responseCode = jsonObject.optString("ResponseString");
			
			if(responseCode.equals("Succeed")){
				jsonObject = jsonObject.optJSONObject("Data");
				int nums = jsonObject.optInt("Nums");
				ZnrUtil.Log("znrlog", "nums:"+nums);
				if(nums>0)
				{
				JSONArray jsonArray = jsonObject.optJSONArray("DeviceInfos");
				// The loop runs to Nums, not to the array length. If Nums is larger than the
				// array, getJSONObject throws and parse returns false.
				for (int i = 0; i < nums; i++) {
					jsonObject = jsonArray.getJSONObject(i);
					String ID = jsonObject.optString("ID");
					String deviceModel = jsonObject.optString("DeviceModel");
					String serialNumber = jsonObject.optString("SerialNumber");
					if(deviceModel != null && serialNumber != null){
						// An existing entry is kept as is, so only its company name is rewritten
						// below.
						if(DataManager.getInstance().getDeviceConfig().containsKey(ID))
						{
							DataManager.getInstance().getDeviceConfig().get(ID);
						}
						else{
							// New devices get only an id here; the other fields are filled by
							// other parsers.
							Device device = new Device();
			    			device.setId(ID);
							DataManager.getInstance().getDeviceConfig().put(ID, device);
						}
						// the serial number of an ACTi device contains its model name
						if(serialNumber.contains(deviceModel))
							DataManager.getInstance().getDeviceConfig().get(ID).setCompanyName("ACTI");
						else
							DataManager.getInstance().getDeviceConfig().get(ID).setCompanyName("UniView");			}
				}
				return true;
				}
			}
		} catch (JSONException e) {
			ZnrUtil.Log("znrlog", "parserError:"+e.getMessage());
			e.printStackTrace();
			return false;
		}
		return false;
	}
}
