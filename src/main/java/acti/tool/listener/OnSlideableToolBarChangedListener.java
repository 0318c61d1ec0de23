/*
 * Callback fired when the slideable toolbar starts to scroll.
 */
package acti.tool.listener;

public interface OnSlideableToolBarChangedListener {
	public void onStartScroll();
}
