/*
 * Reads the device's current time with an HTTP GET on a client created in start. It reports the
 * time to the listener from the worker thread.
 */
package acti.xml.action;

import acti.tool.parser.DeviceCurrentTimeParser;

import com.zendeza.connection.BaseConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DeviceCurrentTimeAction extends Action {
    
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

    public void run() {
        // Created before the try so that getCurrentTime can still be passed to the listener after
        // a failed request.
        DeviceCurrentTimeParser parser = new DeviceCurrentTimeParser();
        boolean isSuccess = false;

        try {
            request = addAuthHeader(request);
            HttpResponse res = client.execute(request);
            // The status code is not checked; success rests only on what parse returns for the
            // body.
            isSuccess = parser.parse(res.getEntity().getContent());
        } catch (Exception e) {
        }
        client.getConnectionManager().shutdown();

        isRuning = false;

        synchronized (listenerLock) {
            if (listener != null) {
                listener.onFinished(XmlHandler.XmlType.GetDeviceCurrentTime, isSuccess,parser.getCurrentTime());
            }
        }
        
    }
    

}
