package acti.mobile.client.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import com.zendeza.data.CodeTable;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.VideoServer;
import acti.test.Sites;
import acti.test.Ui;
import acti.tool.db.SiteDBHelper;
import acti.tool.view.ClearableEditText;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

/** The site list of the launcher: adding, editing, deleting and sorting sites, and the checks on them. */
@RunWith(RobolectricTestRunner.class)
public class SiteListTest {

	private Activity app;
	private View screen;

	@Before
	public void freshStart() {
		Ui.newProcess();
		// The user has let the app draw over other apps, which its pop-up menu needs.
		ShadowSettings.setCanDrawOverlays(true);
	}

	@Test
	public void userAddsEditsSortsAndDeletesSitesThatOutliveARestart() throws Exception {
		start();
		tap(R.id.AddSiteBtn);
		assertFalse(v(R.id.protocol_frame).isShown()); // servers have none
		fill("Office", "10.0.0.5", "admin", "123456");
		tap(R.id.apply);
		tap(R.id.AddSiteBtn);
		tap(R.id.type_frame);
		choose(Sites.DEVICE);
		tap(R.id.protocol);
		choose(1); // RTP/RTSP TCP
		fill("Lab", "cam-1.local", "admin", "123456");
		type(R.id.uri_edit, "stream1");
		tap(R.id.apply);
		assertEquals("Lab\nOffice\n", sites());

		menu(R.string.ManageSite);
		assertTrue(Ui.text(screen).contains(Ui.string(R.string.SitesManagerTitleStr)));
		Ui.tap(row(0).findViewById(R.id.EditCellImage));
		String form = Ui.text(screen);
		for (String shown : new String[] { Ui.string(R.string.EditSiteStatusStr), "Device", "Lab", "cam-1.local", "RTP/RTSP TCP", "stream1" })
			assertTrue(shown + " in " + form, form.contains(shown + "\n"));
		// With the host emptied, Done and Detect turn off.
		type(R.id.host_edit, "");
		assertFalse(v(R.id.apply).isClickable());
		assertFalse(v(R.id.detect).isEnabled());
		type(R.id.host_edit, "cam-2.local");
		type(R.id.name_edit, "Yard");
		tap(R.id.apply);
		assertEquals("Office\nYard\n", sites());

		menu(R.string.sorting_title);
		choose(1); // Name Z to A
		ok();
		assertEquals("Yard\nOffice\n", sites());
		menu(R.string.version_title);
		assertTrue(Ui.screen(app).contains(Ui.string(R.string.VersionMsgStr) + " 1.0\n"));
		ok();

		Ui.back(app);
		assertTrue(app.isFinishing());
		start();
		assertEquals("Yard\nOffice\n", sites());

		menu(R.string.ManageSite);
		Ui.tap(row(1).findViewById(R.id.SiteTypeImg));
		assertTrue(Ui.screen(app).contains(Ui.string(R.string.EditDeleteAlertDialogMsg) + " Office?"));
		ok();
		assertEquals("Yard\n", sites());
	}

	@Test
	public void applyRefusesDuplicateAndMalformedFieldsWithTheCodesMessages() throws Exception {
		start();
		tap(R.id.AddSiteBtn);
		fill("Office", "10.0.0.5", "admin", "123456");
		tap(R.id.apply);
		tap(R.id.AddSiteBtn);
		fill("Office", "10.0.0.5", "admin", "123456");
		refused(R.string.InvalidDuplicateErrorMsg);
		type(R.id.name_edit, "Annex");
		refused(R.string.InvalidDuplicateHostPortErrorMsg);
		type(R.id.name_edit, "<Annex>");
		refused(R.string.InvalidNameFormatMsg);
		type(R.id.name_edit, "Annex");
		type(R.id.host_edit, "bad host");
		refused(R.string.InvalidHostFormatMsg);
		type(R.id.host_edit, "10.0.0.5");
		type(R.id.account_edit, "ad:min");
		refused(R.string.InvalidAccountFormatMsg);
		type(R.id.account_edit, "admin");
		// Out-of-range numbers are clamped as they are typed.
		type(R.id.port_edit, "70000");
		type(R.id.timeout_edit, "75");
		assertEquals("65535", text(R.id.port_edit));
		assertEquals("60", text(R.id.timeout_edit));
		tap(R.id.apply);
		assertEquals("Annex\nOffice\n", sites());
	}

	@Test
	public void detectReportsAServerItCannotReach() throws Exception {
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		start();
		tap(R.id.AddSiteBtn);
		fill("Lab", "127.0.0.1", "admin", "123456");
		type(R.id.port_edit, String.valueOf(closed));
		detectFails(CodeTable.GET_PRODUCT_INFO_ERROR);
		tap(R.id.type_frame);
		choose(Sites.DEVICE); // the camera's own error is reported
		detectFails(CodeTable.SYSTEM_INFO_ERROR);
	}

