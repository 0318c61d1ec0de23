/*
 * Fetches the topic list with an authenticated GET on a worker thread and notifies the listener
 * under XmlType.GetTopicList. A 200 body is parsed by TopicListParser, and its result decides
 * success. A 404 counts as success without parsing anything. For other statuses, the failure
 * callback carries a map with the HTTP status and an error code taken from the body.
 */
package acti.xml.action;

import acti.tool.parser.TopicListParser;
import acti.xml.action.XmlHandler.XmlType;

import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class TopicListAction extends Action {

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
		boolean b = false;
		String errorCode = "";
		// This stays 0 when execute throws, so the failure map then reports httpStatusCode "0".
		int statusCode = 0;
		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);

			statusCode = response.getStatusLine().getStatusCode();
			if(statusCode == HttpStatus.SC_OK){
				TopicListParser parser = new TopicListParser();
				b = parser.parse(response.getEntity().getContent());
			}else if(statusCode == HttpStatus.SC_NOT_FOUND){
				b = true;
			}else{
				InputStream content = response.getEntity().getContent();
				String responseString = getStringFromInputStream(content);
				// For example, the body "Error=42" gives errorCode "42". A body with no "=" leaves
				// errorCode as "".
				int errorIndex = responseString.indexOf("=");
				if ( errorIndex != -1) {
					errorCode = responseString.substring(errorIndex + 1);
				}
			}
		} catch (Exception e) {
			b = false;
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				if(b){
					listener.onFinished(XmlType.GetTopicList, b, null);
				}else{
					HashMap<String , String> map = new HashMap<String , String>();
					map.put("httpStatusCode", String.valueOf(statusCode));
					map.put("errorCode", errorCode);
					listener.onFinished(XmlType.GetTopicList, b, map);
				}
			}
		}
	}
}
