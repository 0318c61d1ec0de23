package acti.mobile.client.detail.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import acti.android.ActiveMobileClient.libary.R;
import acti.test.ServerRule;
import acti.test.Sites;
import acti.test.Ui;
import acti.tool.view.TouchableViewPager;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import server.StandInServer;

/** The e-map: the server's floor plan with its camera icons, live alerts on them, a camera opened from its icon. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapLiveViewTest {
	/** Colours of the placeholder icons: a camera of unknown kind, and an event mark. */
	private static final int CAMERA = 0xFF9E9E9E, EVENT = 0xFFD32F2F;
	@Rule
	public final ServerRule nvr = new ServerRule("NVR");
	private MapLiveView map;
	/** Screens opened, closed after the test (the e-map's drawing thread stops with it). */
	private final List<Activity> opened = new ArrayList<>();

	@After
	public void stop() {
		for (int i = opened.size() - 1; i >= 0; i--)
			Ui.life(opened.get(i)).pause().stop().destroy();
	}

	@Test
	public void floorPlanShowsCamerasMarksAnAlertAndOpensTheCamera() throws Exception {
		ShadowSurfaceView surface = openMap();
		Bitmap plan = surface.getFrame();
		int drawn = 0;
		for (int x = 0; x < plan.getWidth(); x++)
			drawn += plan.getPixel(x, plan.getHeight() / 2) != 0xFF000000 ? 1 : 0;
		assertTrue("the plan spans the view", drawn > plan.getWidth() * 9 / 10);
		assertEquals("both cameras", 2, icons(plan, CAMERA).size());
		assertEquals("no alert", 0, icons(plan, EVENT).size());

		alert(surface);
		int[] carPark = icons(surface.getFrame(), CAMERA).get(0);
		assertTrue("marked beside its camera", Math.abs(icons(surface.getFrame(), EVENT).get(0)[0] - carPark[0]) < 48);
		nvr.server.raiseMotion("2", 1, false);
		Ui.waitUntil("the mark gone", () -> icons(surface.getFrame(), EVENT).isEmpty());

		View view = map.findViewById(R.id.map_surfaceView);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, carPark[0], carPark[1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, carPark[0], carPark[1], 0));
		Ui.waitUntil("the camera's actions", () -> Ui.screen(map).contains(Ui.string(R.string.playback)));
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0); // Live View
		DetailView live = Ui.next(map);
		opened.add(live);
		assertEquals(1, ((TouchableViewPager) live.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(Ui.screen(live).contains("2 Car park entry"));
	}

	@Test
	public void alertsComeAgainOnceTheServerIsBack() throws Exception {
		ShadowSurfaceView surface = openMap();
		int port = nvr.server.getPort();
		nvr.server.stop();
		Ui.settle(500);
		nvr.server = new StandInServer(port, "NVR").start();
		Ui.waitUntil("the alerts asked for again", () -> nvr.server.lastRequest("/Media/Message/") != null);
		// the stream may not be listening yet: motion goes on until its mark shows
		Ui.waitUntil("the alert's mark", () -> {
			nvr.server.raiseMotion("2", 1, true);
			return icons(surface.getFrame(), EVENT).size() == 1;
		});
	}

	@Test
	public void aDragThatEndsOnACameraOpensNothing() throws Exception {
		ShadowSurfaceView surface = openMap();
		List<int[]> cameras = icons(surface.getFrame(), CAMERA);
		int[] lobby = cameras.get(1), carPark = cameras.get(0);
		View view = map.findViewById(R.id.map_surfaceView);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, lobby[0], lobby[1], 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, lobby[0] + (carPark[0] - lobby[0]) * i / 10f,
					lobby[1] + (carPark[1] - lobby[1]) * i / 10f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, carPark[0], carPark[1], 0));
		Ui.settle(1000);
		assertFalse("a drag is no tap", Ui.screen(map).contains(Ui.string(R.string.playback)));
	}

	/** Logs in, opens the view "Ground floor plan" and its e-map, and waits for the floor plan. */
	private ShadowSurfaceView openMap() throws Exception {
		Activity app = Ui.launch();
		Sites.addAndOpen(app, Sites.SERVER, "Office", nvr.server.getPort(), "admin", "admin123");
		Ui.waitUntil("the views", () -> Ui.withText(app.getWindow().getDecorView(), "Ground floor plan") != null);
		Ui.tapRow(app, "Ground floor plan");
		Activity overview = Ui.next(app);
		Ui.tap(overview, R.id.camera1); // the e-map "Ground floor"
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0); // Live View
		map = Ui.next(overview);
		opened.add(overview);
		opened.add(map);
		ShadowSurfaceView surface = Shadow.extract(map.findViewById(R.id.map_surfaceView));
		Ui.waitUntil("the floor plan", () -> surface.getFrame() != null && icons(surface.getFrame(), CAMERA).size() == 2);
		return surface;
	}

	/** Motion at the car park camera (the right one): its mark shows. */
	private void alert(ShadowSurfaceView surface) {
		nvr.server.raiseMotion("2", 1, true);
		Ui.waitUntil("the alert's mark", () -> icons(surface.getFrame(), EVENT).size() == 1);
	}

	/** A point inside each icon of this colour, right to left (found by its top right 16 x 16 corner). */
	private static List<int[]> icons(Bitmap b, int colour) {
		List<int[]> found = new ArrayList<>();
		for (int x = b.getWidth() - 2; x >= 16; x--)
			for (int y = 1; y + 16 < b.getHeight(); y++)
				if (b.getPixel(x, y) == colour && b.getPixel(x + 1, y) != colour && b.getPixel(x, y - 1) != colour
						&& b.getPixel(x - 16, y) == colour && b.getPixel(x, y + 16) == colour && b.getPixel(x - 16, y + 16) == colour)
					found.add(new int[] {x - 8, y + 8});
		return found;
	}
}
