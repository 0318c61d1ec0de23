package acti.mobile.client.detail.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import acti.android.ActiveMobileClient.libary.R;
import acti.test.ServerRule;
import acti.test.Sites;
import acti.test.Ui;
import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import server.StandInServer;

/**
 * Extended devices in the live view: a network DIO box's inputs and outputs, the car park, door
 * and POS event lists, an item with its linked camera, and a DIO box's recorded events.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtendedDeviceTest {
	@Rule
	public final ServerRule nvr = new ServerRule("NVR");

	@Test
	public void networkDioShowsItsInputsAndSwitchesAnOutput() throws Exception {
		Activity live = open("admin", "Entrance", R.id.camera3, 0);
		subscribed("/Media/ExtendedDevice/Message?deviceid=11", 1);
		assertTrue(shows(live, "Gate sensor", R.id.di_icon, R.drawable.di_off_light_2x));

		nvr.server.raiseNetworkDIO("11", "input", "1", true);
		nvr.server.raiseNetworkDIO("11", "input", "2", true); // back to back
		Ui.waitUntil("both sensors on", () -> shows(live, "Gate sensor", R.id.di_icon, R.drawable.di_on_light_2x)
				&& shows(live, "Fence sensor", R.id.di_icon, R.drawable.di_on_light_2x));

		Ui.tap((View) Ui.withText(live.getWindow().getDecorView(), "Siren").getParent());
		answered("/Media/ExtendedDevice/setDO?deviceid=11&port=1&value=1", 200);
		Ui.waitUntil("the siren on", () -> shows(live, "Siren", R.id.do_icon, R.drawable.do_on_light_2x));
	}

	@Test
	public void anOutputStaysOffWhenTheServerRefusesIt() throws Exception {
		Activity live = open("guard", "Entrance", R.id.camera3, 0); // guard may not switch outputs
		subscribed("/Media/ExtendedDevice/Message?deviceid=11", 1);
		Ui.waitUntil("the box's states", () -> onScreen(live.getWindow().getDecorView(), R.id.progress_bar_frame).getVisibility() != View.VISIBLE);
		Ui.tap((View) Ui.withText(live.getWindow().getDecorView(), "Siren").getParent());
		answered("/Media/ExtendedDevice/setDO?deviceid=11&port=1&value=1", 403);
		Ui.settle(500);
		assertTrue(shows(live, "Siren", R.id.do_icon, R.drawable.do_off_light_2x));
	}

	@Test
	public void carParkAndDoorPagesListTheirEvents() throws Exception {
		Activity live = open("admin", "Outside", R.id.camera3, 0);
		subscribed("/Media/ExtendedDevice/Message?deviceid=12", 1);
		nvr.server.raisePark("12", "1", "101", "1", "ABC-1234", "Entered"); // item 1: the first station
		nvr.server.raisePark("12", "2", "101", "2", "XYZ-9876", "Entered"); // back to back
		Thread.sleep(500); // both reach the app before its main thread draws the list
		Ui.waitUntil("each car park event once", () -> onceInOrder(Ui.screen(live), " 1 Entry lane\n", " 2 Exit lane\n"));

		((ViewPager) live.findViewById(R.id.pager)).setCurrentItem(3); // swipe to the door
		idle(600);
		subscribed("/Media/ExtendedDevice/Message?deviceid=13", 1);
		nvr.server.raiseAccess("13", "131", "1101", "0001234", "Pat Lee", "1");
		nvr.server.raiseAccess("13", "132", "1101", "0005678", "Sam Roe", "2");
		Thread.sleep(500);
		Ui.waitUntil("each door event once", () -> onceInOrder(Ui.screen(live), " Reader outside\n0001234 Pat Lee / 0001234\n",
				" Reader inside\n0005678 Sam Roe / 0005678\n"));
	}

	@Test
	public void posPageListsTheReceiptAndWritesItOverTheCamera() throws Exception {
		Activity live = open("admin", "Entrance", R.id.camera4, 0);
		subscribed("/Media/POS/Message?deviceid=21", 1);
		sell("Coffee");
		Ui.waitUntil("the receipt", () -> Ui.screen(live).contains("Invoice : 1001\n") && Ui.screen(live).contains("Cashier : Ann\n")
				&& Ui.screen(live).contains("Add item\n  Coffee  2  $7.00"));

		Ui.tap(live, R.id.display_mode_switch); // the till's camera, the sales written over it
		idle(1000); // the page's message stream goes on
		sell("Tea");
		Ui.waitUntil("the line over the picture", () -> Ui.screen(live).contains(" Add item  Tea  2  $7.00"));
		assertTrue(nvr.server.lastRequest("/Media/Streaming?deviceid=4&") != null);
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS); // a blank line each 10 s dwell pushes it off
		assertFalse(Ui.screen(live).contains("Tea"));
	}

	@Test
	public void anItemOpensWithItsLinkedCameraAndShowsThePlate() throws Exception {
		Activity live = open("admin", "Outside", R.id.camera3, 0);
		Ui.settle(500);
		Ui.tap(live, R.id.subitem);
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0); // Entry lane
		Activity item = Ui.next(live);
		Ui.waitUntil("the item page", () -> Ui.screen(item).contains("12 Car park Entry lane"));
		Ui.tap(item, R.id.display_mode_switch);
		idle(1000);
		ShadowSurfaceView surface = Shadow.extract(item.findViewById(R.id.live_view));
		Ui.waitUntil("the camera's picture", () -> surface.getFrame() != null);
		assertTrue(nvr.server.lastRequest("/Media/Streaming?deviceid=2&") != null);
		subscribed("/Media/ExtendedDevice/Message?deviceid=12", 2);
		nvr.server.raisePark("12", "1", "101", "1", "ABC-1234", "Entered");
		Ui.waitUntil("the plate over the picture", () -> Ui.screen(item).contains("ABC-1234"));
		assertEquals(0xFFFFFF00, ((TextView) Ui.withText(item.getWindow().getDecorView(), "ABC-1234")).getCurrentTextColor()); // the server's colour
	}

	@Test
	public void playbackListsTheRecordedEventsAtThatTime() throws Exception {
		Activity playback = open("admin", "Entrance", R.id.camera3, 1); // Playback
		idle(1000);
		Ui.tap(onScreen(playback.getWindow().getDecorView(), R.id.preview)); // the previous event: the data file's, 900 s ago
		idle(1500);
		Ui.waitUntil("the recorded event", () -> Ui.screen(playback).contains(" 1:Gate sensor DI On"));
		assertTrue(nvr.server.lastRequest("/Media/NetworkDIO/Playback/search?") != null);

		Ui.tap(playback, R.id.subitem); // the sensor alone, and its search from the menu
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0);
		Activity item = Ui.next(playback);
		Ui.waitUntil("the item page", () -> Ui.screen(item).contains("11 Gate IO box Gate sensor"));
		Ui.tap(item, R.id.global_menu);
		Ui.tapInPopup(item, Ui.string(R.string.search));
		Activity search = Ui.next(item);
		Ui.waitUntil("the search", () -> Ui.screen(search).contains("Network DIO Search"));
	}

	@Test
	public void posPageListsAReceiptWhoseHeaderHasADashBeforeTheInvoice() throws Exception {
		Activity live = open("admin", "Entrance", R.id.camera4, 0);
		subscribed("/Media/POS/Message?deviceid=21", 1);
		Map<String, String> pos = new LinkedHashMap<>();
		pos.put("id", "POS");
		pos.put("src", "21");
		pos.put("code", "1107");
		nvr.server.raiseEvent(pos, "<CashierID>Ann</CashierID>", "<Receipt>Shop-12 Invoice: 1002", "Subtotal: 7.00", "Cash: 10.00", "</Receipt>");
		Ui.waitUntil("the receipt", () -> Ui.screen(live).contains("Invoice : 1002\n") && Ui.screen(live).contains("Subtotal\n$7.00\nCash\n$10.00\n"));
	}

	@Test
	public void anItemPageHearsNewEventsWhenTheUserComesBackAfterTheServerWasAway() throws Exception {
		Activity live = open("admin", "Outside", R.id.camera3, 0);
		Ui.settle(500);
		Ui.tap(live, R.id.subitem);
		int port = nvr.server.getPort();
		nvr.server.stop(); // away: the item page's message stream fails and tries again
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0); // Entry lane
		Activity item = Ui.next(live);
		Ui.waitUntil("the item page", () -> Ui.screen(item).contains("12 Car park Entry lane"));
		RuntimeEnvironment.setQualifiers("+land"); // the user turns the phone (the page takes it without restarting)
		Ui.life(item).configurationChange();
		Ui.life(item).pause().stop(); // and leaves the app: the page pauses its stream, whose next try fails meanwhile
		Ui.settle(500);
		nvr.server = new StandInServer(port, "NVR").start();
		Ui.life(item).restart().start().resume(); // back on the page
		Ui.waitUntil("a new car on the item page", () -> {
			nvr.server.raisePark("12", "1", "101", "1", "XYZ-9876", "Entered");
			return Ui.screen(item).contains("XYZ-9876");
		});
	}

	/** Logs in and opens the view's tile in live view (0) or playback (1). */
	private Activity open(String user, String view, int tile, int mode) throws Exception {
		Activity app = Ui.launch();
		Sites.addAndOpen(app, Sites.SERVER, "Office", nvr.server.getPort(), user, user + "123");
		Ui.waitUntil("the views", () -> Ui.withText(app.getWindow().getDecorView(), view) != null);
		Ui.tapRow(app, view);
		Activity overview = Ui.next(app);
		Ui.tap(overview, tile);
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), mode);
		return Ui.next(overview);
	}

	private void sell(String what) {
		Map<String, String> pos = new LinkedHashMap<>();
		pos.put("id", "POS");
		pos.put("src", "21");
		pos.put("code", "1100");
		nvr.server.raiseEvent(pos, "<InvoiceNumber>1001</InvoiceNumber>", "<CashierID>Ann</CashierID>", "<Description>" + what + "</Description>",
				"<Quantity>2</Quantity>", "<ExtendedPrice>7</ExtendedPrice>");
	}

	/** Waits until the app listens to the n-th message stream of this request. */
	private void subscribed(String request, int n) {
		Ui.waitUntil(request, () -> nvr.server.getRequests().stream().filter(r -> r.target().startsWith(request) && r.status == 200).count() >= n);
	}

	private void answered(String request, int status) {
		Ui.waitUntil(request + " answered " + status, () -> nvr.server.lastRequest(request) != null && nvr.server.lastRequest(request).status == status);
	}

	/** Lets the app's delayed work fall due: the test clock moves on while its threads run. */
	private static void idle(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 100) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
	}

	/** Whether the screen shows each text exactly once, in this order. */
	static boolean onceInOrder(String screen, String... texts) {
		int at = -1;
		for (String t : texts) {
			if (screen.indexOf(t) <= at || screen.indexOf(t) != screen.lastIndexOf(t))
				return false;
			at = screen.indexOf(t);
		}
		return true;
	}

	/** Whether the icon beside the item's name shows this picture. */
	private static boolean shows(Activity a, String item, int icon, int picture) {
		ImageView v = ((View) Ui.withText(a.getWindow().getDecorView(), item).getParent()).findViewById(icon);
		return Shadows.shadowOf(v.getDrawable()).getCreatedFromResId() == picture;
	}

	/** The view with this id that lies on the screen (the pager's current page). */
	static View onScreen(View root, int id) {
		int[] xy = new int[2];
		root.getLocationOnScreen(xy);
		if (root.getId() == id && xy[0] >= 0 && xy[0] < root.getRootView().getWidth())
			return root;
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				View v = onScreen(((android.view.ViewGroup) root).getChildAt(i), id);
				if (v != null)
					return v;
			}
		return null;
	}
}
