/*
 * Fetches a live or playback view URL over HTTP digest on a background thread. A 200 body is
 * parsed into a map by ZnrGetLiveViewURLParser, while every other status or exception puts result
 * Erro into the map. The listener hears only when the map holds a result entry. Succeed delivers
 * the parsed map, typed as playback or live by isPlayBack. Anything else delivers httpStatusCode
 * with an empty errorCode.
 */
package acti.xml.action;

import acti.com.util.ZnrUtil;
import acti.tool.parser.ZnrGetLiveViewURLParser;
import acti.xml.action.XmlHandler.XmlType;

import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

public class ZnrGetLiveViewURLAction extends Action {
	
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
		HttpResponse response = null;
		// Starts non-null so the failure branches can record result Erro in it.
		HashMap<String, String> ParserHashMap = new HashMap<String, String>();
		int httpStatusCode = 0;
		try {
			response = mHTTPDigestClient.send(request);
			httpStatusCode = response.getStatusLine().getStatusCode();
			if (httpStatusCode == 200) {
				ZnrGetLiveViewURLParser mZnrGetLiveViewURLParser = new ZnrGetLiveViewURLParser();
				// Replaces the starting map. If the parser returns null or a map without result,
				// the listener is not called at all.
				ParserHashMap = mZnrGetLiveViewURLParser.parse(response.getEntity().getContent());
			} else {
				ParserHashMap.put("result", "Erro");
				ZnrUtil.Log("dev", "httpStatusCode:" +httpStatusCode);
				ZnrUtil.Log("dev", "ErrorContent:"+getStringFromInputStream(response.getEntity().getContent()));
			}
		} catch (SocketTimeoutException e) {
			ParserHashMap.put("result", "Erro");
		} catch (ConnectTimeoutException e) {
			ParserHashMap.put("result", "Erro");
		} catch (Exception e) {
			// any other failure is also reported through a "result" entry
			ParserHashMap.put("result", "Erro");
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null && ParserHashMap != null && ParserHashMap.containsKey("result")) {
				// Any value other than Succeed, including Erro, counts as failure.
				boolean iszSuccess = ParserHashMap.get("result").equals("Succeed");
				if (iszSuccess) {
					if (isPlayBack) {
						listener.onFinished(XmlType.ZnrGetPlayBackViewURL, iszSuccess, ParserHashMap);
					}else {
						listener.onFinished(XmlType.ZnrGetLiveViewURL, iszSuccess, ParserHashMap);
					}
				} else {
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("httpStatusCode", String.valueOf(httpStatusCode));
					hashMap.put("errorCode", "");
					// The failure callback uses ZnrGetLiveViewURL whether or not isPlayBack is
					// set.
					listener.onFinished(XmlType.ZnrGetLiveViewURL, iszSuccess, hashMap);
				}
			}
		}
	}
}
