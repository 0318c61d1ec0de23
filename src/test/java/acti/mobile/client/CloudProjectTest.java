package acti.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.zendeza.data.CodeTable;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.channel.preview.Overview;
import acti.test.ServerRule;
import acti.test.Sites;
import acti.test.Ui;
import acti.tool.view.ClearableEditText;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import server.StandInServer;

/** A Cloud site: its projects, their groups and sub-groups, and an overview of a group's cameras. */
@RunWith(RobolectricTestRunner.class)
public class CloudProjectTest {
	@Rule
	public final ServerRule cloud = new ServerRule("Cloud");
	private Activity app;

	@Before
	public void start() {
		System.setProperty("cloud.port", String.valueOf(cloud.server.getPort()));
	}

	@After
	public void stop() {
		System.clearProperty("cloud.port");
	}

	@Test
	public void listsProjectsAndGroupsAndOpensAnOverviewOfAGroupsCameras() throws Exception {
		Activity projects = logIn("admin123");
		assertEquals("Branch office\nHeadquarters\n", Ui.text(projects.findViewById(R.id.pager)));
		Ui.tapRow(projects, "Headquarters");
		Activity groups = Ui.next(projects);
		Ui.waitUntil("the groups", () -> Ui.text(groups.findViewById(R.id.pager)).equals("Building A\nYard\n"));
		Ui.tapRow(groups, "Building A");
		Activity building = Ui.next(groups);
		Ui.settle(200);
		assertEquals("Building A", Ui.text(building.findViewById(R.id.title)).trim());
		assertEquals("All Camera\nFloor 1\n", Ui.text(building.findViewById(R.id.pager)));
		Ui.tapRow(building, "All Camera");
		Overview overview = Ui.next(building);
		assertTrue(Ui.screen(overview), Ui.screen(overview).contains("Lobby"));
		// The overview's picture comes from the camera itself, with the camera's own login.
		StandInServer.Request picture = cloud.server.awaitRequest("/cgi-bin/encoder?USER=admin&PWD=admin123&CHANNEL=1&SNAPSHOT", 10000);
		assertNotNull(picture);
		Ui.waitUntil("the picture", () -> picture.status == 200);

		Ui.tapRow(building, "Floor 1");
		Activity floor = Ui.next(building);
		Ui.settle(200);
		Ui.tapRow(floor, "All Camera");
		assertTrue(Ui.screen(Ui.next(floor)).contains("Store room"));
	}

	@Test
	public void camerasOutsideAnyGroupOpenStraightFromNoGroup() throws Exception {
		Activity projects = logIn("admin123");
		Ui.tapRow(projects, "Branch office");
		Activity groups = Ui.next(projects);
		Ui.waitUntil("the groups", () -> Ui.text(groups.findViewById(R.id.pager)).equals("No Group\n"));
		Ui.tapRow(groups, "No Group");
		assertTrue(Ui.screen(Ui.next(groups)).contains("Delivery van"));
	}

	@Test
	public void aRefusedLoginShowsTheCodesMessage() throws Exception {
		app = Ui.launch();
		addSite("wrong");
		String message = Ui.string(R.string.loginNetworkfailMsgStr) + " (" + CodeTable.CLOUD_GET_PROJECT + ")";
		Ui.waitUntil(message, () -> Ui.screen(app).contains(message));
	}

	@Test
	public void aGroupFoundBySearchOpensItsOwnSubGroups() throws Exception {
		Activity projects = logIn("admin123");
		Ui.tapRow(projects, "Headquarters");
		Activity groups = Ui.next(projects);
		Ui.waitUntil("the groups", () -> Ui.text(groups.findViewById(R.id.pager)).equals("Building A\nYard\n"));
		EditText search = ((ClearableEditText) groups.findViewById(R.id.SearchListViewBar)).getEditText();
		Ui.type(search, "yard");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Ui.settle(200);
		assertEquals("Yard\n", Ui.text(groups.findViewById(R.id.pager)));
		Ui.tapRow(groups, "Yard");
		Activity yard = Ui.next(groups);
		Ui.settle(200);
		assertEquals("All Camera\n", Ui.text(yard.findViewById(R.id.pager)));
	}

	private Activity logIn(String password) throws Exception {
		app = Ui.launch();
		addSite(password);
		Ui.waitUntil("the projects", () -> cloud.server.lastRequest("/api/Project/getProject") != null && cloud.server.lastRequest("/api/Project/getProject").status == 200);
		Ui.settle(300);
		Activity projects = Ui.next(app);
		Ui.settle(200);
		return projects;
	}

	private void addSite(String password) {
		View screen = app.findViewById(R.id.fragment_container);
		Ui.tap(screen.findViewById(R.id.AddSiteBtn));
		Ui.tap(screen.findViewById(R.id.type_frame));
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), Sites.CLOUD);
		Ui.type(((ClearableEditText) screen.findViewById(R.id.name_edit)).getEditText(), "Hosted");
		Ui.type(((ClearableEditText) screen.findViewById(R.id.account_edit)).getEditText(), "admin");
		Ui.type(((ClearableEditText) screen.findViewById(R.id.password_edit)).getEditText(), password);
		Ui.tap(screen.findViewById(R.id.apply));
		Ui.tapRow(app, "Hosted");
	}
}
