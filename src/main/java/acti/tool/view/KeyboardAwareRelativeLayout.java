/*
 * Works out whether the soft keyboard is open by comparing this layout's height with the display
 * height after each layout pass, and reports changes through an OnKeyboardHiddenListener. onLayout
 * calls updateKeyboardVisible, which keeps mKeyboardVisible as the shared state and calls
 * onKeyboardVisible or onKeyboardHidden only when that state flips. setKeyboardVisible lets a
 * caller overwrite the state directly.
 */
package acti.tool.view;

import acti.tool.listener.OnKeyboardHiddenListener;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * 手機鍵盤隱藏後的事件監聽
 * 於初次layout時判斷是否有開啟鍵盤 以後續判斷 由開啟狀態變為隱藏(會再觸發layout)
 *
 */
public class KeyboardAwareRelativeLayout extends RelativeLayout {

	/**
	 * Starts false, so a first layout that already finds the view shrunk reports
	 * onKeyboardVisible.
	 */
	private boolean mKeyboardVisible = false;
	private OnKeyboardHiddenListener mCallBack;

	public KeyboardAwareRelativeLayout(Context context) {
		super(context);
	}

	public KeyboardAwareRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeyboardAwareRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isKeyboardVisible() {
		return mKeyboardVisible;
	}

	public void setOnKeyboardHiddenListener(OnKeyboardHiddenListener US) {
		mCallBack = US;
	}

	private void updateKeyboardVisible() {

		int ownHeight = getHeight();
		int displayHeight = getDisplayHeight();

		// convert dp into px
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int minKeyboardHeight = 25;
		int minKeyboardHeightPx = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, minKeyboardHeight, metrics));

		boolean before = mKeyboardVisible;
		// The keyboard counts as open when the layout is more than 25dp shorter than the display.
		// For example, at density 2 the margin is 50px, so a height of 1800 on a 1920 display
		// gives 1850 < 1920, which counts as open.
		mKeyboardVisible = ownHeight + minKeyboardHeightPx < displayHeight;

		if (before != mKeyboardVisible && mKeyboardVisible == false) {
			if (mCallBack != null) {
				mCallBack.onKeyboardHidden();
			}
		}

		if (before != mKeyboardVisible && mKeyboardVisible == true) {
			if (mCallBack != null) {
				mCallBack.onKeyboardVisible();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private int getDisplayHeight() {
		return ((WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
	}

	/**
	 * Calls onKeyboardHidden on every call with false, even when the state was already false, and
	 * never calls onKeyboardVisible.
	 */
	public void setKeyboardVisible(boolean KeyboardVisible) {
		mKeyboardVisible = KeyboardVisible;

		if (mKeyboardVisible == false) {
			if (mCallBack != null) {
				mCallBack.onKeyboardHidden();
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Skips detection in the layout editor preview.
		if (isInEditMode()) {
			return;
		}
		updateKeyboardVisible();
	}

}
