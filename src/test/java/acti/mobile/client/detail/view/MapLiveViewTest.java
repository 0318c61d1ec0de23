package acti.mobile.client.detail.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import acti.android.ActiveMobileClient.libary.R;
import acti.test.Ui;
import acti.tool.view.TouchableViewPager;
import acti.tool.view.ClearableEditText;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import server.StandInServer;

/** The e-map: the server's floor plan with its device icons, live alerts on them, a camera opened from its icon. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapLiveViewTest {
	/** Colours of the placeholder icons: a camera of unknown kind, and an event mark. */
	private static final int CAMERA = 0xFF9E9E9E, EVENT = 0xFFD32F2F;
	private StandInServer server;
	private ActivityController<MapLiveView> map;

	@Before
	public void start() {
		Ui.newProcess();
		ShadowSettings.setCanDrawOverlays(true);
		server = new StandInServer(0, "NVR").start();
	}

	@After
	public void stop() {
		if (map != null)
			map.pause().stop().destroy();
		server.stop();
	}

	@Test
	public void floorPlanShowsCamerasMarksAnAlertAndOpensTheCamera() throws Exception {
		Activity overview = login();
		Ui.tap(overview, R.id.camera1); // the e-map tile "Ground floor"
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0); // Live View
		map = Robolectric.buildActivity(MapLiveView.class, Shadows.shadowOf(overview).getNextStartedActivity()).setup();
		ShadowSurfaceView surface = Shadow.extract(map.get().findViewById(R.id.map_surfaceView));
		Ui.waitUntil("the floor plan", () -> surface.getFrame() != null);
		Ui.settle(500);
		Bitmap plan = surface.getFrame();
		assertTrue("the plan fills the view", count(plan, c -> c != 0xFF000000) > plan.getWidth() * plan.getHeight() / 2);
		assertTrue("both cameras' icons", count(plan, c -> c == CAMERA) > 24 * 24);
		assertEquals(0, count(plan, c -> c == EVENT));

		server.raiseMotion("2", 1, true); // the car park camera
		Ui.waitUntil("the alert mark", () -> count(surface.getFrame(), c -> c == EVENT) > 0);

		int[] carPark = rightmost(surface.getFrame(), CAMERA);
		View view = map.get().findViewById(R.id.map_surfaceView);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, carPark[0], carPark[1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, carPark[0], carPark[1], 0));
		Ui.waitUntil("the camera's actions", () -> Ui.screen(map.get()).contains(Ui.string(R.string.playback)));
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0); // Live View
		System.out.println("CP " + Shadows.shadowOf(map.get()).peekNextStartedActivity().getExtras() + " at " + carPark[0] + "," + carPark[1]);
		DetailView live = Ui.next(map.get());
		System.out.println("LIVE " + Ui.screen(live));
		assertEquals(1, ((TouchableViewPager) live.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(Ui.screen(live).contains("2 Car park entry"));
	}

	/** Logs in to the site as the user does and opens the view holding the e-map. */
	private Activity login() throws Exception {
		Activity app = Ui.launch();
		View screen = app.findViewById(R.id.fragment_container);
		Ui.tap(screen.findViewById(R.id.AddSiteBtn));
		type(screen, R.id.name_edit, "Office");
		type(screen, R.id.host_edit, "127.0.0.1");
		type(screen, R.id.port_edit, String.valueOf(server.getPort()));
		type(screen, R.id.account_edit, "admin");
		type(screen, R.id.password_edit, "admin123");
		Ui.tap(screen.findViewById(R.id.apply));
		Ui.tapRow(app, "Office");
		Ui.waitUntil("the views", () -> Ui.withText(app.getWindow().getDecorView(), "Ground floor plan") != null);
		Ui.tapRow(app, "Ground floor plan");
		return Ui.next(app);
	}

	private static void type(View screen, int id, String text) {
		Ui.type(((ClearableEditText) screen.findViewById(id)).getEditText(), text);
	}

	private static int count(Bitmap b, java.util.function.IntPredicate colour) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (colour.test(b.getPixel(x, y)))
					n++;
		return n;
	}

	/** Centre of the rightmost icon of this colour. */
	private static int[] rightmost(Bitmap b, int colour) {
		for (int x = b.getWidth() - 1; x >= 0; x--)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) == colour)
					return new int[] {x - 12, y + 12};
		throw new AssertionError("no icon");
	}
}
