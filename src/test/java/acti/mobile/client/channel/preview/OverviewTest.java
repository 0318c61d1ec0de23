package acti.mobile.client.channel.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import acti.android.ActiveMobileClient.libary.R;
import acti.test.ServerRule;
import acti.test.Sites;
import acti.test.Ui;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import server.FrameWriter;

/** The channel overview: a view's tiles with the server's snapshots, refreshed, and a tile opening its camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverviewTest {
	@Rule
	public final ServerRule nvr = new ServerRule("NVR");

	@Test
	public void tilesShowTheServersSnapshotsKeepRefreshingAndOpenTheCameraLive() throws Exception {
		Activity app = Ui.launch();
		Sites.addAndOpen(app, Sites.SERVER, "Office", nvr.server.getPort(), "admin", "admin123");
		Ui.waitUntil("the views", () -> Ui.withText(app.getWindow().getDecorView(), "Entrance") != null);
		Ui.tapRow(app, "Entrance");
		Activity overview = Ui.next(app);
		String screen = Ui.screen(overview);
		for (String tile : new String[] { "Entrance", "1 Lobby", "2 Car park entry", "11 Gate IO box", "21 Till 1" })
			assertTrue(tile + " in " + screen, screen.contains(tile + "\n"));

		Ui.waitUntil("both cameras' snapshots", () -> tile(overview, R.id.camera1) != null && tile(overview, R.id.camera2) != null);
		assertTrue("Lobby's picture", Ui.share(tile(overview, R.id.camera1), FrameWriter.colour("1")) > 0.3);
		assertTrue("Car park's picture", Ui.share(tile(overview, R.id.camera2), FrameWriter.colour("2")) > 0.3);
		assertEquals(0, Ui.share(tile(overview, R.id.camera1), FrameWriter.colour("2")), 0.01);
		nvr.server.clearRequests();
		assertNotNull("polled again", nvr.server.awaitRequest("/Media/Snapshot?deviceid=2&width=", 5000));

		Ui.tap(overview, R.id.camera2);
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(Ui.text(choice.getWindow().getDecorView()).contains(Ui.string(R.string.ListAlertDialogLiveItemStr) + "\n"));
		Ui.tapRow(choice.getListView(), 0); // Live View
		Ui.life(overview).pause();
		Activity live = Ui.next(overview);
		assertTrue(Ui.screen(live).startsWith(Ui.string(R.string.LiveViewTitleStr) + "\n"));
		assertNotNull(nvr.server.awaitRequest("/Media/Streaming?deviceid=2&streamid=1", 5000));
	}

	private static Bitmap tile(Activity overview, int tile) {
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) overview.findViewById(tile).findViewById(R.id.snapshot_view)).getDrawable();
		return shown == null ? null : shown.getBitmap();
	}
}
