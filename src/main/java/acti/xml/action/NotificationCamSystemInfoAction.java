/*
 * Queries the notification server for a camera's system information and passes back the profile ID
 * it reports. start builds a GET for url and runs run on a new thread. run authorizes and executes
 * it. Only for a 200 status does NotificationDeviceTypeParser both decide success and supply the
 * profile ID. After the client's connections are shut down, the listener receives that flag and
 * the ID.
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.NotificationDeviceTypeParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * NotificationCamSystemInfoAction class inherits Action class,
 * to implement the action to get ProfileID from NotificationServer.
 */
public class NotificationCamSystemInfoAction extends Action {

    @Override
    public void start() {
        super.start();
        request = new HttpGet(url);
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Adds nothing to the base setParameter.
     */
    @Override
    public void setParameter(String serviceUrl, String User, String Password, OnActionFinishedListener listener) {
        super.setParameter(serviceUrl, User, Password, listener);
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void run() {
        boolean result = false;
        String profileID = null;

        try {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);

            // A non-200 response, like an exception, leaves result false and profileID null.
            if (response.getStatusLine().getStatusCode() == 200) {
                NotificationDeviceTypeParser parser = new NotificationDeviceTypeParser();
                result = parser.parse(response.getEntity().getContent());
                profileID = parser.getProfileID();
            }
        } catch (Exception e) {
        }
        client.getConnectionManager().shutdown();
        isRuning = false;
        
        /*callback*/
        synchronized (super.listenerLock) {
            if (listener != null) {
                listener.onFinished(XmlHandler.XmlType.NotificationGetCamSystemInfo, result, profileID);
            }
        }
    }
}
