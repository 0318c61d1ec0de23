/*
 * Looks up the next NetworkDIO event on a background thread and delivers the outcome through an
 * Android Handler. run authorizes and executes the GET and picks the NetworkDIOSearchParser
 * variant by whether a source id was set. It stores the parsed list in a field and posts a
 * Call_Back message. MyHandler's handleMessage then invokes the listener on the handler's thread,
 * so the listener never runs on the worker thread. stop removes a pending Call_Back, dropping a
 * result that has not yet been delivered.
 */
package acti.xml.action;

import acti.data.struct.Event;
import acti.data.struct.NetworkDIOEvent;
import acti.tool.parser.NetworkDIOSearchParser;

import android.os.Handler;
import android.os.Message;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * NetworkDIOSearchAfterAction class inherits Action class,
 * to implement the action to search the next NetworkDIO event.
 */
public class NetworkDIOSearchAfterAction extends Action {
    
    private ArrayList<NetworkDIOEvent> EventResult;
    private String sourceId;
    private HashMap<String, String> deviceIdMap;
    /**
     * Written by the worker thread in run and read later by handleMessage on the handler's thread;
     * null means the search failed.
     */
    private ArrayList<Event> result;
    
    public void set_sourceId (String val) {
        this.sourceId = val;
    }   
    
    public void setDeviceIdMap (HashMap<String, String> val) {
        this.deviceIdMap = val;
    }
    
    @Override
    public void start() {
        super.start();
        request = new HttpGet(url);        
        client = BaseConnection.getHttpClient(120, 5);
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void stop() {
        super.stop();
        // Removing the queued message keeps the listener from being called after stop, as long as
        // handleMessage has not already run.
        myHandler.removeMessages(Call_Back);
    }

    @Override
    public void run() {

        result = null;
        EventResult = null;
        try {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);
            
            NetworkDIOSearchParser parser = null;
            // A null sourceId selects the no-argument parser, and deviceIdMap is then not used.
            if (sourceId != null) {
                parser = new NetworkDIOSearchParser(sourceId,deviceIdMap);
            }
            else {
                parser = new NetworkDIOSearchParser();
            }
            
            result = parser.parse(response.getEntity().getContent());
        } catch (Exception e) {
            result = null;
            EventResult = null;
        } 
        
        client.getConnectionManager().shutdown();
        isRuning = false;
        
        // deliver the result on the handler's thread
        sendMessage(Call_Back, 0);
    }
    
    private final int Call_Back = 0;
    /**
     * Created by the field initializer, so the handler binds to the Looper of the thread that
     * constructs this action; the no-argument Handler constructor fails if that thread has none.
     */
    private MyHandler myHandler = new MyHandler ();
    private class MyHandler extends Handler{
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == Call_Back) {
                synchronized (listenerLock) {
                    if (listener != null) {
                        if (result != null) {
                            listener.onFinished(XmlHandler.XmlType.NetworkDIOSearchAfter, true, result);
                        }
                        else {
                            listener.onFinished(XmlHandler.XmlType.NetworkDIOSearchAfter, false, null);
                        }
                    }
                }
            }
        }
    }

    private void sendMessage(final int msg, long delay) {
        // An earlier pending message with the same code is removed first, so at most one callback
        // of that code is queued; with a delay of 0 it is posted at once.
        myHandler.removeMessages(msg);
        Message message = new Message();
        message.what = msg;
        myHandler.sendMessageDelayed(message, delay);
    }
}
