/*
 * Checks PTZ permission for a device over HTTP digest on a background thread and reports to the
 * listener as ZnrGetPTZPermission. A 200 body goes to ZnrPTZPermissionParser, whose result entry
 * decides success. On any other status, the device id is cut from ResponseURL in a JSON error
 * body. That device in the shared DataManager config has PTZ and live PTZ switched off, and the
 * listener gets a map holding only deviceId. After an exception the listener gets a null map.
 */
package acti.xml.action;

import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.ZnrPTZPermissionParser;
import acti.xml.action.XmlHandler.XmlType;

import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class ZnrPTZPermissionAction extends Action {

	/**
	 * Set by setParameter, then overwritten with the id cut from the error URL on a non-200
	 * response.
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
	 * Call before start, which builds the request from url, userId and password.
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
		// Starts true, so a 200 map lacking result counts as success.
		boolean isSucess = true;
		HashMap<String, String> ParserHashMap = null;
		HttpResponse response = null;
		int httpStatusCode = 0;
		try {
			response = mHTTPDigestClient.send(request);
			httpStatusCode = response.getStatusLine().getStatusCode();
			if (httpStatusCode == 200) {
				ZnrPTZPermissionParser mZnrPTZPermissionParser = new ZnrPTZPermissionParser();
				ParserHashMap = mZnrPTZPermissionParser.parse(response.getEntity().getContent());
				if (ParserHashMap.containsKey("result")) { 
					isSucess = ParserHashMap.get("result").equals("Succeed");
				}
			} else {
				isSucess = false;
				ZnrUtil.Log("dev", "httpStatusCode:" +httpStatusCode);
				String resopnse = ZnrUtil.getStringFromInputStream(response.getEntity().getContent());
				ZnrUtil.Log("dev", "ErrorContent:"+resopnse);
				JSONObject resopnseJsonObj = new JSONObject(resopnse);
				resopnseJsonObj = resopnseJsonObj.optJSONObject("Response");
				String errorCode = resopnseJsonObj.optString("StatusCode");
				String errorString = resopnseJsonObj.optString("ResponseString");
				String errorURL = resopnseJsonObj.optString("ResponseURL");
				String[] requestTokenArray = errorURL.split("/");
				
				// the device id is the fifth segment of the response URL
				id = requestTokenArray[4];
				// Devices missing from the config are skipped, but the listener still receives the
				// id.
				if(DataManager.getInstance().getDeviceConfig().containsKey(id)){
					Device mDevice = DataManager.getInstance().getDeviceConfig().get(id);
					mDevice.setPTZEnable(false);
					mDevice.getDevicePermission().setLivePTZ(false);
				}
				// A fresh map replaces the null one, so the listener gets deviceId alongside
				// isSucess false.
				ParserHashMap = new HashMap<String, String>();
				ParserHashMap.put("deviceId", id);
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
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				// There is no separate failure map here. ParserHashMap is the parser result, the
				// deviceId map, or null after an exception.
				listener.onFinished(XmlType.ZnrGetPTZPermission, isSucess, ParserHashMap);
			}
		}
	}
}
