package acti.com.tvwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import acti.android.ActiveMobileClient.libary.R;
import acti.test.Sites;
import acti.test.Ui;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import server.StandInServer;

/** Sending a camera or a view to a screen of a TV wall: wall list, screen, window, and the display the server keeps. */
@RunWith(RobolectricTestRunner.class)
public class TvWallTest {
	private StandInServer server;

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void cameraFromLiveViewGoesToAWindowOfTheSecondScreen() throws Exception {
		Activity live = liveView("CMS", "admin", "admin123");
		sendToTvWall(live);
		Ui.waitUntil("the TV walls", () -> Ui.screen(live).contains("Control room\nLobby wall"));
		Ui.tapRow(live, "Control room");
		Ui.waitUntil("the screens", () -> Ui.screen(live).contains("Screen Selection"));
		touch(live, 2880, 540); // the middle of the second screen, in wall pixels
		Ui.waitUntil("the windows", () -> Ui.screen(live).contains("Layout Selection"));
		TvWallMapper screen = wall(live).getScreenList()[0];
		assertEquals("11*,11*,***", screen.getLayoutproto());
		// window 3 of that screen's layout: right column, middle row
		touch(live, (screen.right - screen.left) * 5 / 6, (screen.bottom - screen.top) / 2);
		Ui.waitUntil("the display kept", () -> server.tvWallDisplay.containsKey("1:2"));
		assertEquals("<Screen id=\"2\"><Windows><Window id=\"3\"><Connection type=\"cms:device\"><ChannelNumber>1</ChannelNumber>"
				+ "<ConnectionTimeout>5000</ConnectionTimeout><StreamID>2</StreamID></Connection><DisplayViewerMode>Camera</DisplayViewerMode>"
				+ "</Window></Windows></Screen>", server.tvWallDisplay.get("1:2"));
		Ui.waitUntil("back on the live view", () -> !Ui.screen(live).contains("Layout Selection"));
		assertTrue(Ui.screen(live).contains("Lobby"));
	}

	@Test
	public void viewFromTheViewListFillsTheTappedScreen() throws Exception {
		Activity overview = overview("CMS", "admin", "admin123");
		sendToTvWall(overview);
		Ui.waitUntil("the TV walls", () -> Ui.screen(overview).contains("Lobby wall"));
		Ui.tapRow(overview, "Control room");
		Ui.waitUntil("the screens", () -> Ui.screen(overview).contains("Screen Selection"));
		touch(overview, 960, 540); // the first screen
		Ui.waitUntil("the display kept", () -> server.tvWallDisplay.containsKey("1:1"));
		String shown = server.tvWallDisplay.get("1:1");
		assertTrue(shown, shown.startsWith("<Screen id=\"1\" layoutproto=\"4\"><Windows><Window id=\"1\"><Connection type=\"cms:device\"><ChannelNumber>1<"));
		assertTrue(shown, shown.contains("<Window id=\"2\"><Connection type=\"cms:device\"><ChannelNumber>2<"));
		assertTrue(shown, shown.contains("<Window id=\"3\"><Connection type=\"cms:extendeddevice\"><ChannelNumber>11<"));
		assertTrue(shown, shown.contains("<Window id=\"4\"><Connection type=\"cms:pos\"><ChannelNumber>21<"));
		assertFalse(server.tvWallDisplay.containsKey("1:2"));
	}

	@Test
	public void playbackIsSentWithItsTime() throws Exception {
		Activity playback = openLobby(overview("CMS", "admin", "admin123"), 1); // Playback
		sendToTvWall(playback);
		Ui.waitUntil("the TV walls", () -> Ui.screen(playback).contains("Lobby wall"));
		Ui.tapRow(playback, "Lobby wall");
		Ui.waitUntil("the screens", () -> Ui.screen(playback).contains("Screen Selection"));
		touch(playback, 640, 360);
		Ui.waitUntil("the windows", () -> Ui.screen(playback).contains("Layout Selection"));
		touch(playback, 640, 360);
		Ui.waitUntil("the display kept", () -> server.tvWallDisplay.containsKey("2:3"));
		String shown = server.tvWallDisplay.get("2:3");
		assertTrue(shown, shown.matches(".*<Window id=\"1\"><Connection type=\"cms:device\"><ChannelNumber>1<.*"
				+ "<DisplayViewerMode>Camera</DisplayViewerMode><Action mode=\"playback\"><Time>\\d{10}\\.\\d{3}</Time></Action></Window>.*"));
	}

