/*
 * Shows an alert built from a title and message stored in the fragment arguments, with a single OK
 * button whose clicks go to the listener handed to newInstance. The listener sits in a static
 * field, so it is shared by every instance and the last newInstance call decides it. The OK
 * button's click handler is replaced in onShow, after the dialog has created its buttons, which
 * keeps the builder's default dismiss-on-click from running. show() commits allowing state loss,
 * so it does not throw when called after the host's state is saved.
 */
package acti.com.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.common.ErrorDialogFragment;

public class PermissionDialog extends ErrorDialogFragment {
    AlertDialog mdialog;

    private static View.OnClickListener listener;

    public static PermissionDialog newInstance(String title, String msg, View.OnClickListener l) {
        PermissionDialog dialog = new PermissionDialog();

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("msg", msg);

        listener = l;

        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String msg = getArguments().getString("msg");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);

        // A null listener here; the real handler is attached in onShow, once getButton can return
        // the button.
        builder.setPositiveButton(android.R.string.ok, null);

        mdialog = builder.create();
        mdialog.setCanceledOnTouchOutside(false);

        mdialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {

                // set disable focus
                Button btn_ok = mdialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btn_ok.setFocusable(false);
                btn_ok.clearFocus();
                btn_ok.setOnClickListener(listener);

                if(mdialog.getCurrentFocus() != null){
                    mdialog.getCurrentFocus().setFocusable(false);
                }
            }
        });

        return mdialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
