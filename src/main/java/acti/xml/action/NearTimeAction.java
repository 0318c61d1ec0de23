/*
 * Fetches the server's near time on a background thread. start builds a GET for url, obtains a
 * client with arguments 120 and 5, and runs run on a new thread. run authorizes and executes the
 * request and hands the response body to NearTimeParser. It then shuts down the client's
 * connection manager, clears isRuning and, under listenerLock, tells the listener the outcome.
 */
package acti.xml.action;

import acti.tool.parser.NearTimeParser;

import com.zendeza.connection.BaseConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * NearTimeAction class inherits Action class,
 * to implement the action to get Near Time from server.
 */
public class NearTimeAction extends Action {

    /*
     * Implements methods from Action
     */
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

    @Override
    public void run() {
        // Stays null if executing or parsing throws, and a null value selects the failure callback
        // with no payload.
        String time = null;
        try {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);

            NearTimeParser parser = new NearTimeParser();
            time = parser.parse(response.getEntity().getContent());

        } catch (Exception e) {
        }
        // Runs after the try block, so connections are released on both the success path and the
        // exception path.
        client.getConnectionManager().shutdown();
        isRuning = false;
        
        synchronized (super.listenerLock) {
            if (listener != null) {
                if (time != null) {
                    listener.onFinished(XmlHandler.XmlType.NearTime, true, time);
                } else {
                    listener.onFinished(XmlHandler.XmlType.NearTime, false, null);
                }
            }
        }
    }
}