	@Test
	public void cloudTypeFillsInTheFixedServer() throws Exception {
		start();
		tap(R.id.AddSiteBtn);
		tap(R.id.type_frame);
		choose(Sites.CLOUD);
		assertEquals(System.getProperty("cloud.host"), text(R.id.host_edit));
		assertFalse(v(R.id.detect).isShown());
		type(R.id.name_edit, "Hosted");
		tap(R.id.apply);
		assertEquals("Hosted\n", sites());
	}

	@Test
	public void theListTakesNoMoreThan256Sites() throws Exception {
		SiteDBHelper db = new SiteDBHelper(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 256; i++) {
			ContentValues site = new ContentValues();
			site.put("NAME", "Site " + i);
			site.put("HOST", "10.0.1." + i);
			site.put("PORT", "80");
			site.put("TYPE_ID", "MediaServer/false");
			db.insert(site, new VideoServer());
		}
		db.close();
		start();
		assertEquals(256, ((ListView) v(R.id.main_listview)).getCount());
		tap(R.id.AddSiteBtn);
		assertTrue(Ui.screen(app).contains(Ui.string(R.string.InvalidSitesNumberSizeMsg)));
		assertNull(v(R.id.name_edit));
	}

	@Test
	public void okOnTheSortDialogKeepsTheOrderItShows() throws Exception {
		start();
		tap(R.id.AddSiteBtn);
		fill("Office", "10.0.0.5", "admin", "123456");
		tap(R.id.apply);
		tap(R.id.AddSiteBtn);
		fill("Yard", "10.0.0.6", "admin", "123456");
		tap(R.id.apply);
		menu(R.string.sorting_title);
		choose(1); // Name Z to A
		ok();
		menu(R.string.sorting_title);
		choose(0); // Name A to Z, then Cancel
		Ui.tap(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals("Yard\nOffice\n", sites());
		menu(R.string.sorting_title);
		ok(); // the dialog shows Z to A chosen
		assertEquals("Yard\nOffice\n", sites());
	}

	@Test
	public void sitesSavedByAnOlderVersionOfTheAppStayListedAfterTheUpdate() throws Exception {
		// The database as version 2013 of the app left it: no notification columns yet.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath(SiteDBHelper.DatabaseName), null);
		old.execSQL("CREATE TABLE SiteManagerTb (SITE_ID INTEGER PRIMARY KEY, NAME, HOST, PORT, TIMEOUT, ACCOUNT, PASSWORD, TYPE_ID, LONGITUDE, LATITUDE)");
		old.execSQL("CREATE TABLE DeviceServerTable (SITE_ID INTEGER PRIMARY KEY, Name, TotalChannel, SelectChannel, Comment)");
		old.execSQL("INSERT INTO SiteManagerTb (NAME, HOST, PORT, TYPE_ID) VALUES ('Office', '10.0.0.5', '80', 'MediaServer/false')");
		old.execSQL("INSERT INTO DeviceServerTable (Name, TotalChannel, SelectChannel) VALUES ('', '0', '0')");
		old.setVersion(2013);
		old.close();
		start();
		assertEquals("Office\n", sites());
		tap(R.id.AddSiteBtn);
		fill("Lab", "10.0.0.6", "admin", "123456");
		tap(R.id.apply);
		assertEquals("Lab\nOffice\n", sites());
	}

	private void start() throws Exception {
		app = Ui.launch();
		screen = app.findViewById(R.id.fragment_container);
	}

	private View v(int id) {
		return screen.findViewById(id);
	}

	private void tap(int id) {
		Ui.tap(v(id));
	}

	private void type(int id, String text) {
		Ui.type(((ClearableEditText) v(id)).getEditText(), text);
	}

	private String text(int id) {
		return ((ClearableEditText) v(id)).getText().toString();
	}

	private void fill(String name, String host, String account, String password) {
		type(R.id.name_edit, name);
		type(R.id.host_edit, host);
		type(R.id.account_edit, account);
		type(R.id.password_edit, password);
	}

	private String sites() {
		return Ui.text(v(R.id.main_listview));
	}

	private View row(int position) {
		return ((ListView) v(R.id.main_listview)).getChildAt(position);
	}

	private void menu(int item) {
		tap(R.id.global_menu);
		Ui.tapInPopup(app, Ui.string(item));
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void choose(int position) {
		Ui.tapRow(dialog().getListView(), position);
	}

	private void ok() {
		Ui.tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
	}

	private void refused(int message) {
		tap(R.id.apply);
		assertTrue(Ui.screen(app).contains(Ui.string(message)));
		ok();
	}

	private void detectFails(int code) {
		tap(R.id.detect);
		String message = Ui.string(R.string.loginNetworkfailMsgStr) + " (" + code + ")";
		Ui.waitUntil(message, () -> Ui.screen(app).contains(message));
		ok();
	}
}
