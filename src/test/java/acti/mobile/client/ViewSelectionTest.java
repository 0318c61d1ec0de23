package acti.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.channel.preview.Overview;
import acti.mobile.client.detail.view.DetailView;
import acti.test.Sites;
import acti.test.Ui;
import acti.tool.view.ClearableEditText;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import server.StandInServer;

/** After a server login: the list of views, sources, cameras and items, its search box, and where a row leads. */
@RunWith(RobolectricTestRunner.class)
public class ViewSelectionTest {

	private static final String ALL = "All Cameras\nEntrance\nGround floor plan\nOutside\nStreet map\nCar park entry\nDelivery van\nLobby\nStore room\n"
			+ "Front door\nReader inside\nReader outside\nGate IO box\nFence sensor\nGate sensor\nGate lamp\nSiren\nTill 1\n";

	private StandInServer server;
	private Activity app;

	@Before
	public void freshStart() {
		Ui.newProcess();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void nvrListsViewsCamerasAndItemsWhichTheSearchBoxFiltersAndRowsOpen() throws Exception {
		login("NVR");
		assertEquals("admin", server.mobiles.values().iterator().next().get("user")); // the phone registered itself
		assertTrue(Ui.screen(app).contains(Ui.string(R.string.NVR3ViewSelectionSection2Title) + "\n"));
		assertEquals(ALL, rows());
		search("sensor");
		assertEquals("Fence sensor\nGate sensor\n", rows());
		search("");
		assertEquals(ALL, rows());

		search("lob");
		Ui.tapRow(list(), 0);
		Ui.waitUntil("the choice", () -> Ui.screen(app).contains("Playback"));
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Options\nLive View\nPlayback\nCancel\n", Ui.text(choice.getWindow().getDecorView()));
		Ui.tapRow(choice.getListView(), 0);
		DetailView live = Ui.awaitNext(app);
		assertTrue(Ui.screen(live).startsWith("Live View\n1 Lobby\n"));

		search("");
		Ui.tapRow(app, "Entrance");
		Overview view = Ui.awaitNext(app);
		assertTrue(Ui.screen(view).startsWith("Entrance\n1 Lobby\n2 Car park entry\n11 Gate IO box\n21 Till 1\n"));
	}

	@Test
	public void cmsSourcesAreFoundByTheirNumberAndBksCamerasOpenInPlaybackAndAllCamerasInOverview() throws Exception {
		login("CMS");
		search("2 ");
		assertEquals("2 Site B recorder\n", rows());
		Ui.tap(app, R.id.viewSelectBackBtn);
		login("BKS");
		search("lobby");
		Ui.tapRow(list(), 0);
		DetailView playback = Ui.awaitNext(app);
		assertEquals(DetailView.Mode.Playback.ordinal(), playback.getIntent().getIntExtra("Mode Index", -1));
		Ui.tap(app, R.id.AllcameraSectionContainer);
		Overview all = Ui.awaitNext(app);
		assertTrue(Ui.screen(all).startsWith("All Cameras\n1 Site A recorder 1 Lobby\n1 Site A recorder 2 Car park entry\n2 Site B recorder 3 Delivery van\n"));
	}

	@Test
	public void aMapPaneShowsItsWholeName() throws Exception {
		File data = File.createTempFile("data", ".xml");
		data.deleteOnExit();
		Files.writeString(data.toPath(), Files.readString(new File("stubs/server/data.xml").toPath())
				.replace("name=\"Around the site\"", "name=\"Park &amp; ride\""));
		server = new StandInServer(0, "NVR", data).start();
		app = Ui.launch();
		Sites.addAndOpen(app, Sites.SERVER, "NVR site", server.getPort(), "admin", "admin123");
		Ui.waitUntil("the view selection", () -> list() != null && list().getAdapter() != null);
		Ui.tapRow(app, "Street map");
		Overview view = Ui.awaitNext(app);
		assertTrue(Ui.screen(view), Ui.screen(view).startsWith("Street map\nPark & ride\n"));
	}

	private void login(String product) throws Exception {
		if (server != null)
			server.stop();
		server = new StandInServer(0, product).start();
		if (app == null)
			app = Ui.launch();
		Sites.addAndOpen(app, Sites.SERVER, product + " site", server.getPort(), "admin", "admin123");
		Ui.waitUntil("the view selection", () -> list() != null && list().getAdapter() != null);
	}

	private ListView list() {
		return app.findViewById(R.id.vs_listview);
	}

	private String rows() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list().getCount(); i++)
			s.append(Ui.text(list().getAdapter().getView(i, null, list())));
		return s.toString();
	}

	/** Types into the search box and presses the keyboard's search key. */
	private void search(String text) {
		ClearableEditText box = app.findViewById(R.id.SearchListViewBar);
		Ui.type(box.getEditText(), text);
		box.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}
}
