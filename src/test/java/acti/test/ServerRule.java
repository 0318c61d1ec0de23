package acti.test;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowSettings;

import server.StandInServer;

/** A fresh app process and a stand-in server of the given product, started before each test and stopped after it. */
public final class ServerRule extends ExternalResource {
	private final String product;
	/** The started server; a test that restarts it puts the new one here, which is the one stopped after it. */
	public StandInServer server;

	public ServerRule(String product) {
		this.product = product;
	}

	@Override
	protected void before() {
		Ui.newProcess();
		ShadowSettings.setCanDrawOverlays(true);
		server = new StandInServer(0, product).start();
	}

	@Override
	protected void after() {
		server.stop();
	}
}