	@Test
	public void lostServerStopsTheStepWithItsMessage() throws Exception {
		Activity live = liveView("CMS", "admin", "admin123");
		sendToTvWall(live);
		Ui.waitUntil("the TV walls", () -> Ui.screen(live).contains("Lobby wall"));
		Ui.tapRow(live, "Control room");
		Ui.waitUntil("the screens", () -> Ui.screen(live).contains("Screen Selection"));
		touch(live, 960, 540);
		Ui.waitUntil("the windows", () -> Ui.screen(live).contains("Layout Selection"));
		server.stop();
		touch(live, 480, 270);
		Ui.waitUntil("the send error", () -> Ui.screen(live).contains(Ui.string(R.string.sending_to_tv_wall_failed)));
		Ui.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		Ui.back(live);
		Ui.back(live);
		Ui.tapRow(live, "Control room");
		Ui.waitUntil("the screen list error", () -> Ui.screen(live).contains(Ui.string(R.string.unable_to_retrieve_screen_layouts)));
		assertTrue(Ui.screen(live).contains("Control room\nLobby wall"));
	}

	@Test
	public void userWithoutTvWallPermissionGetsNoEntry() throws Exception {
		Activity overview = overview("CMS", "guard", "guard123");
		String menu = menu(overview);
		assertTrue(menu, menu.contains(Ui.string(R.string.map)));
		assertFalse(menu, menu.contains(Ui.string(R.string.send_to_tv_wall)));
		Activity live = openLobby(overview, 0);
		menu = menu(live);
		assertTrue(menu, menu.contains(Ui.string(R.string.Bookmark)));
		assertFalse(menu, menu.contains(Ui.string(R.string.send_to_tv_wall)));
	}

	@Test
	public void serverWithoutTvWallServiceCannotGiveTheList() throws Exception {
		Activity live = liveView("CMS-Basic", "admin", "admin123");
		sendToTvWall(live);
		Ui.waitUntil("the error", () -> Ui.screen(live).contains(Ui.string(R.string.unable_to_retrieve_tv_wall_list)));
		assertEquals(404, server.lastRequest("/Media/TVWall/getTVWallConfig").status);
		assertFalse(Ui.screen(live).contains("Control room"));
	}

	/** Logs in to a server of this product and opens the view "Entrance" (the overview of its channels). */
	private Activity overview(String product, String user, String password) throws Exception {
		Ui.newProcess();
		ShadowSettings.setCanDrawOverlays(true);
		server = new StandInServer(0, product).start();
		Activity app = Ui.launch();
		Sites.addAndOpen(app, Sites.SERVER, "Office", server.getPort(), user, password);
		Ui.waitUntil("the views", () -> Ui.withText(app.getWindow().getDecorView(), "Entrance") != null);
		Ui.tapRow(app, "Entrance");
		Ui.waitUntil("the overview", () -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
		return Ui.next(app);
	}

	private Activity liveView(String product, String user, String password) throws Exception {
		return openLobby(overview(product, user, password), 0);
	}

	/** Opens the overview's first channel, camera "Lobby", in live view (choice 0) or playback (1). */
	private static Activity openLobby(Activity overview, int choice) throws Exception {
		Ui.tap(overview, R.id.camera1);
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), choice);
		Activity live = Ui.next(overview);
		Ui.settle(500);
		return live;
	}

	/** What the screen's pop-up menu lists (opened, read, closed again). */
	private static String menu(Activity activity) {
		Ui.tap(activity, R.id.global_menu);
		String texts = "";
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews())
			if (((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
				texts += Ui.text(window);
		Ui.tap(activity, R.id.global_menu);
		return texts;
	}

	private static void sendToTvWall(Activity activity) {
		Ui.tap(activity, R.id.global_menu);
		Ui.tapInPopup(activity, Ui.string(R.string.send_to_tv_wall));
	}

	private static TvWallView wall(Activity activity) {
		return (TvWallView) activity.findViewById(R.id.tvWallViewer);
	}

	/** Taps the TV wall drawing where it shows this point of the wall (or of the one screen drawn). */
	private static void touch(Activity activity, float x, float y) {
		TvWallView view = wall(activity);
		Ui.waitUntil("the wall drawn", () -> view.getZoomHandler().getScaleMatrix() != null);
		float[] p = {x, y};
		view.getZoomHandler().getScaleMatrix().mapPoints(p);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, p[0], p[1], 0));
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the highlight stays 200 ms, then the choice counts
	}
}
