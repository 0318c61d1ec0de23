/*
 * Runs an authenticated GET for access events on a worker thread and hands the outcome to the
 * listener on the thread whose Looper the Handler is bound to. run() stores the parsed list and
 * status code in fields, then posts a Call_Back message. The handler reads those fields, records
 * in DataManager whether the old or new command form was used when the search succeeded, and
 * reports through onFinished. setParameter and, optionally, the source ID, device-ID map and
 * device index must be set before start(), because start() reads url.
 */
package acti.xml.action;

import acti.data.struct.DataManager;
import acti.data.struct.Event;
import acti.tool.parser.AccessEventParser;
import acti.xml.action.XmlHandler.XmlType;

import android.os.Handler;
import android.os.Message;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class AccessSearchAfterAction extends Action
{
    
    /**
     * The only message code this class posts and handles.
     */
    private final int Call_Back = 0;
    private String sourceId;
    private boolean isOldCommand;
    private HashMap<String, String> deviceIdMap;
    private ArrayList<Event> result;
    private int statusCode = 0;
    /**
     * -1 means no index was given; on a new-command 404 a set index is reported in place of the
     * status code.
     */
    private int deviceInfoIndex = -1;
    
    public void set_sourceId(String _sourceId){
        sourceId = _sourceId;
    }
    
    public void set_deviceInfoIndex(int index){
        deviceInfoIndex = index;
    }

    public void setDeviceIdMap(HashMap<String, String> map) {
        deviceIdMap = map;
    }
    
    @Override
    public void start()
    {
        super.start();
        client = BaseConnection.getHttpClient(120, 5);
        request = new HttpGet(url);

        // The URL path decides the command form: a URL containing "/Media/Door/Playback" counts as
        // the old command, and any other URL as the new one.
        if (url.contains("/Media/Door/Playback")) {
            isOldCommand = true;
        }
        else {
            isOldCommand = false;
        }
        thread = new Thread(this);
        thread.start();
    }
    @Override
    public void stop()
    {
        super.stop();
        // Drops a Call_Back still queued, so no report arrives after stop(); super.stop() has also
        // cleared the listener.
        myHandler.removeMessages(Call_Back);
    }
    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that constructs
     * this action, so that thread must have one.
     */
    private MyHandler myHandler = new MyHandler();
    @Override
    public void run()
    {
        result = null;
        try
        {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);

            statusCode = response.getStatusLine().getStatusCode();

            // Without a source ID the default parser is used; with one, the ID and deviceIdMap go
            // to the parser. A non-200 response leaves result null.
            if(statusCode == HttpStatus.SC_OK)
                result = 
                sourceId == null ? 
                new AccessEventParser().parse(
                    response.getEntity().getContent()) :
                new AccessEventParser(sourceId,deviceIdMap).parse(
                            response.getEntity().getContent());
        }
        catch (Exception e) 
        {
            result = null;
        }
        
        client.getConnectionManager().shutdown();
        isRuning = false;
        sendMessage(Call_Back,0);
    }
    private void sendMessage(int spwaw, long msec)
    {
        // Removing pending messages with the same code first keeps at most one callback queued.
        myHandler.removeMessages(spwaw);
        Message m = new Message();
        m.what = spwaw;
        myHandler.sendMessageDelayed(m, msec);
    }

    private class MyHandler extends Handler
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case Call_Back:
                {
                    synchronized(listenerLock)
                    {
                        if(listener != null)
                        {
                            if(result != null) {

                                // The flag is stored as the string "true" or "false", keyed by the
                                // source ID or, when there is none, by the product name from
                                // DataManager.
                                if(sourceId != null)
                                    DataManager.getInstance().putAccessCommandIsOld(sourceId, String.valueOf(isOldCommand));
                                else
                                    DataManager.getInstance().putAccessCommandIsOld(DataManager.getInstance().getProductInfo().getProduct().toString(), String.valueOf(isOldCommand));

                                listener.onFinished(XmlType.AccessSearchAfter, true , result);
                            }
                            else {
                                // Example: a new-command URL answering 404 with deviceInfoIndex 2
                                // reports false with 2, and with no index it reports 404. An
                                // old-command URL or any other status reports null.
                                if (!isOldCommand && statusCode == HttpStatus.SC_NOT_FOUND) {
                                    if(deviceInfoIndex != -1) {
                                        listener.onFinished(XmlType.AccessSearchAfter, false, deviceInfoIndex);
                                    } else {
                                        listener.onFinished(XmlType.AccessSearchAfter, false, statusCode);
                                    }

                                }
                                else {
                                    listener.onFinished(XmlType.AccessSearchAfter, false , null);
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
    }
}
