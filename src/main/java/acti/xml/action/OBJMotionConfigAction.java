/*
 * Fetches the object-motion zone configuration for one id and reports whether it was parsed.
 * setParameter records the id along with the base parameters. start then builds a GET for url and
 * runs run on a new thread. run executes the request, and only for a 200 status hands the body to
 * OBJ_MotionConfigParser constructed with that id. The listener gets the resulting boolean with no
 * payload.
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.OBJ_MotionConfigParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * OBJMotionConfigAction class inherits Action class,
 * to implement the action to get OBJ Motion Zone configuration
 * from server.
 */
public class OBJMotionConfigAction extends Action {
    
    /**
     * Stays null unless the five-argument setParameter is used, and is passed to the parser
     * unchanged.
     */
    private String id = null;
    
    public OBJMotionConfigAction() {
        super();
    }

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
    
    public void setParameter(String serviceUrl, String User, String Password, OnActionFinishedListener listener, String id) {
        super.setParameter(serviceUrl, User, Password, listener);
        this.id = id;
    }
    
    @Override
    public void run() {
        boolean result = false;

        try {
            HttpResponse response = client.execute(request);
            
            // Any other status, or an exception, leaves result false.
            if (response.getStatusLine().getStatusCode() == 200) {
                OBJ_MotionConfigParser parser = new OBJ_MotionConfigParser(id);
                result = parser.parse(response.getEntity().getContent());
            }
            
        } catch (Exception e) {
        }

        client.getConnectionManager().shutdown();
        isRuning = false;

        /*callback*/
        synchronized (super.listenerLock) {
            if (listener != null) {
                listener.onFinished(XmlHandler.XmlType.OBJMotionConfig, result, null);
            }
        }
    }

}
