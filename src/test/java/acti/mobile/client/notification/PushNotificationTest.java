package acti.mobile.client.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import com.zendeza.data.CodeTable;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.detail.view.PlaybackTest;
import acti.mobile.client.detail.view.ShadowSurfaceView;
import acti.test.Sites;
import acti.test.Ui;
import acti.tool.view.ClearableEditText;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import server.FrameWriter;
import server.NotificationServerHandler;
import server.StandInServer;

/** Events pushed through the notification server: subscribing device sites, the banner, the lock screen, opening the event. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushNotificationTest {

	private StandInServer server;
	private NotificationServerHandler ns;
	private Activity app;

	@Before
	public void start() throws Exception {
		Ui.newProcess();
		ShadowSettings.setCanDrawOverlays(true);
		app = Ui.launch();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void aCameraEventShowsABannerThatOpensTheCamerasLiveView() throws Exception {
		registerPhone("Cam");
		addCameraSite();
		Ui.waitUntil("the site", () -> v(R.id.main_listview) != null && Ui.withText(v(R.id.main_listview), "Lobby cam") != null);
		// Subscribed to the camera's events: its source key is the Production ID it reports.
		Map<String, String> sub = ns.subscriptions.values().iterator().next();
		assertEquals(server.getData().cam("1").model, sub.get("SourceKey"));
		assertEquals(ns.endpoints.keySet().iterator().next(), sub.get("EndpointArn"));

		assertEquals(1, ns.raise("1", "Motion1", "live", "Door opened"));
		Ui.runStartedServices();
		assertTrue(Ui.screen(app), Ui.screen(app).contains("Motion 1\nLobby cam\nLobby\nDoor opened\n"));
		assertEquals("Motion 1", notifications().getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

		View banner = Ui.withText(app.getWindow().getDecorView(), "Motion 1");
		Ui.tap((View) banner.getParent());
		Ui.runStartedServices();
		Activity live = Ui.awaitNext(Ui.next(app));
		assertTrue(Ui.screen(live), Ui.screen(live).startsWith(Ui.string(R.string.LiveViewTitleStr) + "\nLobby cam\n"));
		assertEquals(0, notifications().size());
	}

	@Test
	public void aRecorderEventOverTheLockScreenOpensPlaybackAtItsTime() throws Exception {
		registerPhone("NVR");
		Sites.addAndOpen(app, Sites.SERVER, "HQ", server.getPort(), "admin", "admin123");
		Ui.waitUntil("the view selection", () -> app.findViewById(R.id.vs_listview) != null);
		Shadows.shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);

		assertEquals(1, ns.raise("2", "Motion1", "playback", "Car in the exit"));
		Ui.runStartedServices();
		Activity lock = Ui.next(app);
		assertTrue(Ui.screen(lock), Ui.screen(lock).contains("Motion 1\n") && Ui.screen(lock).contains("\nHQ\nCar park entry\nCar in the exit\n"));
		Ui.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		Ui.runStartedServices();
		Activity overview = Ui.awaitNext(Ui.next(lock));
		Activity playback = Ui.awaitNext(overview);
		assertTrue(Ui.screen(playback), Ui.screen(playback).startsWith(Ui.string(R.string.playback) + "\n2 Car park entry\n"));
		String pushed = ns.pushed.get(0).get("message");
		long eventTime = (long) (Double.parseDouble(pushed.replaceAll(".*<EventTime>(.*)</EventTime>.*", "$1")) * 1000);
		assertTrue(server.awaitRequest("/Media/SyncPlayback/setcurrenttime", 5000).query.endsWith("currenttime=" + eventTime));
		ShadowSurfaceView video = Shadow.extract(PlaybackTest.onScreen(playback, R.id.live_view));
		Ui.waitUntil("the recorded frame", () -> video.getFrame() != null && Ui.share(video.getFrame(), FrameWriter.colour("2")) > 0.05);
	}

	@Test
	public void aRefusedSubscriptionAndTheEventOfADeletedSiteSayWhy() throws Exception {
		registerPhone("Cam");
		Sites.add(app, Sites.SERVER, "Yard", 1, "admin", "admin123");
		ns.endpoints.clear(); // the notification server has forgotten the phone
		addCameraSite();
		says(Ui.string(R.string.connect_to_notification_server_failed) + "(" + CodeTable.ENDPOINT_NO_ENDPOINTARN + ")");
		Ui.back(app);

		registerPhone("Cam");
		addCameraSite();
		Ui.waitUntil("the site", () -> v(R.id.main_listview) != null && Ui.withText(v(R.id.main_listview), "Lobby cam") != null);
		// Saving the site again with notifications on replaces its subscription.
		String first = ns.subscriptions.keySet().iterator().next();
		manage();
		Ui.tap(v(R.id.EditCellImage));
		Sites.type(app, R.id.name_edit, "Lobby camera");
		Ui.tap(v(R.id.apply));
		Ui.waitUntil("the new subscription", () -> ns.subscriptions.size() == 1 && !ns.subscriptions.containsKey(first));
		ns.raise("1", "Motion1", "live", "Door opened");
		Ui.runStartedServices();
		Notification posted = notifications().getAllNotifications().get(0);
		// The site is deleted before its notification is tapped: unsubscribed, then not found.
		manage();
		Ui.tap(v(R.id.SiteTypeImg));
		Ui.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		Ui.waitUntil("the unsubscription", () -> ns.subscriptions.isEmpty());
		while (!app.isFinishing())
			Ui.back(app); // the user leaves the app, then taps the notification
		posted.contentIntent.send();
		Ui.runStartedServices();
		Activity again = Ui.next(app);
		Ui.waitUntil("not found", () -> Ui.screen(again).contains(Ui.string(R.string.not_found)));
	}

	@Test
	public void anEventHandedOverOnThePushServicesWorkerThreadShowsItsToast() throws Exception {
		registerPhone("Cam");
		addCameraSite();
		Ui.waitUntil("the site", () -> v(R.id.main_listview) != null && Ui.withText(v(R.id.main_listview), "Lobby cam") != null);
		ns.raise("1", "Motion1", "live", "Door opened");
		ShadowLooper.idleMainLooper();
		Intent push = Shadows.shadowOf(app.getApplication()).getNextStartedService();
		ActiFcmListenerService service = Robolectric.buildService(ActiFcmListenerService.class, push).create().get();
		// The push service calls the app on a worker thread of its own, not on the main thread.
		FutureTask<Integer> worker = new FutureTask<>(() -> service.onStartCommand(push, 0, 1));
		new Thread(worker).start();
		worker.get();
		ShadowLooper.idleMainLooper();
		assertEquals("Motion 1", ShadowToast.getTextOfLatestToast());
	}

	private void manage() {
		Ui.tap(v(R.id.global_menu));
		Ui.tapInPopup(app, Ui.string(R.string.ManageSite));
	}

	/** Fills in the stand-in camera as a device site with notifications on and taps Done. */
	private void addCameraSite() {
		Sites.fill(app, Sites.DEVICE, "Lobby cam", server.getPort(), "admin", "admin123");
		Ui.tap(v(R.id.allow_check));
		Ui.tap(v(R.id.apply));
	}

	/** Sets the notification server (the stand-in server started as product) from the site list's menu. */
	private void registerPhone(String product) throws Exception {
		if (server == null)
			server = new StandInServer(0, product).start();
		ns = NotificationServerHandler.of(server);
		Ui.tap(v(R.id.global_menu));
		Ui.tapInPopup(app, Ui.string(R.string.notification_server));
		type(R.id.port_edit, String.valueOf(server.getPort()));
		type(R.id.account_edit, "admin");
		type(R.id.password_edit, "admin123");
		Ui.tap(v(R.id.apply));
		Ui.waitUntil("the registration", () -> v(R.id.device_name_edit) == null);
	}

	private void says(String message) {
		Ui.waitUntil(message, () -> Ui.screen(app).contains(message));
		Ui.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
	}

	private ShadowNotificationManager notifications() {
		return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private void type(int field, String text) {
		Ui.type(((ClearableEditText) v(field)).getEditText(), text);
	}

	private View v(int id) {
		return app.findViewById(R.id.fragment_container).findViewById(id);
	}
}
