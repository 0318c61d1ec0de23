package acti.mobile.client.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.detail.view.PlaybackTest;
import acti.test.ServerRule;
import acti.test.Ui;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/** Server event search from playback: results around the search time, paging, opening one, no result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
	@Rule
	public final ServerRule nvr = new ServerRule("NVR");

	@Test
	public void eventSearchPagesOnAndOpensAResultInPlayback() throws Exception {
		Activity dv = PlaybackTest.openPlayback(nvr.server, "Entrance", R.id.camera1);
		Activity results = openEventSearch(dv);
		Dialog search = ShadowDialog.getLatestDialog();
		Ui.tap(search.findViewById(R.id.date_time_picker));
		Dialog picker = ShadowDialog.getLatestDialog();
		PlaybackTest.hoursBack(picker, 10); // more than a page of events follows
		Ui.tap(search.findViewById(R.id.next));
		Ui.tap(search.findViewById(R.id.search));
		RecyclerView list = results.findViewById(R.id.recycler_view);
		Ui.waitUntil("the results", () -> list.getAdapter().getItemCount() > 200 && !nvr.server.getRequests().isEmpty());
		Ui.settle(1000);
		assertTrue(Ui.screen(results), Ui.screen(results).contains("Motion\n1 Lobby"));
		int shown = list.getAdapter().getItemCount();
		long asked = searches();
		for (int i = 0; i < 80 && searches() == asked; i++)
			dragUp(list); // to the end of the list: the next page is asked for
		Ui.waitUntil("the next page", () -> list.getAdapter().getItemCount() > shown);

		View row = null;
		for (int i = 0; row == null; i++)
			row = Ui.text(list.getChildAt(i)).contains("Motion") ? list.getChildAt(i) : null;
		long time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(((TextView) row.findViewById(R.id.time)).getText().toString()).getTime();
		nvr.server.clearRequests();
		Ui.tap(row);
		assertTrue(results.isFinishing());
		Ui.returnTo(dv, results);
		Ui.waitUntil("playback at the event", () -> nvr.server.lastRequest("/Media/SyncPlayback/setcurrenttime") != null);
		assertTrue(nvr.server.lastRequest("/Media/SyncPlayback/setcurrenttime").query.endsWith("currenttime=" + time));
	}

	@Test
	public void searchNeedsAnEventTypeAndSaysWhenNothingIsFound() throws Exception {
		Activity dv = PlaybackTest.openPlayback(nvr.server, "Entrance", R.id.camera1);
		Activity results = openEventSearch(dv);
		Dialog search = ShadowDialog.getLatestDialog();
		ListView events = search.findViewById(R.id.event_list);
		Ui.tap(events.getChildAt(0)); // motion and digital input are checked at first
		Ui.tap(events.getChildAt(1));
		assertFalse(search.findViewById(R.id.next).isEnabled());
		Ui.tap(events.getChildAt(2)); // sound, which no camera has
		Ui.tap(search.findViewById(R.id.next));
		Ui.tap(search.findViewById(R.id.search));
		Ui.waitUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(Ui.string(R.string.no_result_found), ShadowToast.getTextOfLatestToast());
		assertTrue(nvr.server.lastRequest("/Media/SearchEvent").query.endsWith("&event=9"));
	}

	private Activity openEventSearch(Activity dv) throws Exception {
		Ui.tap(dv, R.id.global_menu);
		Ui.tapInPopup(dv, Ui.string(R.string.search));
		AlertDialog kinds = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Ui.string(R.string.event_Search), kinds.getListView().getAdapter().getItem(0));
		Ui.tapRow(kinds.getListView(), 0);
		Activity results = Ui.next(dv);
		Ui.life(dv).pause().stop();
		return results;
	}

	private long searches() {
		return nvr.server.getRequests().stream().filter(r -> r.path.equals("/Media/SearchEvent")).count();
	}

	/** A finger's slow drag up over most of the view. */
	private static void dragUp(View v) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() * 0.9f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - i * v.getHeight() * 0.08f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x, y - v.getHeight() * 0.8f, 0));
		Ui.settle(50);
	}
}
