/*
 * Fetches system info from url on a worker thread and, only when it parses, fetches OEM info from
 * a second URL. The result is reported to the listener as one success flag with no payload. The
 * first request uses addAuthHeader. The second carries a preemptive Basic Authorization header
 * built from the inherited userId and password. Any exception, non-200 reply or failed parse makes
 * the flag false.
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.OEMInfoParser;
import acti.tool.parser.SystemInfoParser;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;

public class DeviceSystemInfoAction extends Action {

    /**
     * Second URL, requested only after the system info parses; set it before start.
     */
    private String strCamOEMInfoUrl = null;
    /**
     * Passed to both parsers; set through the five-argument setParameter.
     */
    private String id = null;

    @Override
    public void start() {
        super.start();

        request = new HttpGet(url);

        thread = new Thread(this);
        thread.start();
    }

    public void setCamOEMInfoUrl(String strCamOEMInfoUrl) {
        this.strCamOEMInfoUrl = strCamOEMInfoUrl;
    }

    @Override
    public void stop() {
        super.stop();
    }

    /**
     * Stores the base parameters through the superclass, then keeps id for the parsers.
     */
    public void setParameter(String userId, String password, String url, OnActionFinishedListener listener, String id) {
        super.setParameter(userId, password, url, listener);
        this.id = id;
    }

    @Override
    public void run() {
        boolean result = false;

        try {
            request = addAuthHeader(request);

            HttpResponse response = client.execute(request);

            if (response.getStatusLine().getStatusCode() == 200) {
                SystemInfoParser parser = new SystemInfoParser(id);
                result = parser.parse(response.getEntity().getContent());
            }

            // A 200 reply whose system info fails to parse skips the OEM request and reports
            // false.
            if (result) {
                // Replaces the first request, so the auth header from addAuthHeader is not carried
                // over.
                request = new HttpGet(strCamOEMInfoUrl);
                UsernamePasswordCredentials creds = new UsernamePasswordCredentials(userId, password);
                // The header is encoded with UTF-8 and marked as not for a proxy.
                request.addHeader(BasicScheme.authenticate(creds, "UTF-8", false));
                HttpResponse oemInfoResponse = client.execute(request);
                if (oemInfoResponse.getStatusLine().getStatusCode() == 200) {
                    OEMInfoParser parser = new OEMInfoParser(id);
                    result = parser.parse(oemInfoResponse.getEntity().getContent());
                } else {
                    // A non-200 OEM reply makes the whole run fail even though system info parsed.
                    result = false;
                }
            }
        } catch (Exception e) {
            result = false;
        }
        client.getConnectionManager().shutdown();
        isRuning = false;
        synchronized (listenerLock) {
            if (listener != null) {
                // Only the flag is reported; the payload is always null.
                listener.onFinished(XmlHandler.XmlType.GetDeviceSystemInfo, result, null);
            }
        }
    }
}
