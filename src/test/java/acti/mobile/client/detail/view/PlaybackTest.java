package acti.mobile.client.detail.view;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import acti.android.ActiveMobileClient.libary.R;
import acti.start.LauncherStart;
import acti.test.Sites;
import acti.test.Ui;
import android.app.Activity;
import android.app.AlertDialog;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {
	private StandInServer server;

	@Before
	public void start() {
		Ui.newProcess();
		ShadowSettings.setCanDrawOverlays(true);
		server = new StandInServer(0, "NVR").start();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void probe() throws Exception {
		Activity app = Ui.launch();
		Sites.addAndOpen(app, Sites.SERVER, "Office", server.getPort(), "admin", "admin123");
		Ui.waitUntil("the views", () -> Ui.withText(app.getWindow().getDecorView(), "Entrance") != null);
		Ui.tapRow(app, "Entrance");
		Activity overview = Ui.next(app);
		Ui.tap(overview, R.id.camera1);
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1);
		Activity dv = Ui.next(overview);
		for (int i = 0; i < 6; i++) {
			Ui.settle(500);
			android.view.View lv = onScreen(dv.getWindow().getDecorView(), R.id.live_view);
			ShadowSurfaceView sv = org.robolectric.shadow.api.Shadow.extract(lv);
			System.out.println("S" + i + " frame=" + sv.getFrame() + " prog=" + onScreen(dv.getWindow().getDecorView(), R.id.progress_bar_frame).getVisibility());
		}
		Ui.tap(dv, R.id.toolbar_tip);
		Ui.tap(dv, R.id.date_time_picker);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("PICKER " + Ui.text(picker.getWindow().getDecorView()));
		Ui.tap(picker.findViewById(R.id.apply));
		android.widget.NumberPicker hour = (android.widget.NumberPicker) ((android.view.ViewGroup) picker.findViewById(R.id.time_picker)).getChildAt(0);
		System.out.println("HOUR " + hour.getValue() + " h=" + hour.getHeight());
		long t = android.os.SystemClock.uptimeMillis();
		hour.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, hour.getWidth() / 2f, 5, 0));
		hour.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, hour.getWidth() / 2f, 5, 0));
		for (int i = 0; i < 20; i++) {
			org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			android.view.View root = picker.getWindow().getDecorView();
			root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
		}
		System.out.println("HOUR2 " + hour.getValue() + " " + Ui.text(picker.getWindow().getDecorView()));
		Ui.tap(picker.findViewById(R.id.apply));
		for (int i = 0; i < 10; i++) {
			Ui.settle(500);
			android.view.View lv = onScreen(dv.getWindow().getDecorView(), R.id.live_view);
			ShadowSurfaceView sv = org.robolectric.shadow.api.Shadow.extract(lv);
			if (i == 9) { int[] xy = new int[2]; lv.getLocationOnScreen(xy); System.out.println("LV " + lv + " x=" + xy[0] + " w=" + lv.getWidth() + " shown=" + lv.isShown() + " pt=" + ((acti.tool.view.PlaybackTool) onScreen(dv.getWindow().getDecorView(), R.id.playback_tool)).getCurrentTime()); }
			System.out.println("T" + i + " frame=" + sv.getFrame() + " prog=" + onScreen(dv.getWindow().getDecorView(), R.id.progress_bar_frame).getVisibility());
		}
		acti.tool.view.PlaybackTool tool = (acti.tool.view.PlaybackTool) onScreen(dv.getWindow().getDecorView(), R.id.playback_tool);
		android.view.View video = onScreen(dv.getWindow().getDecorView(), R.id.live_view);
		long t0 = tool.getCurrentTime();
		Ui.tap(video);
		Ui.settle(2000);
		long t1 = tool.getCurrentTime();
		System.out.println("PLAY " + (t1 - t0));
		Ui.tap(video);
		Ui.settle(1000);
		long t2 = tool.getCurrentTime();
		Ui.settle(1000);
		System.out.println("PAUSE " + (tool.getCurrentTime() - t2));
		Ui.tap(onScreen(dv.getWindow().getDecorView(), R.id.playback_speed));
		popupItem(dv, 4); // x4
		Ui.settle(500);
		Ui.tap(video);
		Ui.settle(1000);
		long t3 = tool.getCurrentTime();
		Ui.settle(1000);
		System.out.println("X4 " + (tool.getCurrentTime() - t3));
		Ui.tap(onScreen(dv.getWindow().getDecorView(), R.id.playback_speed));
		popupItem(dv, 0); // step
		Ui.settle(1000);
		long t4 = tool.getCurrentTime();
		Ui.tap(video);
		Ui.settle(1000);
		System.out.println("STEP " + (tool.getCurrentTime() - t4));
		Ui.tap(video);
		Ui.settle(1000);
		System.out.println("STEP2 " + (tool.getCurrentTime() - t4));
		Ui.tap(dv, R.id.global_menu);
		Ui.tapInPopup(dv, Ui.string(R.string.Bookmark));
		android.app.Dialog bm = ShadowDialog.getLatestDialog();
		System.out.println("BM " + Ui.text(bm.getWindow().getDecorView()));
		Ui.type(((acti.tool.view.ClearableEditText) bm.findViewById(R.id.name_edit)).getEditText(), "Parcel left");
		Ui.type((android.widget.EditText) bm.findViewById(R.id.description_edit), "By the stairs");
		Ui.tap(bm.findViewById(R.id.apply));
		Ui.settle(1500);
		System.out.println("BMS " + server.bookmarks);
		int mark = android.graphics.BitmapFactory.decodeResource(dv.getResources(), R.drawable.timetrack_bookmark_2x).getPixel(12, 12);
		System.out.println("MARKS before " + count(onScreen(dv.getWindow().getDecorView(), R.id.timetracker), mark));
		Ui.tap(onScreen(dv.getWindow().getDecorView(), R.id.time_track_scale));
		popupItem(dv, 0); // 5 min
		Ui.settle(2000);
		System.out.println("MARKS after " + count(onScreen(dv.getWindow().getDecorView(), R.id.timetracker), mark));
		Ui.tap(dv, R.id.global_menu);
		Ui.tapInPopup(dv, Ui.string(R.string.search));
		System.out.println("SMENU " + Ui.screen(dv));
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0);
		Activity sr = Ui.next(dv);
		Ui.settle(1000);
		System.out.println("SR " + Ui.screen(sr));
		LauncherStart.saveScreen(sr, new File("/tmp/play/sr.png"));
		android.app.Dialog sd = ShadowDialog.getLatestDialog();
		Ui.tap(sd.findViewById(R.id.next));
		System.out.println("SD2 " + Ui.text(sd.getWindow().getDecorView()));
		Ui.tap(sd.findViewById(R.id.search));
		Ui.settle(3000);
		System.out.println("SR2 " + Ui.screen(sr));
		LauncherStart.saveScreen(sr, new File("/tmp/play/sr.png"));
		System.out.println("SCREEN " + Ui.screen(dv));
		LauncherStart.saveScreen(dv, new File("/tmp/play/dv.png"));
		for (StandInServer.Request r : server.getRequests())
			System.out.println("REQ " + r);
	}

	/** The view with this id that lies on the screen (the pager's current page). */
	static android.view.View onScreen(android.view.View root, int id) {
		if (root.getId() == id) {
			int[] xy = new int[2];
			root.getLocationOnScreen(xy);
			if (xy[0] >= 0 && xy[0] < root.getRootView().getWidth())
				return root;
		}
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				android.view.View v = onScreen(((android.view.ViewGroup) root).getChildAt(i), id);
				if (v != null)
					return v;
			}
		return null;
	}

	static void popupItem(Activity a, int n) {
		for (android.view.View w : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(a.getSystemService(android.content.Context.WINDOW_SERVICE))).getViews()) {
			android.view.View f = w.findViewById(R.id.mainFrame);
			if (f != null && f.isShown()) {
				java.util.List<android.view.View> items = new java.util.ArrayList<>();
				android.view.ViewGroup g = (android.view.ViewGroup) f;
				for (int i = 0; i < g.getChildCount(); i++)
					for (int j = 0; j < ((android.view.ViewGroup) g.getChildAt(i)).getChildCount(); j++)
						items.add(((android.view.ViewGroup) g.getChildAt(i)).getChildAt(j));
				Ui.tap(items.get(n));
				return;
			}
		}
		throw new AssertionError("no pop-up");
	}

	static int count(android.view.View v, int colour) {
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (b.getPixel(x, y) == colour)
					n++;
		return n;
	}

	/** Logs in, opens the view and the tile's camera in playback. */
	public static Activity openPlayback(StandInServer server, String view, int tile) throws Exception {
		Activity app = Ui.launch();
		Sites.addAndOpen(app, Sites.SERVER, "Office", server.getPort(), "admin", "admin123");
		Ui.waitUntil("the views", () -> Ui.withText(app.getWindow().getDecorView(), view) != null);
		Ui.tapRow(app, view);
		Activity overview = Ui.next(app);
		Ui.tap(overview, tile);
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1);
		Activity dv = Ui.next(overview);
		Ui.waitUntil("the recording", () -> server.lastRequest("/Media/SyncPlayback?") != null);
		Ui.settle(1000);
		return dv;
	}

	/** Turns wheel n (0 hour, 1 minute, 2 second) of the time picker in this dialog by steps, as taps on its upper or lower part. */
	public static void turnWheel(android.app.Dialog d, int n, int steps) {
		android.widget.NumberPicker wheel = (android.widget.NumberPicker) ((android.view.ViewGroup) d.findViewById(R.id.time_picker)).getChildAt(n);
		for (int i = 0; i < Math.abs(steps); i++) {
			float y = steps < 0 ? 5 : wheel.getHeight() - 5;
			long t = android.os.SystemClock.uptimeMillis();
			wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, y, 0));
			wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, wheel.getWidth() / 2f, y, 0));
			for (int f = 0; f < 10; f++) { // the frames of its turning
				org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
				android.view.View root = d.getWindow().getDecorView();
				root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
			}
		}
	}
}
