package acti.mobile.client.detail.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import acti.android.ActiveMobileClient.libary.R;
import acti.test.ServerRule;
import acti.test.Sites;
import acti.test.Ui;
import acti.tool.view.ClearableEditText;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import server.StandInServer;

/** A view's GPS map: its recorders where the server places them, live positions, and routes over a time range. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpsMapOnViewTest {
	@Rule
	public final ServerRule cms = new ServerRule("CMS");
	private GoogleMapOnView gps;
	private Activity overview;

	@After
	public void stop() {
		for (Activity a : new Activity[] {gps, overview})
			if (a != null)
				Ui.life(a).pause().stop().destroy();
	}

	@Test
	public void gpsMapPlacesAndMovesRecordersAndDrawsTheirRoute() throws Exception {
		List<GoogleMap> found = openGpsMap();
		GoogleMap map = found.get(0);
		assertEquals(new LatLng(25.0330, 121.5654), marker(found, "Source 1").getPosition());
		assertNull("the van's recorder has no fix yet", marker(found, "Source 2"));
		Ui.tap(gps, R.id.map_preset);
		Ui.tapInPopup(gps, "Depot"); // the server's map preset
		assertEquals(new LatLng(25.0478, 121.5319), map.getCameraPosition().target);
		assertEquals(14, map.getCameraPosition().zoom, 0);

		cms.server.raiseGPS("Source:2", 25.0410, 121.5510);
		Ui.waitUntil("the van", () -> marker(found, "Source 2") != null);
		assertEquals(25.0410, marker(found, "Source 2").getPosition().latitude, 1e-6);
		cms.server.raiseGPS("Source:2", 25.0420, 121.5520);
		Ui.waitUntil("the van moving", () -> Math.abs(latitude(found, "Source 2") - 25.0420) < 1e-6);

		assertEquals("the last 30 minutes: 3 logged, 2 live", 5, route(map, found, 1));
		Ui.tap(gps, R.id.route_duration);
		Ui.tapInPopup(gps, Ui.string(R.string.hour_1));
		assertEquals("the last hour", 7, route(map, found, 2));
		Ui.tap(gps, R.id.playback); // the hour played back: the site recorder's position was set by hand only until about two hours ago
		Ui.waitUntil("the site recorder off the map", () -> marker(found, "Source 1") == null);
		Ui.tap(gps, R.id.playback); // back to live

		Ui.tap(gps, R.id.search);
		Ui.tapRow(gps, "3 Delivery van"); // a camera of the van's recorder: the map shows that recorder's cameras
		LatLng van = new LatLng(25.0402, 121.5501);
		assertEquals(van, map.getCameraPosition().target);
		assertEquals(van, marker(found, "Device 3").getPosition());
	}

	@Test
	public void positionsComeAgainOnceTheServerIsBack() throws Exception {
		List<GoogleMap> found = openGpsMap();

		int port = cms.server.getPort();
		cms.server.stop(); // ends the live position stream
		Ui.settle(500);
		cms.server = new StandInServer(port, "CMS").start();
		// the stream may not be listening yet: the van reports until its marker shows
		Ui.waitUntil("the van", () -> {
			cms.server.raiseGPS("Source:2", 25.0410, 121.5510);
			return marker(found, "Source 2") != null;
		});
	}

	@Test
	public void aFixWithoutHemispheresStillMovesTheVan() throws Exception {
		List<GoogleMap> found = openGpsMap();
		Map<String, String> fix = new LinkedHashMap<>();
		fix.put("id", "GPS");
		fix.put("src", "Source:2");
		fix.put("srctype", "Source");
		fix.put("code", "101");
		cms.server.raiseEvent(fix, "<PositionState>A</PositionState>", "<Latitude>2502.4600</Latitude>", "<Longitude>12133.0600</Longitude>");
		Ui.waitUntil("the van", () -> marker(found, "Source 2") != null);
		assertEquals(25.0410, marker(found, "Source 2").getPosition().latitude, 1e-6); // no hemispheres: north and east
		assertEquals(121.5510, marker(found, "Source 2").getPosition().longitude, 1e-6);
	}

	@Test
	public void playbackGivesUpTheRecordersPositionsOnceItIsGone() throws Exception {
		StandInServer nvr = new StandInServer(0, "NVR").start();
		List<GoogleMap> found = openGpsMap(nvr, "Device 3");
		Ui.tap(gps, R.id.playback);
		Ui.tap(gps, R.id.play);
		nvr.raiseGPS("Device:3", 25.0500, 121.5600); // the van logs a fix: playing on, the map shows it there
		Ui.waitUntil("the van played back", () -> Math.abs(latitude(found, "Device 3") - 25.0500) < 1e-6);
		nvr.stop();
		// no answer for the site's 10 s timeout: the map takes the recorder for gone and puts the van back where it is set
		Ui.waitUntil("the van back", () -> {
			Marker van = marker(found, "Device 3");
			return van != null && new LatLng(25.0402, 121.5501).equals(van.getPosition());
		});
	}

	/** Opens the Street map view's GPS map from the site list; returns the map once the site recorder shows. */
	private List<GoogleMap> openGpsMap() throws Exception {
		return openGpsMap(cms.server, "Source 1");
	}

	/** Opens the Street map view's GPS map of the server's site; returns the map once the marker of the key shows. */
	private List<GoogleMap> openGpsMap(StandInServer server, String key) throws Exception {
		Activity app = Ui.launch();
		Sites.addAndOpen(app, Sites.SERVER, "Depot", server.getPort(), "admin", "admin123");
		Ui.waitUntil("the views", () -> Ui.withText(app.getWindow().getDecorView(), "Entrance") != null);
		Ui.runStartedServices(); // the GPS changes of each recorder
		Ui.waitUntil("the GPS changes", () -> server.lastRequest("/Media/GPS/SearchModification") != null);
		ClearableEditText box = app.findViewById(R.id.SearchListViewBar);
		Ui.type(box.getEditText(), "Street");
		box.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Ui.waitUntil("the view found", () -> Ui.withText(app.getWindow().getDecorView(), "Street map") != null);
		Ui.tapRow(app, "Street map");
		overview = Ui.next(app);
		Ui.tap(overview, R.id.camera1);
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0); // Live View
		gps = Ui.next(overview);
		List<GoogleMap> found = new ArrayList<>();
		((MapView) gps.findViewById(R.id.map)).getMapAsync(found::add);
		Ui.waitUntil("the map", () -> marker(found, key) != null);
		return found;
	}

	/** Shows the van's route (asked for in half hours) from its marker's menu, counts its points, hides it. */
	private int route(GoogleMap map, List<GoogleMap> found, int halfHours) {
		long asked = tracks();
		map.clickMarker(marker(found, "Source 2"));
		choose(R.string.show_route);
		Ui.waitUntil("the route", () -> tracks() == asked + halfHours && map.getPolylines().size() == 1);
		Ui.settle(200);
		Polyline line = map.getPolylines().get(0);
		map.clickMarker(marker(found, "Source 2"));
		choose(R.string.hide_route);
		return line.getPoints().size();
	}

	private long tracks() {
		return cms.server.getRequests().stream().filter(r -> r.path.equals("/Media/GPS/searchtrack") && r.status == 200).count();
	}

	/** Taps the entry of the marker's menu. */
	private static void choose(int entry) {
		android.widget.ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (Ui.string(entry).equals(list.getItemAtPosition(i)))
				Ui.tapRow(list, i);
	}

	private static Marker marker(List<GoogleMap> found, String key) {
		if (!found.isEmpty())
			for (Marker m : found.get(0).getMarkers())
				if (m.getSnippet() != null && m.getSnippet().startsWith(key + "/"))
					return m;
		return null;
	}

	/** The latitude of the key's marker; NaN while the map shows none (it redraws its markers when the mode changes). */
	private static double latitude(List<GoogleMap> found, String key) {
		Marker m = marker(found, key);
		return m == null ? Double.NaN : m.getPosition().latitude;
	}
}
