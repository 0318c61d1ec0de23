/*
 * Callbacks that ask the page control to move forwards or backwards.
 */
package acti.tool.listener;

public interface OnPageControlClickListener {
	void goForwards();
	void goBackwards();
}
