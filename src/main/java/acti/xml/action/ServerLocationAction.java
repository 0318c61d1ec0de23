/*
 * Fetches the server location with an HTTP GET on a worker thread and reports it to the listener.
 * The parse result decides success, and the coordinates come from the parser afterwards.
 */
package acti.xml.action;

import acti.tool.parser.ServerLocationParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class ServerLocationAction extends Action {

	public ServerLocationAction() {
	}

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
		boolean result = false;
		// Created before the try so getLatLng is still reachable when reporting after the request
		// finishes.
		ServerLocationParser serverLocationParser = new ServerLocationParser();
		try {
			request = addAuthHeader(request);
			httpResponse = client.execute(request);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				result = serverLocationParser.parse(httpResponse.getEntity()
						.getContent());
			}
		} catch (Exception e) {
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				// Success needs a 200 and a parse that returns true; exceptions are swallowed and
				// leave result false.
				if (result) {
					listener.onFinished(XmlHandler.XmlType.GetServerLocation, true,
							serverLocationParser.getLatLng());
				} else {
					listener.onFinished(XmlHandler.XmlType.GetServerLocation, false, null);
				}
			}
		}
	}

}
