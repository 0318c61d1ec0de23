/*
 * Downloads the POS device configuration on a background thread and reports success as a boolean.
 * start builds a GET for url and spawns the thread. run authorizes and executes it, and only for a
 * 200 status does POSConfigParser read the body and decide the result. The listener is called with
 * no payload after the connections are shut down.
 */
package acti.xml.action;

import acti.tool.parser.POSConfigParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * POSDeviceConfigAction class inherits Action class,
 * to implement the action to get POS Device configuration from server.
 */
public class POSDeviceConfigAction extends Action {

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
        boolean result = false;

        try {
            request = addAuthHeader(request);

            HttpResponse response = client.execute(request);

            // Other statuses and any exception both leave result false.
            if (response.getStatusLine().getStatusCode() == 200) {
                POSConfigParser parser = new POSConfigParser();
                result = parser.parse(response.getEntity().getContent());
            }
            
        } catch (Exception e) {
        }

        client.getConnectionManager().shutdown();
        isRuning = false;

        /*callback*/
        synchronized (super.listenerLock) {
            if (listener != null) {
                listener.onFinished(XmlHandler.XmlType.GetPOSDeviceConfig, result, null);
            }
        }
    }

}
