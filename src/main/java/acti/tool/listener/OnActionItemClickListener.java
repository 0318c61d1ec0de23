/*
 * Callback that reports a QuickAction item click with its position and action id.
 */
package acti.tool.listener;

import acti.tool.quickaction.QuickAction;

public interface OnActionItemClickListener {
	void onItemClick(QuickAction source, int pos, int actionId);
}
