package acti.tool.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Wrapper of a PopupWindow that closes on a touch outside it.
 */
public class PopupWindows {
	protected Context mContext;
	protected PopupWindow mWindow;

	public PopupWindows(Context context) {
		mContext = context;
		mWindow = new PopupWindow(context);
	}

	/**
	 * Resets the window before each show: content size, focus, and outside touches dismiss it.
	 */
	protected void preShow() {
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
	}

	public void setContentView(View root) {
		mWindow.setContentView(root);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	public boolean isShow() {
		return mWindow.isShowing();
	}
}
