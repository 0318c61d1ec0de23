/*
 * Fetches car park events with an HTTP GET on a worker thread and hands them back through a
 * Handler message. start builds the client and request, and run parses the response with a
 * CarParkEventParser. Which constructor the parser gets depends on whether set_sourceId was
 * called. Once the connection manager is shut down, run posts the callback. The handler reports
 * true with the event list, or false with null when the result is null.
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

public class CarParkSearchBeforeAction extends Action {

	/**
	 * Shared between the worker thread, which sets it, and the handler, which reads it; any
	 * exception in run leaves it null.
	 */
	private ArrayList<Event> result;

	private final int Call_Back = 0;
	private MyHandler myHandler = new MyHandler();

    private String sourceId;
    private HashMap<String, String> deviceIdMap;
    public void set_sourceId(String sourceId){this.sourceId=sourceId;}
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
		// Cancels a callback still waiting in the handler's queue, so no onFinished call follows a
		// stop that comes after run has finished.
		myHandler.removeMessages(Call_Back);
	}

	public void run() {
		result = null;
		try {
			request = addAuthHeader(request);
			HttpResponse res = client.execute(request);
            CarParkEventParser carParkEventParser ;
            // Only a non-null source id brings deviceIdMap into play; otherwise the no-argument
            // parser is used.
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
		// Removing first means repeated posts of the same id collapse into a single pending
		// message.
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
							listener.onFinished(XmlHandler.XmlType.CarParkSearchBefore,
									true, result);
						} else {
							listener.onFinished(XmlHandler.XmlType.CarParkSearchBefore,
									false, null);
						}
					}
				}
				break;
			}
		}
	}

}
