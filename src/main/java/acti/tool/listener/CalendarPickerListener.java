/*
 * Callback that hands back the Calendar the user finished selecting.
 */
package acti.tool.listener;

import java.util.Calendar;

public interface CalendarPickerListener {
    void finishSelectDate(Calendar calendar);
}
