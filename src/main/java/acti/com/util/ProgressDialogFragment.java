/*
 * Wraps a progress dialog from JDialog.showProgressDialog in a DialogFragment, passing the message
 * and cancelable flag through the arguments Bundle so they are still there when the fragment is
 * re-created.
 */
package acti.com.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance(String message, boolean cancelable) {
        ProgressDialogFragment pdf = new ProgressDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("msg", message);
        bundle.putBoolean("cancelable", cancelable);

        pdf.setArguments(bundle);
        // DialogFragment applies its own cancelable flag to the dialog it shows, so this must
        // match the flag passed to JDialog.
        pdf.setCancelable(cancelable);

        return pdf;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String msg = getArguments().getString("msg");
        boolean cancelable = getArguments().getBoolean("cancelable");

        return JDialog.showProgressDialog(getActivity(), msg, cancelable);
    }
}
