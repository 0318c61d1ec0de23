/*
 * Callback that reports a click on a blue line with its time value.
 */
package acti.tool.listener;

public interface BlueLineClickListener {
    void onBlueLineClick(long blueLineTime);
}
