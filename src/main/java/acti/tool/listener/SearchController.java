/*
 * Callback that a search controller invokes once a search completes.
 */
package acti.tool.listener;

public interface SearchController {
	public void onSearchCallback();
}
