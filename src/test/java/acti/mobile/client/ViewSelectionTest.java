package acti.mobile.client;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import acti.android.ActiveMobileClient.libary.R;
import acti.test.Sites;
import acti.test.Ui;
import android.app.Activity;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ViewSelectionTest {

	private StandInServer server;
	private Activity app;

	@Before
	public void freshStart() {
		Ui.newProcess();
	}

	@After
	public void stop() {
		if (server != null)
			server.stop();
	}

	@Test
	public void nvrLogin() throws Exception {
		server = new StandInServer(0, "NVR").start();
		app = Ui.launch();
		Sites.addAndOpen(app, Sites.SERVER, "Office", server.getPort(), "admin", "admin123");
		Ui.settle(5000);
		System.out.println("SCREEN:\n" + Ui.screen(app));
		android.widget.ListView l = app.findViewById(R.id.vs_listview);
		for (int i = 0; i < l.getAdapter().getCount(); i++) System.out.println("ROW " + Ui.text(l.getAdapter().getView(i, null, l)));
		acti.start.LauncherStart.saveScreen(app, new java.io.File("/tmp/login/vs.png"));
	}
}
