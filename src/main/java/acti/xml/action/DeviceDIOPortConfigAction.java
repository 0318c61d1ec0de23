/*
 * Reads a device's DIO port configuration with an HTTP GET. The parser's map goes to the listener
 * on the worker thread, together with the success flag.
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.DeviceDIOPortConfigParser;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DeviceDIOPortConfigAction extends Action {

	/**
	 * Set only by the five-argument setParameter; the four-argument form inherited from Action
	 * leaves it null.
	 */
	private String id = null;

	public void start() {
		super.start();
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}

	public void setParameter(String par1, String par2, String par3,
			OnActionFinishedListener evt, String id) {
		super.setParameter(par1, par2, par3, evt);
		this.id = id;
	}

	public void stop() {
		super.stop();
	}

	public void run() {
		boolean verify_result = true;
		HashMap<String, String> result = null;
		try {
			request = addAuthHeader(request);
			HttpResponse res = client.execute(request);
			if (res.getStatusLine().getStatusCode() == 200) {
				DeviceDIOPortConfigParser parser = new DeviceDIOPortConfigParser();
				// 1 hands over the parsed map; 0 reports success with a null map; any other value,
				// a non-200 status or an exception reports false with null.
				int parse_result = parser.parse(res.getEntity().getContent());
				if (parse_result == 1) {
					result = parser.getResult();
				} else if (parse_result == 0) {

				} else {
					verify_result = false;
				}
			} else {
				verify_result = false;
			}
		} catch (Exception e) {
			verify_result = false;
		}
		client.getConnectionManager().shutdown();

		isRuning = false;

		synchronized (listenerLock) {
			if (listener != null) {
				listener.onFinished(XmlHandler.XmlType.DeviceDIOPortConfig, verify_result, result);
			}
		}
	}
}
