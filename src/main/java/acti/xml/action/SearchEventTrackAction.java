/*
 * Fetches track data with an HTTP GET on a worker thread and reports the parsed map to the
 * listener. start creates the request and thread; the client comes from the base class. Unlike the
 * Handler-based searches, onFinished is called directly on the worker thread.
 */
package acti.xml.action;

import acti.tool.parser.SearchTrackParser;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class SearchEventTrackAction extends Action {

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
		HashMap<String, String> result = null;
		try {
			request = addAuthHeader(request);
			httpResponse = client.execute(request);
			SearchTrackParser parser = null;
			// Only a 200 response is parsed; any other status leaves result null and is reported
			// as failure.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				parser = new SearchTrackParser();
				result = parser.parse(httpResponse.getEntity().getContent());
			}
		} catch (Exception e) {
			result = null;
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
		// The listener is called on the worker thread, under listenerLock, after the connection
		// has been shut down.
		synchronized (listenerLock) {
			if (listener != null) {
				if (result != null) {
					listener.onFinished(XmlHandler.XmlType.SearchEventTrack, true, result);
				} else {
					listener.onFinished(XmlHandler.XmlType.SearchEventTrack, false, null);
				}
			}
		}
	}

}
