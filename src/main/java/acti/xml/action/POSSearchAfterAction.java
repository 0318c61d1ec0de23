/*
 * Searches point-of-sale events with an authenticated GET on a worker thread, using the invoice
 * parser or the plain event parser as chosen by setSearchMode. run does not call the listener
 * directly: it stores the list in the result field and posts a message. MyHandler then calls the
 * listener on the thread whose Looper the handler was bound to when this object was constructed.
 * stop drops any such message still queued.
 */
package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.POSEventParser;
import acti.tool.parser.POSInvoiceEventParser;
import acti.xml.action.XmlHandler.XmlType;

import android.os.Handler;
import android.os.Message;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class POSSearchAfterAction extends Action {

	private HashMap<String, String> deviceIdMap;
	private String sourceId;
	/**
	 * Written by the worker thread in run and read later by MyHandler. Null means the request or
	 * the parse failed.
	 */
	private ArrayList<Event> result;
	private final int Call_Back = 0;
	private boolean isInvoice;

	public void set_sourceId(String sourceId) {
		this.sourceId = sourceId;
	}
	
	public void setDeviceIdMap(HashMap<String, String> deviceIdMap) {
		this.deviceIdMap = deviceIdMap;
	}
	
	public void setSearchMode(boolean isInvoice) {
		this.isInvoice = isInvoice;
	}
	
	public void start() {
		super.start();

		client = BaseConnection.getHttpClient(120, 5);
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}
	
	public void stop() {
		super.stop();
		myHandler.removeMessages(Call_Back);
	}
	
	public void run() {
		result = null;
		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			if(isInvoice) {
				POSInvoiceEventParser parser = sourceId != null ? new POSInvoiceEventParser(sourceId, deviceIdMap) 
						: new POSInvoiceEventParser();
				result = parser.parse(response.getEntity().getContent());
			}
			else {
				// sourceId and deviceIdMap reach the parser only when sourceId is set; with
				// sourceId null the map is ignored.
				POSEventParser parser = sourceId != null ? new POSEventParser(sourceId, deviceIdMap) 
						: new POSEventParser();
				result = parser.parse(response.getEntity().getContent());
			}
		}
		catch(Exception e) {
			result = null;
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		sendMessage(Call_Back, 0);
	}
	
	private void sendMessage(int what, long delayMillis) {
		// Removing earlier messages with the same code first keeps at most one callback queued.
		myHandler.removeMessages(what);
		Message m = new Message();
		m.what = what;
		myHandler.sendMessageDelayed(m, delayMillis);
	}

	private MyHandler myHandler = new MyHandler();

	private class MyHandler extends Handler {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Call_Back:
				synchronized (listenerLock) {
					if (listener != null) {
						if (result != null) {
							listener.onFinished(XmlType.POSSearchAfter, true,
									result);
						} 
						else {
							listener.onFinished(XmlType.POSSearchAfter, false,
									null);
						}
					}
				}
				break;
			}
		}

	}
}
