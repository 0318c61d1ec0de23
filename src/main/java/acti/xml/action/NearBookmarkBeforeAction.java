/*
 * Runs one HTTP request on a worker thread and hands the response body, regardless of status, to
 * NearBookmarkParser. The parsed string is kept in result, and Call_Back is posted so that
 * MyHandler delivers GetNearBookmarkBefore to the listener on the handler's thread, as success
 * only when result is non-null. The handler is built at construction time, so the action must be
 * constructed on a thread with a Looper.
 */
package acti.xml.action;

import acti.tool.parser.NearBookmarkParser;
import acti.xml.action.XmlHandler.XmlType;

import android.os.Handler;
import android.os.Message;

import com.zendeza.connection.BaseConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class NearBookmarkBeforeAction extends Action {
    private final int Call_Back = 0;
    private MyHandler myHandler = new MyHandler();
    private String result;

    @Override
    public void start() {
        super.start();

        request = new HttpGet(url);
        // This request uses a client taken from BaseConnection, replacing the one the action held
        // before.
        client = BaseConnection.getHttpClient(120, 5);
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        super.stop();

        // Dropping a queued Call_Back means that stopping before delivery leaves the listener
        // uncalled.
        myHandler.removeMessages(Call_Back);
    }

    public void run() {
        result = null;

        try {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);
            NearBookmarkParser parser = new NearBookmarkParser();
            result = parser.parse(response.getEntity().getContent());
        }
        catch (Exception e) {
            result = null;
        }

        client.getConnectionManager().shutdown();
        isRuning = false;
        sendMessage(Call_Back, 0);
    }

    private class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Call_Back:
                    synchronized(listenerLock) {
                        if (listener != null) {
                            if (result != null) {
                                listener.onFinished(XmlType.GetNearBookmarkBefore, true, result);
                            }
                            else {
                                listener.onFinished(XmlType.GetNearBookmarkBefore, false, null);
                            }
                        }
                    }
                    break;
            }
        }
    };

    private void sendMessage(int id, long delayMillis) {
        // Any message with the same id still queued is removed first, so only one callback is ever
        // pending; a zero delay posts it at once.
        myHandler.removeMessages(id);
        Message message = new Message();
        message.what = id;
        myHandler.sendMessageDelayed(message, delayMillis);
    }
}
