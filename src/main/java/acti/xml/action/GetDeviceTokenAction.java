/*
 * Obtains the Firebase messaging token on a worker thread, subscribes to the topic "global", and
 * reports the token to the listener. No HTTP request is made.
 */
package acti.xml.action;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

public class GetDeviceTokenAction extends Action {

    private Context mContext;

    @Override
    public void start() {
        super.start();
        thread = new Thread(this);
        thread.start();
    }

    public void setContext(Context context)
    {
        mContext = context;
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void run() {
        boolean result = false;
        // Stays null if getToken throws, in which case the callback carries null.
        String refreshedToken = null;

        try {

            FirebaseInstanceId.getInstance();
            refreshedToken = FirebaseInstanceId.getInstance().getToken();

            FirebaseMessaging.getInstance().subscribeToTopic("global");
            // Set when both calls return without throwing and a token is available.
            result = refreshedToken != null;
        } catch (Exception e) {

        }

        isRuning = false;
        synchronized (listenerLock) {
            if (listener != null) {
                // The token is passed even when result is false, for example when the subscribe
                // call throws after the token was read.
                listener.onFinished(XmlHandler.XmlType.GetDeviceTokenAction, result, refreshedToken);
            }
        }
    }

}
