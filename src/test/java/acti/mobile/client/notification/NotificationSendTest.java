package acti.mobile.client.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import acti.android.ActiveMobileClient.libary.R;
import acti.test.ServerRule;
import acti.test.Sites;
import acti.test.Ui;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

/** Sending a notification to users from the live view of a camera on a server with the notification service. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSendTest {

	@Rule
	public final ServerRule nvr = new ServerRule("NVR");

	@Test
	public void userSendsANotificationToAUserGroupAndAUser() throws Exception {
		Activity live = liveViewAs("admin", "admin123");
		Ui.tap(live, R.id.send_notification);
		View dialog = ((DialogFragment) live.getFragmentManager().findFragmentByTag("NotificationSendDialog")).getView();
		assertTrue(Ui.text(dialog), Ui.text(dialog).contains("Car park\nEntrance alarms\nAdministrators\nOperators\nadmin\nbusy\nguard\n"));
		assertFalse(dialog.findViewById(R.id.next).isEnabled());
		Ui.tap((View) Ui.withText(dialog, "Operators").getParent());
		Ui.tap((View) Ui.withText(dialog, "guard").getParent());
		Ui.tap(dialog.findViewById(R.id.next));
		Ui.type((EditText) dialog.findViewById(R.id.description), "Check the car park");
		assertTrue(Ui.text(dialog).contains("18/128"));
		Ui.tap(dialog.findViewById(R.id.send));
		Ui.waitUntil("the confirmation", () -> Ui.string(R.string.notification_sent).equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> sent = nvr.server.notifications.get(0);
		assertEquals("UserGroup:2,User:2", sent.get("targets")); // Operators, the second group the server lists; guard by id
		assertEquals("Camera:1", sent.get("device"));
		assertEquals("Check the car park", sent.get("description"));
	}

	@Test
	public void aUserWithoutTheSendPermissionCannotSend() throws Exception {
		Activity live = liveViewAs("guard", "guard123");
		assertTrue(live.findViewById(R.id.send_notification).isShown());
		assertFalse(live.findViewById(R.id.send_notification).isEnabled());
	}

	/** Logs in to the server and opens the live view of the first camera of the view Entrance. */
	private Activity liveViewAs(String account, String password) throws Exception {
		Activity app = Ui.launch();
		Sites.addAndOpen(app, Sites.SERVER, "HQ", nvr.server.getPort(), account, password);
		Ui.waitUntil("the views", () -> Ui.withText(app.getWindow().getDecorView(), "Entrance") != null);
		Ui.tapRow(app, "Entrance");
		Activity overview = Ui.next(app);
		Ui.tap(overview, R.id.camera1);
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0);
		return Ui.next(overview);
	}
}
