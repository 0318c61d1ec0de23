/*
 * Fetches the system configuration with an HTTP GET on a worker thread and reports it to the
 * listener. A 200 response is parsed for coordinates and a UUID. Other statuses are parsed for an
 * error code. Success passes a map of Strings; failure passes a map of Integers holding the HTTP
 * status and error code.
 */
package acti.xml.action;

import acti.tool.parser.SystemConfigParser;

import com.zendeza.data.CodeTable;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class SystemConfigAction extends Action {

	@Override
	public void start() {
		super.start();
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		HttpResponse httpResponse;
		int statusCode = 0;
		boolean result = false;
		int errorCode = 0;
		SystemConfigParser parser = new SystemConfigParser();
		try {
			request = addAuthHeader(request);
			httpResponse = client.execute(request);
			statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				result = parser.parse(httpResponse.getEntity().getContent());
				// A parse that succeeds without a UUID still counts as failure.
				if (parser.getUUID() == null) {
					result = false;
				}
			} else {
				// A non-200 body goes through the same parser, and only its error code is used.
				if (parser.parse(httpResponse.getEntity().getContent())) {
					errorCode = parser.getErrorCode();
					result = false;
				}
			}
		} catch (Exception e) {
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				if (result) {
					HashMap<String, String> subStatus = new HashMap<String, String>();
					// getLatLng is read as a two-element array, latitude at index 0 and longitude
					// at index 1, each turned into a String.
					subStatus.put("Latitude",
							String.valueOf(parser.getLatLng()[0]));
					subStatus.put("Longitude",
							String.valueOf(parser.getLatLng()[1]));
					subStatus.put("UUID", parser.getUUID());
					
					listener.onFinished(XmlHandler.XmlType.GetSystemConfig, true, subStatus);
				} else {
					HashMap<String, Integer> subStatus = new HashMap<String, Integer>();
					subStatus.put("httpStatusCode", statusCode);
					// A missing error code, from an exception, an unparsed body or a 200 without a
					// UUID, becomes GET_SYSTEM_CONFIG_ERROR; httpStatusCode is 0 if the request
					// itself threw.
					if (errorCode == 0) {
						errorCode = CodeTable.GET_SYSTEM_CONFIG_ERROR;
					}
					subStatus.put("errorCode", errorCode);
					listener.onFinished(XmlHandler.XmlType.GetSystemConfig, false, subStatus);
				}
			}
		}
	}

}
