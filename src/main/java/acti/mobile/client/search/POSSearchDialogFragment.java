/*
 * Runs the point-of-sale search dialog in one of two modes. Invoice mode shows six text fields,
 * including a grand-total range that must be valid before searching. Action mode shows the
 * event-type check list instead. The chosen mode and the field text are kept in the fragment
 * arguments, so each rebuilt view restores them. search turns the checked events into a code
 * filter and groups the checked POS devices into SearchDeviceInfo entries. It stores everything in
 * the shared SearchResultPerferences held by DataManager, copies the selections into the activity
 * intent, notifies the search controller and dismisses the dialog.
 */
package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JDialog;
import acti.data.struct.DataManager;
import acti.data.struct.EventSearchParameter;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;
import acti.data.struct.SearchDeviceInfo;
import acti.data.struct.SearchResultPerferences;
import acti.data.struct.SearchType;
import acti.data.struct.Source;
import acti.tool.db.POSSearchDBHelper;
import acti.tool.view.ClearableEditText;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class POSSearchDialogFragment extends BaseSearchDialogFragment {

    /**
     * Holds the inflated invoice-field layout and is visible only in invoice mode.
     */
    private LinearLayout mInvoiceModeFrame;
    /**
     * Frame holding the event-type list, visible only in action mode.
     */
    private LinearLayout mActionModeFrame;
    private RelativeLayout mTypeFrame;
    private TextView mPOSSearchType;

    /**
     * Text inputs for the invoice search. They are restored from the arguments in initShowView,
     * written back in onSaveInstanceState and copied into the keyword map by getInvoiceKeyWord.
     */
    private ClearableEditText mGrandTotalLeft;
    private ClearableEditText mGrandTotalRight;
    private ClearableEditText mCashier;
    private ClearableEditText mInvoice;
    private ClearableEditText mContent;
    private ClearableEditText mStationId;

    public static POSSearchDialogFragment newInstance(EventSearchParameter parameter) {

        POSSearchDialogFragment dialog = (POSSearchDialogFragment) parameter.fm.findFragmentByTag(parameter.tag);
        FragmentTransaction localTransaction = parameter.fm.beginTransaction();
        // A fragment found by tag keeps its own bundle and is updated in place, because
        // setArguments is rejected once a fragment is active.
        Bundle bundle = (dialog == null) ? new Bundle() : dialog.getArguments();

        bundle.putStringArrayList("DeviceList", parameter.deviceList);
        bundle.putLong("SearchTime", parameter.searchTime);
        bundle.putInt("SearchType", parameter.searchType);
        bundle.putInt("CurrentPage", parameter.mCurrentPage);
        bundle.putBooleanArray("isDeviceCheck", parameter.isDeviceCheck);
        bundle.putBooleanArray("isEventCheck", parameter.isEventCheck);
        bundle.putString("GrandTotalLeft", parameter.grandTotalLeft);
        bundle.putString("GrandTotalRight", parameter.grandTotalRight);
        bundle.putString("Cashier", parameter.cashier);
        bundle.putString("Invoice", parameter.invoice);
        bundle.putString("Content", parameter.content);
        bundle.putString("StationId", parameter.stationId);

        if (dialog == null) {
            dialog = new POSSearchDialogFragment();
            dialog.setArguments(bundle);

            if (parameter.isLargeLayout) {
                dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialogFragmentTheme);
            } else {
                dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
            }
            dialog.show(parameter.fm, parameter.tag);
        } else {
            // Detaching and reattaching rebuilds the existing dialog's view, so initShowView runs
            // again and reads the updated arguments.
            if (!dialog.isDetached()) {
                localTransaction.detach(dialog);
            }
            localTransaction.attach(dialog);
        }
        // When a new dialog was shown, show() committed separately and this transaction is empty.
        // The pending work is executed before returning so the caller gets a dialog whose
        // transaction has run.
        localTransaction.commitAllowingStateLoss();
        parameter.fm.executePendingTransactions();

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Values go into the arguments rather than outState because initShowView reads only the
        // arguments. This lets both a restored fragment and a detach/attach refresh reopen in the
        // same mode with the same text.
        getArguments().putInt("SearchType", mSearchType);
        getArguments().putString("GrandTotalLeft", mGrandTotalLeft.getText().toString());
        getArguments().putString("GrandTotalRight", mGrandTotalRight.getText().toString());
        getArguments().putString("Cashier", mCashier.getText().toString());
        getArguments().putString("Invoice", mInvoice.getText().toString());
        getArguments().putString("Content", mContent.getText().toString());
        getArguments().putString("StationId", mStationId.getText().toString());
    }

    @Override
    protected boolean onlyHasOneDevice() {
        // When the device list has exactly one entry, Next skips the device page and searches
        // straight away.
        return mElementList.size() == 1;
    }

    @Override
    protected void setTitleString() {
        mSearchTitle.setText(getString(R.string.POS_Search));
        mSearchTitle2.setText(getString(R.string.POS_Search));
        deviceTxt.setText(getString(R.string.devices));
    }

    @Override
    protected void initShowView(ViewGroup show) {
        super.initShowView(show);
        mActionModeFrame = (LinearLayout) show.findViewById(R.id.event_type_frame);
        mInvoiceModeFrame = (LinearLayout) show.findViewById(R.id.custom_requirement_frame);
        mTypeFrame = (RelativeLayout) show.findViewById(R.id.type_frame);
        mPOSSearchType = (TextView) show.findViewById(R.id.search_type);


        // The invoice fields come from a separate layout placed into the invoice frame. Any
        // existing children are cleared first, so only this copy remains.
        ViewGroup InvoiceView = (ViewGroup) mInflater.inflate(R.layout.pos_search_event_type, null, false);
        mGrandTotalLeft = (ClearableEditText) InvoiceView.findViewById(R.id.grand_total_left);
        mGrandTotalRight = (ClearableEditText) InvoiceView.findViewById(R.id.grand_total_right);
        mCashier = (ClearableEditText) InvoiceView.findViewById(R.id.cashier);
        mInvoice = (ClearableEditText) InvoiceView.findViewById(R.id.invoice);
        mContent = (ClearableEditText) InvoiceView.findViewById(R.id.content);
        mStationId = (ClearableEditText) InvoiceView.findViewById(R.id.station_id);

        mInvoiceModeFrame.removeAllViews();
        mInvoiceModeFrame.addView(InvoiceView);

        mTypeFrame.setVisibility(View.VISIBLE);
        mTypeFrame.setOnClickListener(this);

        // The text is restored before the listeners are set and before the mode is applied.
        mGrandTotalLeft.setText(getArguments().getString("GrandTotalLeft"));
        mGrandTotalRight.setText(getArguments().getString("GrandTotalRight"));
        mCashier.setText(getArguments().getString("Cashier"));
        mInvoice.setText(getArguments().getString("Invoice"));
        mContent.setText(getArguments().getString("Content"));
        mStationId.setText(getArguments().getString("StationId"));

        mGrandTotalLeft.setListener(this);
        mGrandTotalRight.setListener(this);
        mCashier.setListener(this);
        mInvoice.setListener(this);
        mContent.setListener(this);
        mStationId.setListener(this);

        // Applied after the fields are filled so that frame visibility and button states match the
        // restored mSearchType.
        initPOSSearchType();
        // Keeps the soft keyboard hidden when the dialog opens, even though several edit fields
        // are present.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    @Override
    protected void initData(ArrayList<String> elementList) {
        super.initData(elementList);
        mEventTypeTextList = getResources().getStringArray(R.array.POSSearchEventList);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.type_frame) {
            JDialog.showListDialog(getActivity(), getString(R.string.choose_type), getTypeMenu(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Negative values are the dialog's button constants, not list rows, so only
                    // rows 0 (invoice) and 1 (action) change the mode. The dialog is dismissed
                    // either way.
                    if (which >= 0) {
                        if (which == 0) {
                            mSearchType = SearchType.POSSearch_Invoice;
                        } else if (which == 1) {
                            mSearchType = SearchType.POSSearch_Action;
                        }
                        initPOSSearchType();
                    }
                    dialog.dismiss();
                }
            });
        } else if (id == R.id.next) {
            // In invoice mode an invalid grand-total range shows an error and stops both Next and
            // Search. Action mode skips this check.
            if (mSearchType == SearchType.POSSearch_Invoice && !checkGrandTotalData()) {
                ((JActivity) getActivity()).showErrorMessage(getString(R.string.error), getString(R.string.grandTotal_Error), null);
            } else {
                if (onlyHasOneDevice()) {
                    search();
                } else {
                    showNextPage(true);
                }
            }
        } else if (id == R.id.search) {
            if (mSearchType == SearchType.POSSearch_Invoice && !checkGrandTotalData()) {
                ((JActivity) getActivity()).showErrorMessage(getString(R.string.error), getString(R.string.grandTotal_Error), null);
            } else {
                search();
            }
        } else {
            // Ids not handled here, such as the device and event rows, are passed on to the base
            // class.
            super.onClick(v);
        }
    }

    private String[] getTypeMenu() {
        // The order must match the row mapping in onClick: index 0 is invoice and index 1 is
        // action.
        return new String[]{getString(R.string.invoice), getString(R.string.action)};
    }

    private void initPOSSearchType() {
        // In invoice mode Next is always enabled and Search needs at least one checked device. In
        // action mode Next also needs at least one checked event. Any other mSearchType leaves the
        // views unchanged.
        if (mSearchType == SearchType.POSSearch_Invoice) {
            mInvoiceModeFrame.setVisibility(View.VISIBLE);
            mActionModeFrame.setVisibility(View.GONE);
            mPOSSearchType.setText(getString(R.string.invoice));
            if (mDeviceCheckCounter > 0) {
                mSearch.setEnabled(true);
            } else {
                mSearch.setEnabled(false);
            }
            mNext.setEnabled(true);
        } else if (mSearchType == SearchType.POSSearch_Action) {
            mInvoiceModeFrame.setVisibility(View.GONE);
            mActionModeFrame.setVisibility(View.VISIBLE);
            mPOSSearchType.setText(getString(R.string.action));
            if (mEventCheckCounter > 0) {
                mNext.setEnabled(true);
            } else {
                mNext.setEnabled(false);
            }
            if (mDeviceCheckCounter > 0) {
                mSearch.setEnabled(true);
            } else {
                mSearch.setEnabled(false);
            }
        }
    }

    /**
     * Fails when both bounds hold something besides '-' and either is not a number or left is greater than right. "10"
     * and "5" fail, while "-" and "5" pass because a lone minus counts as empty.
     */
    private boolean checkGrandTotalData() {

        // The '-' stripping is only for this emptiness test, and parsing uses the full text. So
        // "--5" passes the test, fails Double.valueOf and returns false.
        if (mGrandTotalLeft.getText().toString().replace("-", "").length() > 0 && mGrandTotalRight.getText().toString().replace("-", "").length() > 0) {
            Double LeftTotal;
            Double RightTotal;
            try {
                LeftTotal = Double.valueOf(mGrandTotalLeft.getText().toString());
                RightTotal = Double.valueOf(mGrandTotalRight.getText().toString());
            } catch (NumberFormatException e) {
                return false;
            }
            // Equal bounds pass; "5" and "5" is a valid range.
            if (LeftTotal > RightTotal) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void setAdapter() {

        // Only the device and event lists are used here, so the extended-device frame stays
        // hidden.
        mExtendedDeviceFrame.setVisibility(View.GONE);

        mDeviceListAdapter = new DeviceListAdapter();
        mDeviceListView.setAdapter(mDeviceListAdapter);

        mEventListAdapter = new EventListAdapter();
        mEventTypeListView.setAdapter(mEventListAdapter);

    }


    @Override
    protected void showNextPage(boolean showNext) {
        super.showNextPage(showNext);
    }

    @Override
    protected void search() {
        String filter = "";
        // Each of the 19 event boxes (indices 0 to 18) appends fixed codes, and boxes 5 and 6 add
        // two codes each. mIsEventCheck therefore needs at least 19 entries. Checking only boxes 0
        // and 5 gives "1100,1104,1106" after the trailing comma is trimmed.
        if (mIsEventCheck[0]) {
            filter += "1100,";
        }

        if (mIsEventCheck[1]) {
            filter += "1101,";
        }

        if (mIsEventCheck[2]) {
            filter += "1102,";
        }

        if (mIsEventCheck[3]) {
            filter += "1103,";
        }

        if (mIsEventCheck[4]) {
            filter += "1105,";
        }

        if (mIsEventCheck[5]) {
            filter += "1104,1106,";
        }

        if (mIsEventCheck[6]) {
            filter += "1301,1302,";
        }

        if (mIsEventCheck[7]) {
            filter += "1312,";
        }

        if (mIsEventCheck[8]) {
            filter += "1113,";
        }

        if (mIsEventCheck[9]) {
            filter += "1111,";
        }

        if (mIsEventCheck[10]) {
            filter += "1114,";
        }

        if (mIsEventCheck[11]) {
            filter += "1115,";
        }

        if (mIsEventCheck[12]) {
            filter += "1112,";
        }

        if (mIsEventCheck[13]) {
            filter += "1251,";
        }

        if (mIsEventCheck[14]) {
            filter += "1108,";
        }

        if (mIsEventCheck[15]) {
            filter += "1109,";
        }

        if (mIsEventCheck[16]) {
            filter += "1202,";
        }

        if (mIsEventCheck[17]) {
            filter += "1351,";
        }

        if (mIsEventCheck[18]) {
            filter += "1352,";
        }

        if (filter.endsWith(",")) {
            filter = filter.substring(0, filter.length() - 1);
        }

        SearchResultPerferences perferences = DataManager.getInstance().getSearchResultPerferences();
        // The shared preferences object is reset and reused when one exists. Its device map and DB
        // helper are replaced for each search.
        if (perferences == null) {
            perferences = new SearchResultPerferences();
        } else {
            perferences.reset();
        }
        perferences.deviceIdMap = new HashMap<>();
        perferences.DBHelper = new POSSearchDBHelper(getActivity());
        ArrayList<SearchDeviceInfo> deviceInfoList = new ArrayList<>();
        SearchDeviceInfo deviceInfo = null;

        for (int i = 0; i < mIsDeviceCheck.length; i++) {
            // On CMS each index starts a fresh SearchDeviceInfo. Otherwise one is created only at
            // index 0, and it collects every checked id.
            if (i == 0 || (mServerType == ProductInfo.ServerType.CMS)) {
                deviceInfo = new SearchDeviceInfo();
                deviceInfo.NVR_deviceId = "";
                deviceInfo.CMS_deviceId = "";
            }

            if (mIsDeviceCheck[i]) {
                POS pos = (POS) mElementList.get(i);
                if (mServerType == ProductInfo.ServerType.CMS) {
                    //if cms use id(cms id) and nvr port , else use id(nvr port)
                    boolean exist = false;
                    int index = 0;
                    // Scans the entries from last to first for one with the same source, so each
                    // source gets only one SearchDeviceInfo.
                    for (int j = deviceInfoList.size(); j > 0; j--) {
                        SearchDeviceInfo info = deviceInfoList.get(j - 1);
                        if (info.sourceId.equals(pos.getSourceId())) {
                            exist = true;
                            index = j - 1;
                            break;
                        }
                    }
                    if (exist) {
                        SearchDeviceInfo searchDeviceInfo = deviceInfoList.get(index);
                        // Example: POS id 5 (source 1, device 2) creates CMS "5" and NVR "2". POS
                        // id 7 (source 1, device 3) then extends that entry to "5,7" and "2,3".
                        searchDeviceInfo.CMS_deviceId += "," + mElementList.get(i).getId();
                        searchDeviceInfo = deviceInfoList.get(index);
                        searchDeviceInfo.NVR_deviceId += "," + pos.getDeviceId();
                    } else {
                        // A new entry takes the first id plus a comma, which is trimmed at once,
                        // so later appends start with a leading comma instead.
                        deviceInfo.CMS_deviceId += mElementList.get(i).getId() + ",";
                        deviceInfo.NVR_deviceId += pos.getDeviceId() + ",";
                        deviceInfo.sourceId = pos.getSourceId();
                        if (deviceInfo.NVR_deviceId.endsWith(",")) {
                            deviceInfo.NVR_deviceId = deviceInfo.NVR_deviceId.substring(0, deviceInfo.NVR_deviceId.length() - 1);
                        }
                        if (deviceInfo.CMS_deviceId.endsWith(",")) {
                            deviceInfo.CMS_deviceId = deviceInfo.CMS_deviceId.substring(0, deviceInfo.CMS_deviceId.length() - 1);
                        }
                        deviceInfoList.add(deviceInfo);
                    }
                    // Maps "sourceId,deviceId" back to the POS element id.
                    perferences.deviceIdMap.put(pos.getSourceId() + "," + pos.getDeviceId(), pos.getId());
                } else {
                    // Non-CMS ids gather with trailing commas. Checked ids "3" and "9" give "3,9,"
                    // here, trimmed to "3,9" at the last index.
                    deviceInfo.NVR_deviceId += mElementList.get(i).getId() + ",";
                }
            }

            // The single non-CMS entry is added once, at the last index, even when no device is
            // checked; its id string is then empty.
            if ((i == mIsDeviceCheck.length - 1) && mServerType != ProductInfo.ServerType.CMS) {
                if (deviceInfo.NVR_deviceId.endsWith(",")) {
                    deviceInfo.NVR_deviceId = deviceInfo.NVR_deviceId.substring(0, deviceInfo.NVR_deviceId.length() - 1);
                }
                deviceInfoList.add(deviceInfo);
            }

        }

        perferences.searchTime = mSearchTime;
        // The stored window runs from 1000 before mSearchTime up to mSearchTime.
        perferences.startTime = mSearchTime - 1000L;
        perferences.endTime = mSearchTime;
        perferences.deviceInfoList = deviceInfoList;
        // The check arrays are stored by reference, so the preferences share them with this
        // dialog.
        perferences.isEventCheck = mIsEventCheck;
        perferences.isDeviceCheck = mIsDeviceCheck;
        perferences.filter = filter;
        perferences.searchKeyword = getInvoiceKeyWord();
        perferences.searchType = mSearchType;
        perferences.displayStyle = SearchResultPerferences.DisplayStyle.List;
        DataManager.getInstance().setSearchResultPerferences(perferences);

        // The selections and keywords are also put on the hosting activity's intent as extras.
        Intent intent = getActivity().getIntent();
        intent.putExtra("isDeviceCheck", mIsDeviceCheck);
        intent.putExtra("isEventCheck", mIsEventCheck);
        intent.putExtra("searchKeyWord", perferences.searchKeyword);
        intent.putExtra("searchTime", mSearchTime);

        // The controller is optional. The dialog is dismissed whether or not a callback ran.
        if (mSearchController != null) {
            mSearchController.onSearchCallback();
        }

        // EventSearch dismiss
        dismissAllowingStateLoss();

    }

    private HashMap<String, String> getInvoiceKeyWord() {
        // Keys are lower camel case and differ from the argument keys used by onSaveInstanceState.
        // Empty fields are stored as empty strings.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("grandTotalLeft", mGrandTotalLeft.getText().toString());
        map.put("grandTotalRight", mGrandTotalRight.getText().toString());
        map.put("cashier", mCashier.getText().toString());
        map.put("invoice", mInvoice.getText().toString());
        map.put("content", mContent.getText().toString());
        map.put("stationId", mStationId.getText().toString());
        return map;
    }

    /**
     * Lists every POS element with a check box mirroring mIsDeviceCheck. getItem returns null, so
     * rows read their data from mElementList directly.
     */
    private class DeviceListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mElementList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewTag viewTag;

            // New rows cache their text and check box views in a ViewTag, and recycled rows reuse
            // it.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.device_list_item, null);
                viewTag = new ViewTag();
                viewTag.text = (TextView) convertView.findViewById(R.id.text);
                viewTag.check = (CheckBox) convertView.findViewById(R.id.ckecker);
                convertView.setTag(viewTag);
            } else {
                viewTag = (ViewTag) convertView.getTag();
            }

            POS pos = (POS) mElementList.get(position);

            if (pos != null) {
                // The label format depends on the product type from DataManager, not on
                // mServerType. CMS rows show the source id and name, then the POS device id and
                // name.
                if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
                    Source source = DataManager.getInstance().getSource(pos.getSourceId());
                    viewTag.text.setText(source.getId() + " " + source.getName() + " " + pos.getDeviceId() + " " + pos.getName());
                } else {
                    viewTag.text.setText(pos.getId() + " " + pos.getName());
                }

                // The check box cannot be clicked itself. A click on the row goes to the shared
                // listener, which finds the row through the position stored in the check box's
                // tag.
                viewTag.check.setClickable(false);
                viewTag.check.setChecked(mIsDeviceCheck[position]);
                viewTag.check.setTag(position);
                convertView.setOnClickListener(mCheckBoxChangedListener);
            }

            return convertView;
        }
    }
}
