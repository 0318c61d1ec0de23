/*
 * A two-step date-then-time picker shown in an AlertDialog with a Holo Light dialog theme. show
 * loads a starting time into both pickers, shows only the date picker and sets state to Date. The
 * first press of the apply image switches to the time picker, and the second passes the date and
 * time texts to the listener and closes the dialog. The picker callbacks keep those two text views
 * current, so the listener gets the texts rather than values read from the pickers.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.tool.listener.OnDateTimeChangedListener;
import acti.tool.listener.OnTimePickerChangedListener;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTimePickerDialog implements View.OnClickListener, OnTimePickerChangedListener, DatePicker.OnDateChangedListener {

	/**
	 * The two values of state: Date means the date page is showing and the next apply press moves
	 * on to the time page.
	 */
	private final int Date = 0;
	private final int Time = 1;
	private TextView date, time;
	private ImageView apply;
	private DatePicker datePicker;
	private TimePicker timePicker;

	private int state;
	private AlertDialog alertDialog;
	private OnDateTimeChangedListener dateTimeChangedListener;

	public DateTimePickerDialog(Context context) {
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
		LayoutInflater defaultInflater = (LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating through an inflater cloned onto the themed context gives the pickers the Holo
		// Light dialog look.
		LayoutInflater themeInflater = defaultInflater.cloneInContext(contextThemeWrapper);
		View view = themeInflater.inflate(R.layout.date_time_picker, null);
		date = (TextView) view.findViewById(R.id.date);
		time = (TextView) view.findViewById(R.id.time);
		timePicker = (TimePicker) view.findViewById(R.id.time_picker);
		datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		apply = (ImageView) view.findViewById(R.id.apply);

		// Bounds the date picker from 2000-01-01 to 2099-12-31 in the default time zone; a parse
		// failure only prints the trace and leaves the picker's own range.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		try {
			datePicker.setMaxDate(simpleDateFormat.parse("2099-12-31 23:59:59 999").getTime());
			datePicker.setMinDate(simpleDateFormat.parse("2000-01-01 00:00:00 000").getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		apply.setOnClickListener(this);
		timePicker.setOnTimeChangedListener(this);
		timePicker.setIs24HourView(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
		builder.setView(view);
		alertDialog = builder.create();

		// Touches outside the dialog do not cancel it.
		alertDialog.setCanceledOnTouchOutside(false);
	}

	public void setOnDateTimeChangedListener(OnDateTimeChangedListener dateTimeChangedListener) {
		this.dateTimeChangedListener = dateTimeChangedListener;
	}

	/**
	 * Calendar.MONTH is zero-based, so the text gets month + 1 while datePicker.init takes the raw
	 * value; March passes 2 to init and shows 03. Passing this to init registers the date change
	 * listener.
	 */
	public void show(long initTime) {
		alertDialog.show();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(initTime);

		int year = calendar.get(Calendar.YEAR), monthOfYear = calendar.get(Calendar.MONTH), dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		setDate(year, monthOfYear + 1, dayOfMonth);
		datePicker.init(year, monthOfYear, dayOfMonth, this);

		apply.setBackgroundResource(R.drawable.calendar_btn_next);
		datePicker.setVisibility(View.VISIBLE);
		timePicker.setVisibility(View.GONE);

		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		timePicker.setCurrentSecond(calendar.get(Calendar.SECOND));
		// The time text is built from the values read back from the picker.
		setTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute(), timePicker.getCurrentSeconds());
		state = Date;
	}

	@Override
	public void onClick(View v) {
		if (state == Date) {
			apply.setBackgroundResource(R.drawable.calendar_btn_ok);
			datePicker.setVisibility(View.GONE);
			timePicker.setVisibility(View.VISIBLE);
			state = Time;
		} else {
			timePicker.requestFocus();
			if (dateTimeChangedListener != null) {
				dateTimeChangedListener.onFinalDateTime(date.getText().toString(), time.getText().toString());
			}
			alertDialog.dismiss();
		}
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		setDate(year, monthOfYear + 1, dayOfMonth);
	}

	public boolean isShowing() {
		return alertDialog.isShowing();
	}

	public void dismiss() {
		alertDialog.dismiss();
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute, int seconds) {
		setTime(hourOfDay, minute, seconds);
	}

	/**
	 * Zero-pads month and day to two digits, e.g. 2024, 3, 7 gives 2024/03/07; the month must
	 * already be one-based.
	 */
	private void setDate(int year, int monthOfYear, int dayOfMonth) {
		String month, day;
		if (monthOfYear < 10) {
			month = "0" + String.valueOf(monthOfYear);
		} else {
			month = String.valueOf(monthOfYear);
		}

		if (dayOfMonth < 10) {
			day = "0" + String.valueOf(dayOfMonth);
		} else {
			day = String.valueOf(dayOfMonth);
		}
		date.setText(String.valueOf(year) + "/" + month + "/" + day);
	}

	/**
	 * Zero-pads each field the same way, e.g. 9, 5, 0 gives 09:05:00.
	 */
	private void setTime(int currentHour, int currentMinute, int currentSeconds) {
		String hour, minute, seconds;
		if (currentHour < 10) {
			hour = "0" + String.valueOf(currentHour);
		} else {
			hour = String.valueOf(currentHour);
		}

		if (currentMinute < 10) {
			minute = "0" + String.valueOf(currentMinute);
		} else {
			minute = String.valueOf(currentMinute);
		}

		if (currentSeconds < 10) {
			seconds = "0" + String.valueOf(currentSeconds);
		} else {
			seconds = String.valueOf(currentSeconds);
		}
		time.setText(hour + ":" + minute + ":" + seconds);
	}
}
