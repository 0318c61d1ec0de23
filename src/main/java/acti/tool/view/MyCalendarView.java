/*
 * Extends CalendarView with swipe steps: horizontal drags change the year and vertical drags
 * change the month. Each step rebuilds the Calendar field current and passes it to setDate. Touch
 * interception sends events to a GestureDetector only after more than 400 ms have passed since the
 * last lift. A delayed post after construction jumps one month back and then to now.
 */
package acti.tool.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.CalendarView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MyCalendarView extends CalendarView {

	public MyCalendarView(Context context) {
		super(context);
		initView();
	}

	public MyCalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public MyCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	private void initView() {
		mGestureDetector = new GestureDetector(gestureListener);
		// Long press is off, so the detector acts only on scroll movement.
		mGestureDetector.setIsLongpressEnabled(false);
		this.setDrawingCacheEnabled(false);
		setShowWeekNumber(false);
		
		// jump away and back so the calendar scrolls to the current date
		postDelayed(new Runnable() {
			@Override
			public void run() {
				Calendar c = Calendar.getInstance();
				c.add(Calendar.MONTH, -1);
				setDate(c.getTimeInMillis(), true, true);
				setDate(Calendar.getInstance().getTimeInMillis(), true, true);
				
			}
		}, 200);
	}
	/**
	 * Time in ms of the last up or cancel; it starts at 0, so the first gesture is not held back.
	 */
	private long upTime = 0;
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			upTime = new Date().getTime();
			break;
		}
		
		// For example, a lift at 1000 ms and a new touch at 1300 ms gives 300, so plain handling
		// is used. When the detector reports a step, returning true takes the events away from the
		// child views.
		if(new Date().getTime() - upTime > 400){
			if (mGestureDetector.onTouchEvent(event)) {
				return true;
			} else {
				return super.onInterceptTouchEvent(event);
			}
		} else {
			return super.onInterceptTouchEvent(event);	
		}
	}
	
	
	private GestureDetector mGestureDetector;
	
    /**
     * The date the swipe steps start from; it begins at now and is changed only by the four step
     * methods.
     */
    private Calendar current = Calendar.getInstance();

	public Calendar beforeMonth() {
		// Rebuilt from year, month and day only, which drops the time of day. add clamps the day,
		// so March 31 minus one month becomes the last day of February, and that day stays in
		// current afterwards.
		current = new GregorianCalendar(current.get(Calendar.YEAR),current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
		current.add(Calendar.MONTH, -1);
		return current;
	}
	public Calendar aftereMonth() {
		current = new GregorianCalendar(current.get(Calendar.YEAR),current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
		current.add(Calendar.MONTH, 1);
		return current;
	}
	public Calendar beforeYear() {
		// A year that would fall to 0 or below becomes 1970, for example year 1 goes to 1970.
		int year = current.get(Calendar.YEAR) - 1 > 0 ? current.get(Calendar.YEAR) - 1 : 1970;
		current = new GregorianCalendar(year,current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
		return current;
	}
	
	public Calendar afterYear() {
		// A lenient GregorianCalendar rolls invalid days forward, so February 29 becomes March 1
		// of a non-leap next year.
		current = new GregorianCalendar(current.get(Calendar.YEAR) + 1,current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
		return current;
	}
	
	

	
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
	
		@Override
        public boolean onScroll(
                MotionEvent e1,
                MotionEvent e2,
                float distanceX,
                float distanceY) {
            // onScroll fires on every move, so one drag can step several times. A drag of over
            // 10 px sideways steps the year, one of over 30 px up or down steps the month.
            if (e1.getX() - e2.getX() > 10
                    && Math.abs(e1.getY() - e2.getY())  < 10) {
                setDate(afterYear().getTimeInMillis(), true, true);
                return true;
            } else if (e1.getX() - e2.getX() < -10 &&  Math.abs(e1.getY() - e2.getY()) < 10) {
            	setDate(beforeYear().getTimeInMillis(), true, true);
                return true;
            } else if (distanceY >= 50
                    && e1.getY() - e2.getY() > 30 &&  Math.abs(e1.getX() - e2.getX()) < 10) {
                setDate(aftereMonth().getTimeInMillis(), true, true);
                return true;
            } else if (distanceY <= -50
                    && e1.getY() - e2.getY() < -30 &&  Math.abs(e1.getX() - e2.getX()) < 10) {
                setDate(beforeMonth().getTimeInMillis(), true, true);
                return true;
            }
            // Any other move gets the default result, so interception falls back to the
            // superclass.
            return super.onScroll(e1, e2, distanceX, distanceY);
 
        }
    };
	


 
}
