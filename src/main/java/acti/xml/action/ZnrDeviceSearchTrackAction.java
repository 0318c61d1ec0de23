/*
 * Runs a device track search over HTTP digest on a background thread and hands the parsed result
 * to the listener as DeviceSearchTrack. The caller sets queryTime before start, and run passes it
 * to ZnrDeviceSearchParser along with a 200 body. Any other status or any exception yields a
 * failure map with httpStatusCode and an empty errorCode.
 */
package acti.xml.action;

import acti.com.util.ZnrUtil;
import acti.tool.parser.ZnrDeviceSearchParser;
import acti.xml.action.XmlHandler.XmlType;

import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

public class ZnrDeviceSearchTrackAction extends Action {

	/**
	 * Given to the parser with the response body. It stays 0 if setQueryTime is not called before
	 * start.
	 */
	private long queryTime;
	/**
	 * startTime and endTime are only stored and returned; run never reads them.
	 */
	private long startTime;
	private long endTime;
	
	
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
		HttpResponse response = null;
		HashMap<String, Object> ParserHashMap = null;
		int httpStatusCode = 0;
		try {
        	response = mHTTPDigestClient.send(request);
        	httpStatusCode = response.getStatusLine().getStatusCode();
			if(httpStatusCode == 200 ){
				ZnrDeviceSearchParser mZnrDeviceSearchParser = new ZnrDeviceSearchParser();
				// isSucess is set only after parse returns, so an exception inside the parser
				// still reports failure.
				ParserHashMap = mZnrDeviceSearchParser.parse(response.getEntity().getContent(), queryTime);
				isSucess = true;
			}else {
				ZnrUtil.Log("dev", "httpStatusCode:" +httpStatusCode);
				ZnrUtil.Log("dev", "ErrorContent:"+getStringFromInputStream(response.getEntity().getContent()));
				isSucess = false;
			}
		}catch (SocketTimeoutException e) {
			ZnrUtil.Log("dev", "e:"+e.getMessage());
			isSucess = false;
		}catch (ConnectTimeoutException e) {
			ZnrUtil.Log("dev", "ConnectTimeoutExceptione:"+e.getMessage());
			isSucess = false;
		}catch (Exception e) {
			ZnrUtil.Log("dev", "Exception:"+e.getMessage());
			isSucess = false;
		}
		// Reached on every path because all exceptions are caught above, so shutdown and clearing
		// isRuning both happen before the listener is called.
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null){
				if(isSucess) {
					listener.onFinished(XmlType.DeviceSearchTrack, isSucess, ParserHashMap);
				} else {
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("httpStatusCode", String.valueOf(httpStatusCode));
					hashMap.put("errorCode", "");
					listener.onFinished(XmlType.DeviceSearchTrack, isSucess, hashMap);
				}
			}
		}
	}
	

	/**
	 * Call before start: the value set here is visible to run because thread.start follows it.
	 */
	public void setQueryTime(long queryTime) {
		this.queryTime = queryTime;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

}
