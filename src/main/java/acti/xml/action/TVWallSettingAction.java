/*
 * Fetches the TV wall configuration with an authenticated GET on a background thread and reports
 * the result to the listener under XmlType.TVWallSetting. start builds the request and launches
 * the thread, and run executes it. A 200 body goes to TvWallConfigParser, while any other status
 * sets live to 0 on every TvWall in the shared DataManager list. Success is reported only for
 * status 200, 202 or 204, and only when that shared list holds at least one wall.
 */
package acti.xml.action;

import acti.data.struct.DataManager;
import acti.data.struct.TvWall;
import acti.tool.parser.TvWallConfigParser;
import acti.xml.action.XmlHandler.XmlType;

import java.util.Iterator;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class TVWallSettingAction extends Action {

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
		boolean o = false;
		// This stays 400 if execute throws, so the success check after the try fails.
		int statusCode = HttpStatus.SC_BAD_REQUEST;

		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);

			statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				new TvWallConfigParser().parse(response.getEntity().getContent());
			} else {
				if (DataManager.getInstance().getTvWallList() != null && DataManager.getInstance().getTvWallList().size() > 0) {
					Iterator iterator = DataManager.getInstance().getTvWallList().entrySet().iterator();
					while (iterator.hasNext()) {
						Entry entry = (Entry) iterator.next();
						TvWall tvWall = (TvWall) entry.getValue();
						String id = (String) entry.getKey();
						// Each wall that is not confirmed by a 200 reply is marked not live. The
						// put writes the same object back under its own key.
						tvWall.live = 0;
						DataManager.getInstance().getTvWallList().put(id, tvWall);
					}
				}
				o = false;
			}
		} catch (Exception e) {
			o = false;
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
		
		// A 202 or 204 also goes through the live reset above, yet it can still count as success.
		// With a null or empty list the result stays false, even after a 200 parse.
		if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_ACCEPTED || statusCode == HttpStatus.SC_NO_CONTENT) {
			if (DataManager.getInstance().getTvWallList() != null && DataManager.getInstance().getTvWallList().size() > 0) {
				o = true;
			}
		}

		synchronized (listenerLock) {
			if (listener != null) {
				listener.onFinished(XmlType.TVWallSetting, o, null);
			}
		}
	}

}
