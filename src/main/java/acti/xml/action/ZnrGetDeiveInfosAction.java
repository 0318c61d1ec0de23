/*
 * Requests device infos with HTTP digest credentials on a background thread and reports to the
 * listener as GetZNRDeviceInfos. Success is whatever ZnrDeviceInfosParser.parse returns for a 200
 * body, and nothing is passed on success. Failures carry httpStatusCode and an errorCode read from
 * a JSON error body.
 */
package acti.xml.action;

import acti.com.util.ZnrUtil;
import acti.tool.parser.ZnrDeviceInfosParser;
import acti.xml.action.XmlHandler.XmlType;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class ZnrGetDeiveInfosAction extends Action {
	

	@Override
	public void start() {
		super.start();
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
				ZnrDeviceInfosParser mZnrDeviceInfosParser = new ZnrDeviceInfosParser();
				// The parser's boolean is the success flag, so a 200 whose body it rejects reports
				// failure with httpStatusCode 200 and an empty errorCode.
				isSucess = mZnrDeviceInfosParser.parse(response.getEntity().getContent());
			}else{
				ZnrUtil.Log("dev", "httpStatusCode:" +httpStatusCode);
				String resopnse = ZnrUtil.getStringFromInputStream(response.getEntity().getContent());
				ZnrUtil.Log("dev", "ErrorContent:"+resopnse);
				JSONObject resopnseJsonObj = new JSONObject(resopnse);
				resopnseJsonObj=resopnseJsonObj.optJSONObject("Response");
				// For {"Response":{"StatusCode":"X"}} errorCode becomes X. Without a Response
				// object, the call above yields null, this line throws, and errorCode stays empty.
				errorCode = resopnseJsonObj.optString("StatusCode");
				isSucess = false;
			}
        }catch (Exception e) {
        	isSucess = false;
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				if(isSucess) {
					listener.onFinished(XmlType.GetZNRDeviceInfos, isSucess, null);
				}else {
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("httpStatusCode", String.valueOf(httpStatusCode));
					hashMap.put("errorCode", errorCode);
					listener.onFinished(XmlType.GetZNRDeviceInfos, isSucess, hashMap);
				}
			}
		}
	}

}
