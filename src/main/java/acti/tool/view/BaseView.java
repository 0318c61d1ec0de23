/*
 * Contract for a screen that shows short and long toasts, an error message with a click callback,
 * and a loading indicator.
 */
package acti.tool.view;

import android.content.DialogInterface;

public interface BaseView {
    public void showToastShort(String message);
    public void showToastLong(String message);
    public void showErrorMessage(String errorType, String errorMessage, DialogInterface.OnClickListener listener);
    public void showLoading();
    public void cancelLoading();
}
