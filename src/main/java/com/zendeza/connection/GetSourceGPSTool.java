/*
 * Fetches GPS data for a source with one authenticated HTTP GET on a background thread, then
 * reports the parsed result, or a failure, to an OnActionFinishedListener as XmlType.GetSourceGPS.
 * The setters feed the parser, and the thread reads them only when it runs, so they must be set
 * before start. Each start spawns a new thread that makes one request, then holds that thread
 * until a second has passed. stop clears the listener under listenerLock and aborts the request.
 */
package com.zendeza.connection;

import acti.data.struct.Event;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.SourseGPSParser;
import acti.xml.action.XmlHandler;

import android.net.http.AndroidHttpClient;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class GetSourceGPSTool {
    public OnActionFinishedListener listener;
    private Object listenerLock;
    private long timeout;
    private String sourceKey;
    private boolean isLive;
    private boolean isStop;
    private Thread thread;
    private HttpGet request;
    private HttpGet checkRequest;
    private HttpAuthenticate httpAuthenticate;
    private ArrayList<Marker> routeList;
    private long lastGetFrameTime;
    private SourseGPSParser parser;
    private long rangeTime;
    private long endTime;

    public GetSourceGPSTool(String url, String user, String password, OnActionFinishedListener listener) {
        this.listener = listener;
        request = new HttpGet(url);
        // The authenticator may return a request that carries an auth header; if it returns null,
        // the plain request is kept and authentication is tried again on the thread.
        httpAuthenticate = new HttpAuthenticate(request, user, password, true);
        checkRequest = (HttpGet) httpAuthenticate.getAuthHeader();
        if (checkRequest != null)
            request = checkRequest;
        listenerLock = new Object();
        // Ten seconds, used for both the connect and socket timeouts and by TimeOutTask.
        timeout = 10000;
        routeList = new ArrayList<Marker>();
        parser = new SourseGPSParser();
    }

    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    public void setIsLive(boolean isLive) {
        this.isLive = isLive;
    }

    public void setRangeTime(long rangeTime) {
        this.rangeTime = rangeTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void start() {
        isStop = false;
        thread = new Thread(new GetSourceGPSRunnable());
        thread.start();
    }

    public void stop() {
        isStop = true;
        synchronized (listenerLock) {
            // Clearing the listener under the same lock the callbacks take means no callback can
            // start after stop returns.
            listener = null;
        }
        if (request != null) {
            // Aborting unblocks a thread waiting in execute, which then takes the failure path
            // with the listener already null.
            request.abort();
        }
    }

    private class TimeOutTask extends TimerTask {
        @Override
        public void run() {
            // Reports a failure when no frame time has been recorded for timeout ms; resetting
            // lastGetFrameTime limits this to once per timeout.
            if (!isStop && System.currentTimeMillis() - lastGetFrameTime >= timeout) {
                synchronized (listenerLock) {
                    if (listener != null) {
                        listener.onFinished(XmlHandler.XmlType.GetSourceGPS, false, null);
                    }
                }
                lastGetFrameTime = System.currentTimeMillis();
            }
        }
    }

    private class GetSourceGPSRunnable implements Runnable {

        @SuppressWarnings({"unchecked", "deprecation"})
        @Override
        public void run() {
            final BasicHttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    (int) timeout);
            HttpConnectionParams.setSoTimeout(httpParameters, (int) timeout);
            request.setParams(httpParameters);
            // Retry authentication if the request carries no auth header yet
            if(request.getAllHeaders().length == 0){
                checkRequest = (HttpGet) httpAuthenticate.getAuthHeader();
                if(checkRequest != null){
                    request = checkRequest;
                }
            }
            // Start of the cycle in milliseconds, used by the one-second minimum at the end.
            long nowSec = System.currentTimeMillis();
            HashMap<String, ArrayList<Event>> events = null;
            final AndroidHttpClient client = AndroidHttpClient
                    .newInstance("ACTi");
            try {
                final HttpResponse resp = client.execute(request);
                // Only status 200 is parsed; any other status leaves events null and is reported
                // as a failure.
                if (resp.getStatusLine().getStatusCode() == 200) {
                    if(parser == null){
                        parser = new SourseGPSParser();
                    }
                    parser.setMapKey(sourceKey);
                    parser.setIsLive(isLive);
                    parser.setRangeTime(rangeTime);
                    // endTime is passed to the parser as its last current time.
                    parser.setlastCurrent(endTime);
                    events = parser.parse(resp.getEntity().getContent());
                }
            } catch (final Exception e) {
                // Any exception, including one caused by an abort, becomes a failure result.
                events = null;
            }
            client.close();
            client.getConnectionManager().shutdown();
            synchronized (listenerLock) {
                if (listener != null) {
                    if (events != null) {
                        // With a source key, the parsed data is wrapped in a map under "gpsData"
                        // next to the key under "googlemapKey"; without a key, the parsed map is
                        // passed as it is.
                        if (sourceKey != null) {
                            HashMap<String, Object> event = new HashMap<String, Object>();
                            event.put("gpsData", events);
                            event.put("googlemapKey", sourceKey);
                            listener.onFinished(XmlHandler.XmlType.GetSourceGPS,
                                    true, event);
                        } else {
                            listener.onFinished(XmlHandler.XmlType.GetSourceGPS,
                                    true, events);
                        }
                    } else {
                        // On failure the result is the source key if one is set, otherwise null.
                        if (sourceKey != null) {
                            listener.onFinished(XmlHandler.XmlType.GetSourceGPS,
                                    false, sourceKey);
                        } else {
                            listener.onFinished(XmlHandler.XmlType.GetSourceGPS,
                                    false, null);
                        }
                    }
                }
            }

            // Keep each request cycle at least one second long
            while (System.currentTimeMillis() - nowSec < 1000) {
                Thread.yield();
            }
        }
    }
}
