/*
 * Fetches device information with HTTP digest credentials on a background thread and reports the
 * outcome to the listener as GetZNRDeviceInfo. A 200 body goes to ZnrDeviceInfoParser. Any other
 * status is read as a JSON error body. Success passes no data, and failure passes a map of
 * httpStatusCode and errorCode.
 */
package acti.xml.action;

import acti.com.util.ZnrUtil;
import acti.tool.parser.ZnrDeviceInfoParser;
import acti.xml.action.XmlHandler.XmlType;

import android.util.Log;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class ZnrDeviceInfoAction extends Action {
	
	@Override
	public void start() {
		super.start();
		// The request and the digest client are both set before thread.start because run reads
		// them on the new thread.
		request = new HttpGet(url);
		mHTTPDigestClient = new HTTPDigestClient(userId, password, url);
		thread = new Thread(this);
		thread.start();
	}
	
	@Override
	public void stop() {
		super.stop();
	}
	
	@Override
	public void run() {
		boolean isSucess = false;
		String errorCode = "";
		HttpResponse response = null;
		int httpStatusCode = 0;
		try {
			response = mHTTPDigestClient.send(request);
			httpStatusCode = response.getStatusLine().getStatusCode();
			if(httpStatusCode == 200){
				isSucess = false;
				
				ZnrDeviceInfoParser mZnrDeviceInfoParser = new ZnrDeviceInfoParser();
				HashMap<String, String> mHashMap = mZnrDeviceInfoParser.parse(response.getEntity().getContent());
				String result = mHashMap.get("result");
				// Only the exact value Succeed counts as success. notServer becomes the error
				// code, and any other value leaves it empty. A map with no result entry throws
				// here, and the catch turns that into a failure.
				if (result.equals("Succeed")) {
					isSucess = true;
				}else if (result.equals("notServer")) {
					errorCode = "notServer";
				}
			}else{
				ZnrUtil.Log("dev", "httpStatusCode:" +httpStatusCode);
				String resopnse = ZnrUtil.getStringFromInputStream(response.getEntity().getContent());
				Log.e("dev", "ErrorContent:"+resopnse);
				// Expects a body shaped like {"Response":{"StatusCode":"X"}}, giving errorCode X.
				// A non-JSON body, or one without Response, throws, so errorCode stays empty.
				JSONObject resopnseJsonObj = new JSONObject(resopnse);
				resopnseJsonObj=resopnseJsonObj.optJSONObject("Response");
				errorCode = resopnseJsonObj.optString("StatusCode");
			}
        }catch (Exception e) {
        	// If send itself throws, httpStatusCode is still 0 in the failure map.
        	isSucess = false;
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null){
				if(isSucess) {
					listener.onFinished(XmlType.GetZNRDeviceInfo, isSucess, null);
				} else {
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("httpStatusCode", String.valueOf(httpStatusCode));
					hashMap.put("errorCode", errorCode);
					listener.onFinished(XmlType.GetZNRDeviceInfo, isSucess, hashMap);
				}
			}
		}
	}
}
