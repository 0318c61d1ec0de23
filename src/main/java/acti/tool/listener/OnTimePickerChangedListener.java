/*
 * Callback that reports hours, minutes and seconds from a TimePicker.
 */
package acti.tool.listener;

import acti.tool.view.TimePicker;

public interface OnTimePickerChangedListener {
   public void onTimeChanged(TimePicker timepicker_h, int h, int min, int s);
}
