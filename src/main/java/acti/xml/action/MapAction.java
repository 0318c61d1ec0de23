/*
 * Fetches the map configuration over HTTP on a worker thread and reports a single GetMap result to
 * the listener. The payload is the parser's Boolean on a 200 response, and otherwise the HTTP
 * status and an error code taken from the response body.
 */
package acti.xml.action;

import acti.tool.parser.MapConfigParser;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class MapAction extends Action {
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
		Boolean parseResult = null;
		int httpStatusCode = 0;
		String errorCode = "";
		
		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			httpStatusCode = response.getStatusLine().getStatusCode(); 

			if (httpStatusCode == HttpStatus.SC_OK) {
				MapConfigParser parser = new MapConfigParser();
				parseResult = parser.parse(response.getEntity().getContent());
			} 
            else {
				String result = getStringFromInputStream(response.getEntity().getContent());
				// The error code is everything after the first '=' in the body; for example, a
				// body of code=42 gives 42, and a body with no '=' leaves it empty.
				int loc = result.indexOf("=");
				
				// Get the error code.
				if (loc != -1) {
					errorCode = result.substring(loc + 1);
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
		
		synchronized(listenerLock) {
			if (listener != null) {
				// Any non-null parse result, even false, is reported as success. A failure carries
				// status 0 when the request threw before a response arrived.
				if (parseResult != null) {
					listener.onFinished(XmlHandler.XmlType.GetMap, true, parseResult);
				}
				else { 
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("httpStatusCode", String.valueOf(httpStatusCode));
					hashMap.put("errorCode", errorCode);
					listener.onFinished(XmlHandler.XmlType.GetMap, false, hashMap);
				}
			}
		}
	}
}
