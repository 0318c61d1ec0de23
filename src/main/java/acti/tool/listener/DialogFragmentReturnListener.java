/*
 * Callback that returns a dialog fragment's tag and its result Intent.
 */
package acti.tool.listener;

import android.content.Intent;

public interface DialogFragmentReturnListener {
	void  onDialogFragmentReturnListener(String tag, Intent data);
}
