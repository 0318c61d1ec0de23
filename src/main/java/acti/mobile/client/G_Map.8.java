package acti.mobile.client;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.Door;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Park;
import acti.data.struct.ProductInfo;
import acti.data.struct.Reader;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.xml.action.XmlHandler;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import permissions.dispatcher.RuntimePermissions;

/**
 * Map screen that turns the server's line-by-line XML event stream into per-source state maps and
 * posts updates through sendMessage; mapPage selects which events are read.
 */
@RuntimePermissions
public class G_Map extends JActivity implements View.OnClickListener, OnActionFinishedListener, GoogleMap.OnMarkerClickListener,
        OnActionItemClickListener, AdapterView.OnItemClickListener, View.OnTouchListener, View.OnKeyListener, TextWatcher, GlobalMenuListListener, GoogleMap.OnMyLocationChangeListener,
        NotificationSendedListener, OnMapReadyCallback, DialogFragmentReturnListener {
    public MyHandler handler;
    private XmlHandler messageHandler;
    private HashMap<String, Element> DeviceHashMap;
    /**
     * Pages 2 and 3 have their own branches. Device, DIO, park, door and POS events are read on
     * any page other than 2.
     */
    private int mapPage;
    private HashMap<String, Boolean> VideoLoss;
    /**
     * Lost ports, keyed "<src>_p<port>". A source with any such key is in video loss.
     */
    private HashMap<String, Boolean> checkVideoLoss;
    /**
     * True when a source's record status starts with 0, or its network is off or lost. A true
     * value suppresses video loss.
     */
    private HashMap<String,Boolean> recordStatus;
    /**
     * "server" holds the last server-wide state, including Disconnection.
     */
    private HashMap<String, String> SourceEvent;
    /**
     * Source, then "status" or pin plus port, then code.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> networkEvent;
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> parkEvent;
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> parkTimeOutEvent;
    /**
     * Door, then "reader<id>", "status_reader<id>" or "status", then code and time.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> accessEvent;
    /**
     * Notification type, then id, then arrival time.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> notifacationEvent;
    /**
     * Last listed POS code for each source.
     */
    private ConcurrentHashMap<String, TimeOutMsg> posEvent;
    /**
     * Source, then event key, then arrival time.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> deviceTimeOutEvent;
    /**
     * A door event without item id is pending until its <Interface> line arrives. Any line
     * containing Message clears it.
     */
    private boolean isAccessEvent;
    private String AccessMsgCode;
    private String AccessMsgSrc;
    private Bundle bundle;
    private Double lat,lng;
    private String NorthOrSouth,EastOrWest,PositionState;
    private LatLng messagePosition;
    private String messageSourceID;
    /**
     * Multi-line parse states carried between calls.
     */
    private boolean isGPSParser, isNotification,isNotifyMarkerTag;
    private String notificationSrc;
    private String notifyLat,notifyLng, notifyId,notifyType;
    /**
     * One event code with its arrival time in milliseconds, so its age can be measured.
     */
    private class TimeOutMsg{
        String code;
        long time;
    }

    /**
     * Handles one line of the event stream, and multi-line events keep their state in fields
     * between calls. An attribute value is the text between ' name="' and the next quote.
     */
    public void getMessage(String message) {
        if(mapPage==2) {

            // Leaving the disconnected state: any other line while "server" holds Disconnection
            // clears it and sends 25 with a null type.
            if(!message.equals("Disconnection")&&SourceEvent!=null&&SourceEvent.get("server")!=null&&SourceEvent.get("server").equals("Disconnection")) {

                SourceEvent.remove("server");
                Bundle bundle = new Bundle();
                bundle.putString("type", null);
                sendMessage(25, bundle);

            }

            // Entering the disconnected state: only the first Disconnection sends 25, so repeats
            // send nothing.
            if(message.equals("Disconnection")&&SourceEvent!=null&&(SourceEvent.get("server")==null||!SourceEvent.get("server").equals("Disconnection"))){

                SourceEvent.put("server", "Disconnection");

                Bundle bundle = new Bundle();
                bundle.putString("type", "Disconnection");
                sendMessage(25, bundle);

            }
        }
        // On every Disconnection, on any page, the message handler is stopped and started again.
        // This runs after the page-2 status update.
        if(message.equals("Disconnection")) {
            messageHandler.stop();
            StartMessage();
        }


        // Any line containing "Message" clears the pending access event, so an <Interface> line
        // applies only to the door event seen since the last such line.
        if(message.contains("Message")) {
            isAccessEvent =false;
            AccessMsgCode = "";
            AccessMsgSrc = "";
        }

        //AccessControl + Interface
        //Read message <Interface>
        if(isAccessEvent&&message.contains("<Interface>")) {

            String interfaceLine = message.substring(message.indexOf("<Interface>")+"<Interface>".length());
            String byInterface = interfaceLine.substring(0,interfaceLine.indexOf("</Interface>"));

            String DoorId = AccessMsgSrc;
            // A "Source:" value is mapped to its extended device id. Any other value is looked up
            // as it stands.
            if(DoorId.contains("Source")) {
                String sourceId = DoorId.replace("Source:","");
                DoorId = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice + "," + sourceId);
            }

            if(DataManager.getInstance().getExtendedDeviceConfig().get(DoorId)!=null&&((ExtendedDevice)DataManager.getInstance().getExtendedDeviceConfig().get(DoorId)).getExtendedDeviceType()==ExtendedDevice.ExtendedDeviceType.Door) {

                Door door = (Door)DataManager.getInstance().getExtendedDeviceConfig().get(DoorId);

                ConcurrentHashMap<String, TimeOutMsg> event = new ConcurrentHashMap<String, TimeOutMsg>();
                if(accessEvent.get(DoorId)!=null){
                    event = accessEvent.get(DoorId);
                }

                TimeOutMsg msg = new TimeOutMsg();
                msg.time = System.currentTimeMillis();
                msg.code = AccessMsgCode;

                if(door.getItems().size()>0){
                    for (int i = 0;i<door.getItems().size();i++) {
                        Reader reader = (Reader)door.getItems().get(i);
                        if(event!=null&&reader.getInterface().equals(byInterface)){
                            // Codes 1004 and 1005 also set the reader's status entry. Every
                            // matching reader gets its plain reader entry, and both entries share
                            // one TimeOutMsg.
                            if(AccessMsgCode.equals("1005")||AccessMsgCode.equals("1004")){
                                event.put("status_reader"+reader.getId(),msg);
                            }
                            event.put("reader"+reader.getId(),msg);
                            accessEvent.put(DoorId,event);
                            // Sent once for each matching reader.
                            sendMessage(18);
                        }
                    }
                }
            }
        }

        //device
        if(message.indexOf(" id=")!=-1&& !isNotification){
            // Takes the value of the first id attribute on the line, so ' id="Motion1" ...' gives
            // "Motion1". The five skipped characters are ' id="'.
            String idLine = message.substring(message.indexOf(" id="));
            idLine = idLine.substring(" id=\"".length());
            String Id = idLine.substring(0, idLine.indexOf("\""));

            String srctype = null;
            if(message.indexOf("srctype=")!=-1) {
                String srctypeLine = message.substring(message.indexOf("srctype="));
                srctypeLine = srctypeLine.substring("srctype=\"".length());
                srctype = srctypeLine.substring(0, srctypeLine.indexOf("\""));
            }

            if(mapPage!=2){

                // Ids listed here are left for the branches below. An AccessControl id comes here
                // only with no srctype or with srctype Camera; otherwise it goes to the door
                // branch.
                if(!Id.equals("NETWORKDIO")&&!Id.equals("PARK")&&!Id.equals("DOOR")&&(!Id.equals("AccessControl")||srctype==null||srctype.equals("Camera"))) {

                    if (!Id.equals("POS") && !Id.equals("NetworkRecovery") && !Id.equals("NetworkLoss") && !Id.equals("Notification")) {
                        int startEventLength = 0;

                        // each <Event ...> tag of the message is handled on its own
                        while (true) {
                            // The loop ends only through this return, so once a message enters it
                            // nothing further down this method runs for it. Each search resumes at
                            // the '>' that closed the previous tag, and every <Event tag must
                            // close on the same line.
                            int start = message.indexOf("<Event", startEventLength);
                            if (start == -1)
                                return;
                            String eventLines = message.substring(start, message.indexOf(">", start));
                            startEventLength = message.indexOf(">", start);

                            String eventIdLine = eventLines.substring(eventLines.indexOf(" id="));
                            eventIdLine = eventIdLine.substring(" id=\"".length());
                            Id = eventIdLine.substring(0, eventIdLine.indexOf("\""));

                            String src = null;
                            if (eventLines.indexOf(" src=") != -1) {
                                String srcLine = eventLines.substring(eventLines.indexOf(" src="));
                                srcLine = srcLine.substring(" src=\"".length());
                                src = srcLine.substring(0, srcLine.indexOf("\""));
                                // On CMS and BKS, src becomes "Device:<id>". "Source:7" is looked
                                // up as a Device id, a bare "12" becomes "Device:12", and a value
                                // already holding "Device:" is kept.
                                if(DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.CMS||DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.BKS) {
                                    if(src.contains("Source")) {
                                        src = src.replace("Source:", "");
                                        src = "Device:" + DataManager.getInstance().getDeviceIdToID(Element.StructType.Device + "," + src);
                                    }else if(!src.contains("Device:")){
                                        src = "Device:" + src;
                                    }
                                }
                            }

                            String active = null;
                            if (eventLines.indexOf(" active=") != -1) {
                                String activeLine = eventLines.substring(eventLines.indexOf(" active="));
                                activeLine = activeLine.substring(" active=\"".length());
                                active = activeLine.substring(0, activeLine.indexOf("\""));
                            }

                            if (Id != null && Id.contains("Motion") && src != null) {
                                changeEventlist(src, Id, active, false);
                            } else if (Id != null && Id.contains("PIR") && src != null) {
                                changeEventlist(src, Id, active, false);
                            }else if (Id != null && Id.contains("DI") && !Id.equals("NETWORKDIO") && src != null) {
                                // Only DI1 to DI16 are tracked. The text after the first two
                                // characters must be an integer, so "DI3" gives 3.
                                if(Integer.parseInt(Id.substring(2))<17){
                                    changeEventlist(src, Id, active, false);
                                }
                            } else if (Id != null && Id.contains("AccessControl") && src != null) {
                                // Access control events are always pushed as "on", and the arrival
                                // time is kept per source and id in deviceTimeOutEvent.
                                changeEventlist(src, Id, "on",true);

                                ConcurrentHashMap<String, TimeOutMsg> event = new ConcurrentHashMap<String, TimeOutMsg>();
                                TimeOutMsg msg = new TimeOutMsg();
                                msg.time = System.currentTimeMillis();
                                if(deviceTimeOutEvent!=null&&deviceTimeOutEvent.get(src)!=null){
                                    event = deviceTimeOutEvent.get(src);
                                }
                                event.put(Id,msg);
                                deviceTimeOutEvent.put(src,event);
                            }else if (Id != null && Id.equals("VideoAnalytic") && src != null) {
                                // Without a port attribute the event is dropped; when a port is
                                // present, a code attribute is also required.
                                if(eventLines.indexOf(" port=")!=-1){
                                    String portLine = eventLines.substring(eventLines.indexOf(" port="));
                                    portLine = portLine.substring(" port=\"".length());
                                    String port = portLine.substring(0, portLine.indexOf("\""));

                                    String codeLine = eventLines.substring(eventLines.indexOf(" code="));
                                    codeLine = codeLine.substring(" code=\"".length());
                                    String code = codeLine.substring(0, codeLine.indexOf("\""));

                                    // Codes 57, 62 and 63 follow their active state. The second
                                    // list records only events that are not "off", with the active
                                    // value in the key. This makes "VideoAnalytic_1_41_on" and one
                                    // with no active value ("..._null") separate entries, each
                                    // timestamped.
                                    if(code.equals("57")||code.equals("62")||code.equals("63")){
                                        changeEventlist(src,Id+"_"+port+"_"+code,active,false);
                                    }else if(code.equals("41")||code.equals("42")||code.equals("43")||code.equals("44")||
                                            code.equals("47")||code.equals("48")||code.equals("50")||code.equals("52")||
                                            code.equals("55")||code.equals("64")){
                                        if(active==null||(active!=null&&!active.equals("off"))) {
                                            changeEventlist(src, Id + "_" + port + "_" + code + "_" + active, "on", true);

                                            ConcurrentHashMap<String, TimeOutMsg> event = new ConcurrentHashMap<String, TimeOutMsg>();
                                            TimeOutMsg msg = new TimeOutMsg();
                                            msg.time = System.currentTimeMillis();
                                            if(deviceTimeOutEvent!=null&&deviceTimeOutEvent.get(src)!=null){
                                                event = deviceTimeOutEvent.get(src);
                                            }
                                            event.put(Id+"_"+port+"_"+code+"_"+active,msg);
                                            deviceTimeOutEvent.put(src,event);
                                        }
                                    }
                                }
                            }else if (Id != null && Id.equals("RFIDDetection") && src != null) {
                                // Port and code attributes are required here. The key carries the
                                // active value, as for VideoAnalytic.
                                String portLine = eventLines.substring(eventLines.indexOf(" port="));
                                portLine = portLine.substring(" port=\"".length());
                                String port = portLine.substring(0, portLine.indexOf("\""));

                                String codeLine = eventLines.substring(eventLines.indexOf(" code="));
                                codeLine = codeLine.substring(" code=\"".length());
                                String code = codeLine.substring(0, codeLine.indexOf("\""));

                                changeEventlist(src, Id + "_" + port + "_" + code + "_" + active, "on", true);

                                ConcurrentHashMap<String, TimeOutMsg> event = new ConcurrentHashMap<String, TimeOutMsg>();
                                TimeOutMsg msg = new TimeOutMsg();
                                msg.time = System.currentTimeMillis();
                                if(deviceTimeOutEvent!=null&&deviceTimeOutEvent.get(src)!=null){
                                    event = deviceTimeOutEvent.get(src);
                                }
                                event.put(Id+"_"+port+"_"+code+"_"+active,msg);
                                deviceTimeOutEvent.put(src,event);
                            }else if (Id != null && (Id.equals("AudioIn") || Id.equals("AudioStatus")) && src != null) {
                                // Both ids share the "AudioIn" entry.
                                changeEventlist(src, "AudioIn", active, false);
                            } else if (Id != null && Id.equals("RecordStatus") && src != null) {
                                if (active != null) {
                                    // Only the first comma-separated field counts, so "0,1" marks
                                    // the source true.
                                    String[] status = active.split(",");
                                    boolean is = false;
                                    if (active != null && status != null && status[0].equals("0"))
                                        is = true;

                                    // A message goes out only on a change, or for a first value
                                    // that is true. A first false is not stored.
                                    if ((!recordStatus.containsKey(src) && is) || (recordStatus.containsKey(src) && recordStatus.get(src) != is)) {
                                        recordStatus.put(src, is);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("src", src);
                                        bundle.putString("lossType", "recordStatus");
                                        sendMessage(22, bundle);
                                    }
                                }
                            } else if (Id != null && Id.equals("NetworkStatus") && src != null) {

                                boolean is = false;

                                // This shares recordStatus with RecordStatus: an "off" network
                                // marks the source true.
                                if (active != null && active.equals("off"))
                                    is = true;

                                if ((!recordStatus.containsKey(src) && is) || (recordStatus.containsKey(src) && recordStatus.get(src) != is)) {

                                    recordStatus.put(src, is);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("src", src);
                                    bundle.putString("lossType", "recordStatus");
                                    sendMessage(22, bundle);
                                }
                            } else if (Id != null && (Id.contains("VideoLoss") || Id.contains("VideoRecovery"))&& src != null) {
                                // Only sources in DeviceHashMap are tracked.
                                if (DeviceHashMap.containsKey(src)) {
                                    boolean is = false;

                                    // A source marked true in recordStatus never counts as video
                                    // loss, and VideoRecovery always gives false.
                                    if (Id.contains("VideoLoss") && (recordStatus == null || (!recordStatus.containsKey(src) || !recordStatus.get(src))))
                                            is = true;

                                    if ((!VideoLoss.containsKey(src) && is) || (VideoLoss.containsKey(src) && VideoLoss.get(src) != is)) {
                                        VideoLoss.put(src, is);

                                        Bundle bundle = new Bundle();
                                        bundle.putString("src", src);
                                        bundle.putString("lossType", "videoLoss");
                                        sendMessage(22, bundle);
                                    }
                                }
                            } else if (Id != null && Id.equals("VideoStatus") && src != null) {
                                // The event is ignored entirely while the source is marked true in
                                // recordStatus.
                                if ((recordStatus == null || (!recordStatus.containsKey(src) || !recordStatus.get(src)))) {
                                    String port = null;
                                    boolean is = false;
                                    if (DeviceHashMap.containsKey(src)) {

                                        if (eventLines.indexOf(" port=") != -1) {
                                            String portLine = eventLines.substring(eventLines.indexOf(" port="));
                                            portLine = portLine.substring(" port=\"".length());
                                            port = portLine.substring(0, portLine.indexOf("\""));
                                        }

                                        // An "off" with a port marks that port in checkVideoLoss
                                        // under "<src>_p<port>". Any other state with a port
                                        // clears the mark.
                                        if (active != null && active.equals("off")) {
                                            if (port == null)
                                                is = true;
                                            else
                                                checkVideoLoss.put(src + "_p" + port, true);

                                        } else if (port != null && checkVideoLoss.containsKey(src + "_p" + port))
                                            checkVideoLoss.remove(src + "_p" + port);

                                        // a lost port of this device keeps the device in video loss
                                        if (checkVideoLoss != null && checkVideoLoss.size() > 0) {

                                            // When checkVideoLoss holds any entry, is is
                                            // recomputed from this source's ports alone, which
                                            // replaces the value set by a portless "off".
                                            int i = 0;
                                            for (String key : checkVideoLoss.keySet()) {
                                                if (key.contains(src + "_p"))
                                                    i++;
                                            }
                                            if (i > 0)
                                                is = true;
                                            else
                                                is = false;
                                        }

                                        if ((!VideoLoss.containsKey(src) && is) || (VideoLoss.containsKey(src) && VideoLoss.get(src) != is)) {
                                            VideoLoss.put(src, is);

                                            Bundle bundle = new Bundle();
                                            bundle.putString("src", src);
                                            bundle.putString("lossType", "videoLoss");
                                            sendMessage(22, bundle);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }

            // This is the same loop as above and ends only by return, so no later branch sees a
            // NETWORKDIO message.
            if(mapPage!=2&&Id.equals("NETWORKDIO")){//NetworkDIO
                int startEventLength = 0;

                while (true) {
                    int start = message.indexOf("<Event", startEventLength);
                    if(start==-1)
                        return;

                    String eventLines = message.substring(start, message.indexOf(">",start));
                    startEventLength = message.indexOf(">",start);

                    String eventIdLine = eventLines.substring(eventLines.indexOf(" id="));
                    eventIdLine = eventIdLine.substring(" id=\"".length());
                    Id = eventIdLine.substring(0, eventIdLine.indexOf("\""));

                    String src = null;
                    if(eventLines.indexOf(" src=")!=-1) {
                        String srcLine = eventLines.substring(eventLines.indexOf(" src="));
                        srcLine = srcLine.substring(" src=\"".length());
                        src = srcLine.substring(0, srcLine.indexOf("\""));

                        if(DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.CMS||DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.BKS) {
                            if(src.contains("Source")) {
                                src = src.replace("Source:", "");
                                // For NetworkDIO, "Source:" ids are mapped as extended devices,
                                // and any other value gets "Device:" prepended.
                                src = "Device:" + DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice + "," + src);
                            }else
                                src = "Device:" + src;
                        }
                    }

                    if (Id != null && Id.equals("NETWORKDIO") && src != null) {
                        // If the id lookup yields null, the concatenation reads "Device:null".
                        // Such a source ends the whole message here, and later events in it stay
                        // unread.
                        if(src.contains("null")) {
                            return;
                        }

                        // The config is keyed by the id without the "Device:" prefix.
                        if (DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:", "")) != null&&((ExtendedDevice) DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:", ""))).getExtendedDeviceType()==ExtendedDevice.ExtendedDeviceType.NetworkDIO){

                            String pin = null;
                            if(eventLines.indexOf(" io=")!=-1){
                                String pinLine = eventLines.substring(eventLines.indexOf(" io="));
                                pinLine = pinLine.substring(" io=\"".length());
                                pin = pinLine.substring(0,pinLine.indexOf("\""));
                            }

                            String port = null;
                            if(eventLines.indexOf(" port=")!=-1){
                                String portLine = eventLines.substring(eventLines.indexOf(" port="));
                                portLine = portLine.substring(" port=\"".length());
                                port = portLine.substring(0,portLine.indexOf("\""));
                            }

                            String code = null;
                            if(eventLines.indexOf(" code=")!=-1){
                                String codeLine = eventLines.substring(eventLines.indexOf(" code="));
                                codeLine = codeLine.substring(" code=\"".length());
                                code = codeLine.substring(0,codeLine.indexOf("\""));
                            }

                            // The code attribute is required. Codes 2 to 5 with no pin or an empty
                            // pin are the device status and go under "status". Other codes go
                            // under pin followed by port, so pin "1" and port "2" give "12". Codes
                            // 2 to 5 that carry a pin are not stored.
                            if (networkEvent.get(src) == null) {
                                ConcurrentHashMap<String, String> event = new ConcurrentHashMap<String, String>();
                                if(code.equals("2")||code.equals("3")||code.equals("4")||code.equals("5")) {
                                    if(pin==null||(pin!=null&&pin.equals(""))){
                                        if(code.equals("2")||code.equals("3")||code.equals("4")||code.equals("5")) {

                                            event.put("status", code);
                                        }
                                    }

                                }else
                                    event.put(pin + port, code);


                                networkEvent.put(src, event);

                            }else {
                                ConcurrentHashMap<String, String> event = new ConcurrentHashMap<String, String>();
                                event = networkEvent.get(src);

                                if(code.equals("2")||code.equals("3")||code.equals("4")||code.equals("5")) {
                                    if(pin==null||(pin!=null&&pin.equals(""))){
                                        if(code.equals("2")||code.equals("3")||code.equals("4")||code.equals("5")) {
                                            String status = event.get("status");

                                            // With a status already stored, 4 may replace 5, and 2
                                            // or 5 may replace 3; any other status code is
                                            // dropped.
                                            if(status==null||(status.equals("5")&&code.equals("4"))||(status.equals("3")&&(code.equals("2")||code.equals("5"))))
                                                event.put("status", code);
                                        }
                                    }
                                }else
                                    event.put(pin+port,code);

                                networkEvent.put(src,event);
                            }
                            // Sent for every NetworkDIO event of a known device, whether or not
                            // the map changed.
                            sendMessage(8);
                        }
                    }

                }
            }

            // Park fields are read from their first occurrence in the whole message, not per
            // <Event> tag.
            if(mapPage!=2&&Id.equals("PARK")&&message.indexOf(" itemid=")!=-1) {
                String itemid = null;
                if (message.indexOf(" itemid=") != -1) {
                    String itemidLine = message.substring(message.indexOf(" itemid="));
                    itemidLine = itemidLine.substring(" itemid=\"".length());
                    itemid = itemidLine.substring(0, itemidLine.indexOf("\""));
                }

                String code = null;
                if (message.indexOf(" code=") != -1) {
                    String codeLine = message.substring(message.indexOf(" code="));
                    codeLine = codeLine.substring(" code=\"".length());
                    code = codeLine.substring(0, codeLine.indexOf("\""));
                }

                String src = null;
                if (message.indexOf(" src=") != -1) {
                    String srcLine = message.substring(message.indexOf(" src="));
                    srcLine = srcLine.substring(" src=\"".length());
                    src = srcLine.substring(0, srcLine.indexOf("\""));
                }

                if (src != null) {

                    if(DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.CMS||DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.BKS) {
                        if(src.contains("Source")) {
                            src = src.replace("Source:", "");
                            src = "Device:" + DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice + "," + src);
                        }else
                            src = "Device:" + src;
                    }

                    if (DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:", "")) != null && ((ExtendedDevice) DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:", ""))).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) {

                        Park park = (Park) DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:", ""));
                        long time = System.currentTimeMillis();

                        // Mode1 records only code 101, with its arrival time. Mode2 keeps the
                        // latest code of each station as text. The two modes use different maps
                        // and send different messages, 28 and 9.
                        if(park!=null&&park.getMode().equals("Mode1")&&code.equals("101")){
                            ConcurrentHashMap<String, TimeOutMsg> event ;
                            if (parkTimeOutEvent.get(src) != null) {
                                event = parkTimeOutEvent.get(src);
                            }else
                                event = new ConcurrentHashMap<String, TimeOutMsg>();

                            TimeOutMsg msg = new TimeOutMsg();
                            msg.code = code;
                            msg.time = time;
                            event.put("station"+itemid,msg);

                            parkTimeOutEvent.put(src, event);
                            sendMessage(28);
                        }else if(park!=null&&park.getMode().equals("Mode2")) {

                            if (parkEvent.get(src) == null) {
                                ConcurrentHashMap<String, String> event = new ConcurrentHashMap<String, String>();
                                event.put("station" + itemid, code);
                                parkEvent.put(src, event);
                            } else {
                                ConcurrentHashMap<String, String> event = new ConcurrentHashMap<String, String>();
                                event = parkEvent.get(src);
                                event.put("station" + itemid, code);
                                parkEvent.put(src, event);
                            }
                            sendMessage(9);
                        }
                    }
                }
            }else if(mapPage!=2&&(Id.equals("AccessControl")||Id.equals("DOOR"))){ //DoorEvent

                String DoorMsgItmeId = null;
                if(message.indexOf(" itemid=")!=-1){
                    String itemidLine = message.substring(message.indexOf(" itemid="));
                    itemidLine = itemidLine.substring(" itemid=\"".length());
                    DoorMsgItmeId = itemidLine.substring(0,itemidLine.indexOf("\""));
                }

                String DoorMsgCode = null;
                if(message.indexOf(" code=")!=-1) {
                    String codeLine = message.substring(message.indexOf(" code="));
                    codeLine = codeLine.substring(" code=\"".length());
                    DoorMsgCode = codeLine.substring(0, codeLine.indexOf("\""));
                    // Code and source are kept in fields for an <Interface> line that may follow.
                    AccessMsgCode = DoorMsgCode;
                }

                String DoorMsgSrc = null;
                if(message.indexOf(" src=")!=-1) {
                    String srcLine = message.substring(message.indexOf(" src="));
                    srcLine = srcLine.substring(" src=\"".length());
                    DoorMsgSrc = srcLine.substring(0, srcLine.indexOf("\""));
                    AccessMsgSrc = DoorMsgSrc;
                }

                // A type attribute must be present, and only type "Event" is processed.
                String DoorMsgType = null;
                if(message.indexOf(" type=")!=-1) {
                    String typeLine = message.substring(message.indexOf(" type="));
                    typeLine = typeLine.substring(" type=\"".length());
                    DoorMsgType = typeLine.substring(0, typeLine.indexOf("\""));
                }

                // the reader of an event without item id is given by a following <Interface> line
                if(DoorMsgItmeId==null&&DoorMsgType.equals("Event")){
                    isAccessEvent=true;
                }

                if(DoorMsgSrc!=null&&DoorMsgType.equals("Event")){
                    if(DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.CMS||DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.BKS) {
                        if(DoorMsgSrc.contains("Source")) {
                            DoorMsgSrc = DoorMsgSrc.replace("Source:", "");
                            DoorMsgSrc = "Device:" + DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice + "," + DoorMsgSrc);
                        }else
                            DoorMsgSrc = "Device:" + DoorMsgSrc;
                    }

                    long time = System.currentTimeMillis();

                    if (DataManager.getInstance().getExtendedDeviceConfig().get(DoorMsgSrc.replace("Device:", "")) != null &&((ExtendedDevice) DataManager.getInstance().getExtendedDeviceConfig().get(DoorMsgSrc.replace("Device:", ""))).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
                        if (accessEvent.get(DoorMsgSrc) == null) {
                            ConcurrentHashMap<String, TimeOutMsg> event = new ConcurrentHashMap<String, TimeOutMsg>();
                            TimeOutMsg msg = new TimeOutMsg();
                            msg.code = DoorMsgCode;
                            msg.time = time;

                            // Entries per door: with an item id, codes 1004 and 1005 go to
                            // "status_reader<id>", and codes other than 1002 to 1005, 4 and 5 go
                            // to "reader<id>". Codes 1002, 1003, 4 and 5 set the door "status"
                            // whatever the item id.
                            if(DoorMsgItmeId!=null&&!DoorMsgCode.equals("1002")&&!DoorMsgCode.equals("1003")&&!DoorMsgCode.equals("1004")&&!DoorMsgCode.equals("1005")&&!DoorMsgCode.equals("4")&&!DoorMsgCode.equals("5")) {
                                event.put("reader" + DoorMsgItmeId, msg);
                            }else if(DoorMsgItmeId!=null&&(DoorMsgCode.equals("1004")||DoorMsgCode.equals("1005")))
                                event.put("status_reader"+DoorMsgItmeId,msg);
                            else if(DoorMsgCode.equals("1002")||DoorMsgCode.equals("1003")||DoorMsgCode.equals("4")||DoorMsgCode.equals("5")){
                                event.put("status", msg);
                            }

                            // Without an item id, 1004 and 1005 are stored later by the
                            // <Interface> line, so no map is put here.
                            if(DoorMsgItmeId==null&&(DoorMsgCode.equals("1004")||DoorMsgCode.equals("1005"))){

                            }else
                                accessEvent.put(DoorMsgSrc, event);
                        } else {
                            ConcurrentHashMap<String, TimeOutMsg> event = new ConcurrentHashMap<String, TimeOutMsg>();
                            TimeOutMsg msg = new TimeOutMsg();
                            msg.code = DoorMsgCode;
                            msg.time = time;

                            event = accessEvent.get(DoorMsgSrc);


                            if(DoorMsgItmeId!=null&&!DoorMsgCode.equals("1002")&&!DoorMsgCode.equals("1003")&&!DoorMsgCode.equals("1004")&&!DoorMsgCode.equals("1005")&&!DoorMsgCode.equals("4")&&!DoorMsgCode.equals("5")){
                                event.put("reader"+DoorMsgItmeId,msg);
                            }else if(DoorMsgItmeId!=null&&(DoorMsgCode.equals("1004")||DoorMsgCode.equals("1005")))
                                event.put("status_reader"+DoorMsgItmeId,msg);
                            else if(DoorMsgCode.equals("1002")||DoorMsgCode.equals("1003")||DoorMsgCode.equals("4")||DoorMsgCode.equals("5")){
                                TimeOutMsg tmp = event.get("status");

                                // An existing door status is replaced only by 4 over 5 or by 1002
                                // over 1003. A new door takes its first status without this check.
                                if(tmp==null||(tmp.code.equals("5")&&DoorMsgCode.equals("4"))||(tmp.code.equals("1003")&&DoorMsgCode.equals("1002")))
                                    event.put("status", msg);
                            }

                            if(DoorMsgItmeId==null&&(DoorMsgCode.equals("1004")||DoorMsgCode.equals("1005"))){

                            }else
                                accessEvent.put(DoorMsgSrc, event);
                        }

                        // Sent for every Event of a known door, even when nothing was stored.
                        sendMessage(18);
                    }
                }
            }else if(mapPage!=2&&Id.equals("POS")) { //POSEvent
                // A code attribute is required on POS lines.
                String codeLine = message.substring(message.indexOf("code=")).substring("code=\"".length());
                String code = codeLine.substring(0,codeLine.indexOf("\""));
                if(message.contains("src")){
                    String srcLine = message.substring(message.indexOf(" src=")).substring(" src=\"".length());
                    String src = srcLine.substring(0,srcLine.indexOf("\""));
                    long time = System.currentTimeMillis();

                    if (code.equals("1108")||code.equals("1109")||code.equals("1112")||code.equals("1202")||code.equals("1351")||code.equals("1352")||code.equals("1312")||code.equals("1002")||code.equals("1003")) {
                        TimeOutMsg msg = new TimeOutMsg();
                        msg.time = time;
                        msg.code = code;
                        if (posEvent.get(src) == null) {
                            posEvent.put(src, msg);
                            Bundle bundle =new Bundle();
                            bundle.putString("src",src);
                            bundle.putString("code",code);
                            sendMessage(27,bundle);
                        }else if(posEvent.get(src).code.equals("1003")&&code.equals("1002")||!posEvent.get(src).code.equals("1003")) {
                            posEvent.put(src, msg);
                            Bundle bundle =new Bundle();
                            bundle.putString("src",src);
                            bundle.putString("code",code);
                            sendMessage(27,bundle);
                        }
                    }
                }
            }else if(mapPage== 2&&Id.equals("GPS")){ //GPS data

                // Set before the source check, so the following lines go to gpsLineParser until
                // </Event>.
                isGPSParser=true;
                String code;
                String command;
                if(message.indexOf(" src=\"Source:")!=-1){
                    String sourceLine = message.substring(message.indexOf(" src=\"Source:"));
                    sourceLine = sourceLine.substring(" src=\"Source:".length());
                    messageSourceID = sourceLine.substring(0,sourceLine.indexOf("\""));

                    // When both are present, code wins over command.
                    if(message.indexOf(" code=")!=-1){
                        String codeLine = message.substring(message.indexOf(" code="));
                        codeLine = codeLine.substring(" code=\"".length());
                        code= codeLine.substring(0,codeLine.indexOf("\""));
                        command = null;
                    }else if(message.indexOf(" command=")!=-1){
                        String commandLine = message.substring(message.indexOf(" command="));
                        commandLine = commandLine.substring(" command=\"".length());
                        command= commandLine.substring(0,commandLine.indexOf("\""));
                        code = null;
                    }else{
                        code = null;
                        command = null;
                    }

                    gpsLineParser(message,0,code,command);
                }
            }else if(mapPage== 2&& (Id.equals("DiskAvailable")||Id.equals("DiskFull")||Id.equals("NoDisk")||Id.equals("NetworkRecovery")||Id.equals("NetworkLoss")||Id.equals("DiskSmartBad")||
                    Id.equals("DiskUnknowFileSystem")||Id.equals("DiskWriteFailure"))){
                if(message.indexOf(" src=\"Source:")!=-1) {
                    String sourceLine = message.substring(message.indexOf(" src=\"Source:"));
                    sourceLine = sourceLine.substring(" src=\"Source:".length());
                    String source = sourceLine.substring(0,sourceLine.indexOf("\""));

                    Bundle bundle = new Bundle();
                    bundle.putString("src", source);
                    bundle.putString("type", Id);
                    bundle.putBoolean("isNotifyOn",false);
                    sendMessage(23, bundle);
                } else if (message.indexOf(" src=") == -1 && SourceEvent != null) {
                    SourceEvent.put("server", Id);
                    Bundle bundle = new Bundle();
                    if (Id.equals("DiskAvailable"))
                        bundle.putString("type", null);
                    else
                        bundle.putString("type", Id);
                    sendMessage(25, bundle);
                }
            }else if(mapPage== 3&&(Id.equals("NetworkRecovery")||Id.equals("NetworkLoss"))){
                if(message.indexOf(" src=\"Source:")!=-1) {
                    String sourceLine = message.substring(message.indexOf(" src=\"Source:"));
                    sourceLine = sourceLine.substring(" src=\"Source:".length());
                    String source = sourceLine.substring(0,sourceLine.indexOf("\""));

                    Bundle bundle = new Bundle();
                    bundle.putString("src", source);
                    bundle.putString("type", Id);
                    sendMessage(24, bundle);
                }else{
                    // Without a "Source:" prefix, a src attribute must still be present.
                    String srcLine = message.substring(message.indexOf(" src=")).substring(" src=\"".length());
                    String src = srcLine.substring(0,srcLine.indexOf("\""));
                    if (DeviceHashMap.containsKey(src)) {
                        boolean is = false;
                        // NetworkLoss marks the device true in recordStatus and NetworkRecovery
                        // marks it false. The change rule is the same as for RecordStatus.
                        if(Id!=null&&Id.equals("NetworkLoss"))
                            is = true;

                        if((!recordStatus.containsKey(src)&&is)||(recordStatus.containsKey(src)&&recordStatus.get(src)!=is)) {
                            recordStatus.put(src, is);
                            Bundle bundle = new Bundle();
                            bundle.putString("src", src);
                            bundle.putString("lossType","recordStatus");
                            sendMessage(22,bundle);
                        }
                    }
                }
            }else if(Id.equals("Notification")){
                notificationSrc = null;
                // Only CMS and BKS read the src here. A notification whose src holds "Source:" is
                // not collected.
                if((DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.CMS||DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.BKS)&&message.contains("src")){
                    String srcLine = message.substring(message.indexOf(" src=")).substring(" src=\"".length());
                    notificationSrc = srcLine.substring(0,srcLine.indexOf("\""));
                }
                if(notificationSrc==null||(!notificationSrc.contains("Source:"))) {
                    // Starts collecting: later lines go to the notification branch until </Event>.
                    // Position is cleared and the type is reset to "Notify".
                    isNotification = true;
                    notifyLat = null;
                    notifyLng = null;
                    notifyType = "Notify";
                }
            }

        }else if(isGPSParser){

            gpsLineParser(message,0,null,null);

        }else if(isNotification&&!message.contains("<Target")){
            // the notification is read line by line until its closing </Event>
            if(message.contains("<Event")){
                if(message.contains("src")){
                    String srcLine = message.substring(message.indexOf(" src=")).substring(" src=\"".length());
                    notifyId = srcLine.substring(0,srcLine.indexOf("\""));

                    // Only CMS converts the source; on BKS the raw value is kept.
                    if(DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.CMS) {
                        notifyId = srcToSourceId(notifyId);
                        notifyType = "Source";
                    }
                }

                //device type
                if(message.contains(" id=")){
                    String idLine = message.substring(message.indexOf(" id=")).substring(" id=\"".length());
                    String devicrType = idLine.substring(0,idLine.indexOf("\""));
                    // "System" sets the type only outside CMS. A srctype attribute below overrides
                    // any type set so far.
                    if(devicrType.equals("System")&&!DataManager.getInstance().getProductInfo().getProduct().equals(ProductInfo.ServerType.CMS))
                        notifyType = devicrType;
                }

                //device type
                if(message.contains(" srctype=")) {
                    String srctypeLine = message.substring(message.indexOf(" srctype=")).substring(" srctype=\"".length());
                    notifyType = srctypeLine.substring(0, srctypeLine.indexOf("\""));
                }

                if(message.contains(" itemid=")) {
                    String itemidLine = message.substring(message.indexOf(" itemid=")).substring(" itemid=\"".length());
                    // Item ids are appended after a comma, so "12" and itemid 3 give "12,3".
                    notifyId = notifyId+","+itemidLine.substring(0, itemidLine.indexOf("\""));
                }
            }else if(message.contains("Device type")){

                // Only the part before the first '>' is searched, so attributes of nested tags are
                // ignored.
                String device_type = message.substring(0,message.indexOf(">",0));

                String typeLine = device_type.substring(device_type.indexOf(" type=")).substring(" type=\"".length());
                notifyType = typeLine.substring(0,typeLine.indexOf("\""));

                String idLine = device_type.substring(device_type.indexOf(" id=")).substring(" id=\"".length());
                notifyId = idLine.substring(0,idLine.indexOf("\""));

                if(message.contains(" itemid=")) {
                    String itemidLine = device_type.substring(device_type.indexOf(" itemid=")).substring(" itemid=\"".length());
                    notifyId = notifyId+","+itemidLine.substring(0, itemidLine.indexOf("\""));
                }

            }else if(isNotifyMarkerTag&&message.contains("Source ")){
                String src = message.substring(0,message.indexOf(">",0));
                String messageSrcType = null;
                if(message.contains("type")) {
                    String typeLine = src.substring(src.indexOf(" type=")).substring(" type=\"".length());
                    messageSrcType = typeLine.substring(0, typeLine.indexOf("\""));
                }
                if(messageSrcType==null||(messageSrcType!=null&&!messageSrcType.equals("User"))) {
                    notifyType = "Source";
                    String idLine = src.substring(src.indexOf(" id=")).substring(" id=\"".length());
                    notifyId = idLine.substring(0, idLine.indexOf("\""));
                }

            }else if(message.contains("Mark")&&!isNotifyMarkerTag){
                isNotifyMarkerTag = true;
            }else if(message.contains("/Mark")){
                isNotifyMarkerTag = false;
            }else if(!isNotifyMarkerTag&&message.contains("Longitude")){
                // The value is cut before the first '/' and after the first '>', so
                // "<Longitude>121.5</Longitude>" gives "121.5". The value must hold no '/'.
                message = message.substring(0,message.indexOf("/",0));
                message = message.substring(message.indexOf(">")).substring(1);
                notifyLat = message.substring(0,message.indexOf("<"));
            }else if(!isNotifyMarkerTag&&message.contains("Latitude")){
                message = message.substring(0,message.indexOf("/",0));
                message = message.substring(message.indexOf(">")).substring(1);
                notifyLng = message.substring(0,message.indexOf("<"));
            }else if(message.contains("<Item ")){
                message = message.substring(0,message.indexOf(">",0));

                message = message.substring(message.indexOf(" id=")).substring(" id=\"".length());
                String notifyEventId = message.substring(0,message.indexOf("\""));
                notifyId = notifyId+","+notifyEventId;
            }else if(!isNotifyMarkerTag&&message.startsWith("</Event>")){
                // Page 2 keeps only Source notifications and page 3 keeps the rest; other pages
                // drop them. isNotification is cleared in every case.
                if((mapPage== 2&&notifyType.equals("Source"))||(mapPage== 3&&!notifyType.equals("Source"))) {
                    TimeOutMsg msg = new TimeOutMsg();
                    msg.time = System.currentTimeMillis();

                    ConcurrentHashMap<String, TimeOutMsg> event = new ConcurrentHashMap<String, TimeOutMsg>();
                    if(notifyId==null)
                        notifyId = msg+"";
                    if(notifacationEvent!=null) {
                        if (notifacationEvent.get(notifyType) == null) {
                            event.put(notifyId, msg);

                        } else {
                            event = notifacationEvent.get(notifyType);
                            event.put(notifyId, msg);
                        }

                        notifacationEvent.put(notifyType, event);

                        Bundle bundle = new Bundle();
                        bundle.putString("src", notifyId);
                        bundle.putString("type", notifyType);
                        bundle.putString("lat", notifyLat);
                        bundle.putString("lon", notifyLng);
                        bundle.putLong("timeOutMsg", msg.time);
                        sendMessage(26, bundle);
                    }
                }
                isNotification = false;
            }
        }

    }

    /**
     * Reads GPS fields from one line. It is called for the GPS event line and for each following
     * line until </Event>, and values are kept in fields between calls. Within one line the tags
     * must come in the order PositionState, Latitude, NorthOrSouth, Longitude, EastOrWest, because
     * each search starts after the last match.
     */
    private void gpsLineParser(String message,int length,String code,String command){
        // <?xml version="1.0" encoding="utf-8" ?>  <Message>  <Events>  <Event id="GPS" send="true" src="Devcie:12"><Latitude>108.1234</Latitude> <NorthOrSouth>East</NorthOrSouth> <Longitude>334.0000</Longitude> <EastOrWest>West</EastOrWest> <Altitude></Altitude> <Speed></Speed> </Event> </Events> </Message>
        if(message.indexOf("<PositionState>")!=-1){
            message = message.substring(message.indexOf("<PositionState>")+"<PositionState>".length());
            PositionState = message.substring(0,message.indexOf("</PositionState>"));
        }

        if(message.indexOf("<Latitude>")!=-1){
            message = message.substring(message.indexOf("<Latitude>")+"<Latitude>".length());
            lat = Double.parseDouble(message.substring(0,message.indexOf("</Latitude>")));
        }

        if(message.indexOf("<NorthOrSouth>")!=-1){
            message = message.substring(message.indexOf("<NorthOrSouth>")+"<NorthOrSouth>".length());
            NorthOrSouth = message.substring(0,message.indexOf("</NorthOrSouth>"));
        }

        if(message.indexOf("<Longitude>")!=-1){
            message = message.substring(message.indexOf("<Longitude>")+"<Longitude>".length());
            lng = Double.parseDouble(message.substring(0,message.indexOf("</Longitude>")));
        }

        if(message.indexOf("<EastOrWest>")!=-1){
            message = message.substring(message.indexOf("<EastOrWest>")+"<EastOrWest>".length());
            EastOrWest = message.substring(0,message.indexOf("</EastOrWest>"));
        }

        if(message.indexOf("</Event>")!=-1) {
            // Parse mode ends at </Event> even when no position can be sent.
            isGPSParser = false;

            if (messageSourceID != null && lat != null && lng != null) {
                double[] l = new double[2];
                l[0] = lat;
                l[1] = lng;
                // Code 101 and the GPGGA sentence carry NMEA coordinates, which are converted
                // using the hemisphere strings. Codes 105 and 106 go through checklatlon with the
                // hemispheres, and anything else is used as it stands.
                if ((code != null && code.equals("101")) || (command != null && command.equals("GPGGA"))) {
                    double[] dd = changeNMEAToWGS84(l,NorthOrSouth,EastOrWest);
                    messagePosition = new LatLng(dd[0],dd[1]);
                } else if (code != null && (code.equals("105") || code.equals("106"))) {
                    messagePosition = checklatlon(new LatLng(lat, lng),NorthOrSouth,EastOrWest);
                } else {
                    messagePosition = new LatLng(lat, lng);
                }

                // The handler gets the source and position before message 10 is sent.
                handler.setSourceId(messageSourceID);
                handler.setLatLng(messagePosition);
                Bundle bundle = new Bundle();
                bundle.putString("PositionState", PositionState);
                sendMessage(10, bundle);
                // Cleared so that the next event needs its own source and coordinates.
                messageSourceID = null;
                lat = null;
                lng = null;
            }
        }
    }

}
