package acti.mobile.client.notification;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.NotificationMessage;
import acti.tool.db.NotificationMsgDBHelper;
import acti.tool.db.SiteDBHelper;
import acti.tool.parser.NotificationEventXMLPullParser;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zendeza.data.CodeTable;

/**
 * Receives the push messages: the event XML under the data key "message" is parsed, matched to the
 * site whose subscription holds its source key (source ARN when it names no channel type), stored,
 * broadcast to the screen in front (banner), posted as a system notification (ids 0 to 9 in turn)
 * and, while the screen is locked, shown over the lock screen.
 */
public class ActiFcmListenerService extends FirebaseMessagingService {
	/** Last toast shown for a message; screens cancel it when they come to the front. */
	public static Toast toast;
	private static final String CHANNEL_ID = "events";
	private static int nextNotificationID = 0;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		String payload = remoteMessage.getData().get("message");
		NotificationEventXMLPullParser parser = new NotificationEventXMLPullParser();
		if (payload == null || !parser.parse(payload))
			return;
		NotificationMessage msg = parser.getNotificationMessage();
		String key = msg.channelType == null || msg.channelType.equals("") ? msg.sourceArn : msg.sourceKey;
		SiteDBHelper siteDBHelper = new SiteDBHelper(this);
		Cursor site = siteDBHelper.selectSite(key == null ? "" : key, msg.channel == null ? "" : msg.channel);
		if (site.moveToFirst()) {
			msg.siteID = site.getString(site.getColumnIndex("SITE_ID"));
			msg.siteName = site.getString(site.getColumnIndex("NAME"));
			msg.siteIP = site.getString(site.getColumnIndex("HOST"));
			msg.sitePort = site.getString(site.getColumnIndex("PORT"));
			msg.siteAccount = site.getString(site.getColumnIndex("ACCOUNT"));
			msg.sitePassword = site.getString(site.getColumnIndex("PASSWORD"));
			msg.siteServerType = site.getString(site.getColumnIndex("TYPE_ID"));
		}
		site.close();
		siteDBHelper.close();
		if (msg.siteID == null)
			return;
		msg.title = msg.id == null ? "" : CodeTable.getInstance().getNotificationInfo(msg.id, msg.code, msg.port, msg.active, msg.io);
		msg.notificationID = nextNotificationID;
		nextNotificationID = (nextNotificationID + 1) % 10;
		String index = NotificationMsgDBHelper.getInstance(this).insertTable(msg);

		Intent broadcast = new Intent(getString(R.string.received_msg));
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("uid", msg.sourceArn);
		broadcast.putExtra("eventName", msg.title);
		broadcast.putExtra("siteName", msg.siteName);
		broadcast.putExtra("deviceName", msg.channelName);
		broadcast.putExtra("senderName", msg.sender);
		broadcast.putExtra("description", msg.description);
		broadcast.putExtra("eventTime", msg.eventTime);
		broadcast.putExtra("Site_id", msg.siteID);
		broadcast.putExtra("NotifyDBIndex", index);
		broadcast.putExtra("NotificationID", msg.notificationID);
		sendBroadcast(broadcast);

		Intent open = new Intent(this, ActivityDispatcher.class);
		open.putExtra("isFromNotifi", true);
		open.putExtra("Site_id", msg.siteID);
		open.putExtra("NotifyDBIndex", index);
		open.putExtra("NotificationID", msg.notificationID);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
		manager.notify(msg.notificationID, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.tb_notify)
				.setContentTitle(msg.title)
				.setContentText(msg.siteName + " " + msg.channelName)
				.setWhen(msg.eventTime)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getService(this, msg.notificationID, open,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.build());

		if (((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked()) {
			startActivity(new Intent(this, NotificationDialogOnScreenLock.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			// The push service calls this on its own worker thread; a toast needs the main thread.
			new Handler(getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					toast = Toast.makeText(getApplicationContext(), msg.title, Toast.LENGTH_LONG);
					toast.show();
				}
			});
		}
	}
}
