package acti.com.util;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.DialogFragmentManager;
import acti.data.struct.DataManager;
import acti.data.struct.TvWall;
import acti.mobile.client.site.MainMobileClientActivity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * General helpers: units, input checks, permissions and app state.
 */
public final class JUtil {

	/** Host name (letters, digits, hyphens, dot-separated labels) or IPv4 address. */
	public static String HostRg = "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}"
			+ "|(?=.*[A-Za-z-])[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*)$";
	/** Digits only, at least one. */
	public static String numberRg = "^[0-9]+$";
	/** Letters, digits, space and common punctuation; no < > " ' \ & that break XML or SQL. */
	public static String SiteNameRg = "^[\\p{L}\\p{N} _.,:;!?@#$%()\\[\\]{}+=~^*/|-]*$";

	/** Characters an account may not contain; listed in the invalid-format message. */
	private static final String InvalidAccountChars = "\\/:*?\"<>|'&%;";

	private JUtil() {
	}

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * True when the logged-in user may send live video to at least one TV wall.
	 */
	public static boolean hasTvWallPermission() {
		if (!hasTvWallList())
			return false;
		for (TvWall wall : DataManager.getInstance().getTvWallList().values()) {
			if (wall.live == 1)
				return true;
		}
		return false;
	}

	/**
	 * True when the server gave the logged-in user any TV wall.
	 */
	public static boolean hasTvWallList() {
		return !DataManager.isInstanceNull() && DataManager.getInstance().getTvWallList() != null
				&& DataManager.getInstance().getTvWallList().size() > 0;
	}

	public static boolean isRightInput(String input, String regex) {
		return input != null && input.matches(regex);
	}

	/**
	 * Null stays null.
	 */
	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	public static boolean checkAccountChar(String account) {
		for (int i = 0; i < account.length(); i++) {
			if (InvalidAccountChars.indexOf(account.charAt(i)) >= 0)
				return false;
		}
		return true;
	}

	/**
	 * An account may not consist of dots and spaces only.
	 */
	public static boolean checkAccountWord(String account) {
		return !account.matches("[. ]+");
	}

	/**
	 * No dot at the start or end, and no two dots in a row.
	 */
	public static boolean checkAccountDotFormat(String account) {
		return !account.startsWith(".") && !account.endsWith(".") && !account.contains("..");
	}

	/**
	 * Only half-width characters: Latin-1 and half-width katakana.
	 */
	public static boolean isHalfWidth(String s) {
		return s.matches("[\\u0000-\\u00FF\\uFF61-\\uFF9F]*");
	}

	/**
	 * The given message followed by the characters an account may not contain.
	 */
	public static String getInvalidAccountFormatMsg(String msg) {
		StringBuilder sb = new StringBuilder(msg).append('\n');
		for (int i = 0; i < InvalidAccountChars.length(); i++)
			sb.append(InvalidAccountChars.charAt(i)).append(' ');
		return sb.toString().trim();
	}

	/**
	 * Finishes every activity, drops the shared data and opens the site list as a new task.
	 */
	public static void restartApp(Context context) {
		AppManager.removeAllActivityStack();
		DataManager.setInstanceNull();
		DialogFragmentManager.setInstanceNull();
		Intent intent = new Intent(context, MainMobileClientActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	public static void setTextEllipsizeToEnd(TextView tv) {
		tv.setSingleLine(true);
		tv.setEllipsize(TextUtils.TruncateAt.END);
	}

	/**
	 * As setTextEllipsizeToEnd, keeping the row's other text settings.
	 */
	public static void setTextEllipsizeToEndForListView(TextView tv) {
		tv.setMaxLines(1);
		tv.setEllipsize(TextUtils.TruncateAt.END);
	}

	public static boolean hasInternet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean checkGPSPermissions(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static boolean isTablet(Context context) {
		return context.getResources().getBoolean(R.bool.large_layout);
	}

	/**
	 * Upper-case hex pairs joined by '%': "AB" gives "41%42", so "%" + result is URL-encoded.
	 */
	public static String Byte2Hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0)
				sb.append('%');
			sb.append(byteToHex(bytes[i]));
		}
		return sb.toString();
	}

	public static String byteToHex(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	public static void allowNetWorkRunOnUI() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}

	/**
	 * Splits source into pages of count items each (the last may be shorter) and adds them to
	 * result.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void sortDataByCountMutiple(List result, List source, int count) {
		for (int i = 0; i < source.size(); i += count)
			result.add(new ArrayList(source.subList(i, Math.min(i + count, source.size()))));
	}
}
