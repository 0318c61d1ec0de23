package acti.mobile.client.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zendeza.data.CodeTable;

import acti.android.ActiveMobileClient.libary.R;
import acti.test.ServerRule;
import acti.test.Ui;
import acti.tool.view.ClearableEditText;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.preference.PreferenceManager;
import server.NotificationServerHandler;

/** The notification server setting from the site list's menu: registering the phone there, and what it refuses. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServerSettingTest {

	@Rule
	public final ServerRule nvr = new ServerRule("NVR");
	private Activity app;

	@Before
	public void start() throws Exception {
		app = Ui.launch();
	}

	@Test
	public void userRegistersThePhoneAtTheNotificationServer() throws Exception {
		open();
		assertTrue(Ui.screen(app), Ui.screen(app).contains("Host\n127.0.0.1\nPort\n80\n"));
		fill(String.valueOf(nvr.server.getPort()), "admin", "admin123", "Pixel");
		Ui.tap(v(R.id.apply));
		Ui.waitUntil("the site list", () -> app.findViewById(R.id.device_name_edit) == null);
		Map<String, String> endpoint = NotificationServerHandler.of(nvr.server).endpoints.values().iterator().next();
		assertEquals(FirebaseInstanceId.getInstance().getToken(), endpoint.get("Token"));
		assertEquals("Pixel", endpoint.get("DeviceName"));
		// The setting is kept: the screen shows it again.
		open();
		assertTrue(Ui.screen(app).contains("Port\n" + nvr.server.getPort() + "\nAccount\nadmin\n"));
	}

	@Test
	public void applyRefusesAnEmptyOrBadAddressAndReportsARefusedLogin() throws Exception {
		open();
		fill(String.valueOf(nvr.server.getPort()), "admin", "admin123", "Pixel");
		type(R.id.host_edit, "");
		assertFalse(v(R.id.apply).isClickable());
		type(R.id.host_edit, "bad host");
		refused(Ui.string(R.string.InvalidHostFormatMsg));
		type(R.id.host_edit, "127.0.0.1");
		type(R.id.password_edit, "wrong");
		refused(Ui.string(R.string.connect_to_notification_server_failed) + "(" + CodeTable.ENDPOINT_SNS_SUBSCRIBE_TOPIC_ERROR + ")");
		assertTrue(NotificationServerHandler.of(nvr.server).endpoints.isEmpty());
	}

	private void open() {
		Ui.tap(v(R.id.global_menu));
		Ui.tapInPopup(app, Ui.string(R.string.notification_server));
		Ui.waitUntil("the device token", () -> PreferenceManager.getDefaultSharedPreferences(app).getString("DeviceToken", null) != null);
	}

	private void fill(String port, String account, String password, String device) {
		type(R.id.port_edit, port);
		type(R.id.account_edit, account);
		type(R.id.password_edit, password);
		type(R.id.device_name_edit, device);
	}

	private void type(int field, String text) {
		Ui.type(((ClearableEditText) v(field)).getEditText(), text);
	}

	private View v(int id) {
		return app.findViewById(R.id.fragment_container).findViewById(id);
	}

	private void refused(String message) {
		Ui.tap(v(R.id.apply));
		Ui.waitUntil(message, () -> Ui.screen(app).contains(message));
		Ui.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
	}
}
