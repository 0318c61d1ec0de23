/*
 * Callback that reports which global menu item index was clicked.
 */
package acti.tool.listener;

public interface GlobalMenuListListener {
	public void onItemClick(int index);
}
