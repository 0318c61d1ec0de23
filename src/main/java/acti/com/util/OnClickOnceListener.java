/*
 * Disables a clicked view before passing it to the subclass's handleClick, and re-enables it 500
 * ms later through a Handler only when handleClick returns true; a false result leaves the view
 * disabled. The most recently clicked view is kept in a field read by both the re-enable message
 * and showClickAnimation(). When the constructor was given a Context that is an Activity, the soft
 * keyboard is closed on each click, before handleClick runs.
 */
package acti.com.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;

public abstract class OnClickOnceListener implements View.OnClickListener {

	protected abstract boolean handleClick(View view);

	private Handler buttonController = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (eachView != null) {
				eachView.setEnabled(true);
				eachView.setClickable(true);
			}
		}
	};

	private View eachView;

	@Override
	public void onClick(View v) {
		// Overwritten on every click, so the delayed message re-enables whichever view was clicked
		// last.
		eachView = v;
		eachView.setEnabled(false);
		eachView.setClickable(false);
		if (act != null && (act instanceof Activity)) {
			UIAdjuster.closeKeyBoard((Activity) act);
		}
		handleEvent(v);
	}
	
	private Context act;
	/**
	 * 继承本类时, 必须带上使用者使用Context对象, 便于收起软键盘
	 * @param act 使用者Context对象, 若为null, 则不会收起软键盘.
	 */
	public OnClickOnceListener(Context act) {
		this.act = act;
	}
	
	public OnClickOnceListener() {
		this(null);
	}

	private void handleEvent(View v) {
		if (handleClick(v)) {
			buttonController.sendEmptyMessageDelayed(0, 500);
		}
	}

	public void showClickAnimation() {
		if (eachView != null) {
			// Alpha runs from 0.5 to 1.2 over 500 ms, the same length as the re-enable delay, and
			// fill-after keeps the end value once the animation stops.
			AlphaAnimation aa = new AlphaAnimation((float) 0.5, (float) 1.2);
			aa.setDuration(500);
			aa.setFillEnabled(true);
			aa.setFillAfter(true);
			eachView.startAnimation(aa);
		}
	}

	public void showClickAnimation(View v) {
		AlphaAnimation aa = new AlphaAnimation((float) 0.5, (float) 1.2);
		aa.setDuration(500);
		aa.setFillEnabled(true);
		aa.setFillAfter(true);
		v.startAnimation(aa);
	}
}
