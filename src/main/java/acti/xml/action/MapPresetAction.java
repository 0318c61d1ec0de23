/*
 * Requests the map presets over HTTP on a worker thread, parses a 200 response with
 * MapPresetParser, and reports one GetMapPreset result to the listener.
 */
package acti.xml.action;

import acti.tool.parser.MapPresetParser;
import acti.xml.action.XmlHandler.XmlType;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class MapPresetAction extends Action {
	@Override
	public void start() {
		super.start();
		
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}
	
	public void stop() {
		super.stop();
	}
	
	public void run() {
		boolean isSuccess = false;
		int httpStatusCode = 0;
		String errorCode = "";
		
		// Exceptions are swallowed here, so they surface only as a failure result carrying status
		// 0.
		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			httpStatusCode = response.getStatusLine().getStatusCode();

			if (httpStatusCode == HttpStatus.SC_OK) {
				MapPresetParser parser = new MapPresetParser();
				isSuccess = parser.parse(response.getEntity().getContent());                    
			} 
            else {
				String result = getStringFromInputStream(response.getEntity().getContent());
				// The error code is the text after the first '=' of a non-200 body; for example, a
				// body of err=7 gives 7, and without any '=' it stays empty.
				int loc = result.indexOf("=");
				
				// Get the error code.
				if (loc != -1) {
					errorCode = result.substring(loc + 1);
				}
			}
		} 
		catch (Exception e) {
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
		
		synchronized(listenerLock) {
			if (listener !=null) {
				// Success carries no payload. A failure map holds status 0 if the request threw,
				// or status 200 with an empty error code when the parser returned false.
				if (isSuccess) {
					listener.onFinished(XmlType.GetMapPreset, isSuccess, null);
				}
				else { 
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("httpStatusCode", String.valueOf(httpStatusCode));
					hashMap.put("errorCode", errorCode);
					listener.onFinished(XmlType.GetMapPreset, isSuccess, hashMap);
				}
			}
		}
	}
}
