/*
 * Pages through recordings and then events on a device from a worker thread, calling the listener
 * after every page instead of once at the end. run starts with type RECORDING at cursor 0 and
 * switches to EventQueryType at cursor 0 when the recording parser returns -1. The event pass ends
 * the loop at its own -1. Each callback carries one shared map with finished flags and the latest
 * parser results. An exception ends the loop and reports failure with the map as it stands.
 */
package acti.xml.action;

import acti.tool.parser.DeviceRecordingParser;
import acti.tool.parser.DeviceSearchTrackParser;

import com.zendeza.connection.BaseConnection;

import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DeviceSearchTrackAction extends Action {
    /**
     * Only echoed back under QueryTime in the map; the paging cursor is the local queryType in
     * run.
     */
    private long queryTime;
    private long startTime;
    private long endTime;
    /**
     * Types searched after recordings; if still null when recordings finish, the next encode
     * throws and the search fails.
     */
    private String EventQueryType;


    @Override
    public void start() {
        super.start();

        request = new HttpGet(url);
        client = BaseConnection.getHttpClient(120, 5);

        thread = new Thread(this);
        thread.start();
    }

    public void setQueryTime(long queryTime) {
        this.queryTime = queryTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * A null type selects the default list of five types separated by '|'.
     */
    public void setEventQueryType(String type) {
        if (type == null) {
            EventQueryType = "DI1|DI2|MD1|MD2|MD3";
        } else {
            EventQueryType = type;
        }

    }

    @Override
    public void stop() {
        super.stop();
        // Clearing isRuning makes run's loop exit after its current request.
        isRuning = false;
    }

    @Override
    public void run() {
        int queryType = 0;
        // The same map instance goes to every callback and keeps changing, so a listener that
        // holds it sees later pages.
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("QueryTime", queryTime);
        DeviceRecordingParser recordingparser = new DeviceRecordingParser();
        DeviceSearchTrackParser eventparser = new DeviceSearchTrackParser();

        request = addAuthHeader(request);
        // Recordings are always searched first, whatever EventQueryType holds.
        String typeNow = "RECORDING";


        while (isRuning) {
            try {
                // queryType carries the page cursor, for example "RECORDING,0" and then whatever
                // cursor the parser returned.
                request.setURI(new URI(url + URLEncoder.encode(typeNow) + "," + String.valueOf(queryType)));
                HttpResponse response = client.execute(request);

                if (response.getStatusLine().getStatusCode() == 200) {
                    if (typeNow.equals("RECORDING")) {
                        int parsed = recordingparser.parse(response.getEntity().getContent());

                        // below -1 the reply could not be parsed, which fails the search like an error
                        if (parsed >= -1) {
                            queryType = parsed;
                            // The last recording page sets isRecordingFinished and switches to the
                            // event types at cursor 0.
                            if (queryType == -1) {
                                result.put("isRecordingFinished", true);
                                result.put("isEventFinished", false);
                                typeNow = EventQueryType;
                                queryType = 0;
                            }else
                            {
                                result.put("isRecordingFinished", false);
                                result.put("isEventFinished", false);
                            }
                            // The recording result is put into the map on every recording page
                            // before the callback.
                            result.put("Recording", recordingparser.getResult());
                            synchronized (listenerLock) {
                                if (listener != null) {
                                    listener.onFinished(XmlHandler.XmlType.DeviceSearchTrack, true, result);
                                }
                            }
                        } else {
                            throw new Exception("unreadable reply");
                        }
                    } else {
                        int parsed = eventparser.parse(response.getEntity().getContent());
                        if (parsed >= -1) {
                            queryType = parsed;
                            // Recording is set to null during event pages, so those callbacks
                            // carry only events.
                            result.put("Recording", null);
                            result.put("Event", eventparser.getResult());

                            // -1 on an event page ends the loop and sets isEventFinished for the
                            // final callback.
                            if (queryType == -1) {
                                isRuning = false;
                                result.put("isEventFinished", true);
                            }else{
                                result.put("isEventFinished", false);
                            }
                            synchronized (listenerLock) {
                                if (listener != null) {
                                    listener.onFinished(XmlHandler.XmlType.DeviceSearchTrack, true, result);
                                }
                            }
                        } else {
                            throw new Exception("unreadable reply");
                        }
                    }
                }
            } catch (Exception e) {
                // On an exception the loop stops and the listener receives false with whatever the
                // map held.
                isRuning = false;
                synchronized (listenerLock) {
                    if (listener != null) {
                        listener.onFinished(XmlHandler.XmlType.DeviceSearchTrack, false, result);
                    }
                }
            }
        }
        client.getConnectionManager().shutdown();
    }
}
