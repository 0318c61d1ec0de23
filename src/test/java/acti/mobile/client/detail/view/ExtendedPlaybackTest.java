package acti.mobile.client.detail.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import acti.android.ActiveMobileClient.libary.R;
import acti.test.ServerRule;
import acti.test.Sites;
import acti.test.Ui;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

/** The extended-device pages played back across their recorded events (the data file's, 960 s before the server started). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtendedPlaybackTest {
	@Rule
	public final ServerRule nvr = new ServerRule("NVR");
	/** The overview and playback page open last. */
	private Activity overview, page;

	@Test
	public void eachPageListsTheEventsItPlaysAcross() throws Exception {
		Activity app = Ui.launch();
		Sites.addAndOpen(app, Sites.SERVER, "Office", nvr.server.getPort(), "admin", "admin123");
		String at = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(nvr.server.getData().at("-960"));
		String doAt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(nvr.server.getData().at("-956"));

		Activity pos = playAcross(app, "Entrance", R.id.camera4);
		Ui.waitUntil("the sale", () -> Ui.screen(pos).contains("Add item\n  Green tea  1  $2.20\n"));
		assertTrue(ExtendedDeviceTest.onceInOrder(Ui.screen(pos), "Green tea"));

		Activity park = playAcross(app, "Outside", R.id.camera3);
		assertEquals(R.drawable.open_gate_manually_2x, listed(park, at + " 2 Exit lane"));

		Activity door = playAcross(app, "Outside", R.id.camera4);
		assertEquals(R.drawable.access_allow_2x, listed(door, at + " Reader inside"));
		assertTrue(ExtendedDeviceTest.onceInOrder(Ui.screen(door), "0005678 Sam Roe / 0005678"));

		Activity dio = playAcross(app, "Entrance", R.id.camera3);
		assertEquals(R.drawable.di_on_light_2x, listed(dio, at + " 2:Fence sensor DI On"));
		assertEquals(R.drawable.do_on_light_2x, listed(dio, doAt + " 1:Siren DO On"));
	}

	/** Leaves the page open last, opens the view's tile in playback, picks a time 3 s before the events and plays. */
	private Activity playAcross(Activity app, String view, int tile) throws Exception {
		if (page != null) {
			Ui.back(page);
			Ui.back(overview);
		}
		Ui.waitUntil("the views", () -> Ui.withText(app.getWindow().getDecorView(), view) != null);
		Ui.tapRow(app, view);
		overview = Ui.next(app);
		Ui.tap(overview, tile);
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1); // Playback
		page = Ui.next(overview);
		Ui.tap(page, R.id.date_time_picker);
		Dialog picker = ShadowDialog.getLatestDialog();
		Calendar to = Calendar.getInstance();
		to.setTimeInMillis(nvr.server.getData().at("-963"));
		((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
		Ui.tap(picker.findViewById(R.id.apply));
		String[] shown = ((TextView) picker.findViewById(R.id.time)).getText().toString().split(":");
		int[] field = { Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND }, size = { 24, 60, 60 };
		for (int n = 0; n < 3; n++) {
			int steps = Math.floorMod(to.get(field[n]) - Integer.parseInt(shown[n]), size[n]);
			PlaybackTest.turnWheel(picker, n, steps > size[n] / 2 ? steps - size[n] : steps);
		}
		Ui.tap(picker.findViewById(R.id.apply));
		Ui.waitUntil("the list at that time", () -> PlaybackTest.onScreen(page, R.id.progress_bar_frame).getVisibility() != View.VISIBLE);
		Ui.tap(PlaybackTest.onScreen(page, R.id.playback_frame)); // play
		return page;
	}

	/** Waits until the page lists this row, checks it is there once and gives the picture of its icon. */
	private static int listed(Activity page, String row) {
		Ui.waitUntil(row, () -> Ui.withText(page.getWindow().getDecorView(), row) != null);
		assertTrue(row, ExtendedDeviceTest.onceInOrder(Ui.screen(page), row));
		View text = Ui.withText(page.getWindow().getDecorView(), row);
		ImageView icon = ((View) text.getParent().getParent()).findViewById(R.id.event_icon);
		return Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId();
	}
}
