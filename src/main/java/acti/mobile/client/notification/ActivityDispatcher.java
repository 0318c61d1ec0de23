package acti.mobile.client.notification;

import acti.mobile.client.site.MainMobileClientActivity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Opens the site list with the extras this service was started with (notification data such as
 * "isFromNotifi", "Site_id", "NotifyDBIndex", "NotificationID"), then stops.
 */
public class ActivityDispatcher extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent activityIntent = new Intent(this, MainMobileClientActivity.class);
		if (intent != null && intent.getExtras() != null)
			activityIntent.putExtras(intent.getExtras());
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(activityIntent);
		stopSelf();
		return START_NOT_STICKY;
	}
}
