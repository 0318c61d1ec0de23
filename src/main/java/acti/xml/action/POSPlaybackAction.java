/*
 * Retrieves POS events for one time interval and returns them with the interval bounds. The caller
 * sets startTime and endTime, which appear only in the result. start builds a GET for url, obtains
 * a new client and runs run on its own thread. run authorizes and executes the request and parses
 * the response with POSEventParser. It then releases the connections and calls the listener.
 */
package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.POSEventParser;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * POSPlaybackAction class inherits Action class,
 * to implement the action to get POS events of the specific time interval.
 */
public class POSPlaybackAction extends Action {
    
    private long startTime;
    private long endTime;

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
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
    
    @Override
    public void run() {
        // Null after an exception, which picks the failure branch; any returned list, even an
        // empty one, counts as success.
        ArrayList<Event> eventList = null;
        try {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);

            POSEventParser parser = new POSEventParser();
            eventList = parser.parse(response.getEntity().getContent());

        } catch (Exception e) {

        }
        client.getConnectionManager().shutdown();
        isRuning = false;

        synchronized (super.listenerLock) {
            if (listener != null) {
                if (eventList != null) {
                    // Payload map: eventList holds the parsed events, while startTime and endTime
                    // hold the interval given to the setters.
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put("eventList", eventList);
                    result.put("startTime", startTime);
                    result.put("endTime", endTime);
                    
                    listener.onFinished(XmlHandler.XmlType.POSPlayback, true, result);
                } else {
                    listener.onFinished(XmlHandler.XmlType.POSPlayback, false, null);
                }
            }
        }
    }
}
