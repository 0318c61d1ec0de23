/*
 * Builds or reuses the network DIO search dialog and supplies the two hooks its base search dialog
 * calls. newInstance looks up a fragment by tag and writes the caller's parameters into its
 * arguments bundle. It then either creates, styles and shows a new dialog, or detaches and
 * reattaches the existing one so its views are rebuilt from the refreshed arguments.
 * setTitleString sets the titles and event labels, and search turns the two event check boxes into
 * a comma-separated filter for the base search.
 */
package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.EventSearchParameter;
import acti.tool.db.NetworkDIOSearchDBHelper;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

public class NetworkDIOSearchDialogFragment extends BaseExtendedDeviceSearchDialogFragment {
    public static NetworkDIOSearchDialogFragment newInstance(EventSearchParameter parameter) {

        NetworkDIOSearchDialogFragment dialog = (NetworkDIOSearchDialogFragment) parameter.fm.findFragmentByTag(parameter.tag);
        FragmentTransaction localTransaction = parameter.fm.beginTransaction();
        // An existing fragment keeps its own bundle and has it updated in place, because the
        // platform rejects setArguments once a fragment is active.
        Bundle bundle = (dialog == null) ? new Bundle() : dialog.getArguments();

        bundle.putStringArrayList("ExtendedDeviceList", parameter.extenedDeviceList);
        bundle.putLong("SearchTime", parameter.searchTime);
        bundle.putInt("SearchType", parameter.searchType);
        bundle.putInt("CurrentPage", parameter.mCurrentPage);
        bundle.putBooleanArray("isEventCheck", parameter.isEventCheck);
        bundle.putBooleanArray("isDeviceCheck", parameter.isDeviceCheck);
        bundle.putString("DeviceId", parameter.deviceId);
        bundle.putString("ExtendedDeviceName", parameter.extendedDeviceName);
        bundle.putString("ItemName", parameter.itemName);
        bundle.putString("ItemId", parameter.itemId);
        bundle.putSerializable("isExtendedDeviceCheck", parameter.isExtendedDeviceCheck);

        if (dialog == null) {
            dialog = new NetworkDIOSearchDialogFragment();
            dialog.setArguments(bundle);

            if(parameter.isLargeLayout) {
                dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialogFragmentTheme);
            } else {
                dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
            }
            dialog.show(parameter.fm, parameter.tag);
        } else {
            // Detaching and reattaching in one transaction destroys and recreates the dialog's
            // view, so the new argument values are read again.
            if (!dialog.isDetached()) {
                localTransaction.detach(dialog);
            }
            localTransaction.attach(dialog);
        }
        // For a new dialog, show() commits its own transaction, so this one is empty.
        // executePendingTransactions runs the work at once, before the dialog is returned.
        localTransaction.commitAllowingStateLoss();
        parameter.fm.executePendingTransactions();

        return dialog;
    }

    @Override
    protected void setTitleString() {
        mSearchTitle.setText(getString(R.string.networkdio_search_title));
        mSearchTitle2.setText(getString(R.string.networkdio_search_title));
        mEventTypeTextList = getResources().getStringArray(R.array.NetworkDIOSearchEventList);
    }

    @Override
    protected void search() {
        String filter = "";

        // Each checked box adds its code with a trailing comma. With both boxes checked the string
        // is "101,102," and is trimmed below to "101,102". With none checked the empty string is
        // passed on.
        if (mIsEventCheck[0]) {
            filter += "101,";
        }

        if (mIsEventCheck[1]) {
            filter += "102,";
        }

        if (filter.endsWith(",")) {
            filter = filter.substring(0, filter.length() - 1);
        }
        // The base search receives the filter together with a fresh DB helper bound to the current
        // activity.
        super.search(filter, new NetworkDIOSearchDBHelper(getActivity()));
    }
}
