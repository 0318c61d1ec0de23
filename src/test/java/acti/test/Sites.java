package acti.test;

import org.robolectric.shadows.ShadowDialog;

import acti.android.ActiveMobileClient.libary.R;
import acti.tool.view.ClearableEditText;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

/** Adds sites through the launcher's real site edit screen and taps them to log in, as the user does. */
public final class Sites {

	/** Rows of the site edit screen's type list. */
	public static final int DEVICE = 0, SERVER = 1, CLOUD = 2;

	private Sites() {
	}

	/**
	 * On the launcher's site list: "+", choose the type, fill the form (host 127.0.0.1 and the given port;
	 * a Cloud site keeps its fixed server), then Done. Call {@link #fill} and tap R.id.apply yourself to set more fields.
	 */
	public static void add(Activity app, int type, String name, int port, String account, String password) {
		fill(app, type, name, port, account, password);
		Ui.tap(view(app, R.id.apply));
	}

	/** Adds the site as {@link #add} does, then taps it in the list, which starts its login. */
	public static void addAndOpen(Activity app, int type, String name, int port, String account, String password) {
		add(app, type, name, port, account, password);
		open(app, name);
	}

	/** Taps the site's row in the site list. */
	public static void open(Activity app, String name) {
		Ui.tapRow(app, name);
	}

	/** Opens the site edit screen for a new site and fills it in, without saving it. */
	public static void fill(Activity app, int type, String name, int port, String account, String password) {
		Ui.tap(view(app, R.id.AddSiteBtn));
		Ui.tap(view(app, R.id.type_frame));
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), type);
		type(app, R.id.name_edit, name);
		if (type != CLOUD) {
			type(app, R.id.host_edit, "127.0.0.1");
			type(app, R.id.port_edit, String.valueOf(port));
		}
		type(app, R.id.account_edit, account);
		type(app, R.id.password_edit, password);
	}

	/** Types into one of the site edit screen's fields (R.id.name_edit, host_edit, port_edit, uri_edit...). */
	public static void type(Activity app, int field, String text) {
		Ui.type(((ClearableEditText) view(app, field)).getEditText(), text);
	}

	private static View view(Activity app, int id) {
		return app.findViewById(R.id.fragment_container).findViewById(id);
	}
}
