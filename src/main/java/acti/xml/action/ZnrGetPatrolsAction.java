/*
 * Fetches patrol data for one device over HTTP digest on a background thread and reports it to the
 * listener as ZnrGetPatrols. setParameter stores the connection data, listener and device id, and
 * start then builds the request from them. The result entry of the parsed 200 body decides
 * success. Failures carry httpStatusCode, an errorCode from a JSON error body, and the stored id
 * as errorDeviceId.
 */
package acti.xml.action;

import acti.com.util.ZnrUtil;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.ZnrGetPatrolsParser;
import acti.xml.action.XmlHandler.XmlType;

import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class ZnrGetPatrolsAction extends Action {

	/**
	 * Used only as errorDeviceId in failure callbacks.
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
	 * Must run before start, which reads url, userId and password to build the request and client.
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
		// Starts true, so a 200 whose parsed map has no result entry still counts as success, and
		// that map is delivered as is.
		boolean isSucess = true;
		String errorCode = "";
		HashMap<String, String> ParserHashMap = null;
		HttpResponse response = null;
		int httpStatusCode = 0;
		try {
			response = mHTTPDigestClient.send(request);
			httpStatusCode = response.getStatusLine().getStatusCode();
			if (httpStatusCode == 200) {
				ZnrGetPatrolsParser mZnrGetPatrolsParser = new ZnrGetPatrolsParser();
				ParserHashMap = mZnrGetPatrolsParser.parse(response.getEntity().getContent());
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
				// For {"Response":{"StatusCode":"X"}} errorCode is X. A non-JSON body or a missing
				// Response throws, leaving errorCode empty.
				errorCode = resopnseJsonObj.optString("StatusCode");
			}
		} catch (SocketTimeoutException e) {
			isSucess = false;
			ZnrUtil.Log("dev", "e:"+ e.getMessage());
		} catch (ConnectTimeoutException e) {
			isSucess = false;
		} catch (Exception e) {
			isSucess = false;
			ZnrUtil.Log("dev", "Exception:"+e.getMessage());
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				if (isSucess) {
					listener.onFinished(XmlType.ZnrGetPatrols, isSucess, ParserHashMap);
				} else {
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("httpStatusCode", String.valueOf(httpStatusCode));
					hashMap.put("errorCode", errorCode);
					// Carries the id given to setParameter, or null if it was never called.
					hashMap.put("errorDeviceId", id);
					listener.onFinished(XmlType.ZnrGetPatrols, isSucess, hashMap);
				}
			}
		}
	}
}
