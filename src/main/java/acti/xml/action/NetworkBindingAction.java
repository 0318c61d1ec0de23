/*
 * Performs a network-binding request on its own thread and reports a boolean outcome. start builds
 * a GET for url and launches run. run authorizes and executes the GET and lets
 * NetworkBindingParser decide success from the body. It then releases the client's connections and
 * calls the listener with no payload.
 */
package acti.xml.action;

import acti.tool.parser.NetworkBindingParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * NetworkBindingAction class inherits Action class,
 * to implement the action to Network Binding to server.
 */
public class NetworkBindingAction extends Action {

    @Override
    public void start() {
        super.start();
        request = new HttpGet(url);
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void run() {
        // Any exception leaves this false, so the listener cannot tell a request error from a
        // parser rejection.
        boolean result = false;
        try {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);

            NetworkBindingParser parser = new NetworkBindingParser();
            result = parser.parse(response.getEntity().getContent());

        } catch (Exception e) {
        }

        client.getConnectionManager().shutdown();
        isRuning = false;
        
        /*callback*/
        synchronized (super.listenerLock) {
            if (listener != null) {
                listener.onFinished(XmlHandler.XmlType.NetworkBinding, result, null);
            }
        }
    }
}
