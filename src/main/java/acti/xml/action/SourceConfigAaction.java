/*
 * Requests the source configuration with an HTTP GET on a worker thread and reports it to the
 * listener. A 200 body goes to the parser, whose boolean becomes the result. Any other status has
 * its body read as text to extract an error code. Failures carry a map with the HTTP status and
 * that code.
 */
package acti.xml.action;

import acti.tool.parser.SourceConfigParser;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class SourceConfigAaction extends Action {

	@Override
	public void start() {
		super.start();
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void stop() {
		super.stop();
	}

	@Override
	public void run() {
		HttpResponse httpResponse;
		boolean result = false;
		int httpStatus = 0;
		String errorCode = "";
		try {
			request = addAuthHeader(request);
			httpResponse = client.execute(request);
			httpStatus = httpResponse.getStatusLine().getStatusCode();
			if (httpStatus == 200) {
				SourceConfigParser parser = new SourceConfigParser();
				result = parser.parse(httpResponse.getEntity().getContent());
			} else {
				// For a non-200 status the body is read as plain text rather than parsed.
				String out = getStringFromInputStream(httpResponse.getEntity()
						.getContent());
				int pos = out.indexOf("=");
				if (pos != -1) {
					// The error code is the text after the first '='; a body such as a=b gives b,
					// and a body without '=' leaves the empty string.
					errorCode = out.substring(pos + 1);
				}
			}
		} catch (Exception e) {
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				if (result) {
					listener.onFinished(XmlHandler.XmlType.GetSourceConfig, result, null);
				} else {
					// httpStatusCode is "0" when the request threw before a status was read, and
					// errorCode stays "" when none was extracted.
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("httpStatusCode", String.valueOf(httpStatus));
					hashMap.put("errorCode", errorCode);
					listener.onFinished(XmlHandler.XmlType.GetSourceConfig, result, hashMap);
				}
			}
		}
	}

}
