/*
 * Runs one authenticated GET on a worker thread, parses the body as point-of-sale events and hands
 * only the first event to the listener. The isGetLast flag set before start is echoed back
 * unchanged in the result map.
 */
package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.POSEventParser;
import acti.xml.action.XmlHandler.XmlType;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class POSPlaybackOneAction extends Action {

	private boolean isGetLast;
	
	public void start() {
		super.start();
		
		request = new HttpGet(url);
		client = BaseConnection.getHttpClient(120, 5);
		thread = new Thread(this);
		thread.start();
	}
	
	public void stop() {
		super.stop();
		
	}
	
	public void isGetLast(boolean isGetLast) {
		this.isGetLast = isGetLast;
	}
	
	public void run() {
		ArrayList<Event> result = null;
		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			POSEventParser parser = new POSEventParser();
			result = parser.parse(response.getEntity().getContent());
		}
		catch(Exception e) {
			
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		
		synchronized (listenerLock) {
			if (listener != null) {
				// Any parsed list counts as success. With three events only index 0 goes under
				// "eventList", and with none the key maps to null. An exception leaves result null
				// and reports false with no payload.
				if(result!=null){
					HashMap<String, Object> returnObject = new HashMap<String, Object>();
					if(result.size() > 0)
						returnObject.put("eventList", result.get(0));
					else
						returnObject.put("eventList", null);
					returnObject.put("isGetLast", isGetLast);
					listener.onFinished(XmlType.POSPlaybackOne, true, returnObject);
				}
				else {
					listener.onFinished(XmlType.POSPlaybackOne, false, null);
				}
			}
		}
	}
}
