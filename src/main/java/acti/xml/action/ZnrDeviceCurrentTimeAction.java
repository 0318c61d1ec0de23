/*
 * Reads the current time of a ZNR device by a GET sent through an HTTPDigestClient on a worker
 * thread. A 200 body is parsed by ZnrDeviceCurrentTimeParser, and on success the listener receives
 * parser.getCurrentTime() as its data. Other statuses log the status and body, then take
 * Response.ResponseString from the JSON body as the error code. The failure callback under
 * XmlType.ZnrGetCurrentTime carries a map with httpStatusCode and errorCode.
 */
package acti.xml.action;

import acti.com.util.ZnrUtil;
import acti.tool.parser.ZnrDeviceCurrentTimeParser;
import acti.xml.action.XmlHandler.XmlType;

import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class ZnrDeviceCurrentTimeAction extends Action {

    @Override
    public void start() {
        super.start();
        request = new HttpGet(url);
        mHTTPDigestClient = new HTTPDigestClient(userId, password, url);
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void run() {
        boolean b = false;
        String errorCode = "";
        int statusCode = 0;
        // This is declared outside the try so the success callback can read the time. It is
        // non-null whenever b is true, because b only becomes true through its parse.
        ZnrDeviceCurrentTimeParser parser = null;
        try {
            HttpResponse response = mHTTPDigestClient.send(request);
            statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_OK) {
                parser = new ZnrDeviceCurrentTimeParser();
                b = parser.parse(response.getEntity().getContent());
            }else{
                ZnrUtil.Log("znrlog", "httpStatusCode:" + statusCode);
                InputStream content = response.getEntity().getContent();
                String responseString = ZnrUtil.getStringFromInputStream(content);
                ZnrUtil.Log("znrlog", "ErrorContent:" + responseString);
                // There is no inner catch here. A non-JSON body or a missing Response object
                // throws into the outer catch, leaving errorCode "" while statusCode keeps the
                // real status.
                JSONObject jsonObj = new JSONObject(responseString);
                jsonObj = jsonObj.optJSONObject("Response");
                // This reads ResponseString, not StatusCode, and optString gives "" when the key
                // is absent.
                errorCode = jsonObj.optString("ResponseString");
            }
        } catch (Exception e) {
            b = false;
        }

        // The base client is shut down after every run, whatever the outcome.
        client.getConnectionManager().shutdown();
        isRuning = false;
        synchronized (listenerLock) {
            if (listener != null) {
                if(b){
                    listener.onFinished(XmlType.ZnrGetCurrentTime, b, parser.getCurrentTime());
                }else{
                    HashMap<String , String> map = new HashMap<String , String>();
                    map.put("httpStatusCode", String.valueOf(statusCode));
                    map.put("errorCode", errorCode);
                    listener.onFinished(XmlType.ZnrGetCurrentTime, b, map);
                }
            }
        }
    }
}
