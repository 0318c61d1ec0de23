package acti.tool.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose paging by touch can be switched off; setCurrentItem still works.
 */
public class MyViewPager extends ViewPager {

	private boolean bCanScroll = true;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScroll(boolean bCanScroll) {
		this.bCanScroll = bCanScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// When off, drags stay with the children instead of turning pages.
		return bCanScroll && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return bCanScroll && super.onTouchEvent(event);
	}
}
