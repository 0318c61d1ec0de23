package acti.test;

import static org.junit.Assert.fail;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import acti.com.framework.AppManager;
import acti.com.framework.DialogFragmentManager;
import acti.data.struct.DataManager;
import acti.start.LauncherStart;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

/** Drives the app's real screens in the tests as a user would: taps, typing, reading the screen. */
public final class Ui {

	private static final Map<Activity, ActivityController<?>> LIVES = new WeakHashMap<>();

	private Ui() {
	}

	/** Starts the launcher found through the manifest. */
	public static Activity launch() throws Exception {
		return LauncherStart.launch();
	}

	/**
	 * Drops the app's shared singletons, as a new process starts without them: tests of one class
	 * share one process, and a later launch would otherwise find an earlier test's screens.
	 */
	public static void newProcess() {
		AppManager.removeAllActivityStack(); // while their data is there: closing pages stop their streams with it
		DialogFragmentManager.setInstanceNull();
		DataManager.setInstanceNull();
	}

	/** Runs the main looper until the condition holds, letting the app's own threads work meanwhile. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets queued work on the main looper run, for the given time. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Taps the view; fails the test if a user couldn't tap it (not shown, disabled or not clickable). */
	public static void tap(View view) {
		if (!view.isShown() || !view.isEnabled() || !view.isClickable())
			fail("a user can't tap " + view + ": " + (!view.isShown() ? "not shown" : !view.isEnabled() ? "disabled" : "not clickable"));
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	public static void tap(Activity activity, int id) {
		tap(activity.getWindow().getDecorView().findViewById(id));
	}

	/** Taps the row of a list as the user would. */
	public static void tapRow(AdapterView<?> list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		ShadowLooper.idleMainLooper();
	}

	/** Taps the row of whichever list on the activity's window shows exactly this text. */
	public static void tapRow(Activity activity, String text) {
		View found = withText(activity.getWindow().getDecorView(), text);
		for (View v = found; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getAdapter().getItemId(position));
				ShadowLooper.idleMainLooper();
				return;
			}
		fail("no list row shows " + text);
	}

	public static void type(EditText field, String text) {
		field.requestFocus();
		field.setText(text);
		ShadowLooper.idleMainLooper();
	}

	/** The texts of the visible text views under the view, one per line. */
	public static String text(View view) {
		return LauncherStart.texts(view, new StringBuilder()).toString();
	}

	/** What the activity's window shows, plus the dialog on top of it, if any. */
	public static String screen(Activity activity) {
		String s = text(activity.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			s += text(dialog.getWindow().getDecorView());
		return s;
	}

	/** Finds a visible view showing exactly this text. */
	public static View withText(View root, String text) {
		if (root.getVisibility() != View.VISIBLE)
			return null;
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the row showing exactly this text in a pop-up window the app added itself (its menus). */
	public static void tapInPopup(Activity activity, String text) {
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			View found = withText(window, text);
			for (View v = found; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
				if (v.hasOnClickListeners()) {
					tap(v);
					return;
				}
		}
		fail("no pop-up shows " + text);
	}

	/** Taps the n-th tappable item (from 0) of the pop-up window the app added last: its icon menus show no text. */
	public static void tapInPopup(Activity activity, int n) {
		java.util.List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
		java.util.List<View> items = new java.util.ArrayList<>();
		tappable(windows.get(windows.size() - 1), items);
		tap(items.get(n));
	}

	private static void tappable(View v, java.util.List<View> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v.hasOnClickListeners())
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				tappable(((ViewGroup) v).getChildAt(i), out);
	}

	/**
	 * Drags a finger from the middle of the view by (dx, dy) pixels in a tenth of a second and lifts
	 * it, then lets what the drag started (a page scroll) run for two seconds of the looper's clock.
	 */
	public static void drag(View view, float dx, float dy) {
		long t = android.os.SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
			view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, android.view.MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		}
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 110, android.view.MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
	}

	/** Presses the Back key. */
	public static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	/** Starts, as Android would, the activity the given activity asked for last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent;
		do { // intents without a component (the system's permission request) are passed over
			intent = Shadows.shadowOf(from).getNextStartedActivity();
			if (intent == null)
				intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (intent != null && intent.getComponent() == null);
		if (intent == null)
			fail("no activity was started");
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> life = Robolectric.buildActivity(type, intent).setup();
		LIVES.put(life.get(), life);
		ShadowLooper.idleMainLooper();
		return life.get();
	}

	/** Waits, letting the app's own threads work, until the activity starts another one; then starts it as next() does. */
	public static <T extends Activity> T awaitNext(Activity from) throws Exception {
		waitUntil("an activity to start", () -> {
			for (org.robolectric.shadows.ShadowContextWrapper s : new org.robolectric.shadows.ShadowContextWrapper[] { Shadows.shadowOf(from),
					Shadows.shadowOf(RuntimeEnvironment.getApplication()) }) {
				Intent i;
				while ((i = s.peekNextStartedActivity()) != null && i.getComponent() == null)
					s.getNextStartedActivity();
				if (i != null)
					return true;
			}
			return false;
		});
		return next(from);
	}

	/**
	 * Leaves the activity that started a finished one and comes back to it, as Android does: it gets
	 * the finished activity's result (onActivityResult), then restarts and resumes.
	 */
	public static void returnTo(Activity to, Activity finished) {
		org.robolectric.shadows.ShadowActivity f = Shadows.shadowOf(finished);
		Shadows.shadowOf(to).receiveResult(finished.getIntent(), f.getResultCode(), f.getResultIntent());
		ActivityController<?> life = LIVES.get(to);
		if (life != null)
			life.restart().start().resume();
		ShadowLooper.idleMainLooper();
	}

	/** Android's lifecycle of an activity that next() started: to leave it and come back, or to end it once it finished. */
	public static ActivityController<?> life(Activity activity) {
		return LIVES.get(activity);
	}

	/** Runs, as Android would, the services started so far (each one's onStartCommand), in order. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		ShadowLooper.idleMainLooper();
		Intent intent;
		while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			Robolectric.buildService((Class<android.app.Service>) Class.forName(intent.getComponent().getClassName()), intent)
					.create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
	}

	public static String string(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	/** The share of the picture's pixels that have about this colour (JPEG shifts it a little). */
	public static double share(android.graphics.Bitmap b, int colour) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++) {
				int p = b.getPixel(x, y);
				if (Math.abs((p >> 16 & 255) - (colour >> 16 & 255)) < 16 && Math.abs((p >> 8 & 255) - (colour >> 8 & 255)) < 16
						&& Math.abs((p & 255) - (colour & 255)) < 16)
					n++;
			}
		return n / (double) (b.getWidth() * b.getHeight());
	}
}
