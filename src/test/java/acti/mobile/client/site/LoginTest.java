package acti.mobile.client.site;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.zendeza.data.CodeTable;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.detail.view.DetailView;
import acti.test.Sites;
import acti.test.Ui;
import android.app.Activity;
import android.app.AlertDialog;
import server.StandInServer;

/** Logging in to a site from the site list: the server and camera chains, and what a failed login says. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private StandInServer server;
	private Activity app;

	@Before
	public void freshStart() throws Exception {
		Ui.newProcess();
		app = Ui.launch();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void cmsSiteListsItsSourcesAndACameraSiteOpensLiveView() throws Exception {
		start("CMS");
		Sites.addAndOpen(app, Sites.SERVER, "Head office", server.getPort(), "admin", "admin123");
		Ui.waitUntil("the view selection", () -> app.findViewById(R.id.vs_listview) != null);
		assertTrue(server.lastRequest("/Media/Network/Binding").status == 200 && server.lastRequest("/Media/Source/getSource").status == 200);
		String shown = Ui.screen(app);
		assertTrue(shown, shown.contains(Ui.string(R.string.CMSViewSelectionSection2Title) + "\nAll Cameras\n1 Site A recorder\n2 Site B recorder\nEntrance\n"));
		Ui.tap(app, R.id.viewSelectBackBtn);

		start("Cam");
		Sites.addAndOpen(app, Sites.DEVICE, "Lobby camera", server.getPort(), "admin", "admin123");
		DetailView live = Ui.awaitNext(app);
		assertTrue(Ui.screen(live).contains("Lobby camera"));
	}

	@Test
	public void videoServerLoginAsksItsChannelForTheExcludeRegions() throws Exception {
		start("VideoServer");
		Sites.addAndOpen(app, Sites.DEVICE, "Yard encoder", server.getPort(), "admin", "admin123");
		Ui.awaitNext(app);
		assertTrue(server.lastRequest("/cgi-bin/encoder?CHANNEL=1&USER=admin&PWD=admin123&OBJ_MD_EXCLUDE_REGIONS") != null);
	}

	@Test
	public void failedServerLoginsShowTheCodesMessages() throws Exception {
		start("NVR");
		fails(Sites.SERVER, "admin", "wrong", Ui.string(R.string.loginfailContentMsgStr));
		start("NVR");
		fails(Sites.SERVER, "busy", "busy123", Ui.string(R.string.loginMaximumConnectionsfailMsgStr) + " (1006)");
		start("NVR");
		server.stop();
		fails(Sites.SERVER, "admin", "admin123", Ui.string(R.string.loginNetworkfailMsgStr) + " (" + CodeTable.GET_PRODUCT_INFO_ERROR + ")");
		// A site detected as an NVR refuses a server that now says it is a CMS.
		replaced(Sites.SERVER, "NVR", "/Media/Product/getProductInfo", "CMS");
	}

	@Test
	public void failedCameraLoginsShowTheCodesMessages() throws Exception {
		start("Cam");
		fails(Sites.DEVICE, "admin", "wrong", Ui.string(R.string.loginfailContentMsgStr));
		start("Cam");
		server.stop();
		fails(Sites.DEVICE, "admin", "admin123", Ui.string(R.string.loginNetworkfailMsgStr) + " (" + CodeTable.SYSTEM_INFO_ERROR + ")");
		replaced(Sites.DEVICE, "Cam", "/cgi-bin/cmd/system?SYSTEM_INFO", "VideoServer");
	}

	private void start(String product) {
		if (server != null)
			server.stop();
		server = new StandInServer(0, product).start();
	}

	/** A site whose type Detect set (its last request: detectedBy) refuses the product that answers at its address later. */
	private void replaced(int type, String detected, String detectedBy, String now) {
		start(detected);
		Sites.fill(app, type, "Annex", server.getPort(), "admin", "admin123");
		Ui.tap(app, R.id.detect);
		Ui.waitUntil("the detection", () -> server.lastRequest(detectedBy) != null && server.lastRequest(detectedBy).status == 200);
		Ui.settle(300);
		Ui.tap(app, R.id.apply);
		int port = server.getPort();
		server.stop();
		server = new StandInServer(port, now).start();
		says("Annex", Ui.string(R.string.InvalidServerType));
	}

	private void fails(int type, String account, String password, String message) {
		Sites.add(app, type, "Site " + server.getPort(), server.getPort(), account, password);
		says("Site " + server.getPort(), message);
	}

	private void says(String site, String message) {
		Sites.open(app, site);
		Ui.waitUntil(message, () -> Ui.screen(app).contains(Ui.string(R.string.loginFailErrorTitle) + "\n" + message + "\n"));
		Ui.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
	}
}
