/*
 * Fetches the extended configuration from url on a worker thread with the auth header, parses a
 * 200 reply, and reports only whether parsing succeeded. The client is shut down before the
 * listener is called.
 */
package acti.xml.action;

import acti.tool.parser.ExtendedDeviceConfigParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class ExtendedDeviceConfigAction extends Action
{
    @Override
    public void start()
    {
        super.start();
        request = new HttpGet(url);
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void stop()
    {
        super.stop();
    }

    @Override
    public void run()
    {
        boolean result = false;
        try
        {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);

            // Any other status leaves result false without reading the body.
            if (response.getStatusLine().getStatusCode() == 200)
            {
                ExtendedDeviceConfigParser parser = new ExtendedDeviceConfigParser();
                result = parser.parse(response.getEntity().getContent());
            }
        } catch (Exception e)
        {
            result = false;
        }
        client.getConnectionManager().shutdown();
        isRuning = false;
        synchronized (listenerLock)
        {
            if (listener != null)
            {
                // The payload is always null; the parsed data does not travel with the callback.
                listener.onFinished(XmlHandler.XmlType.GetExtendedDeviceConfig, result, null);
            }
        }
    }
}
