/*
 * Requests the TV wall screen list with an HTTP GET on a worker thread and reports only whether
 * parsing succeeded. Whatever the parser collects is not passed to the listener, whose payload is
 * always null.
 */
package acti.xml.action;

import acti.tool.parser.TvWallScreenListParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class TVWallScreenListAction extends Action{

	public TVWallScreenListAction() {
		super();
	}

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
		boolean isSuccess = false;
		try {
			request = addAuthHeader(request);
			httpResponse = client.execute(request);
			// Success needs a 200 and a parse that does not throw and returns true.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				TvWallScreenListParser tvWallScreenListParser = new TvWallScreenListParser();
				isSuccess = tvWallScreenListParser.parse(httpResponse.getEntity().getContent());
			}
		} catch (Exception e) {
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				// Called on the worker thread under listenerLock, with isSuccess as the only
				// result.
				listener.onFinished(XmlHandler.XmlType.TVWallScreenList, isSuccess, null);
			}
		}
	}
}
