/*
 * Fetches presets for one device over HTTP digest on a background thread and reports them to the
 * listener as ZnrGetPreset. setParameter must come first, because start builds the GET request and
 * digest client from the url and credentials it stores. For a 200, the parsed map's result entry
 * decides success, and the map is passed on unchanged. Failures pass a new map with
 * httpStatusCode, an errorCode taken from Response.StatusCode in a JSON body, and the stored id as
 * errorDeviceId.
 */
package acti.xml.action;

import acti.com.util.ZnrUtil;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.ZnrGetPrestsParser;
import acti.xml.action.XmlHandler.XmlType;

import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class ZnrGetPrestsAction extends Action {

	/**
	 * Read only when building the failure map.
	 */
	private String id;
	
	@Override
	public void start() {
		super.start();
		request = new HttpGet(url);
		mHTTPDigestClient = new HTTPDigestClient(userId, password, url);
		thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Also replaces the listener, so call it before start if callbacks are wanted.
	 */
	public void setParameter(String url, String userId, String password, OnActionFinishedListener mOnActionFinishListener, String id) {
		this.url = url;
		this.userId = userId;
		this.listener = mOnActionFinishListener;
		this.password = password;
		this.id = id;
	}
	
	@Override
	public void stop() {
		super.stop();
	}
	
	@Override
	public void run() {
		// Starts true: a 200 whose map lacks result is treated as success.
		boolean isSucess = true;
		String errorCode = "";
		HashMap<String, String> ParserHashMap = null;
		HttpResponse response = null;
		int httpStatusCode = 0;
		try {
			response = mHTTPDigestClient.send(request);
			httpStatusCode = response.getStatusLine().getStatusCode();
			if (httpStatusCode == 200) {
				ZnrGetPrestsParser mZnrGetPrestsParser = new ZnrGetPrestsParser();
				ParserHashMap = mZnrGetPrestsParser.parse(response.getEntity().getContent());
				if (ParserHashMap.containsKey("result")) { 
					// Only the exact string Succeed succeeds. Any other result value sends the
					// failure map with httpStatusCode 200 and an empty errorCode.
					isSucess = ParserHashMap.get("result").equals("Succeed");
				}
			} else {
				isSucess = false;
				ZnrUtil.Log("dev", "httpStatusCode:" +httpStatusCode);
				String resopnse = ZnrUtil.getStringFromInputStream(response.getEntity().getContent());
				ZnrUtil.Log("dev", "ErrorContent:"+resopnse);
				JSONObject resopnseJsonObj = new JSONObject(resopnse);
				resopnseJsonObj=resopnseJsonObj.optJSONObject("Response");
				// For example {"Response":{"StatusCode":"X"}} gives X. A body that fails to parse
				// throws, and errorCode stays empty.
				errorCode = resopnseJsonObj.optString("StatusCode");
			}
		} catch (SocketTimeoutException e) {
			isSucess = false;
			ZnrUtil.Log("dev", "e:"+ e.getMessage());
		} catch (ConnectTimeoutException e) {
			isSucess = false;
			ZnrUtil.Log("dev", "ConnectTimeoutExceptione:"+e.getMessage());
		} catch (Exception e) {
			isSucess = false;
			ZnrUtil.Log("dev", "Exception:"+e.getMessage());
		}
		// Reached after every outcome because every exception is caught above.
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				if (isSucess) {
					listener.onFinished(XmlType.ZnrGetPreset, isSucess, ParserHashMap);
				} else {
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("httpStatusCode", String.valueOf(httpStatusCode));
					hashMap.put("errorCode", errorCode);
					hashMap.put("errorDeviceId", id);
					listener.onFinished(XmlType.ZnrGetPreset, isSucess, hashMap);
				}
			}
		}
	}
}
