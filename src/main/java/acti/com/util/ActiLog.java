/*
 * Provides one shared instance, created lazily on the first getInstance call.
 */
package acti.com.util;

public class ActiLog {
	private static ActiLog instance;

	public static ActiLog getInstance() {
		if (instance == null) {
			instance = new ActiLog();
		}
		return instance;
	}

	public void log(String msg) {
	}
}
