/*
 * Searches event data with an HTTP GET on a worker thread and posts the outcome to a Handler
 * created with the object. start must run first, as it creates the request and client used by run.
 * run parses the response into result, shuts down the connection and posts Call_Back. MyHandler
 * then reports SearchEventBefore to the listener.
 */
package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.SearchEventParser;

import android.os.Handler;
import android.os.Message;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class SearchEventBeforeAction extends Action {

	private ArrayList<Event> result;
	private String sourceId;

	public void set_sourceId(String source_id) {
		sourceId = source_id;
	}

	@Override
	public void start() {
		super.start();
		request = new HttpGet(url);
		client = BaseConnection.getHttpClient(120, 5);
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void stop() {
		super.stop();
		// Removes a queued Call_Back, so the listener is not called after stop unless handling has
		// already started.
		myHandler.removeMessages(Call_Back);
	}

	@Override
	public void run() {
		HttpResponse httpResponse;
		result = null;
		try {
			request = addAuthHeader(request);
			httpResponse = client.execute(request);
			SearchEventParser parser = null;
			// When a source id was set before start, the parser is built with it; otherwise the
			// default parser is used.
			if (sourceId != null) {
				parser = new SearchEventParser(sourceId);
			} else {
				parser = new SearchEventParser();
			}
			result = parser.parse(httpResponse.getEntity().getContent());
		} catch (Exception e) {
			// A failed request or parse sets result to null, which the handler reports as failure.
			result = null;
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
		sendMessage(Call_Back, 0);
	}

	private void sendMessage(int id, long delay) {
		// Only one Call_Back stays queued, because older ones are removed before the new one is
		// posted.
		myHandler.removeMessages(id);
		Message m = new Message();
		m.what = id;
		myHandler.sendMessageDelayed(m, delay);
	}

	private final int Call_Back = 0;

	private MyHandler myHandler = new MyHandler();

	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case Call_Back:
				synchronized (listenerLock) {
					if (listener != null) {
						if (result != null) {
							listener.onFinished(XmlHandler.XmlType.SearchEventBefore,
									true, result);
						} else {
							// A failed search reports the source id as payload when one was set,
							// or null when none was.
							if (sourceId != null) {
								listener.onFinished(XmlHandler.XmlType.SearchEventBefore,
										false, sourceId);
							} else {
								listener.onFinished(XmlHandler.XmlType.SearchEventBefore,
										false, null);
							}
						}
					}
				}
				break;
			}
		}

	}

}
