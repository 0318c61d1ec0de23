package acti.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.test.Ui;
import android.app.Activity;
import android.view.View;
import android.widget.ListView;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherOpensOnTheEmptySiteList() throws Exception {
		Activity activity = Ui.launch();
		assertTrue(activity instanceof MainMobileClientActivity);
		View content = activity.findViewById(R.id.fragment_container);
		ListView list = content.findViewById(R.id.main_listview);
		assertTrue(list.isShown());
		assertEquals(0, list.getCount());
		assertTrue(content.findViewById(R.id.AddSiteBtn).isShown());
		assertTrue(content.findViewById(R.id.global_menu).isShown());
		assertTrue(Ui.text(content).contains(activity.getString(R.string.SitesLoginStr)));
	}
}
