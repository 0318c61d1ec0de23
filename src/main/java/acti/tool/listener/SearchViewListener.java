/*
 * Callback that receives the string of the selected search view item.
 */
package acti.tool.listener;

public interface SearchViewListener {
	void OnSearchViewItemClick(String searchViewSelectedItem);
}
