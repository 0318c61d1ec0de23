package acti.mobile.client.detail.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import acti.android.ActiveMobileClient.libary.R;
import acti.test.Sites;
import acti.test.Ui;
import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import server.StandInServer;

/** Live view of extended devices: a network DIO box's inputs and outputs, car park, door and POS event lists, an item's linked camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtendedDeviceTest {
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
	public void networkDioShowsItsInputsAndSwitchesAnOutput() throws Exception {
		server.outputs.put("ext:11:2", 1); // the gate lamp is on before the app connects
		Activity live = open("admin", "Entrance", R.id.camera3);
		Ui.waitUntil("the lamp's state", () -> shows(live, "Gate lamp", R.id.do_icon, R.drawable.do_on_light_2x));
		assertTrue(shows(live, "Gate sensor", R.id.di_icon, R.drawable.di_off_light_2x));

		server.raiseNetworkDIO("11", "input", "1", true);
		Ui.waitUntil("the gate sensor on", () -> shows(live, "Gate sensor", R.id.di_icon, R.drawable.di_on_light_2x));

		Ui.tap((View) Ui.withText(live.getWindow().getDecorView(), "Siren").getParent());
		assertEquals(200, server.awaitRequest("/Media/ExtendedDevice/setDO?deviceid=11&port=1&value=1", 5000).status);
		Ui.waitUntil("the siren on", () -> shows(live, "Siren", R.id.do_icon, R.drawable.do_on_light_2x));
	}

	@Test
	public void anOutputStaysOffWhenTheServerRefusesIt() throws Exception {
		Activity live = open("guard", "Entrance", R.id.camera3); // guard may not switch outputs
		Ui.waitUntil("the connection", () -> server.lastRequest("/Media/ExtendedDevice/Message") != null);
		Ui.settle(500);
		Ui.tap((View) Ui.withText(live.getWindow().getDecorView(), "Siren").getParent());
		assertEquals(403, server.awaitRequest("/Media/ExtendedDevice/setDO?deviceid=11&port=1&value=1", 5000).status);
		Ui.settle(1000);
		assertTrue(shows(live, "Siren", R.id.do_icon, R.drawable.do_off_light_2x));
	}

	@Test
	public void carParkAndDoorPagesListTheirEvents() throws Exception {
		Activity live = open("admin", "Outside", R.id.camera3);
		Ui.waitUntil("the car park's stream", () -> server.lastRequest("/Media/ExtendedDevice/Message?deviceid=12") != null);
		server.raisePark("12", "1", "101", "1", "ABC-1234", "Entered");
		Ui.waitUntil("the car park event", () -> Ui.screen(live).contains(" 1 Entry lane"));

		((ViewPager) live.findViewById(R.id.pager)).setCurrentItem(3); // swipe to the door
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		Ui.waitUntil("the door's stream", () -> server.lastRequest("/Media/ExtendedDevice/Message?deviceid=13") != null);
		server.raiseAccess("13", "131", "1101", "0001234", "Pat Lee", "1");
		Ui.waitUntil("the door event", () -> Ui.screen(live).contains(" Reader outside"));
		System.out.println(Ui.screen(live));
	}

	@Test
	public void posPageListsTheReceiptLive() throws Exception {
		Activity live = open("admin", "Entrance", R.id.camera4);
		Ui.waitUntil("the till's stream", () -> server.lastRequest("/Media/POS/Message?deviceid=21") != null);
		java.util.Map<String, String> pos = new java.util.LinkedHashMap<>();
		pos.put("id", "POS");
		pos.put("src", "21");
		pos.put("code", "1100");
		server.raiseEvent(pos, "<InvoiceNumber>1001</InvoiceNumber>",
				"<CashierID>Ann</CashierID>", "<Description>Coffee</Description>", "<Quantity>2</Quantity>", "<ExtendedPrice>7</ExtendedPrice>");
		Ui.waitUntil("the receipt", () -> Ui.screen(live).contains("Coffee  2  $7.00"));
		System.out.println(Ui.screen(live));
	}

	@Test
	public void anItemOpensWithItsLinkedCamera() throws Exception {
		Activity live = open("admin", "Entrance", R.id.camera3);
		Ui.settle(500);
		Ui.tap(live, R.id.subitem);
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0); // Gate sensor
		Activity item = Ui.next(live);
		Ui.waitUntil("the item page", () -> Ui.screen(item).contains("11 Gate IO box Gate sensor"));
		Ui.tap(item, R.id.display_mode_switch);
		Ui.settle(500);
		ShadowSurfaceView surface = Shadow.extract(item.findViewById(R.id.live_view));
		Ui.waitUntil("the camera's picture", () -> surface.getFrame() != null);
		assertTrue(server.lastRequest("/Media/Streaming?deviceid=1&") != null);
	}

	/** Logs in and opens the live view of the view's tile. */
	private Activity open(String user, String view, int tile) throws Exception {
		Activity app = Ui.launch();
		Sites.addAndOpen(app, Sites.SERVER, "Office", server.getPort(), user, user + "123");
		Ui.waitUntil("the views", () -> Ui.withText(app.getWindow().getDecorView(), view) != null);
		Ui.tapRow(app, view);
		Activity overview = Ui.next(app);
		Ui.tap(overview, tile);
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0); // Live View
		return Ui.next(overview);
	}

	/** Whether the icon beside the item's name shows this picture. */
	private static boolean shows(Activity a, String item, int icon, int picture) {
		ImageView v = ((View) Ui.withText(a.getWindow().getDecorView(), item).getParent()).findViewById(icon);
		return Shadows.shadowOf(v.getDrawable()).getCreatedFromResId() == picture;
	}
}
