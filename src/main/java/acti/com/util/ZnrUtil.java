package acti.com.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for the ZNR server requests.
 */
public final class ZnrUtil {

	private ZnrUtil() {
	}

	public static void Log(String tag, String msg) {
		Log.d(tag, msg);
	}

	/**
	 * Reads the stream to its end as UTF-8 text; on a read error the text read so far is returned.
	 */
	public static String getStringFromInputStream(InputStream is) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int len;
			while ((len = is.read(buffer)) != -1)
				out.write(buffer, 0, len);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			return out.toString("UTF-8");
		} catch (IOException e) {
			return out.toString();
		}
	}
}
