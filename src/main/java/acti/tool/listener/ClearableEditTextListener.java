/*
 * Callbacks from a ClearableEditText: focus changes, and text before and after a change, each
 * paired with the edit text it came from.
 */
package acti.tool.listener;

import acti.tool.view.ClearableEditText;

import android.text.Editable;
import android.view.View;

public interface ClearableEditTextListener {

    void onFocusChange(View v, boolean hasFocus);

    void beforeTextChanged(CharSequence s, ClearableEditText editText);

    void afterTextChanged(Editable s, ClearableEditText editText);
}
