/*
 * Sends the TV wall set-current-time request as an HTTP GET on a worker thread and reports a bare
 * success flag to the listener.
 */
package acti.xml.action;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class TVWallSetCurrentTimeAction extends Action{

	public TVWallSetCurrentTimeAction() {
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
			// Success needs exactly 204; a 200 or any other status counts as failure, and no body
			// is read.
			if (httpResponse.getStatusLine().getStatusCode() == 204) {
				isSuccess = true;
			}
		} catch (Exception e) {
			
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				listener.onFinished(XmlHandler.XmlType.TVWallSetCurrentTime, isSuccess, null);
			}
		}
	}
}
