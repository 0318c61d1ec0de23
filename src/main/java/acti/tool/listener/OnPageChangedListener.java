/*
 * Callback that reports whether a previous page and a next page exist.
 */
package acti.tool.listener;

public interface OnPageChangedListener {
	void onPageSelected(boolean hasPreviousPage, boolean hasNextPage);
}
