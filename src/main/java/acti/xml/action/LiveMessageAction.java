/*
 * Keeps a long-lived HTTP connection open on a worker thread and turns each line of the streamed
 * response into a message map via MessageParser, forwarding every parsed map to the listener as a
 * successful LiveMessage result. The parse-enable and id setters configure that one shared parser,
 * so they affect lines read after they are called. The connection counts as lost on a socket
 * error, on a read timeout, or when a read line yields no event more than ConnectTimeOut after the
 * last event. Each of these ends the loop and reports a Disconnection status.
 */
package acti.xml.action;

import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.parser.MessageParser;
import acti.xml.action.XmlHandler.XmlType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;

public class LiveMessageAction extends Action {
    /**
     * Fifteen seconds in milliseconds, used both as the socket read timeout and as the longest gap
     * allowed between parsed events.
     */
    private final long ConnectTimeOut = 15000;
    private MessageParser messageParser = new MessageParser();

    private long lastEventTime = 0;

    @Override
    public void start() {
        super.start();

        // With SO_TIMEOUT set, a blocked readLine throws SocketTimeoutException after this
        // interval, so a silent server does not stall the worker thread indefinitely.
        client.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT,
                (int) ConnectTimeOut);

        request = new HttpGet(url);
        thread = new Thread(this);
        thread.start();
    }

    public void setParseRecordStatusEnable(boolean enable) {
        messageParser.setParseRecordStatusEnable(enable);
    }

    public void setParseNetworkDIOEnable(boolean enable) {
        messageParser.setParseNetworkDIOEnable(enable);
    }

    public void setParseParkEnable(boolean enable) {
        messageParser.setParseParkEnable(enable);
    }

    public void setParseAccessEnable(boolean enable) {
        messageParser.setParseAccessEnable(enable);
    }

    public void setParsePOSEnable(boolean enable) {
        messageParser.setParsePOSEnable(enable);
    }

    public void setParseMobileEnable(boolean enable) {
        messageParser.setParseMobileEnable(enable);
    }

    public void setCameraId(String id) {
        messageParser.setCameraId(id);
    }

    public void setDeviceId(String id) {
        messageParser.setDeviceId(id);
    }

    public void setCMSDeviceId(String id) {
        messageParser.setCMSDeviceId(id);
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

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HashMap<String, Object> hashMap = null;
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        response.getEntity().getContent()));

                // The silence clock starts when the connection is established, so the first event
                // must also arrive within the timeout.
                lastEventTime = System.currentTimeMillis();
                while (isRuning) {
                    hashMap = messageParser.parse(in.readLine());

                    synchronized (listenerLock) {
                        if (hashMap != null) {
                            // receive an event.
                            lastEventTime = System.currentTimeMillis();

                            if (listener != null) {
                                listener.onFinished(XmlType.LiveMessage, true,
                                        hashMap);
                            }
                        }
                        else {
                            // If there is no any event in 15 seconds, it may be disconnected.
                            if((System.currentTimeMillis() - lastEventTime) > ConnectTimeOut) {
                                // Example: with the last event at 10000 ms, a non-event line at
                                // 25001 ms gives a gap of 15001 > 15000 and disconnects; at 25000
                                // ms the gap only equals the limit and reading continues. The
                                // nested lock on listenerLock is reentrant, so it does not block.
                                synchronized (listenerLock) {
                                    client.getConnectionManager().shutdown();
                                    isRuning = false;

                                    if (listener != null) {
                                        listener.onFinished(XmlType.LiveMessage, false,
                                                OnConnectStatusChangeListener.ConnectStatus.Disconnection);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                // A non-200 status ends the action at once with failure and a null payload,
                // without reading the body.
                synchronized (listenerLock) {
                    client.getConnectionManager().shutdown();
                    isRuning = false;

                    if (listener != null) {
                        listener.onFinished(XmlType.LiveMessage, false, null);
                    }
                }
            }
        }
        catch (SocketException e) {
            synchronized (listenerLock) {
                client.getConnectionManager().shutdown();
                isRuning = false;

                if (listener != null) {
                    listener.onFinished(XmlType.LiveMessage, false,
                            OnConnectStatusChangeListener.ConnectStatus.Disconnection);
                }
            }
        }
        catch (SocketTimeoutException e) {
            // SocketTimeoutException is not a subclass of SocketException, so read timeouts need
            // their own catch. Both report Disconnection, whereas any other exception reports a
            // null payload.
            synchronized (listenerLock) {
                client.getConnectionManager().shutdown();
                isRuning = false;

                if (listener != null) {
                    listener.onFinished(XmlType.LiveMessage, false,
                            OnConnectStatusChangeListener.ConnectStatus.Disconnection);
                }
            }
        }
        catch (Exception e) {
            synchronized (listenerLock) {
                client.getConnectionManager().shutdown();
                isRuning = false;

                if (listener != null) {
                    listener.onFinished(XmlType.LiveMessage, false, null);
                }
            }
        }
    }
}
