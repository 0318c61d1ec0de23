package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.SitesListData;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.notification.ActivityDispatcher;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.view.MapFilterDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.data.MapIcon;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import permissions.dispatcher.RuntimePermissions;

/**
 * PermissionsDispatcher reads this annotation to generate the permission-request helper for the
 * activity.
 */
@RuntimePermissions
public class G_Map extends JActivity implements View.OnClickListener,
        OnActionFinishedListener, GoogleMap.OnMarkerClickListener,
        OnActionItemClickListener, AdapterView.OnItemClickListener,
        View.OnTouchListener, View.OnKeyListener, TextWatcher,
        GlobalMenuListListener,
        GoogleMap.OnMyLocationChangeListener,
        NotificationSendedListener,
        OnMapReadyCallback,DialogFragmentReturnListener {


    private final int AllNetworkEventChange;
    private final int ServerMarkerChange;
    private final int getNextSiteLocation;
    private ArrayList<MarkerData> searchList;
    private EditText searchAutoComplete;
    private ListView searchDropDownList;
    private GoogleMap mapV2;
    private View search_view;
    private Marker searchMarker;
    private Drawable clear;
    private int mapPage;
    private boolean canAction;
    private ProgressDialog progressDialog;
    private RelativeLayout dropDownLaout;
    private FilterListener2 filterListener2;
    private MapFilterDialog mapFilterDialog;
    private HashMap<String, String> deviceMap;
    private SharedPreferences sharedPreferences;
    private boolean[] initFilter;
    private boolean isToLiveView;
    private ConcurrentHashMap<String, ArrayList<String>> devcieEvent;
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> networkEvent;
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> parkEvent;
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> parkTimeOutEvent;
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> accessEvent;
    private HashMap<String, Marker> pressMarker;
    private InputMethodManager keyboardManager;
    private String AutoCompleteText;
    private Object GPSLock;
    private Double lng;
    private int filterResultSize;
    private List<HashMap<String, Object>> data;

    /**
     * One searchable map entry: its position, display name, type id, marker key and index.
     */
    public class MarkerData {
        public LatLng node;
        public String name;
        public String type;
        public String markKey;
        public int index;
    }


    private class ViewHolder {
        TextView markName;
        ImageView markerIcon;
    }

    /**
     * Backs the search drop-down, which lists markers by name with a type icon and filters them by
     * the typed text.
     */
    public class MyAdapter extends BaseAdapter implements Filterable {
        private Context context;
        private ArrayList<MarkerData> data;
        private ArrayList<MarkerData> filterData;

        public MyAdapter(Context context, ArrayList<MarkerData> data) {
            this.data = data;
            this.context = context;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns a new MarkerData holding only node, name and type. markKey stays null and index
         * stays 0 in the returned copy.
         */
        public Object getItem(int position) {
            MarkerData markerData = new MarkerData();
            markerData.node = data.get(position).node;
            markerData.name = data.get(position).name;
            markerData.type = data.get(position).type;
            return markerData;
        }

        /**
         * Row views are recycled through the ViewHolder stored in the view tag, so findViewById
         * runs only when a row is first inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {

                convertView = View.inflate(context,
                        R.layout.serversite_view_list_item, null);
                viewHolder = new ViewHolder();

                viewHolder.markName = (TextView) convertView
                        .findViewById(R.id.ServerNameCellTitleStr);
                viewHolder.markerIcon = (ImageView) convertView
                        .findViewById(R.id.SiteTypeImg);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.markName.setText(data.get(position).name + "　");

            int type = MapIcon.getInstance().googleMapSearchListIcon(
                    data.get(position).type);

            viewHolder.markerIcon.setImageResource(type);
            JUtil.setTextEllipsizeToEnd(viewHolder.markName);

            // On touch-down the soft keyboard is closed if it is active. Returning false lets the
            // list still receive the item click.
            convertView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (keyboardManager != null) {
                                if (keyboardManager.isActive()) {
                                    sendMessageCloseKeyboard();
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
            return convertView;
        }

        /**
         * A new Filter is created on each call, but all of them share the adapter's snapshot list.
         */
        @Override
        public Filter getFilter() {
            Filter f = new MyFilter();
            return f;
        }

        private class MyFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();
                // The first filtering run snapshots the list as it stands. Later runs always
                // search this snapshot, not the narrowed list from publishResults. So typing "ab"
                // after "a" still searches every original entry.
                if (filterData == null) {
                    filterData = new ArrayList<>(data);
                }
                // An empty or null query yields a fresh copy of every snapshot entry.
                if (prefix == null || prefix.length() == 0) {
                    ArrayList<MarkerData> allDevice = new ArrayList<>();
                    for (int i = 0; i < filterData.size(); i++) {
                        allDevice.add(filterData.get(i));
                    }
                    results.values = allDevice;
                    results.count = allDevice.size();
                } else {
                    ArrayList<MarkerData> newData = new ArrayList<>();
                    String prefixString = prefix.toString().toLowerCase();
                    for (int i = 0; i < filterData.size(); i++) {
                        MarkerData device = filterData.get(i);
                        if (device != null) {
                            String value = device.name;
                            if (value.split(" ").length > 0) {
                            }
                            // This is a case-insensitive match anywhere in the name, not only at
                            // its start. For example, "ver" matches "Server 1".
                            if (value.toLowerCase().indexOf(prefixString) != -1) {
                                newData.add(filterData.get(i));
                            }
                        }
                    }
                    results.values = newData;
                    results.count = newData.size();
                }
                return results;
            }

            /**
             * Runs on the UI thread after performFiltering. It replaces the adapter's list with
             * the results, so getCount follows the latest query.
             */
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // The drop-down is made visible only while the search view itself is visible. An
                // empty result always hides it and clears its background.
                if (results.count > 0) {
                    if (search_view.getVisibility() == View.VISIBLE) {
                        if (searchDropDownList.getVisibility() == View.INVISIBLE) {
                            searchDropDownList.setVisibility(View.VISIBLE);
                        }
                        if (dropDownLaout.getVisibility() == View.INVISIBLE) {
                            dropDownLaout.setVisibility(View.VISIBLE);
                        }
                    }
                    dropDownLaout.setBackgroundColor(Color.parseColor("#FFbbbbbb"));
                    filterResultSize = results.count;
                    data = (ArrayList<MarkerData>) results.values;
                    notifyDataSetChanged();
                } else {
                    filterResultSize = 0;
                    dropDownLaout.setBackgroundColor(Color
                            .parseColor("#00000000"));
                    dropDownLaout.setVisibility(View.INVISIBLE);
                    data = (ArrayList<MarkerData>) results.values;
                    notifyDataSetInvalidated();
                }
            }
        }
    }

    public class MyHandler extends Handler {

        public SitesListData data;
        public String title;
        public String type;
        public HashMap<String, SitesListData> sitesData;
        public LatLng position;
        public Bundle bundle;
        public String sourceId;
        public String removeKey;

        /**
         * These setters store values on the shared handler, not in the message. Cases 10, 12, 14
         * and 15 read whatever the fields hold when the message is handled, so a later setter call
         * made before then replaces the earlier value.
         */
        public void setSourceId(String sourceId) {
            this.sourceId = sourceId;
        }

        public void setLatLng(LatLng latLng) {
            this.position = latLng;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setSitesData(HashMap<String, SitesListData> data) {
            this.sitesData = data;
        }

        public void setData(SitesListData data) {
            this.data = data;
        }

        /**
         * Dispatches on msg.what. Whatever branch runs, including unknown codes and the empty case
         * 1, the map UI settings are re-enabled and canAction is set at the end.
         */
        @Override
        public void handleMessage(final android.os.Message msg) {
            switch (msg.what) {
                case 0: {
                    showErrorMessage(
                            getString(R.string.loginFailErrorTitle),
                            getString(R.string.InvalidServerType),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    cancelLoading();
                                }
                            });
                    break;
                }
                case 1: {
                    break;
                }
                case 2: {
                    if (searchAutoComplete.getText().length() > 0) {
                        searchAutoComplete.setText("");
                        searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.search_2x, 0, 0, 0);
                    }
                    if (searchMarker != null) {
                        searchMarker.remove();
                        searchMarker = null;
                    }
                    // This flag is set before DetailView starts, which is opened with request code
                    // 1 and the SourceId extra passed on from this activity's own intent.
                    isToLiveView = true;
                    Intent intent = new Intent(G_Map.this,
                            DetailView.class);
                    intent.putExtra("SourceId", getIntent().getStringExtra("SourceId"));
                    startActivityForResult(intent, 1);
                    cancelLoading();
                    break;
                }
                case 3: {
                    updateData(DataManager.getInstance().getSitesListData(), DataManager
                            .getInstance().getProductInfo().getProduct());
                    searchAutoComplete.setText("");
                    searchAutoComplete
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.search_2x, 0, 0, 0);

                    // The stored search text is removed only when a non-empty value is present,
                    // which avoids a needless write.
                    if (!sharedPreferences.getString("searchAutoComplete", "")
                            .equals("")) {
                        sharedPreferences.edit()
                                .remove("searchAutoComplete")
                                .commit();
                    }

                    // The map is cleared before checkMapPage redraws page 2, so markers from the
                    // earlier data are not left behind.
                    mapPage = 2;
                    mapV2.clear();
                    checkMapPage(mapPage);

                    // 404.0 lies outside any valid latitude or longitude. The camera therefore
                    // moves only when both values are real coordinates.
                    if (DataManager.getInstance().getSitesListData().latitude != 404.0 && DataManager.getInstance().getSitesListData().longitude != 404.0) {
                        mapV2.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
                                DataManager.getInstance().getSitesListData().latitude, DataManager.getInstance().getSitesListData().longitude)));
                    }
                    cancelLoading();

                    Intent intent = new Intent(G_Map.this,
                            GetModificationDataService.class);
                    startService(intent);

                    break;
                }

                case 4: {
                    dropDownLaout.setVisibility(View.VISIBLE);
                    searchDropDownList.setVisibility(View.VISIBLE);

                    break;
                }
                case 5: {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    checkMapPage(mapPage);
                    canAction = true;
                    break;
                }
                case 6: {
                    if (keyboardManager != null) {
                        keyboardManager.hideSoftInputFromWindow(findViewById(
                                android.R.id.content).getWindowToken(), 0);
                    }
                    break;
                }
                // The ActivityDispatcher service is stopped before the error is shown. If the
                // bundle has no "ErrorCode", the message ends in "(null)".
                case 400: {
                    Intent serviceIntent = new Intent(G_Map.this,
                            ActivityDispatcher.class);
                    stopService(serviceIntent);
                    showErrorMessage(
                            getString(R.string.loginFailErrorTitle),
                            getString(R.string.loginNetworkfailMsgStr)
                                    + " ("
                                    + String.valueOf(msg.getData().getString(
                                    "ErrorCode") + ")"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    cancelLoading();

                                }
                            });
                    break;
                }
                case 401: {
                    showErrorMessage(
                            getString(R.string.loginFailErrorTitle),
                            getString(R.string.loginfailContentMsgStr),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    cancelLoading();
                                }
                            });
                    break;

                }
                // initFilter[1] gates network events. When the filter is off, only the pressMarker
                // lookup is emptied.
                case 8: {
                    if (initFilter[1]) {
                        pressEvent(networkEvent, null);
                    } else {
                        pressMarker.clear();
                    }
                    break;
                }
                // initFilter[2] gates park events here and park timeout events in case 28. The
                // array must have at least 6 entries because case 18 reads index 5.
                case 9: {
                    if (initFilter[2]) {
                        pressEvent(parkEvent, null);
                    } else {
                        pressMarker.clear();
                    }
                    break;
                }
                case 10: {
                    // Position changes are serialized on GPSLock with the other site and location
                    // updates. The source id and position come from the handler's fields, not from
                    // the message.
                    synchronized (GPSLock) {
                        bundle = msg.getData();
                        changeSourcePosition(sourceId, position, bundle.getString("PositionState"));
                    }
                    break;
                }
                // Shows the clear icon on the right of the search box together with the stored
                // AutoCompleteText.
                case 11: {
                    searchAutoComplete
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.search_2x, 0,
                                    R.drawable.clear2x, 0);
                    searchAutoComplete.setText(AutoCompleteText);
                    break;
                }
                case 12: {
                    addSearchMarkerIconOnMap(title, position, type, false);
                    break;
                }
                case 13: {
                    if (searchAutoComplete.getText().length() > 0) {
                        searchAutoComplete.setText("");
                    }
                    // Index 2 of the compound drawables is the right-hand one, the clear icon. It
                    // is reset only when that icon is present.
                    if(searchAutoComplete.getCompoundDrawables()[2]!=null){
                        searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.search_2x, 0, 0, 0);
                    }
                    if (searchDropDownList.getVisibility() == View.VISIBLE) {
                        searchDropDownList.setVisibility(View.GONE);
                        dropDownLaout.setVisibility(View.GONE);
                    }
                    if (searchMarker != null) {
                        searchMarker.remove();
                        searchMarker = null;
                    }
                    if (!sharedPreferences.getString("searchAutoComplete", "")
                            .equals("")) {
                        sharedPreferences.edit()
                                .remove("searchAutoComplete")
                                .commit();
                    }
                    // The four search-marker keys are removed together, but only when a title is
                    // stored. Each removal commits synchronously.
                    if (!sharedPreferences.getString("searchMarkerTitle", "")
                            .equals("")) {
                        sharedPreferences.edit()
                                .remove("searchMarkerTitle")
                                .commit();
                        sharedPreferences.edit()
                                .remove("searchMarkerLat")
                                .commit();
                        sharedPreferences.edit()
                                .remove("searchMarkerLng")
                                .commit();
                        sharedPreferences.edit()
                                .remove("searchMarkerType")
                                .commit();
                    }
                    break;
                }
                case 14: {
                    // Rebuilding the sites and re-marking them on the map happen under the same
                    // lock as position updates, so a location change cannot interleave between the
                    // two steps.
                    synchronized (GPSLock) {
                        getSiteToMap(sitesData);
                        reMarkSiteOnMap();
                    }
                    break;
                }
                // Adds the single site held in the handler's data field to the search list, the
                // name-to-id map and the map, then refreshes the search list.
                case 15: {
                    MarkerData markerData = new MarkerData();
                    markerData.node = new LatLng(data.latitude, data.longitude);
                    markerData.name = data.name;
                    markerData.type = data.type_id;
                    searchList.add(markerData);
                    setSameGPSDialogData(markerData);
                    // The map is keyed by site name, so a second site with the same name replaces
                    // the earlier SITE_ID.
                    deviceMap.put(data.name, data.SITE_ID);
                    addMarkOnMap(new LatLng(data.latitude, data.longitude), data.SITE_ID, data.type_id, data.name);
                    reflashSearchList();
                    break;
                }
                case 16: {
                    cancelLoading();
                    break;
                }
                case 17: {
                    getNextSiteLocation();
                    break;
                }
                case 18: {
                    if (initFilter[5]) {
                        pressEvent(null, accessEvent);
                    } else {
                        pressMarker.clear();
                    }
                    break;
                }
                case 20: {
                    if (initFilter[0]) {
                        drawDeviceEvent(devcieEvent, msg.getData().getString("src"), msg.getData().getBoolean("isNotify"));
                    }
                    break;
                }
                case 21: {
                    removeDeviceEvent(msg.getData().getString("DeviceRemoveKey"), msg.getData().getString("lossType"));
                    break;
                }
                case 22: {
                    changeIcon(msg.getData().getString("lossType"), msg.getData().getString("src"));
                    break;
                }
                case 19: {
                    bundle = msg.getData();
                    // The marker is removed from the map and from pressMarker under the
                    // "removieKey" bundle key. A missing key or a missing map is ignored.
                    if (pressMarker != null && pressMarker.containsKey(bundle.getString("removieKey"))) {
                        pressMarker.get(bundle.getString("removieKey")).remove();
                        pressMarker.remove(bundle.getString("removieKey"));
                    }
                    break;
                }
                case 23: {
                    bundle = msg.getData();
                    // "type" defaults to null and "removieEvent" defaults to false when the sender
                    // omits them.
                    drawSourceEvent(bundle.getString("src"), bundle.getString("type", null), bundle.getBoolean("isNotifyOn"), bundle.getBoolean("removieEvent", false));
                    break;
                }
                case 24: {
                    bundle = msg.getData();
                    AllNetworkEventChange(bundle.getString("src") , bundle.getString("type"));
                    break;
                }
                case 25: {
                    bundle = msg.getData();
                    ServerMarkerChange(bundle.getString("type"));
                    break;
                }
                case 26: {
                    bundle = msg.getData();
                    NotifiyMsgData(bundle.getString("src"), bundle.getString("type"),
                            bundle.getLong("timeOutMsg"), bundle.getString("lat"),
                            bundle.getString("lon"));
                    break;
                }
                case 27: {
                    bundle = msg.getData();
                    POSChangeIcon(bundle.getString("src"), bundle.getString("code"));
                    break;
                }
                case 28: {
                    if (initFilter[2]) {
                        pressEvent(null, parkTimeOutEvent);
                    } else {
                        // With park filtering off, the stored park timeout events themselves are
                        // dropped, not just the markers.
                        parkTimeOutEvent.clear();
                    }
                    break;
                }
                case 29: {
                    cancelLoading();
                    String error = getResources().getString(R.string.unable_to_retrieve_tv_wall_list);
                    handleError(error, null);
                    break;
                }
                case 30: {
                    // This local variable shadows the field of the same name. The dialog receives
                    // the current map page as a string and the live initFilter array.
                    FilterListener2 filterListener2 = (FilterListener2) G_Map.this.filterListener2;
                    mapFilterDialog = new MapFilterDialog(G_Map.this, filterListener2,
                            String.valueOf(mapPage));
                    mapFilterDialog.setData(initFilter);
                    mapFilterDialog.show();
                    break;
                }
                case 31: {
                    DialogFragmentManager.getInstance().showDialogFragment(getFragmentManager(), DialogFragmentManager.FragmentType.TvWallList,
                            msg.getData());
                    break;
                }
                default: {
                    break;
                }
            }

            // Runs after every message, so any branch leaves the map interactive and allows the
            // next action.
            setMapUiSetting(true);
            canAction = true;
        }
    }

}
