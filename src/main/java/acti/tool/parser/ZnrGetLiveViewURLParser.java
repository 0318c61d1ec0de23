/*
 * Pulls the live-view stream URL out of a JSON reply into a map.
 */
package acti.tool.parser;

import acti.com.util.ActiLog;
import acti.com.util.ZnrUtil;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ZnrGetLiveViewURLParser {
	
	String id;
	/**
	 * On success the map holds "URL" and "result" = "Succeed". On any other status it holds only
	 * "result" = "Erro". After a JSON error it is empty.
	 */
	public HashMap<String, String> parse(InputStream inputStream) {
		HashMap<String, String> map = new HashMap<String, String>();
		try{
			ActiLog.getInstance().log("Start DeviceInfoParser");
			String responseString = ZnrUtil.getStringFromInputStream(inputStream);
			JSONObject jsonObject = new JSONObject(responseString);
			jsonObject = jsonObject.optJSONObject("Response");
			String res = jsonObject.optString("ResponseString");
			if(res.equals("Succeed"))
			{
				jsonObject = jsonObject.optJSONObject("Data");
				// optString gives "" when Data has no URL, so success does not guarantee a usable
				// URL.
				String url =  jsonObject.optString("URL");
				map.put("URL", url);
				map.put("result", "Succeed");
			}
			else
			{
				map.put("result", "Erro");
			}

			ActiLog.getInstance().log("End DeviceInfoParser");
		} catch (JSONException e) {
			ZnrUtil.Log("znrlog", "parserError:"+e.getMessage());
			e.printStackTrace();
			return map;
		}
		return map;
	}
}
