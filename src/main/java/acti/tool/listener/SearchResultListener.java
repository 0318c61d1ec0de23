/*
 * Callbacks for a successful search result, or for no result with an empty flag.
 */
package acti.tool.listener;

public interface SearchResultListener {
	public void OnSearchResultSuccess();
	public void OnSearchResultNoFound(boolean isEmpty);
}
