package acti.tool.listener;

/**
 * Group counter updates and per-checkbox changes come on separate callbacks.
 */
public interface OnExpandableListCheckChangeListener {

	/**
	 *  this is to notify when the group checkbox count change, for restore the checkable of the
	 *  child view. use this to check global
	 *
	 * @param isCheck true-increment;false-decrement
	 */
	public void onGroupCheckCounterChangeListener(boolean isCheck);

	/**
	 * this is notify when checkbox changed
	 */
	public void OnCheckBoxChangeListener();
}
