package acti.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import acti.android.ActiveMobileClient.libary.R;
import acti.start.LauncherStart;
import acti.test.Ui;
import acti.tool.view.ClearableEditText;
import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import server.StandInServer;

/** The map of sites: a marker per site where its server says it is, search by name, log in from a marker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpsMapTest {
	private StandInServer nvr, cms;

	@Before
	public void start() {
		Ui.newProcess();
		ShadowSettings.setCanDrawOverlays(true);
		nvr = new StandInServer(0, "NVR").start();
		cms = new StandInServer(0, "CMS").start();
	}

	@After
	public void stop() {
		nvr.stop();
		cms.stop();
	}

	@Test
	public void sitesMapFindsSitesSearchesAndLogsInFromAMarker() throws Exception {
		Activity app = Ui.launch();
		View screen = app.findViewById(R.id.fragment_container);
		addSite(screen, "Office", nvr);
		addSite(screen, "Depot", cms);
		Ui.tap(screen.findViewById(R.id.global_menu));
		Ui.tapInPopup(app, Ui.string(R.string.map));
		G_Map map = Ui.next(app);
		GoogleMap google = google(map);
		Ui.waitUntil("a marker per site", () -> google.getMarkers().size() == 2);
		for (Marker m : google.getMarkers())
			System.out.println("MARKER " + m.getTitle() + " " + m.getPosition());
		EditText search = map.findViewById(R.id.autoCompleteTextView);
		long t = SystemClock.uptimeMillis();
		search.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		search.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		Ui.type(search, "dep");
		Ui.settle(300);
		Ui.tapRow(map, "Depot\u3000");
		Ui.settle(300);
		LauncherStart.saveScreen(map, new File("/tmp/maps/gmap3.png"));
		System.out.println("CAM " + google.getCameraPosition().target);
		Marker site = null;
		for (Marker m : google.getMarkers())
			if (m.getPosition().equals(google.getCameraPosition().target) && !m.getTitle().equals("Depot"))
				site = m;
		google.clickMarker(site);
		Ui.waitUntil("the site's sources and views", () -> Ui.screen(map).contains(Ui.string(R.string.ViewSectionTitleStr)));
		Ui.settle(1000);
		LauncherStart.saveScreen(map, new File("/tmp/maps/gmap4.png"));
		for (Marker m : google.getMarkers())
			System.out.println("MARKER2 " + m.getTitle() + " " + m.getPosition());
		Marker van = null;
		for (Marker m : google.getMarkers())
			if (m.getPosition().latitude == 25.0402)
				van = m;
		google.clickMarker(van);
		Ui.settle(1500);
		System.out.println("P3 " + Ui.screen(map));
		for (Marker m : google.getMarkers())
			System.out.println("MARKER3 " + m.getTitle() + " " + m.getPosition());
		for (Marker m : google.getMarkers())
			if (m.getPosition().latitude == 25.0402) van = m;
		google.clickMarker(van);
		Ui.settle(500);
		System.out.println("P3b " + Ui.screen(map));
		Ui.tapRow(((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView(), 0);
		Activity live = Ui.next(map);
		Ui.settle(1500);
		System.out.println("LIVE " + live + Ui.screen(live));
	}

	private static void addSite(View screen, String name, StandInServer server) {
		Ui.tap(screen.findViewById(R.id.AddSiteBtn));
		type(screen, R.id.name_edit, name);
		type(screen, R.id.host_edit, "127.0.0.1");
		type(screen, R.id.port_edit, String.valueOf(server.getPort()));
		type(screen, R.id.account_edit, "admin");
		type(screen, R.id.password_edit, "admin123");
		Ui.tap(screen.findViewById(R.id.apply));
	}

	private static void type(View screen, int id, String text) {
		Ui.type(((ClearableEditText) screen.findViewById(id)).getEditText(), text);
	}

	private static GoogleMap google(Activity a) {
		List<GoogleMap> found = new ArrayList<>();
		((MapView) a.getFragmentManager().findFragmentById(R.id.map).getView()).getMapAsync(found::add);
		Ui.waitUntil("the map", () -> !found.isEmpty());
		return found.get(0);
	}
}
