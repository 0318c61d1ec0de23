/*
 * Fetches the patrol list for the device id on a worker thread. A 200 reply is parsed into a total
 * count. The listener gets true with that count, or false with no payload.
 */
package acti.xml.action;

import acti.tool.parser.PatrolListParser;

import com.zendeza.connection.BaseConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class GetPatrolListAction extends Action {
    /**
     * Passed to PatrolListParser; set with setId before start.
     */
    private String id;

    @Override
    public void start() {
        super.start();
        request = new HttpGet(url);
        client = BaseConnection.getHttpClient(120, 5);
        thread = new Thread(this);
        thread.start();
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void run() {
        // Null until the parser returns a count, and a null return marks the parse as failed.
        Integer patrolTotalNumber = null;
        boolean result = false;
        try {

            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);

            if (response.getStatusLine().getStatusCode() == 200) {
                PatrolListParser parser = new PatrolListParser(id);
                patrolTotalNumber = parser.parse(response.getEntity().getContent());
                // Success is tied to the count existing, so a count of 0 is still a success.
                result = patrolTotalNumber != null;
            }
        } catch (Exception e) {
            result = false;
        }
        client.getConnectionManager().shutdown();
        isRuning = false;
        synchronized (listenerLock) {
            if (listener != null) {
                if (result) {
                    // The count is sent only on success; a failed run always reports a null
                    // payload.
                    listener.onFinished(XmlHandler.XmlType.GetPatrolList, result, patrolTotalNumber);
                } else {
                    listener.onFinished(XmlHandler.XmlType.GetPatrolList, result, null);
                }
            }
        }
    }
}
