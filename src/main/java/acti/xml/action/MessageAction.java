/*
 * Follows a device event stream on a worker thread, reusing the open response while events keep
 * arriving and sending the request again whenever the stream reports lost connection, yields
 * nothing, or fails. Every loop pass reports to the listener as a MessageEvent with success true
 * and a string payload: either the parser's result, or Disconnection after an exception. The loop
 * runs while isRunning() holds, and stop also clears isRuning. The connection manager is shut down
 * once the loop exits.
 */
package acti.xml.action;

import acti.tool.parser.DeviceMessageEventParser;
import acti.xml.action.XmlHandler.XmlType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class MessageAction extends Action {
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
        isRuning = false;
    }

    @Override
    public void run() {
        DeviceMessageEventParser parser = new DeviceMessageEventParser();
        // The auth header is added only once, because the same request object is executed again on
        // every reconnect.
        request = addAuthHeader(request);

        // True means the current reader still has data to parse. False means the next pass closes
        // the old reader and executes a new request.
        boolean isGetRequest = false;
        HttpResponse response = null;
        BufferedReader in = null;
        String eventTime = null;

        while (isRunning()) {
            try {
                if (isGetRequest == false) {
                    if (in != null) {
                        BufferedReader old = in;
                        in = null;
                        old.close();
                    }
                    response = client.execute(request);
                }

                if (response != null) {
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        isGetRequest = false;

                        if (in == null) {
                            in = new BufferedReader(new InputStreamReader(
                                    response.getEntity().getContent()));
                        }

                        if (in != null) {
                            isGetRequest = true;
                            eventTime = parser.parse(in);

                            // A null result or the lossConnect marker forces a reconnect on the
                            // next pass; any other value keeps reading from the same stream.
                            if (eventTime != null) {
                                if (eventTime.equals("lossConnect") == false) {
                                    isGetRequest = true;
                                } else {
                                    isGetRequest = false;
                                }
                            } else {
                                isGetRequest = false;
                            }
                        }
                    } else {
                        isGetRequest = false;
                    }
                } else {
                    isGetRequest = false;
                }
            }
            catch (SocketException e) {
                eventTime = "Disconnection";
                isGetRequest = false;
            }
            catch (SocketTimeoutException e) {
                eventTime = "Disconnection";
                isGetRequest = false;
            }
            catch (Exception e) {
                eventTime = "Disconnection";
                isGetRequest = false;
            }
            
            // The listener also receives null, lossConnect and Disconnection as payloads, so it
            // must tell them apart from event times.
            synchronized(listenerLock) {
                if (this.listener != null) {
                    this.listener.onFinished(XmlType.MessageEvent, true, eventTime);
                }
            }
        }

        client.getConnectionManager().shutdown();
    }
}
