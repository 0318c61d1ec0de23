package acti.tool.view;

import acti.tool.listener.OnTimePickerChangedListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Time picker with hour, minute and second wheels side by side. Turning a wheel reports the whole
 * time to the listener; the setters do not.
 */
public class TimePicker extends LinearLayout implements NumberPicker.OnValueChangeListener, NumberPicker.Formatter {

	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	private NumberPicker secondPicker;
	private OnTimePickerChangedListener listener;

	public TimePicker(Context context) {
		this(context, null);
	}

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		hourPicker = addPicker(23);
		minutePicker = addPicker(59);
		secondPicker = addPicker(59);
		setIs24HourView(false);
	}

	private NumberPicker addPicker(int max) {
		NumberPicker picker = new NumberPicker(getContext());
		picker.setMinValue(0);
		picker.setMaxValue(max);
		picker.setFormatter(this);
		picker.setOnValueChangedListener(this);
		addView(picker);
		return picker;
	}

	/**
	 * The hour value is always 0 to 23; the 12-hour view only labels it, e.g. 13 as "1 PM".
	 */
	public void setIs24HourView(boolean is24HourView) {
		String[] labels = null;
		if (!is24HourView) {
			labels = new String[24];
			for (int i = 0; i < 24; i++) {
				labels[i] = ((i % 12 == 0) ? 12 : i % 12) + (i < 12 ? " AM" : " PM");
			}
		}
		hourPicker.setDisplayedValues(labels);
	}

	public void setOnTimeChangedListener(OnTimePickerChangedListener listener) {
		this.listener = listener;
	}

	public int getCurrentHour() {
		return hourPicker.getValue();
	}

	public void setCurrentHour(int hour) {
		hourPicker.setValue(hour);
	}

	public int getCurrentMinute() {
		return minutePicker.getValue();
	}

	public void setCurrentMinute(int minute) {
		minutePicker.setValue(minute);
	}

	public int getCurrentSeconds() {
		return secondPicker.getValue();
	}

	public void setCurrentSecond(int second) {
		secondPicker.setValue(second);
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		if (listener != null)
			listener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(), getCurrentSeconds());
	}

	@Override
	public String format(int value) {
		return (value < 10) ? "0" + value : String.valueOf(value);
	}
}
