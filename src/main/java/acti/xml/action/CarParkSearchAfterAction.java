/*
 * Fetches car park events with an HTTP GET on a worker thread, then reports them through a Handler
 * rather than from the worker thread. start builds a new client and request and launches run. run
 * adds the auth header and parses the body with a CarParkEventParser, choosing its constructor by
 * whether a source id was set. It then shuts the connection manager down and posts a message, and
 * the handler calls onFinished with the event list, or with false and null when the result is
 * null.
 */
package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.CarParkEventParser;

import android.os.Handler;
import android.os.Message;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class CarParkSearchAfterAction extends Action {

	/**
	 * Written by the worker thread in run and read later by the handler; null means the request or
	 * the parsing threw.
	 */
	private ArrayList<Event> result;

	private final int Call_Back = 0;
	private MyHandler myHandler = new MyHandler();
    private String sourceId;
    private HashMap<String, String> deviceIdMap;

    public void set_sourceId(String sourceId){this.sourceId = sourceId;}
    
    public void setDeviceIdMap(HashMap<String, String> deviceIdMap){this.deviceIdMap = deviceIdMap;}

	public void start() {
		super.start();
		client = BaseConnection.getHttpClient(120, 5);
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();

	}

	public void stop() {
		super.stop();
		// Removes a callback that run has posted but the handler has not yet delivered, so a
		// stopped action does not report.
		myHandler.removeMessages(Call_Back);
	}

	public void run() {
		result = null;
		try {
			request = addAuthHeader(request);
			HttpResponse res = client.execute(request);
			CarParkEventParser carParkEventParser ;
            // With a source id, the parser also gets the device id map, which stays null if
            // setDeviceIdMap was not called.
            if(sourceId!=null){
                carParkEventParser = new CarParkEventParser(sourceId,deviceIdMap);
            }else{
                carParkEventParser = new CarParkEventParser();
            }
            result = carParkEventParser.parse(res.getEntity().getContent());
		} catch (Exception e) {
			result = null;
		}
		client.getConnectionManager().shutdown();
		isRuning = false;

		sendMessage(Call_Back, 0);

	}

	private void sendMessage(int id, long delay) {
		// Clearing earlier messages with the same id leaves at most one pending callback.
		myHandler.removeMessages(id);
		Message m = new Message();
		m.what = id;
		myHandler.sendMessageDelayed(m, delay);
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Call_Back:
				synchronized (listenerLock) {

					if (listener != null) {
						if (result != null) {
							listener.onFinished(XmlHandler.XmlType.CarParkSearchAfter,
									true, result);
						} else {
							listener.onFinished(XmlHandler.XmlType.CarParkSearchAfter,
									false, null);
						}
					}
				}
				break;
			}
		}
	}

}
