package acti.mobile.client.notification;

import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Receives the push messages.
 */
public class ActiFcmListenerService extends FirebaseMessagingService {
	/** Last toast shown for a message; screens cancel it when they come to the front. */
	public static Toast toast;
}
