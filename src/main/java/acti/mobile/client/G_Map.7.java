package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.SitesListData;
import acti.mobile.client.detail.view.DetailView;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.xml.action.MessageAction;
import acti.xml.action.TVWallSettingAction;
import acti.xml.action.XmlHandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.zendeza.data.UrlManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.HashMap;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class G_Map extends JActivity implements View.OnClickListener,
        OnActionFinishedListener,
        GoogleMap.OnMarkerClickListener,
        OnActionItemClickListener,
        AdapterView.OnItemClickListener,
        View.OnTouchListener,
        View.OnKeyListener,
        TextWatcher,
        GlobalMenuListListener,
        GoogleMap.OnMyLocationChangeListener,
        NotificationSendedListener,
        OnMapReadyCallback,
        DialogFragmentReturnListener {

    private ArrayList<Element> D_ElementList;
    private EditText searchAutoComplete;
    private HashMap<String, String> deviceMap;
    private Marker searchMarker;
    private XmlHandler xmlHandler;
    private XmlHandler messageHandler;
    /**
     * Set to true only just before DetailView is launched for live view or playback. Sending to
     * the TV wall leaves it unchanged.
     */
    private boolean isToLiveView;

    private class ViewHolder {
        TextView markName;
        ImageView markerIcon;
    }

    public class MarkerData {
        /**
         * Position of the device, passed on as the node index string when picked from the
         * same-point dialog.
         */
        public int index;
        public String markKey;
        public String name;
        public LatLng node;
        public String type;
    }

    /**
     * The index is used both as DetailView's "Current Page" and as a position in D_ElementList, so
     * it must be valid for that list.
     */
    private void ShowDialog(SingleDialog dialog,
                            final ArrayList<String> list,
                            ArrayList<Boolean> listExtra,
                            final int index) {

        dialog.showListDialog(R.string.ListAlertDialogTitle,
                list.toArray(new String[0]),
                listExtra,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        // Ignores any click position that is not a row of the list.
                        if (which >= 0 && which < list.size()) {
                            String name = list.get(which);
                            Intent intent = null;
                            if (name.equals(getResources().getString(R.string.ListAlertDialogLiveItemStr))) {

                                intent = new Intent();
                                intent.setClass(G_Map.this.getApplicationContext(), DetailView.class);
                                intent.putExtra("Current Page", index);
                                intent.putExtra("Mode Index",
                                        DetailView.Mode.Live.ordinal());
                            } else if (name.equals(getResources().getString(R.string.playback))) {

                                intent = new Intent();
                                intent.setClass(G_Map.this.getApplicationContext(), DetailView.class);
                                intent.putExtra("Current Page", index);
                                intent.putExtra("Mode Index",
                                        DetailView.Mode.Playback.ordinal());
                                // Tells playback which map page to return to. It is -1 when this
                                // activity was started without "Current Page".
                                intent.putExtra("Map Index", G_Map.this.getIntent().getIntExtra("Current Page", -1));
                            } else if (name.equals(getResources().getString(R.string.send_to_tv_wall))) {
                                // The TV wall path creates no intent, so the launch and search
                                // reset below are skipped for it.
                                Element element = D_ElementList.get(index);
                                DataManager.getInstance().setTVWallData(element, element.getDefaultDisplayMode());
                                // Stored on this activity's own intent so the device id is still
                                // available when the TV wall settings reply arrives.
                                getIntent().putExtra("TVWallDeviceId", element.getId());
                                getTvWallSettingXml();
                            }
                            if(intent != null) {
                                isToLiveView = true;
                                // Only one of these is forwarded, and ViewId wins when both are
                                // present.
                                if (getIntent().getStringExtra("ViewId") != null) {
                                    intent.putExtra("ViewId",getIntent().getStringExtra("ViewId"));
                                } else if (getIntent().getStringExtra("SourceId") != null){
                                    intent.putExtra("SourceId",getIntent().getStringExtra("SourceId"));
                                }

                                startActivityForResult(intent, 0);
                                // Clears a previous search after leaving for DetailView and puts
                                // back the plain search icon.
                                if (searchAutoComplete.getText().length() > 0) {

                                    searchAutoComplete.setText("");
                                    searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(
                                            R.drawable.search_2x,
                                            0,
                                            0,
                                            0);
                                }

                                if (searchMarker != null) {

                                    searchMarker.remove();
                                    // Cleared so a removed marker is never removed or reused
                                    // again.
                                    searchMarker = null;
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Shows the loading indicator before the request. This activity is passed as the listener that
     * receives the TV wall settings result.
     */
    public void getTvWallSettingXml(){

        showLoading();
        TVWallSettingAction action = new TVWallSettingAction();
        SitesListData sitesListData = DataManager.getInstance().getSitesListData();
        action.setParameter(UrlManager.getInstance().getTVWallSettingUrl(sitesListData.LoginHost,
                sitesListData.LoginPort),
                sitesListData.LoginAccount,
                sitesListData.LoginPassword,
                this);
        xmlHandler.start(action);
    }

    /**
     * Exactly one of samePointList or sameGPS is expected. When the list is built, samePointList
     * takes precedence. The node argument is used only for sameGPS entries.
     */
    private void sameGPSDialog(final ArrayList<MarkerData> samePointList,
                               final ArrayList<String> sameGPS,
                               final LatLng node) {

        String[] ItemList = null;

        if (samePointList != null) {
            ItemList = new String[samePointList.size()];
            for (int i = 0; i < samePointList.size(); i++) {

                ItemList[i] = samePointList.get(i).name;
            }
        } else if (sameGPS != null) {
            ItemList = new String[sameGPS.size()];
            for (int i = 0; i < sameGPS.size(); i++) {
                // The "current" entry is shown with the all-cameras label, but its raw value stays
                // in sameGPS for the click handler.
                if (sameGPS.get(i).equals("current")) {
                    ItemList[i] = getString(R.string.AllcameraSectionStr);
                } else {
                    ItemList[i] = sameGPS.get(i);
                }
            }
        }

        final String[] items = ItemList;
        ArrayAdapter<String> _adapter = getListAdapter(items);

        // Build Alert Dialog

        AlertDialog.Builder builder = new AlertDialog.Builder(G_Map.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle(R.string.ListAlertDialogTitle);
        builder.setAdapter(_adapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface alertDialog, int position) {

                        String nodeIndex = null;
                        LatLng currentDevice = null;
                        // The click must fall inside whichever list is non-null.
                        if (position >= 0
                                && ((samePointList != null
                                && position < samePointList.size())
                                || (sameGPS != null
                                && position < sameGPS.size()))) {
                            if (samePointList != null) {
                                nodeIndex = String
                                        .valueOf(samePointList.get(position).index);
                                currentDevice = samePointList.get(position).node;
                            }
                            // When both lists are given, this branch runs last and overwrites the
                            // values taken from samePointList.
                            if (sameGPS != null) {
                                if (sameGPS.get(position).equals("current")) {
                                    // "current" is passed through as is. Any other name is mapped
                                    // to its index through deviceMap, which yields null for a name
                                    // it lacks.
                                    nodeIndex = sameGPS.get(position);
                                } else {
                                    nodeIndex = deviceMap.get(sameGPS.get(position));
                                }
                                // Every sameGPS entry shares the same location, the clicked point.
                                currentDevice = node;
                            }
                            contentDevice(nodeIndex, currentDevice);
                        }
                    }
                });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    private ArrayAdapter<String> getListAdapter(final String[] items) {
        ArrayAdapter<String> _adapter = new ArrayAdapter<String>(
                this.getApplicationContext(),
                R.layout.google_map_dialog,
                items) {

            // A single holder field is shared across rows. It is reassigned on every getView call
            // before use.
            ViewHolder holder;

            class ViewHolder {
                TextView title;
            }

            public View getView(int position, View convertView, ViewGroup parent) {

                LayoutInflater mInflater = (LayoutInflater) G_Map.this.getApplicationContext()
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                if (convertView == null) {
                    // Inflated without a parent, so layout params from the row's root are not
                    // applied.
                    convertView = mInflater.inflate(R.layout.google_map_dialog, null);
                    holder = new ViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.text);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.title.setText(items[position]);

                return convertView;
            }
        };

        return _adapter;
    }

    private void StartMessage() {

        // Login host, port, account and password come from the current sites list data. These
        // values are read again on every call.
        MessageAction action = new MessageAction();
        action.setParameter(UrlManager.getInstance().getDeviceEventMessageUrl(
                DataManager.getInstance().getSitesListData().LoginHost,
                DataManager.getInstance().getSitesListData().LoginPort
        ),
                DataManager.getInstance().getSitesListData().LoginAccount,
                DataManager.getInstance().getSitesListData().LoginPassword,
                this);
        messageHandler.start(action);
        // The listener is set after start(), so this activity is also registered on the handler
        // itself, besides being passed to the action.
        messageHandler.setListener(this);
    }
}
