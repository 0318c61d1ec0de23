/*
 * Runs the same paged recording-then-event search as the after-variant on a worker thread,
 * differing only in the XmlType it reports. run walks pages by cursor until a parser returns -1,
 * switching from recordings to events when both types are set. At the end it merges the lists into
 * result and posts one message to the handler, which calls the listener on the handler's thread.
 * Any exception or non-200 reply empties the gathered data so that result is null.
 */
package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.DeviceSearchEventParser;
import acti.tool.parser.DeviceSearchRecordingParser;
import acti.tool.sort.Sort;

import android.os.Handler;
import android.os.Message;

import com.zendeza.connection.BaseConnection;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DeviceSearchEventBeforeAction extends Action
{
    /**
     * Code of the one message sent when run finishes; stop removes it if still pending.
     */
    private final int Call_Back = 0;
    private long startTime;
    private long endTime;
    /**
     * Bound to the Looper of the thread that creates this action, where the listener is then
     * called.
     */
    private MyHandler myHandler = new MyHandler();
    /**
     * Shared between the worker, which sets it last in run, and handleMessage, which reads it.
     */
    private ArrayList<Event> result;
    private String deviceId;
    /**
     * A non-null recordingType is searched first; eventType, when set, follows at cursor 0.
     */
    private String recordingType = null;
    private String eventType = null;

    public void setRecordingType(String recordingType){
        this.recordingType = recordingType;
    }

    public void setEventType(String eventType){
        this.eventType = eventType;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    @Override
    public void start()
    {
        super.start();
        request = new HttpGet(url);
        client = BaseConnection.getHttpClient(120, 5);
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void stop()
    {
        super.stop();
        // Keeps a finished search from reaching the listener once stop has been called.
        myHandler.removeMessages(Call_Back);
    }

    public void setTime(long startTime, long endTime)
    {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public void run()
    {
        // With both types null, encoding the type throws inside the try, so the run reports
        // failure.
        String typeNow = (recordingType != null) ? recordingType : eventType;
        HashMap<String, Object> resultMap = new HashMap<>();
        DeviceSearchRecordingParser recordingParser = new DeviceSearchRecordingParser(deviceId);
        DeviceSearchEventParser eventParser = new DeviceSearchEventParser(deviceId);
        recordingParser.setTime(startTime, endTime);
        eventParser.setTime(startTime, endTime);
        // Reset at the start of every run so a failure never reports earlier data.
        result = null;
        int queryTime = 0;
        request = addAuthHeader(request);
        while(isRuning){
            try
            {
                // The page cursor follows a comma after the encoded type, for example
                // "RECORDING,0" on the first request.
                request.setURI(new URI(url + URLEncoder.encode(typeNow) +","+String.valueOf(queryTime)));
                HttpResponse response = client.execute(request);
                if (response.getStatusLine().getStatusCode() == 200)
                {
                    // Only the exact string RECORDING selects the recording parser; every other
                    // type is parsed as events.
                    if(typeNow.equals("RECORDING"))
                    {
                        int parsed = recordingParser.parse(response.getEntity().getContent());
                        // below -1 the reply could not be parsed, which ends the search as failure
                        if(parsed >= -1)
                        {
                            queryTime = parsed;
                        }else
                        {
                            throw new Exception("unreadable reply");
                        }
                        // After the last recording page the list is saved; paging moves to events
                        // at cursor 0, or the loop ends.
                        if(queryTime ==- 1)
                        {
                            resultMap.put("Recording", recordingParser.getResult());
                            if(eventType != null){
                                typeNow = eventType;
                                queryTime = 0;
                            }else{
                                isRuning = false;
                            }
                        }
                    }else
                    {
                        int parsed = eventParser.parse(response.getEntity().getContent());
                        if(parsed >= -1)
                        {
                            queryTime = parsed;
                        }else
                        {
                            throw new Exception("unreadable reply");
                        }
                        // The last event page always stops the loop, since events are never
                        // followed by another pass.
                        if(queryTime ==- 1)
                        {
                            resultMap.put("Event", eventParser.getResult());
                            isRuning = false;
                        }
                    }
                }else
                {
                    // A non-200 answer ends the search and is reported as failure.
                    throw new Exception("status " + response.getStatusLine().getStatusCode());
                }
            }catch (Exception e)
            {
                // Discarding the map means even a completed recording pass yields a null result.
                resultMap.clear();
                isRuning = false;
            }
        }
        client.getConnectionManager().shutdown();

        // With both lists present, events are added to the recording list before Sort.EventSort
        // orders the whole list.
        result = (ArrayList<Event>) resultMap.get("Recording");
        if(result != null)
        {
            ArrayList<Event> events = (ArrayList<Event>) resultMap.get("Event");
            if (events != null){

                for(int i = 0; i < events.size(); i ++)
                {
                    result.add(events.get(i));
                }
                Sort.EventSort(result);
            }
        }else
        {
            // Without recordings, the event list, or null after a failure, becomes the result.
            result = (ArrayList<Event>) resultMap.get("Event");
        }
        sendMessage(Call_Back, 0);
    }

    private void sendMessage(int what, long time){
        // Any earlier pending message with this code is removed, so only one callback waits in the
        // queue.
        myHandler.removeMessages(what);
        Message msg = new Message();
        msg.what = what;
        myHandler.sendMessageDelayed(msg, time);
    }

    private class MyHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case Call_Back:
                    synchronized (listenerLock){
                        // The listener is told of success when a result exists and of failure
                        // otherwise.
                        if (listener != null){
                            if(result != null){
                                listener.onFinished(XmlHandler.XmlType.DeviceSearchEventBefore, true, result);
                            }else{
                                listener.onFinished(XmlHandler.XmlType.DeviceSearchEventBefore, false, result);
                            }
                        }
                    }
                    break;
            }
        }
    }
}
