package acti.com.util;

import android.util.Log;

/**
 * Debug log helper.
 */
public final class JLog {

	private JLog() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
