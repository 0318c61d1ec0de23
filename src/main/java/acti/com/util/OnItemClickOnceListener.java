/*
 * Disables both the AdapterView and the clicked row through UIAdjuster.adjustViewStatus on each
 * item click, closes the soft keyboard when the given Context is an Activity, then calls the
 * subclass's handleItemClick. Only a true result posts a message that re-enables both views 200 ms
 * later; a false result leaves them disabled. The parent and row are held in fields shared with
 * the Handler, so a later click replaces which views get re-enabled.
 */
package acti.com.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;

public abstract class OnItemClickOnceListener implements AdapterView.OnItemClickListener {

	protected abstract boolean handleItemClick(AdapterView<?> parent, View view, int position, long id);

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both must have been set by a click; before any click the message does nothing.
			if (eachView != null && parentView != null) {
				UIAdjuster.adjustViewStatus(parentView, true);
				UIAdjuster.adjustViewStatus(eachView, true);
			}
		}
	};

	private View eachView, parentView;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		parentView = parent;
		eachView = view;
		UIAdjuster.adjustViewStatus(parentView, false);
		UIAdjuster.adjustViewStatus(eachView, false);
		if (act != null && (act instanceof Activity)) {
			UIAdjuster.closeKeyBoard((Activity) act);
		}
		if (handleItemClick(parent, view, position, id)) {
			handler.sendEmptyMessageDelayed(0, 200);
		}
	}

	private Context act;

	/**
	 * 继承本类时, 必须带上使用者使用Context对象, 便于收起软键盘
	 * @param act 使用者Context对象, 若为null, 则不会收起软键盘.
	 */

	public OnItemClickOnceListener(Context act) {
		this.act = act;
	}

	public OnItemClickOnceListener() {
		this(null);
	}

	public void showClickAnimation(View v) {
		AlphaAnimation aa = new AlphaAnimation((float) 0.5, (float) 1.2);
		aa.setDuration(500);
		aa.setFillEnabled(true);
		aa.setFillAfter(true);
		v.startAnimation(aa);
	}
}
