/*
 * Searches point-of-sale events the same way as the after-search action but reports under
 * XmlType.POSSearchBefore. A worker thread runs an authenticated GET, parses the body with the
 * invoice or plain parser chosen by setSearchMode, and posts the outcome to MyHandler. The
 * listener therefore runs on the thread that owns the Looper the handler bound to at construction.
 * stop cancels a callback not yet dispatched.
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

public class POSSearchBeforeAction extends Action {

	private HashMap<String, String> deviceIdMap;
	private String sourceId;
	/**
	 * Shared between run on the worker thread and handleMessage. It is left null whenever an
	 * exception is thrown, which the handler reports as failure.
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
				// When sourceId is null the no-argument constructor is used and deviceIdMap plays
				// no part.
				POSInvoiceEventParser parser = sourceId != null ? new POSInvoiceEventParser(sourceId, deviceIdMap) 
						: new POSInvoiceEventParser();
				result = parser.parse(response.getEntity().getContent());
			}
			else {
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
		myHandler.removeMessages(what);
		Message m = new Message();
		m.what = what;
		myHandler.sendMessageDelayed(m, delayMillis);
	}

	/**
	 * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
	 * constructing this action, and that thread must have one.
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
							listener.onFinished(XmlType.POSSearchBefore, true,
									result);
						} 
						else {
							listener.onFinished(XmlType.POSSearchBefore, false,
									null);
						}
					}
				}
				break;
			}
		}

	}
}
