package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.ProductInfo;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.view.MapFilterFragmentDialog;
import acti.xml.action.XmlHandler;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions public class G_Map extends JActivity implements View.OnClickListener,
        OnActionFinishedListener, GoogleMap.OnMarkerClickListener, OnActionItemClickListener,
        AdapterView.OnItemClickListener, View.OnTouchListener, View.OnKeyListener, TextWatcher,
        GlobalMenuListListener,GoogleMap.OnMyLocationChangeListener,
        NotificationSendedListener,OnMapReadyCallback,DialogFragmentReturnListener{

    //map
    private GoogleMap mapV2;
    private Drawable clear;

    private HashMap<String, Element> DeviceHashMap;
    private HashMap<String, Element> ExtendedDeviceHashMap;
    private HashMap<String, Boolean> VideoLoss;

    //icon
    private ConcurrentHashMap<String, ArrayList<String>> devcieEvent;
    /**
     * The maps the poller reads and changes from its own thread are ConcurrentHashMap.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String,String>> networkEvent;
    private ConcurrentHashMap<String, ConcurrentHashMap<String,String>> parkEvent;
    private ConcurrentHashMap<String, ConcurrentHashMap<String,TimeOutMsg>> parkTimeOutEvent;
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> accessEvent;
    private ConcurrentHashMap<String, ConcurrentHashMap<String,TimeOutMsg>> notifacationEvent;
    private ConcurrentHashMap<String,TimeOutMsg> posEvent;
    private ConcurrentHashMap<String, ConcurrentHashMap<String,TimeOutMsg>> deviceTimeOutEvent;
    private HashMap<String, Marker> pressMarker;
    private HashMap<String, Boolean> recordStatus;
    private HashMap<String, Marker> deviceMarker;
    private HashMap<String, Marker> SourceMarker;
    private HashMap<String, Marker> NotifiyMarker;
    private HashMap<String, String> notifyEvent;
    private HashMap<String, String> SourceEvent;

    //filter
    private boolean[] isSiteFilterEnable;
    private boolean[] initFilter;
    private boolean[] newFilter;
    private MapFilterFragmentDialog dialog;

    private XmlHandler messageHandler;
    private int mapPage;

    private Bundle bundle;

    /**
     * time is a System.currentTimeMillis() stamp that the poller compares against 10000 ms.
     */
    private class TimeOutMsg {
        String code;
        long time;
    }

    /**
     * Polls every 4 seconds for as long as messageHandler reports running, and turns entries
     * stamped 10 seconds ago or more into UI messages. An entry is only seen on a poll, so it can
     * last up to about 14 seconds, e.g. one stamped just after a poll is found stale three polls
     * later, at about 12 seconds.
     */
    public class CheckIconTimeOut implements Runnable{

        @Override
        public void run() {
            while(messageHandler.isRunning()){
                try {
                    // The first check waits one full sleep. An interrupt is only printed, so this
                    // loop ends only when messageHandler stops running.
                    Thread.sleep(4000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // handle events that have been pending for 10 seconds or more
                if(deviceTimeOutEvent != null && deviceTimeOutEvent.size() != 0){
                    // Iterating a ConcurrentHashMap while removing from it, as the branches below
                    // do, does not throw ConcurrentModificationException.
                    for(String ip : deviceTimeOutEvent.keySet()){
                        ConcurrentHashMap<String, TimeOutMsg> value = new ConcurrentHashMap<String, TimeOutMsg>();
                        value = deviceTimeOutEvent.get(ip);
                        for(String type : value.keySet()){
                            long timeout = value.get(type).time;
                            // Stale device entries only call changeEventlist. Unlike the park and
                            // access branches, this loop removes nothing.
                            if(System.currentTimeMillis() - timeout >= 10000){
                                //change map_markerIcon, if the device is exist
                                changeEventlist(ip, type, "off", true);
                            }
                        }
                    }
                }
                if(parkTimeOutEvent != null && parkTimeOutEvent.size() != 0){
                    for(String ip : parkTimeOutEvent.keySet()){
                        ConcurrentHashMap<String, TimeOutMsg> value = parkTimeOutEvent.get(ip);

                        for(String code : value.keySet()){
                            long timeout = value.get(code).time;
                            if(System.currentTimeMillis() - timeout >= 10000){
                                parkTimeOutEvent.get(ip).remove(code);
                                // pressMarker keys are ip + code for a single event marker and the
                                // bare ip for the ip-level marker. Message 19 names the key in
                                // "removieKey".
                                if(pressMarker.get(ip + code) != null){
                                    //send message to handler to refresh UI
                                    Bundle bundle = new Bundle();
                                    bundle.putString("removieKey", ip + code);
                                    sendMessage(19, bundle);
                                }
                            }
                            // This runs once per code, after that code may have been removed, so
                            // the ip-level marker goes once the ip has no codes left.
                            if(parkTimeOutEvent.get(ip).size() == 0 && pressMarker.get(ip) !=null){
                                Bundle bundle = new Bundle();
                                bundle.putString("removieKey", ip);
                                sendMessage(19, bundle);
                            }
                        }
                    }
                }
                if(accessEvent != null && accessEvent.size() != 0){
                    for(String ip : accessEvent.keySet()){
                        ConcurrentHashMap<String, TimeOutMsg> value = new ConcurrentHashMap<String, TimeOutMsg>();
                        value = accessEvent.get(ip);
                        String lastCode = null;
                        Set<String> valueString = value.keySet();
                        // A "status" entry with code "1005" or "1003" clears every other access
                        // code of that ip at once, whatever its age. With any other status code
                        // nothing expires, not even old entries. With no status entry each code
                        // expires on its own after 10 seconds.
                        if(value.get("status") != null){
                            lastCode = value.get("status").code;
                        }
                        for(String code : valueString){
                            long timeout = value.get(code).time;
                            if(lastCode != null){
                                if (lastCode.equals("1005") || lastCode.equals("1003")){
                                    if(!code.equals("status")){
                                        accessEvent.get(ip).remove(code);
                                        if (pressMarker.get(ip + code) != null) {
                                            // send message to handler to refresh UI
                                            Bundle bundle = new Bundle();
                                            bundle.putString("removieKey", ip + code);
                                            sendMessage(19, bundle);
                                        }
                                    }
                                }
                            }else{
                                if(System.currentTimeMillis() - timeout >= 10000){
                                    accessEvent.get(ip).remove(code);
                                    if (pressMarker.get(ip + code) != null) {
                                        // send message to handler to refresh UI
                                        Bundle bundle = new Bundle();
                                        bundle.putString("removieKey", ip + code);
                                        sendMessage(19, bundle);
                                    }
                                }
                            }
                        }

                        // While the status stays 1005 or 1003, the ip-level removal goes out on
                        // every poll, even when pressMarker holds no marker for that ip.
                        if(lastCode != null) {
                            if (lastCode.equals("1005") || lastCode.equals("1003")) {
                                Bundle bundle = new Bundle();
                                bundle.putString("removieKey", ip);
                                sendMessage(19, bundle);
                            }
                        }else if(accessEvent.get(ip).size() == 0 && pressMarker.get(ip) != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("removieKey", ip);
                            sendMessage(19, bundle);
                        }
                    }
                    Thread.yield();
                }
                if (posEvent !=null){
                    for (String ip : posEvent.keySet()){
                        TimeOutMsg value = posEvent.get(ip);
                        // Pos entries are never removed here. A stale entry whose code is not 1002
                        // or 1003 sends message 27 with code "0000" again on every poll.
                        if (System.currentTimeMillis() - value.time >= 10000 &&
                                !value.code.equals("1002") &&
                                !value.code.equals("1003")){
                            Bundle bundle = new Bundle();
                            bundle.putString("src", ip);
                            bundle.putString("code", "0000");
                            sendMessage(27, bundle);
                        }
                    }
                }
                if (notifacationEvent != null){
                    for(String code : notifacationEvent.keySet()){
                        ConcurrentHashMap<String, TimeOutMsg> value = new ConcurrentHashMap<String, TimeOutMsg>();
                        value = notifacationEvent.get(code);
                        for(String ip : value.keySet()){
                            long timeout = value.get(ip).time;
                            if(System.currentTimeMillis() - timeout >= 10000) {
                                if (code.equals("Camera")){
                                    String notifyTempIp;
                                    // On CMS and BKS servers the camera keys in devcieEvent,
                                    // recordStatus and VideoLoss carry a "Device:" prefix.
                                    if (DataManager.getInstance().getProductInfo().
                                            getProduct() == ProductInfo.ServerType.CMS || DataManager.
                                            getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS){
                                        notifyTempIp = "Device:" + ip;
                                    }else {
                                        notifyTempIp = ip;
                                    }
                                    // The camera marker is only cleared when no device events
                                    // remain. NetworkLoss wins over VideoLoss when both are set,
                                    // and with neither set no lossType is sent.
                                    if (devcieEvent.get(notifyTempIp) == null || devcieEvent.get(notifyTempIp).size() == 0){
                                        Bundle bundle = new Bundle();
                                        bundle.putString("DeviceRemoveKey", notifyTempIp);
                                        if (recordStatus.get(notifyTempIp) != null && recordStatus.get(notifyTempIp)){
                                            bundle.putString("lossType", "NetworkLoss");
                                        }else if(VideoLoss.get(notifyTempIp) != null && VideoLoss.get(notifyTempIp)){
                                            bundle.putString("lossType", "VideoLoss");
                                        }
                                        // send message to handler to refresh UI
                                        sendMessage(21, bundle);

                                    }
                                    // The stale Camera entry goes either way, so a camera that
                                    // still has device events never sends message 21 for it.
                                    notifacationEvent.get("Camera").remove(ip);

                                }else if (code.equals("Source")){
                                    notifacationEvent.get("Source").remove(ip);
                                    if (SourceMarker.get(ip) != null){
                                        Bundle bundle = new Bundle();
                                        bundle.putString("src", ip);
                                        // DiskAvailable and NetworkRecovery are left out of
                                        // "type".
                                        if(SourceEvent != null && SourceEvent.get(ip) != null
                                                && !SourceEvent.get(ip).equals("DiskAvailable")
                                                && !SourceEvent.get(ip).equals("NetworkRecovery")){
                                            bundle.putString("type",SourceEvent.get(ip));
                                        }
                                        bundle.putBoolean("isNotifyOn",false);
                                        bundle.putBoolean("removieEvent",true);
                                        sendMessage(23, bundle);
                                    }
                                }else if (code.equals("ExtendedDevice")){
                                    String tempType = notifyEvent.get(ip);
                                    String ipIn;
                                    String notifyType;
                                    // Keys are either "ip" or "ip,type", and only the part before
                                    // the comma is the device, e.g. "A,input1" gives "A", or
                                    // "Device:A" on CMS/BKS. tempType was looked up with the whole
                                    // key.
                                    if (!ip.contains(",")){
                                        ipIn = ip;
                                    }else {
                                        ipIn = ip.split(",")[0];
                                        notifyType = ip.split(",")[1];
                                    }
                                    if (DataManager.getInstance().getProductInfo().
                                            getProduct() == ProductInfo.ServerType.CMS || DataManager.
                                            getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
                                        ipIn = "Device:" + ipIn;
                                    }
                                    if(ExtendedDeviceHashMap.get(ipIn + tempType) != null ||
                                            ExtendedDeviceHashMap.get(ipIn) != null){
                                        // The substring tests decide the target. input, output or
                                        // NetworkDIO set "notify_"+type to "102" in networkEvent
                                        // and send 8. station or Park do the same in parkEvent and
                                        // send 9. Anything else is just dropped. The network tests
                                        // run first, so a type holding both words goes there.
                                        if (tempType != null &&(tempType.contains("input") || tempType.contains("output")||tempType.contains("NetworkDIO"))) {
                                            if(networkEvent.get(ipIn) == null){
                                                ConcurrentHashMap<String,String> temp = new ConcurrentHashMap<String, String>();
                                                temp.put("notify_" + tempType, "102");
                                                networkEvent.put(ipIn, temp);
                                            }else{
                                                ConcurrentHashMap<String,String> eventTemp = new ConcurrentHashMap<String, String>();
                                                eventTemp = networkEvent.get(ipIn);
                                                eventTemp.put("notify_" + tempType, "102");
                                                networkEvent.put(ipIn, eventTemp);
                                            }
                                            // value is the ExtendedDevice map itself, so this and
                                            // the removal below take out the same key. If neither
                                            // device lookup matches, the entry still goes but
                                            // notifyEvent keeps its type.
                                            value.remove(ip);
                                            notifyEvent.remove(ip);
                                            sendMessage(8);
                                        }else if(tempType != null &&(tempType.contains("station") || tempType.contains("Park"))){
                                            if(parkEvent.get(ipIn) == null){
                                                ConcurrentHashMap<String,String> temp = new ConcurrentHashMap<String, String>();
                                                temp.put("notify_" + tempType, "102");
                                                parkEvent.put(ipIn, temp);
                                            }else{
                                                ConcurrentHashMap<String,String> eventTemp = new ConcurrentHashMap<String, String>();
                                                eventTemp = parkEvent.get(ipIn);
                                                eventTemp.put("notify_" + tempType, "102");
                                                parkEvent.put(ipIn, eventTemp);
                                            }
                                            value.remove(ip);
                                            notifyEvent.remove(ip);
                                            sendMessage(9);
                                        }else{
                                            value.remove(ip);
                                        }
                                    }
                                    notifacationEvent.get("ExtendedDevice").remove(ip);
                                }else if(code.equals("Notify")){
                                    // Notify entries are not removed from notifacationEvent here,
                                    // so a stale one is checked again on every poll once its
                                    // marker is gone.
                                    if (NotifiyMarker.get(ip) != null){
                                        NotifiyMarker.get(ip).remove();
                                        NotifiyMarker.remove(ip);
                                    }
                                }
                            }
                        }
                    }
                }
            }
           }
        }

    private class ViewHolder {
        ImageView markerIcon;
        TextView markName;
    }

    /**
     * initFilter holds the choices still pending in the dialog and newFilter the ones applied.
     * Positive applies initFilter only when some of the seven flags differ. Negative throws the
     * pending choices away.
     */
    public class FilterListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // There are seven filter flags, so every filter array needs at least 7 entries.
            boolean[] tmp = new boolean[7];

            //depend on your chooion to refresh or notrefresh
            if (which == DialogInterface.BUTTON_POSITIVE) {
                tmp[0] = initFilter[0];
                tmp[1] = initFilter[1];
                tmp[2] = initFilter[2];
                tmp[3] = initFilter[3];
                tmp[4] = initFilter[4];
                tmp[5] = initFilter[5];
                tmp[6] = initFilter[6];

                if (tmp[0] != newFilter[0] || tmp[1] != newFilter[1]
                        || tmp[2] != newFilter[2] || tmp[3] != newFilter[3]
                        || tmp[4] != newFilter[4] || tmp[5] != newFilter[5]
                        || tmp[6] != newFilter[6]) {

                    // tmp is a fresh copy, so later edits to initFilter leave the applied set
                    // alone.
                    newFilter = tmp;
                    mapV2.clear();
                    // Map page 1 uses only flags 3 and 4, and page 3 uses 0, 1, 2, 5 and 6. Any
                    // other page clears the map and redraws nothing.
                    if (mapPage == 1){
                        isSiteFilterEnable[3] = newFilter[3];
                        isSiteFilterEnable[4] = newFilter[4];
                        reMarkSiteOnMap();
                    }else if (mapPage == 3){
                        isSiteFilterEnable[0] = newFilter[0];
                        if (!newFilter[0]) {
                            // With flag 0 off, device data and markers are emptied before the
                            // rebuild.
                            DeviceHashMap.clear();
                            deviceMarker.clear();
                        }
                        isSiteFilterEnable[1] = newFilter[1];
                        isSiteFilterEnable[2] = newFilter[2];
                        isSiteFilterEnable[5] = newFilter[5];
                        isSiteFilterEnable[6] = newFilter[6];
                        // mapV2.clear() has already removed every marker, so the stale pressMarker
                        // entries are dropped before the poller checks them.
                        pressMarker.clear();
                        getOverViewToMap(DataManager.getInstance().getElementList());
                        // 8 and 9 are the same messages the poller sends after networkEvent and
                        // parkEvent change.
                        sendMessage(8);
                        sendMessage(9);
                        sendMessage(28);
                        sendMessage(18);
                    }
                }
            }else if (which == DialogInterface.BUTTON_NEGATIVE){
                tmp[0] = newFilter[0];
                tmp[1] = newFilter[1];
                tmp[2] = newFilter[2];
                tmp[3] = newFilter[3];
                tmp[4] = newFilter[4];
                tmp[5] = newFilter[5];
                tmp[6] = newFilter[6];
                initFilter = tmp;
            }
        }

    }

    /**
     * Same rules as FilterListener, but driven by the apply and back views of the dialog tagged
     * "map_dialog", which is dismissed first. Apply copies the flags into initFilter element by
     * element and makes tmp the new newFilter.
     */
    public class FilterListener2 implements View.OnClickListener{

        @Override
        public void onClick(View v) {

            boolean[] tmp = new boolean[7];
            dialog  = (MapFilterFragmentDialog) getFragmentManager().findFragmentByTag("map_dialog");
            if(dialog != null)
                dialog.dismiss();
            //depend on your chooion to refresh or notrefresh
            if (v.getId() == R.id.apply) {
                tmp[0] = dialog.getFilterEnable()[0];
                tmp[1] = dialog.getFilterEnable()[1];
                tmp[2] = dialog.getFilterEnable()[2];
                tmp[3] = dialog.getFilterEnable()[3];
                tmp[4] = dialog.getFilterEnable()[4];
                tmp[5] = dialog.getFilterEnable()[5];
                tmp[6] = dialog.getFilterEnable()[6];

                initFilter[0] = tmp[0];
                initFilter[1] = tmp[1];
                initFilter[2] = tmp[2];
                initFilter[3] = tmp[3];
                initFilter[4] = tmp[4];
                initFilter[5] = tmp[5];
                initFilter[6] = tmp[6];

                if (tmp[0] != newFilter[0] || tmp[1] != newFilter[1]
                        || tmp[2] != newFilter[2] || tmp[3] != newFilter[3]
                        || tmp[4] != newFilter[4] || tmp[5] != newFilter[5]
                        || tmp[6] != newFilter[6]) {

                    newFilter = tmp;
                    mapV2.clear();
                    if (mapPage == 1){
                        isSiteFilterEnable[3] = newFilter[3];
                        isSiteFilterEnable[4] = newFilter[4];
                        reMarkSiteOnMap();
                    }else if (mapPage == 3){
                        isSiteFilterEnable[0] = newFilter[0];
                        if (!newFilter[0]) {
                            DeviceHashMap.clear();
                            deviceMarker.clear();
                        }
                        isSiteFilterEnable[1] = newFilter[1];
                        isSiteFilterEnable[2] = newFilter[2];
                        isSiteFilterEnable[5] = newFilter[5];
                        isSiteFilterEnable[6] = newFilter[6];
                        pressMarker.clear();
                        getOverViewToMap(DataManager.getInstance().getElementList());
                        sendMessage(8);
                        sendMessage(9);
                        sendMessage(28);
                        sendMessage(18);
                    }
                }
            }else if (v.getId() == R.id.back){
                tmp[0] = newFilter[0];
                tmp[1] = newFilter[1];
                tmp[2] = newFilter[2];
                tmp[3] = newFilter[3];
                tmp[4] = newFilter[4];
                tmp[5] = newFilter[5];
                tmp[6] = newFilter[6];
                initFilter = tmp;
            }


        }
    }




}
