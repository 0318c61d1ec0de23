package acti.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import com.zendeza.data.CodeTable;

import acti.android.ActiveMobileClient.libary.R;
import acti.test.Sites;
import acti.test.Ui;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import server.StandInServer;

/** The map of sites: a marker where each site's server says it is, search by name, log in from a marker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpsMapTest {
	private StandInServer nvr, cms, enr;
	private G_Map sites;

	@Before
	public void start() {
		Ui.newProcess();
		ShadowSettings.setCanDrawOverlays(true);
		nvr = new StandInServer(0, "NVR").start();
		cms = new StandInServer(0, "CMS").start();
		enr = new StandInServer(0, "ENR").start(); // reports no position
	}

	@After
	public void stop() {
		if (sites != null)
			Ui.life(sites).pause().stop().destroy();
		nvr.stop();
		cms.stop();
		enr.stop();
	}

	@Test
	public void sitesMapPlacesSitesSearchesAndLogsInFromAMarker() throws Exception {
		sites = openMap(nvr, cms, enr); // the ENR reports no position
		GoogleMap map = map(sites);
		Ui.waitUntil("every site's position", () -> enr.lastRequest("/Media/System/getSystemConfig") != null
				&& enr.lastRequest("/Media/System/getSystemConfig").status == 200 && map.getMarkers().size() >= 2);
		Ui.settle(200);
		assertEquals("[lat/lng: (25.033,121.5654), lat/lng: (25.0478,121.5319)]", positions(map).toString());

		EditText search = sites.findViewById(R.id.autoCompleteTextView);
		long t = SystemClock.uptimeMillis();
		search.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		search.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		Ui.type(search, "cms");
		Ui.tapRow(sites, "CMS site\u3000");
		LatLng cmsSite = new LatLng(25.0478, 121.5319);
		assertEquals(cmsSite, map.getCameraPosition().target);
		Marker site = null;
		for (Marker m : map.getMarkers())
			if (m.getPosition().equals(cmsSite) && !m.getTitle().equals("CMS site")) // not the search mark
				site = m;
		assertNotNull(site);

		map.clickMarker(site);
		Ui.waitUntil("the site's recorders and views", () -> Ui.screen(sites).contains(Ui.string(R.string.ViewSectionTitleStr)));
		assertEquals(200, cms.lastRequest("/Media/UserGroup/login").status);
		assertTrue("its recorders where they are: " + positions(map), positions(map).containsAll(List.of("lat/lng: (25.033,121.5654)", "lat/lng: (25.0402,121.5501)")));

		Marker recorder = marker(map, new LatLng(25.0402, 121.5501));
		Ui.waitUntil("the recorder moved", () -> { // the events may not be listened to yet: the recorder reports a fix (in NMEA form) until it moves
			cms.raiseGPS("Source:2", 25.0410, 121.5510);
			return !recorder.getPosition().equals(new LatLng(25.0402, 121.5501));
		});
		assertEquals(25.0410, recorder.getPosition().latitude, 1e-6);
		assertEquals(121.5510, recorder.getPosition().longitude, 1e-6);
		cms.raiseEvent(Map.of("id", "GPS", "src", "Source:2", "code", "105"), "<PositionState>A</PositionState>", // a fix in degrees, south of the equator
				"<Latitude>33.8688</Latitude>", "<NorthOrSouth>S</NorthOrSouth>", "<Longitude>151.2093</Longitude>", "<EastOrWest>E</EastOrWest>");
		Ui.waitUntil("the recorder moved again", () -> Math.abs(recorder.getPosition().latitude - 25.0410) > 1);
		assertEquals(new LatLng(-33.8688, 151.2093), recorder.getPosition());
	}

	@Test
	public void aNotificationShowsWhereItSaysForTenSeconds() throws Exception {
		sites = openMap(cms);
		GoogleMap map = map(sites);
		Ui.waitUntil("the site's marker", () -> map.getMarkers().size() == 1);
		map.clickMarker(map.getMarkers().get(0));
		Ui.waitUntil("the site's recorders", () -> positions(map).contains("lat/lng: (25.0402,121.5501)"));
		map.clickMarker(marker(map, new LatLng(25.0402, 121.5501))); // the recorder's cameras
		Ui.waitUntil("the events", () -> cms.lastRequest("/Media/Message/") != null);
		Ui.settle(500);
		cms.raiseEvent(Map.of("id", "Notification"), "<Longitude>121.5</Longitude>", "<Latitude>25.1</Latitude>");
		Ui.waitUntil("the notification", () -> notes(map).size() == 1);
		assertEquals(new LatLng(25.1, 121.5), notes(map).get(0).getPosition());
		Ui.waitUntil("the notification gone", () -> notes(map).isEmpty());
	}

	@Test
	public void aSiteThatCannotBeReachedSaysSoAndTheMapStaysUsable() throws Exception {
		sites = openMap(cms);
		GoogleMap map = map(sites);
		Ui.waitUntil("the site's marker", () -> map.getMarkers().size() == 1);
		cms.stop();
		map.clickMarker(map.getMarkers().get(0));
		String failed = Ui.string(R.string.loginNetworkfailMsgStr) + " (" + CodeTable.GET_PRODUCT_INFO_ERROR + ")";
		Ui.waitUntil(failed, () -> Ui.screen(sites).contains(failed));
		assertTrue(Ui.screen(sites).contains(Ui.string(R.string.SitesLoginStr)));
		assertTrue(map.getUiSettings().isScrollGesturesEnabled());
	}

	@Test
	public void myLocationGoesToThePhoneOrOffersTheLocationSettings() throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager location = Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		sites = openMap();
		GoogleMap map = map(sites);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(24.1477);
		here.setLongitude(120.6736);
		here.setTime(System.currentTimeMillis());
		location.simulateLocation(here);
		Ui.settle(100);
		Ui.tap(sites, R.id.mylocation);
		assertEquals(new LatLng(24.1477, 120.6736), map.getCameraPosition().target);

		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Ui.tap(sites, R.id.mylocation);
		assertTrue(Ui.screen(sites).contains(Ui.string(R.string.location_services_disable)));
		Ui.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Shadows.shadowOf(sites).getNextStartedActivity().getAction());
	}

	/** Adds a site per server (named "NVR site" and so on) and opens the map from the site list's menu. */
	private static G_Map openMap(StandInServer... servers) throws Exception {
		Activity app = Ui.launch();
		for (StandInServer s : servers)
			Sites.add(app, Sites.SERVER, s.getProduct() + " site", s.getPort(), "admin", "admin123");
		Ui.tap(app.findViewById(R.id.fragment_container).findViewById(R.id.global_menu));
		Ui.tapInPopup(app, Ui.string(R.string.map));
		return Ui.next(app);
	}

	private static Marker marker(GoogleMap map, LatLng at) {
		for (Marker m : map.getMarkers())
			if (m.getPosition().equals(at))
				return m;
		return null;
	}

	private static List<Marker> notes(GoogleMap map) {
		List<Marker> out = new ArrayList<>();
		for (Marker m : map.getMarkers())
			if ("notify".equals(m.getTitle()))
				out.add(m);
		return out;
	}

	private static Set<String> positions(GoogleMap map) {
		Set<String> out = new TreeSet<>();
		for (Marker m : map.getMarkers())
			out.add(m.getPosition().toString());
		return out;
	}

	private static GoogleMap map(Activity a) {
		List<GoogleMap> found = new ArrayList<>();
		((MapView) a.getFragmentManager().findFragmentById(R.id.map).getView()).getMapAsync(found::add);
		Ui.waitUntil("the map", () -> !found.isEmpty());
		return found.get(0);
	}
}
