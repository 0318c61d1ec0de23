/*
 * Runs a bookmark search as an HTTP GET on a worker thread and reports the parsed events through a
 * Handler. start creates the request and client and launches run. run authenticates, executes,
 * parses into the result field, shuts the client down and posts Call_Back with no delay. MyHandler
 * then reads result and calls onFinished with SearchBookmarkBefore. The source id and device map
 * must be set before start.
 */
package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.SearchBookmarkParser;

import android.os.Handler;
import android.os.Message;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class SearchBookmarkBeforeAction extends Action {

	private HashMap<String, String> deviceIdMap;
	private ArrayList<Event> result;
	private String sourceId;

	public void set_sourceId(String source_id) {
		sourceId = source_id;
	}

	public void setDeviceIdMap(HashMap<String, String> deviceIdMap){
		this.deviceIdMap = deviceIdMap;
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
		// A Call_Back that is still queued is removed, so no onFinished follows a stop unless the
		// handler is already running.
		myHandler.removeMessages(Call_Back);
	}

	@Override
	public void run() {
		HttpResponse httpResponse;
		result = null;
		try {
			request = addAuthHeader(request);
			httpResponse = client.execute(request);
			SearchBookmarkParser parser = null;
			// The device map only reaches the parser when a source id is set.
			if(sourceId != null){
				parser = new SearchBookmarkParser(sourceId, null, deviceIdMap);
			}else{
				parser = new SearchBookmarkParser();
			}
			result = parser.parse(httpResponse.getEntity().getContent());
		} catch (Exception e) {
			// Any exception, from the request or from parsing, ends as result null and is reported
			// as failure with a null payload.
			result = null;
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
		sendMessage(Call_Back, 0);
	}

	private void sendMessage(int id, long delay) {
		// Clears any pending Call_Back before posting, so at most one result is delivered per
		// post.
		myHandler.removeMessages(id);
		Message m = new Message();
		m.what = id;
		myHandler.sendMessageDelayed(m, delay);
	}

	private final int Call_Back = 0;

	/**
	 * Created with the object, so messages are handled on the constructing thread's Looper.
	 */
	private MyHandler myHandler = new MyHandler();

	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case Call_Back:
				synchronized (listenerLock) {
					if (listener != null) {
						if (result != null) {
							listener.onFinished(XmlHandler.XmlType.SearchBookmarkBefore,
									true, result);
						} else {
							listener.onFinished(XmlHandler.XmlType.SearchBookmarkBefore,
									false, null);
						}
					}
				}
				break;
			}
		}

	}

}
