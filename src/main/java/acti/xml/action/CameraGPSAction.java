/*
 * Fetches the camera's GPS data with an authenticated GET on a worker thread and reports whether
 * CameraGPSParser accepted the body.
 */
package acti.xml.action;

import acti.tool.parser.CameraGPSParser;
import acti.xml.action.XmlHandler.XmlType;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class CameraGPSAction extends Action {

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
		boolean result = false;
		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			CameraGPSParser parser = new CameraGPSParser();
			// The status code is not checked: any response body goes to the parser, and its return
			// value becomes the result.
			result = parser.parse(response.getEntity().getContent());

		} catch (Exception e) {
			result = false;
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null)
				listener.onFinished(XmlType.GetCameraGPS, result, null);
		}
	}
}
