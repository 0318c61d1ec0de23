package acti.com.framework;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Stack of the running activities, in the order they were created.
 */
public final class AppManager {
	private static Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public static void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	public static int getActivitySize() {
		return activityStack.size();
	}

	public static boolean hasActivity(Class<?> cls) {
		for (Activity activity : activityStack) {
			if (activity.getClass().equals(cls))
				return true;
		}
		return false;
	}

	/**
	 * Finishes every activity of the class in the stack.
	 */
	public static void finishActivity(Class<?> cls) {
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			if (activity.getClass().equals(cls)) {
				activityStack.remove(activity);
				activity.finish();
			}
		}
	}

	/**
	 * Puts the value as a string extra on the intent of every activity of the class in the
	 * stack, where that activity reads it later.
	 */
	public static void sendMessage(Class<?> cls, String key, String value) {
		for (Activity activity : activityStack) {
			if (activity.getClass().equals(cls))
				activity.getIntent().putExtra(key, value);
		}
	}

	/**
	 * Finishes every activity in the stack and empties it.
	 */
	public static void removeAllActivityStack() {
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			if (!activity.isFinishing())
				activity.finish();
		}
		activityStack.clear();
	}

	public static void appExit(Context context) {
		removeAllActivityStack();
	}
}
