package acti.mobile.client.detail.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;
import java.util.function.IntPredicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import acti.android.ActiveMobileClient.libary.R;
import acti.test.ServerRule;
import acti.test.Sites;
import acti.test.Ui;
import acti.tool.view.ClearableEditText;
import acti.tool.view.PlaybackTool;
import acti.tool.view.TimePicker;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import server.FrameWriter;
import server.StandInServer;

/** Playback of a camera's recordings with its timeline and bookmarks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {
	@Rule
	public final ServerRule nvr = new ServerRule("NVR");

	@Test
	public void playsBackAChosenTimeAndPausesStepsAndSpeedsUp() throws Exception {
		Activity dv = openPlayback(nvr.server, "Entrance", R.id.camera1);
		PlaybackTool tool = (PlaybackTool) onScreen(dv, R.id.playback_tool);
		View video = onScreen(dv, R.id.live_view);
		ShadowSurfaceView surface = Shadow.extract(video);
		Bitmap before = surface.getFrame();
		long chosen = chooseEarlier(dv);
		Ui.waitUntil("the recording at the chosen time", () -> nvr.server.lastRequest("/Media/SyncPlayback/setcurrenttime") != null
				&& nvr.server.lastRequest("/Media/SyncPlayback/setcurrenttime").query.endsWith("currenttime=" + chosen));
		Ui.waitUntil("its frame", () -> surface.getFrame() != null && !surface.getFrame().sameAs(before));
		assertEquals(chosen, tool.getCurrentTime());
		Ui.waitUntil("the recorded track (green)", () -> count(onScreen(dv, R.id.timetracker), c -> Color.green(c) > Color.red(c) + 30 && Color.green(c) > Color.blue(c) + 30) > 1000);

		Ui.tap(video);
		assertTrue(nvr.server.awaitRequest("/Media/SyncPlayback/Play", 5000) != null);
		assertTrue("plays on", advance(tool, 1500) > 500);
		Ui.tap(video);
		assertTrue(nvr.server.awaitRequest("/Media/SyncPlayback/Pause", 5000) != null);
		Ui.settle(500);
		assertEquals(0, advance(tool, 1000));

		Ui.tap(onScreen(dv, R.id.playback_speed));
		tapPopupItem(dv, 4); // x4
		assertTrue(nvr.server.awaitRequest("/Media/SyncPlayback/SetPlayMode", 5000).query.endsWith("playrate=4.0"));
		Ui.tap(video);
		Ui.settle(1000);
		assertTrue("four times as fast", advance(tool, 1000) > 2500);

		Ui.tap(onScreen(dv, R.id.playback_speed));
		tapPopupItem(dv, 0); // frame by frame: playback stops on a frame
		assertTrue(nvr.server.awaitRequest("/Media/SyncPlayback/SetPlayMode", 5000).query.endsWith("playrate=F"));
		Ui.settle(1000);
		long at = tool.getCurrentTime();
		Ui.tap(video);
		assertTrue(nvr.server.awaitRequest("/Media/SyncPlayback/StepNext", 5000) != null);
		Ui.waitUntil("the next frame", () -> tool.getCurrentTime() != at);
		assertEquals("one frame of the stand-in's five a second", 200, tool.getCurrentTime() - at);
	}

	@Test
	public void playsOnIntoThePresent() throws Exception {
		Activity dv = openPlayback(nvr.server, "Entrance", R.id.camera1); // 15 s back: before the stand-in started
		PlaybackTool tool = (PlaybackTool) onScreen(dv, R.id.playback_tool);
		ShadowSurfaceView surface = Shadow.extract(onScreen(dv, R.id.live_view));
		Ui.tap(onScreen(dv, R.id.live_view));
		Ui.waitUntil("playback past the stand-in's start", () -> tool.getCurrentTime() > nvr.server.getData().t0 + 1000);
		Bitmap then = surface.getFrame();
		Ui.waitUntil("frames recorded since", () -> !surface.getFrame().sameAs(then) && Ui.share(surface.getFrame(), FrameWriter.colour("1")) > 0.05);
	}

	@Test
	public void addedBookmarkShowsOnTheTimelineAndInABookmarkSearch() throws Exception {
		Activity dv = openPlayback(nvr.server, "Entrance", R.id.camera1);
		long time = ((PlaybackTool) onScreen(dv, R.id.playback_tool)).getCurrentTime() / 1000 * 1000;
		Dialog bookmark = openBookmark(dv);
		Ui.type(((ClearableEditText) bookmark.findViewById(R.id.name_edit)).getEditText(), "Parcel left");
		Ui.type((EditText) bookmark.findViewById(R.id.description_edit), "By the stairs");
		Ui.tap(bookmark.findViewById(R.id.apply));
		String sent = nvr.server.awaitRequest("/Media/Bookmark/addBookmark", 5000).body;
		assertTrue(sent, sent.contains("<Name>Parcel left</Name><Description>By the stairs</Description><Channel>1</Channel><BookmarkTime>" + time));

		Ui.tap(onScreen(dv, R.id.time_track_scale));
		tapPopupItem(dv, 0); // 5 minutes: the timeline is fetched again
		int mark = BitmapFactory.decodeResource(dv.getResources(), R.drawable.timetrack_bookmark_2x).getPixel(12, 12);
		Ui.waitUntil("the bookmark on the timeline", () -> count(onScreen(dv, R.id.timetracker), c -> c == mark) > 100);

		Ui.tap(dv, R.id.global_menu);
		Ui.tapInPopup(dv, Ui.string(R.string.search));
		AlertDialog kinds = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Ui.string(R.string.bookmark_Search), kinds.getListView().getAdapter().getItem(1));
		Ui.tapRow(kinds.getListView(), 1);
		Activity results = Ui.next(dv);
		Dialog search = ShadowDialog.getLatestDialog();
		Ui.tap(search.findViewById(R.id.next));
		Ui.tap(search.findViewById(R.id.search));
		Ui.waitUntil("the bookmark found", () -> Ui.screen(results).contains("Parcel\u00A0left")); // spaces kept as shown
		assertTrue(Ui.screen(results).contains("admin"));
	}

	@Test
	public void bookmarkOutsideItsOwnRangeIsRefused() throws Exception {
		Activity dv = openPlayback(nvr.server, "Entrance", R.id.camera1);
		Dialog bookmark = openBookmark(dv);
		Ui.type(((ClearableEditText) bookmark.findViewById(R.id.name_edit)).getEditText(), "Late start");
		Ui.tap(bookmark.findViewById(R.id.start_time_frame)); // offered one second before the bookmark
		Dialog picker = ShadowDialog.getLatestDialog();
		Ui.tap(picker.findViewById(R.id.apply));
		Ui.tap(picker.findViewById(R.id.apply));
		Ui.tap(bookmark.findViewById(R.id.end_time_frame)); // offered one second after it
		hoursBack(ShadowDialog.getLatestDialog(), 1); // the range now ends before the bookmark and its start
		Ui.tap(bookmark.findViewById(R.id.apply));
		Ui.settle(500);
		assertTrue(Ui.screen(dv), Ui.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(Ui.string(R.string.setBookmarkTimeFailedMsg)));
		assertNull(nvr.server.lastRequest("/Media/Bookmark/addBookmark"));
	}

	@Test
	public void cameraPlaysItsOwnRecordingAndListsItsEvents() throws Exception {
		StandInServer cam = new StandInServer(0, "Cam").start();
		try {
			Activity dv = openCameraPlayback(cam);
			assertTrue("its recordings asked for", cam.getRequests().stream().anyMatch(r -> r.target().contains("V2_QUERYLS=") && r.target().contains(",RECORDING,")));
			long chosen = chooseEarlier(dv);
			pass(2000);
			Ui.tap(onScreen(dv, R.id.live_view));
			pass(3000);
			assertTrue(cam.lastRequest("/rtsp/playback/video1&audio&timestamp=").path.endsWith("timestamp=" + (chosen / 1000 + 1)));
			assertTrue(((ShadowSurfaceView) Shadow.extract(onScreen(dv, R.id.live_view))).getFrame() != null);

			Ui.tap(dv, R.id.global_menu);
			Ui.tapInPopup(dv, Ui.string(R.string.search)); // a camera searches its own events
			Activity results = Ui.next(dv);
			Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.next));
			pass(3000);
			assertTrue(Ui.screen(results), Ui.screen(results).contains("Motion 2\nCam"));
		} finally {
			cam.stop();
		}
	}

	@Test
	public void lapiRecorderPlaysBackAChosenTime() throws Exception {
		StandInServer lapi = new StandInServer(0, "LAPI").start();
		try {
			Activity app = Ui.launch();
			Sites.addAndOpen(app, Sites.SERVER, "Recorder", lapi.getPort(), "admin", "admin123");
			Ui.waitUntil("its cameras", () -> Ui.withText(app.getWindow().getDecorView(), "Lobby") != null);
			Ui.tapRow(app, "Lobby");
			Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1); // Playback
			Activity dv = Ui.next(app);
			Ui.tap(dv, R.id.toolbar_tip);
			ShadowSurfaceView surface = Shadow.extract(onScreen(dv, R.id.live_view));
			Ui.waitUntil("a recorded frame", () -> surface.getFrame() != null);
			Bitmap before = surface.getFrame();
			long chosen = chooseEarlier(dv) / 1000;
			Ui.tap(onScreen(dv, R.id.live_view)); // plays from there: it asks for the recording a second on
			Ui.waitUntil("the recording at the chosen time", () -> lapi.lastRequest("/LAPI/V1.0/Channels/1/Media/Video/Streams/RecordURL?Begin=" + (chosen + 1)) != null);
			Ui.waitUntil("its frame", () -> surface.getFrame() != null && !surface.getFrame().sameAs(before) && Ui.share(surface.getFrame(), FrameWriter.colour("1")) > 0.05);
		} finally {
			lapi.stop();
		}
	}

	@Test
	public void cameraSearchSaysNothingIsFoundOnceTheCameraIsGone() throws Exception {
		StandInServer cam = new StandInServer(0, "Cam").start();
		try {
			Activity dv = openCameraPlayback(cam);
			Ui.tap(dv, R.id.global_menu);
			Ui.tapInPopup(dv, Ui.string(R.string.search));
			Ui.next(dv);
			cam.stop(); // the camera goes off the network before the search
			Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.next));
			Ui.waitUntil("the answer", () -> Ui.string(R.string.no_result_found).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		} finally {
			cam.stop();
		}
	}

	/** Adds the camera as a device site, opens it and switches it to playback. */
	private static Activity openCameraPlayback(StandInServer cam) throws Exception {
		Activity app = Ui.launch();
		Sites.addAndOpen(app, Sites.DEVICE, "Cam", cam.getPort(), "admin", "admin123");
		Ui.settle(3000); // its login
		Activity dv = Ui.next(app);
		Ui.tap(dv, R.id.toolbar_tip);
		Ui.tap(dv, R.id.playback);
		pass(2000);
		return dv;
	}

	/** Lets this much time pass for the app, its delayed work included. */
	private static void pass(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 100) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
	}

	/** Logs in as admin, opens the view and the tile's camera in playback. */
	public static Activity openPlayback(StandInServer server, String view, int tile) throws Exception {
		Activity app = Ui.launch();
		Sites.addAndOpen(app, Sites.SERVER, "Office", server.getPort(), "admin", "admin123");
		Ui.waitUntil("the views", () -> Ui.withText(app.getWindow().getDecorView(), view) != null);
		Ui.tapRow(app, view);
		Activity overview = Ui.next(app);
		Ui.tap(overview, tile);
		Ui.waitUntil("the camera's actions", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1); // Playback
		Activity dv = Ui.next(overview);
		Ui.tap(dv, R.id.toolbar_tip);
		Ui.waitUntil("a recorded frame", () -> ((ShadowSurfaceView) Shadow.extract(onScreen(dv, R.id.live_view))).getFrame() != null);
		return dv;
	}

	private static Dialog openBookmark(Activity dv) {
		Ui.tap(dv, R.id.global_menu);
		Ui.tapInPopup(dv, Ui.string(R.string.Bookmark));
		return ShadowDialog.getLatestDialog();
	}

	/** In the playback's date/time picker, picks the time shown an hour back; returns it. */
	private static long chooseEarlier(Activity dv) {
		long chosen = ((PlaybackTool) onScreen(dv, R.id.playback_tool)).getCurrentTime() / 1000 * 1000 - 3600000;
		Ui.tap(dv, R.id.date_time_picker);
		hoursBack(ShadowDialog.getLatestDialog(), 1);
		return chosen;
	}

	/** Picks in the date/time picker the time it shows, this many hours back (the day before, where that passes midnight). */
	public static void hoursBack(Dialog d, int hours) {
		if (((TimePicker) d.findViewById(R.id.time_picker)).getCurrentHour() < hours)
			turnWheel(d, d.findViewById(Resources.getSystem().getIdentifier("day", "id", "android")), -1);
		Ui.tap(d.findViewById(R.id.apply));
		turnWheel(d, 0, -hours);
		Ui.tap(d.findViewById(R.id.apply));
	}

	/** Turns wheel n (0 hour, 1 minute, 2 second) of the dialog's time picker by steps, tapping above or below its middle. */
	public static void turnWheel(Dialog d, int n, int steps) {
		turnWheel(d, ((ViewGroup) d.findViewById(R.id.time_picker)).getChildAt(n), steps);
	}

	private static void turnWheel(Dialog d, View wheel, int steps) {
		View root = d.getWindow().getDecorView();
		for (int i = 0; i < Math.abs(steps); i++) {
			float x = wheel.getWidth() / 2f, y = steps < 0 ? 5 : wheel.getHeight() - 5;
			long t = SystemClock.uptimeMillis();
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
			for (int frame = 0; frame < 10; frame++) { // it turns as it is drawn
				ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
				root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
			}
		}
	}

	/** The view with this id on the pager's page that is on the screen. */
	public static View onScreen(Activity a, int id) {
		return onScreen(a.getWindow().getDecorView(), id);
	}

	private static View onScreen(View v, int id) {
		int[] xy = new int[2];
		v.getLocationOnScreen(xy);
		if (v.getId() == id && xy[0] >= 0 && xy[0] < v.getRootView().getWidth())
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = onScreen(((ViewGroup) v).getChildAt(i), id);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Taps the n-th icon of the pop-up panel the app shows. */
	private static void tapPopupItem(Activity a, int n) {
		for (View w : ((ShadowWindowManagerImpl) Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			ViewGroup rows = w.findViewById(R.id.mainFrame);
			for (int i = 0; rows != null && rows.isShown() && i < rows.getChildCount(); n -= ((ViewGroup) rows.getChildAt(i++)).getChildCount())
				if (n < ((ViewGroup) rows.getChildAt(i)).getChildCount()) {
					Ui.tap(((ViewGroup) rows.getChildAt(i)).getChildAt(n));
					return;
				}
		}
		throw new AssertionError("no pop-up panel");
	}

	/** How far the timeline's time moves in this many ms. */
	private static long advance(PlaybackTool tool, long ms) {
		long t = tool.getCurrentTime();
		Ui.settle(ms);
		return tool.getCurrentTime() - t;
	}

	/** Pixels of such colours in the view as drawn. */
	static int count(View v, IntPredicate colour) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				n += colour.test(b.getPixel(x, y)) ? 1 : 0;
		return n;
	}
}
