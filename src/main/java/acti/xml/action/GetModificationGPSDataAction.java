/*
 * Fetches modification data from url on a worker thread. A 200 reply is parsed with the source id
 * set before parsing. The listener gets the parse outcome plus the HTTP status code as payload.
 */
package acti.xml.action;

import acti.tool.parser.MapSearchModificationParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class GetModificationGPSDataAction extends Action {

    private String sourceId;
    /**
     * Not reset by run, so it keeps its old value when the request throws before a status is read.
     */
    private int statusCode = 0;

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

    @Override
    public void run() {
        boolean result = false;
        try {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);
            statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                MapSearchModificationParser parser = new MapSearchModificationParser();
                // The source id must be set on the parser before parse reads the stream.
                parser.setSourceId(this.sourceId);
                result = parser.parse(response.getEntity().getContent());
            }
        } catch (Exception e) {
            result = false;
        }
        client.getConnectionManager().shutdown();
        isRuning = false;
        synchronized (listenerLock) {
            if (listener != null) {
                // The status is sent as the payload on success and failure alike, for example 404
                // with false.
                listener.onFinished(XmlHandler.XmlType.GetSearchModification, result, statusCode);
            }
        }
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
}
