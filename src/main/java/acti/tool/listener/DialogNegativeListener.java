package acti.tool.listener;

/**
 * AlertDialog Negative Button click event listener
 */
public interface DialogNegativeListener {
	/**
	 * The int lets one listener tell apart which dialog was dismissed.
	 */
	void onNegativeClick(int dialogPermission);
}
