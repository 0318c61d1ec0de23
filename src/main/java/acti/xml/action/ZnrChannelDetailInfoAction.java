/*
 * Requests ZNR channel details with a GET sent through an HTTPDigestClient built from userId,
 * password and url, on a worker thread. A 200 body goes to ZnrChannelDetailInfoParser together
 * with the listener, and the parser's return value decides success. Other statuses log the status
 * and body, then read Response.StatusCode from the JSON body as the error code. The listener gets
 * XmlType.GetZNRChannelDetail and, on failure, a map with httpStatusCode and errorCode.
 */
package acti.xml.action;

import acti.com.util.ZnrUtil;
import acti.tool.parser.ZnrChannelDetailInfoParser;
import acti.xml.action.XmlHandler.XmlType;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class ZnrChannelDetailInfoAction extends Action {

    @Override
    public void start() {
        super.start();
        request = new HttpGet(url);
        // run sends the request through this digest client rather than through client. A new one
        // is built on every start from the current credentials and url.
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
        // Starts true; any exception during the request marks it as failed.
        boolean b = true;
        String errorCode = "";
        int statusCode = 0;
        try {
            HttpResponse response = mHTTPDigestClient.send(request);
            // If send throws, statusCode stays 0. If the parser throws, the real status is kept.
            statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                ZnrChannelDetailInfoParser parser = new ZnrChannelDetailInfoParser();
                b = parser.parse(response.getEntity().getContent(), listener);
            }else{
                // If the body is not JSON, or has no Response object, the exception is swallowed
                // here. errorCode stays "" and the result is still false.
                try {
                    ZnrUtil.Log("znrlog", "httpStatusCode:" + statusCode);
                    InputStream content = response.getEntity().getContent();
                    String responseString = ZnrUtil.getStringFromInputStream(content);
                    ZnrUtil.Log("znrlog", "ErrorContent:" + responseString);
                    JSONObject jsonObj = new JSONObject(responseString);
                    jsonObj = jsonObj.optJSONObject("Response");
                    // optString yields "" when StatusCode is absent.
                    errorCode = jsonObj.optString("StatusCode");
                } catch (Exception e) {
                }
                b = false;
            }
        } catch (SocketTimeoutException e1) {
            b = false;
        } catch (ConnectTimeoutException e1) {
            b = false;
        } catch (Exception e) {
            // other exceptions also mark the request as failed
            b = false;
        }

        // The base client is shut down here even though the request went through
        // mHTTPDigestClient.
        client.getConnectionManager().shutdown();
        isRuning = false;
        synchronized (listenerLock) {
            if (listener != null) {
                if(b){
                    listener.onFinished(XmlType.GetZNRChannelDetail, b, null);
                }else{
                    HashMap<String , String> map = new HashMap<String , String>();
                    map.put("httpStatusCode", String.valueOf(statusCode));
                    map.put("errorCode", errorCode);
                    listener.onFinished(XmlType.GetZNRChannelDetail, b, map);
                }
            }
        }
    }

}
