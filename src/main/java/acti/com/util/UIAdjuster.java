package acti.com.util;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Window, keyboard and view-state helpers.
 */
public final class UIAdjuster {

	private UIAdjuster() {
	}

	public static void closeKeyBoard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Hides the keyboard from the focused view, or from the window when nothing has focus.
	 */
	public static void closeKeyBoard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null)
			view = activity.getWindow().getDecorView();
		closeKeyBoard(activity, view);
	}

	public static void restartInput(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.restartInput(editText);
	}

	public static void enableViewClick(View view, View.OnClickListener listener) {
		view.setEnabled(true);
		view.setOnClickListener(listener);
	}

	public static void disableViewClick(View view) {
		view.setOnClickListener(null);
		view.setClickable(false);
	}

	public static void adjustViewStatus(View view, boolean enable) {
		view.setEnabled(enable);
	}

	/**
	 * Enables or disables the view and everything inside it.
	 */
	public static void adjustListStatus(View view, boolean enable) {
		view.setEnabled(enable);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				adjustListStatus(group.getChildAt(i), enable);
		}
	}

	public static float computeDIPtoPixel(Context context, float dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	public static float getDeviceWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Snapshot size to request for a view of the given size: rounded up to multiples of 16; an
	 * unmeasured view gets 320x240.
	 */
	public static int[] getResolution(int width, int height) {
		if (width <= 0 || height <= 0)
			return new int[] { 320, 240 };
		return new int[] { (width + 15) / 16 * 16, (height + 15) / 16 * 16 };
	}

	public static void hideStatusBar(Activity activity) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void keepScreenOn(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void closeScreenOn(Activity activity) {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
