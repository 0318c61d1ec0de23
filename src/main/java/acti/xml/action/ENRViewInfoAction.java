/*
 * Fetches view info from url on a worker thread and parses a 200 reply. On success the listener
 * gets true with no payload. On failure it gets a map holding the HTTP status and an error code
 * taken from the text after the first '=' in the reply body.
 */
package acti.xml.action;

import acti.tool.parser.ENRViewInfoParser;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class ENRViewInfoAction extends Action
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
        // Stays 0 when the request throws before a status is read, so the listener then sees "0".
        int statusCodeN = 0;
        // Stays empty on a 200 reply whose parse fails, and when the body has no '='.
        String httpStatusCode = "";

        try
        {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);
            statusCodeN = response.getStatusLine().getStatusCode();
            if (statusCodeN == 200)
            {
                ENRViewInfoParser parser = new ENRViewInfoParser();
                result = parser.parse(response.getEntity().getContent());
            }
            else
            {
                // the error code follows the '=' in the response body
                String responseBody = getStringFromInputStream(response.getEntity().getContent());
                // The int overload of indexOf finds the first '=' only.
                int errorIndex = responseBody.indexOf((int) '=');
                if(errorIndex != -1){
                    // For a body "x=12" the error code is "12", including any trailing characters.
                    httpStatusCode = responseBody.substring(errorIndex+1);
                }
            }
        }catch (Exception e)
        {
        }
        client.getConnectionManager().shutdown();
        isRuning = false;
        synchronized (listenerLock)
        {
            if (listener != null)
            {
                // Exceptions are swallowed, so failure is detected only through result still being
                // false.
                if (result)
                {
                    listener.onFinished(XmlHandler.XmlType.ENRViewInfo, result, null);
                }
                else
                {
                    // A 200 whose parse fails is reported as httpStatusCode "200" with an empty
                    // errorCode.
                    HashMap<String, String> listenerResult = new HashMap<>();
                    listenerResult.put("httpStatusCode", String.valueOf(statusCodeN));
                    listenerResult.put("errorCode", httpStatusCode);
                    listener.onFinished(XmlHandler.XmlType.ENRViewInfo, result, listenerResult);
                }
            }
        }
    }
}
