/*
 * Callback for a finished XML action, passing its type, a flag and a result.
 */
package acti.tool.listener;

import acti.xml.action.XmlHandler;

public interface OnActionFinishedListener {
	void onFinished(XmlHandler.XmlType xmlType, boolean isCancel, Object str);
}
