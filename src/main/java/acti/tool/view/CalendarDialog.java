/*
 * Shows a two-step date-and-time picker in a dialog: first a calendar, then a 24-hour time picker,
 * with one button that reads Next and then OK. Both pickers write into one shared Calendar,
 * selectDate, and every change rewrites the dialog title in "yyyy-MM-dd HH:mm" form. On OK the
 * dialog closes and that same Calendar object is handed to the CalendarPickerListener. The
 * constructor creates the dialog and inflates the content before initDailogStyle attaches that
 * content to the dialog.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.OnClickOnceListener;
import acti.com.util.UIAdjuster;
import acti.tool.listener.CalendarPickerListener;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CalendarView.OnDateChangeListener;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalendarDialog implements android.view.View.OnKeyListener
{
	private Dialog dialog;
	private MyCalendarView calendar;
	private TimePicker time;
	private View content;
	private Button button;
	private LayoutParams params = new LayoutParams();
	
	private Context ctx;
	
	/**
	 * Tracks which step is on screen: Next means the calendar is visible, OK means the time picker
	 * is visible.
	 */
	private ButtonStstus buttonStstus = ButtonStstus.Next;
	
	/**
	 * Starts at the current time and is never reset by show(), so reopening the dialog keeps the
	 * last picked date and time.
	 */
	private Calendar selectDate = Calendar.getInstance();
	
	private CalendarPickerListener listener;
	
	public CalendarDialog(Context ctx, CalendarPickerListener listener)
	{
		this.ctx = ctx;
		this.listener = listener;
		// initDailogStyle needs both the dialog and the inflated content, so it must run after
		// initDailog and initView.
		initDailog();
		initView();
		setUpListener();
		initDailogStyle();
	}
	
	private void initView()
	{
		content = LayoutInflater.from(ctx).inflate(R.layout.calendar_picker_content, null);
		calendar = (MyCalendarView) content.findViewById(R.id.calendar);
		time = (TimePicker) content.findViewById(R.id.time);
		button = (Button) content.findViewById(R.id.button);
		// 24-hour mode matches the HH field used in the title format.
		time.setIs24HourView(true);
		button.setText("Next");
	}
	
	private void setUpListener()
	{
		calendar.setOnDateChangeListener(dateChangeListener);
		time.setOnTimeChangedListener(onTimeChangedListener);
		button.setOnClickListener(clicklistener);
	}
	
	private void initDailog()
	{
		if(dialog==null)
			dialog = new Dialog(ctx);
	}

	private void initDailogStyle()
	{
		dialog.setTitle(calendarToString(selectDate));
		params.copyFrom(dialog.getWindow().getAttributes());
		// Width is the device width minus 40 dp converted to pixels by UIAdjuster; with centre
		// gravity this leaves an equal margin on each side.
		params.width = (int) UIAdjuster.getDeviceWidth(ctx)-(int) UIAdjuster.computeDIPtoPixel(ctx, 40);
		params.height =LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		dialog.getWindow().setAttributes(params);
		dialog.setContentView(content);
	}
	
	public String calendarToString(Calendar calendar)
	{
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return date.format(calendar.getTime());
	}
	
	public void show()
	{
		// Resets to the calendar step on every show, so a dialog closed part-way reopens on the
		// calendar.
		buttonStstus = ButtonStstus.Next;
		button.setText("Next");
		calendar.setVisibility(View.VISIBLE);
		time.setVisibility(View.GONE);
		dialog.show();
	}
	
	public void dismiss()
	{
		if(dialog!=null)
			dialog.dismiss();
	}
	
	private enum ButtonStstus
	{
		Next,OK
	}
	
    private OnTimeChangedListener onTimeChangedListener = new OnTimeChangedListener()
	{
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
		{
			selectDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
			selectDate.set(Calendar.MINUTE, minute);
			// Seconds are zeroed because the title shows minutes only, and the result would
			// otherwise keep seconds left over from when selectDate was created.
			selectDate.set(Calendar.SECOND, 0);
			dialog.setTitle(calendarToString(selectDate));
		}
	};
	
	private OnDateChangeListener dateChangeListener = new OnDateChangeListener()
	{
		@Override
		public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth)
		{
			selectDate.set(Calendar.YEAR, year);
			// CalendarView reports the month 0-based, like Calendar.MONTH, so it is stored
			// unchanged.
			selectDate.set(Calendar.MONTH, month);
			selectDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			dialog.setTitle(calendarToString(selectDate));
		}
	};
	
	private OnClickOnceListener clicklistener= new OnClickOnceListener()
	{	
		@Override
		protected boolean handleClick(View v) 
		{
			if(v.getId()==R.id.button)
			{
				switch (buttonStstus)
				{
	    		case Next:
	    			button.setText("OK");
	    			calendar.setVisibility(View.GONE);
	    			time.setVisibility(View.VISIBLE);
	    			buttonStstus = ButtonStstus.OK;
					break;
					
	    		case OK:
	    			// The dialog is dismissed before the listener runs; the step is then set back
	    			// to Next, as show() also does.
	    			dismiss();
	    			listener.finishSelectDate(selectDate);
	    			buttonStstus = ButtonStstus.Next;
	    			break;
				}
			}
			return true;
		}
	};

	/**
	 * Any key event dismisses the dialog; returning false leaves the event unconsumed.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		dismiss();
		return false;
	}
}
