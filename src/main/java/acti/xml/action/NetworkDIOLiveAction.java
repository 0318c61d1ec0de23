/*
 * Streams live NetworkDIO events from the server and pushes each non-empty batch to the listener
 * as it arrives. Call the five-argument setParameter before start, because the parser is tagged
 * with the device id it stores. start opens a thread on run. run keeps one HTTP response open and
 * parses the same reader repeatedly while isRuning holds. The loop ends only when that flag turns
 * false or reading throws.
 */
package acti.xml.action;

import acti.data.struct.NetworkDIOEvent;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.NetworkDIOLiveParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * NetworkDIOLiveAction class inherits Action class,
 * to implement the action to get NetworkDIO Live data.
 */
public class NetworkDIOLiveAction extends Action {
    
    /**
     * Passed to NetworkDIOLiveParser so parsed events carry it; null unless the five-argument
     * setParameter was used.
     */
    private String deviceId;

    public NetworkDIOLiveAction () {
        
    }
    
    @Override
    public void start() {
        super.start();
        request = new HttpGet(url);
        thread = new Thread(this);
        thread.start();
    }
    
    public void setParameter (String serviceUrl, String User, String Password, OnActionFinishedListener listener, String deviceId) {
        super.setParameter(serviceUrl, User, Password, listener);
        this.deviceId = deviceId;
    }
    
    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void run() {
        try {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);
            
            // A non-200 status skips the stream entirely, and run ends without calling the
            // listener.
            if (response.getStatusLine().getStatusCode() == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                NetworkDIOLiveParser parser = new NetworkDIOLiveParser();
                parser.setDeviceId(deviceId);
                // keep reading the live stream until the action is stopped
                while (isRuning) {
                    ArrayList<NetworkDIOEvent> eventList = parser.parse(br);
                    synchronized (listenerLock) {
                        // Null or empty batches are dropped silently; only a batch with at least
                        // one event reaches the listener, and each such batch is a separate
                        // onFinished call.
                        if (eventList != null && eventList.size() > 0) {
                            if (listener != null) {
                                listener.onFinished(XmlHandler.XmlType.NetworkDIOLive, true, eventList);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            synchronized (listenerLock) {
                // Failure is reported only if isRuning is still true when the exception is caught.
                if (isRuning && listener != null) {
                    listener.onFinished(XmlHandler.XmlType.NetworkDIOLive, false, null);
                }
            }
        }

        client.getConnectionManager().shutdown();
        isRuning = false;
    }
}
