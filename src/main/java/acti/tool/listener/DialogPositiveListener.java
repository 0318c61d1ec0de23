package acti.tool.listener;

/**
 * AlertDialog Positive Button click event listener
 */
public interface DialogPositiveListener {
    /**
     * The int lets one listener tell apart which dialog was confirmed.
     */
    void onPositiveClick(int dialogPermission);
}
