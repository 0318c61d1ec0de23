package acti.mobile.client.search;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.detail.view.PlaybackTest;
import acti.start.LauncherStart;
import acti.test.Ui;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
	private StandInServer server;

	@Before
	public void start() {
		Ui.newProcess();
		ShadowSettings.setCanDrawOverlays(true);
		server = new StandInServer(0, "NVR").start();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void probe() throws Exception {
		Activity dv = PlaybackTest.openPlayback(server, "Entrance", R.id.camera1);
		Ui.tap(dv, R.id.global_menu);
		Ui.tapInPopup(dv, Ui.string(R.string.search));
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0);
		Activity sr = Ui.next(dv);
		Dialog sd = ShadowDialog.getLatestDialog();
		Ui.tap(sd.findViewById(R.id.date_time_picker));
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		Ui.tap(picker.findViewById(R.id.apply));
		PlaybackTest.turnWheel(picker, 0, -10);
		Ui.tap(picker.findViewById(R.id.apply));
		Ui.tap(sd.findViewById(R.id.next));
		Ui.tap(sd.findViewById(R.id.search));
		RecyclerView list = sr.findViewById(R.id.recycler_view);
		Ui.waitUntil("results", () -> list.getAdapter().getItemCount() > 10);
		Ui.settle(1000);
		System.out.println("COUNT " + list.getAdapter().getItemCount());
		long n0 = server.getRequests().stream().filter(r -> r.path.equals("/Media/SearchEvent")).count();
		for (int i = 0; i < 80 && server.getRequests().stream().filter(r -> r.path.equals("/Media/SearchEvent")).count() == n0; i++)
			drag(list);
		System.out.println("LAST " + server.lastRequest("/Media/SearchEvent"));
		Ui.settle(3000);
		System.out.println("COUNT2 " + list.getAdapter().getItemCount());
		System.out.println("SR2 " + Ui.screen(sr));
		LauncherStart.saveScreen(sr, new File("/tmp/play/sr.png"));
		for (StandInServer.Request r : server.getRequests())
			if (r.path.contains("Search"))
				System.out.println("REQ " + r);
	}

	static void drag(android.view.View v) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() * 0.9f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - i * v.getHeight() * 0.08f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x, y - v.getHeight() * 0.8f, 0));
		Ui.settle(50);
	}
}
