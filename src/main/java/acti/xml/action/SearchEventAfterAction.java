/*
 * Searches event data with an HTTP GET on a worker thread and reports through a Handler on the
 * constructing thread. start sets up the request and client and starts run. run stores the parsed
 * events in result, shuts down the client and posts Call_Back. On failure, the listener receives
 * the source id as payload when one was set.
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

//!用來搜尋事件資料
public class SearchEventAfterAction extends Action {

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
		// Cancels a queued Call_Back so a stopped action stays silent, unless delivery has already
		// begun.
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
			// A set source id is handed to the parser; otherwise the no-argument parser is used.
			if (sourceId != null) {
				parser = new SearchEventParser(sourceId);
			} else {
				parser = new SearchEventParser();
			}
			result = parser.parse(httpResponse.getEntity().getContent());
		} catch (Exception e) {
			// Failures of any kind collapse to result null, which the handler turns into a failure
			// report.
			result = null;
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
		sendMessage(Call_Back, 0);
	}

	private void sendMessage(int id, long delay) {
		// Removing earlier messages first means a repeated post replaces, rather than adds to, a
		// pending Call_Back.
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
							listener.onFinished(XmlHandler.XmlType.SearchEventAfter, true,
									result);
						} else {
							// On failure the payload is sourceId when set, so the listener can
							// tell which source failed; otherwise it is null.
							if (sourceId != null) {
								listener.onFinished(XmlHandler.XmlType.SearchEventAfter,
										false, sourceId);
							} else {
								listener.onFinished(XmlHandler.XmlType.SearchEventAfter,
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
