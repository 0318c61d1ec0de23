package acti.mobile.client.detail.view;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.Item;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.GoogleMapSourceGPSListener;
import acti.tool.listener.MapLiveListener;
import acti.tool.listener.MapStatusChangeListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDateTimeChangedListener;
import acti.tool.listener.OnSlideableToolBarChangedListener;
import acti.tool.listener.OnTimetrackerChangedListener;
import acti.tool.listener.PlaybackUILockListener;
import acti.tool.listener.SearchViewListener;
import acti.tool.map.AddMarkerTool;
import acti.tool.view.GoogleMapFilterDialog_new;
import acti.tool.view.GoogleMapSearchView;
import acti.tool.view.MapOnViewFilterFragmentDialog;
import android.content.DialogInterface;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import com.zendeza.data.MapIcon;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Map screen that draws one marker set per configured map entry and routes map, dialog, sensor and
 * connection callbacks to the marker logic below.
 */
public class GoogleMapOnView extends JActivity implements View.OnClickListener,GlobalMenuListListener, GoogleMap.OnMarkerClickListener,
        OnSlideableToolBarChangedListener,AdapterView.OnItemClickListener,
        OnMapReadyCallback,DialogInterface.OnClickListener,MapLiveListener, GoogleMap.OnCameraMoveListener,
        SearchViewListener,OnActionItemClickListener,OnTimetrackerChangedListener,OnConnectStatusChangeListener,
        GoogleMapSourceGPSListener, OnActionFinishedListener,OnDateTimeChangedListener,
        SensorEventListener,MapStatusChangeListener,View.OnTouchListener,PlaybackUILockListener,DialogFragmentReturnListener {

    private float lastRotateDegree;

    private MapOnViewFilterFragmentDialog mapdialog;
    private GoogleMapFilterDialog_new filterDialog2;

    private boolean[] isEventCheck;

    private String keyWord;

    private GoogleMapSearchView searchView;

    private GoogleMap mapV2;
    private LatLng mCurrentLatLng;
    private float mCurrentZoom;
    private int mapLayer;
    private Button compass;
    private Button reTracking;

    private AddMarkerTool addMarkerTool;

    private int compassModeIndex;

    private int modeIndex;

    private String currenTrackKey;

    private ArrayList<String> dataList;

    private DeviceHasGPSDBHelper mDeviceHasGPSDBHelper;

    private boolean isEventAlert;

    private MyHandler handler;

    private ProductInfo.ServerType mServerType;

    private boolean isMove;

    private GoogleMapMode googleMapMode;

   /**
    * Constants are looked up by position, so their order is part of the stored compassModeIndex
    * meaning: 0 is Manual, 1 is North, 2 is Follow.
    */
   private enum CompassMode {
        Manual, North, Follow;
        /**
         * The index must be 0 to 2; any other value throws ArrayIndexOutOfBoundsException.
         */
        private static CompassMode getStatus(int index) {
            return CompassMode.values()[index];
        }
    }

    //update the default marker and its info window
    private synchronized void updateMarker(acti.data.struct.GoogleMap map, boolean hasChange , boolean isEnable) {
        // Builds the marker title from the element type and server type, then refreshes the icon
        // of an existing default marker and, if alerts allow, the info window.
        Element element = map.getElement();
        String title="";
        if (element.getStructType()==Element.StructType.View){
            title = element.getName();
        }else if (mServerType == ProductInfo.ServerType.CMS && element.getStructType() != Element.StructType.Source) {
            if (element.getStructType() == Element.StructType.Item){
                String deviceId = ((Item)element).getParent().getSourceId();
                Source source = DataManager.getInstance().getSource(deviceId);
                title = source.getId() +" "+ source.getName()+" "+((Item)element).getParent().getDeviceId()+" "+((Item)element).getParent().getName()+" "+element.getName();

            }else{
                String deviceId = element.getSourceId();
                Source source = DataManager.getInstance().getSource(deviceId);
                // If the source is not found, the title stays empty.
                if (source!=null)
                    title = source.getId() +" "+ source.getName()+" "+element.getDeviceId()+" "+element.getName();

            }

        } else {
            if (element.getStructType() == Element.StructType.Item){
                // An item is titled with its parent's id and name followed by its own name.
                title = ((Item)element).getParent().getId() + " " + ((Item)element).getParent().getName()+" "+element.getName();
            }else{
                title = element.getId() + " " + element.getName();
            }
        }

        if (mapV2 != null ) {

            // Only an existing default marker is updated here; this method never creates one.
            if(map.getMarker("DefaultTarget") != null) {
                // The change highlight is dropped while the status contains "Network".
                int resourceId = MapIcon.getInstance().googleMapDeviceIcon(element,hasChange&&!map.getStatus().contains("Network"),true);
                int altResourceId = MapIcon.getInstance().googleMapStatusIcon(map.getStatus());
                addMarkerTool.updateDefaultIcon(map.getMarker("DefaultTarget"), resourceId, title, altResourceId);
            }
        }


        // Info windows follow alerts only when not tracking, or when this map is the tracked one.
        // In Tracking mode currenTrackKey must be set.
        if ((map.getHasInfoWindow()||map.hasNotifyEvent())&&isEventAlert&&(googleMapMode!=GoogleMapMode.Tracking||(googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey()))))
            adjustInfoMarker(map);
    }


    /**
     * Clears markers, events, temporary positions, tracks, routes and status for every map key.
     * With isOnStop it also turns tracking display off.
     */
    private  synchronized void  removeAllMarker(boolean isOnStop){
        // Reloads the key list from the database. The other loops below iterate dataList and rely
        // on it having been loaded here.
        dataList = mDeviceHasGPSDBHelper.getDataFromTable();

        for (int i = 0; i < dataList.size(); i++) {
            acti.data.struct.GoogleMap map = (acti.data.struct.GoogleMap)  DataManager.getInstance().getMapOnViewConfig().get(dataList.get(i));
           // Keys with no map config entry are skipped.
           if (map != null) {
                map.removeAllMarker();
                map.removeAllEvent();
                map.setTempLatLng(null);
                map.setLastTempLatLng(null);
                if (isOnStop)
                    map.setIsShowTracking(false);
                map.clearSourceTrackList();
                removeRoute(map.getKey());
                map.setStatus("");
            }
        }



    }


    /**
     * Removes markers only; events, routes, status and positions stay.
     */
    private  synchronized void  removeAllMarkerList(){
        for (int i = 0; i < dataList.size(); i++) {
            acti.data.struct.GoogleMap map = (acti.data.struct.GoogleMap)  DataManager.getInstance().getMapOnViewConfig().get(dataList.get(i));
            if (map != null) {
                map.removeAllMarker();

            }

        }

    }



    /**
     * Keeps the info window of the tracked map and closes all others.
     */
    private  synchronized void  removeOtherInfoWindows(){
        for (int i = 0; i < dataList.size(); i++) {
            acti.data.struct.GoogleMap map = (acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(dataList.get(i));
            if (map != null)
                if(!map.getKey().equals(currenTrackKey))
                    map.removeInfowWindow();
        }
    }




    /**
     * The info window stays only while it has content and is flagged as shown. A map with an info
     * window needs events; one without needs notify events. Otherwise it is removed.
     */
    private synchronized void adjustInfoMarker(acti.data.struct.GoogleMap map){

        if (((map.getHasInfoWindow()&&map.getEventListSize()>0)||(!map.getHasInfoWindow()&&map.getNotifyEventListSize() >0))&&map.getInfoWindowIsShow()) {
            map.setInfoWindowIsShow(true);
            // Each of the "close", "list" and "Info" markers is created once and stored only if
            // the tool returned one. A later call updates "Info" in place.
            if (map.getMarker("close") == null) {
                Marker m = addMarkerTool.addInfoCloseMarker(map);
                if (m != null) {
                    map.putMarker("close", m);
                }

            }
            if (map.getMarker("list") == null) {
                Marker m1 = addMarkerTool.addInfoListMarker(map);
                if (m1 != null) {
                    map.putMarker("list", m1);
                }
            }
            if (map.getMarker("Info") == null) {
                Marker m2 = addMarkerTool.addInfoMainMarker(map);
                if (m2!=null){
                        map.putMarker("Info", m2);

                }

            }else{


                addMarkerTool.updateInfoMainMarker(map.getMarker("Info"), map);

            }
        }else
            map.removeInfowWindow();
    }

    /**
     * Reads the event checkboxes and keyword from mapdialog when it exists, otherwise from
     * filterDialog2, then applies them to every map.
     */
    private void filter(boolean isOnStop , boolean isEnable) {

        if(mapdialog!= null) {
            // isEventCheck indexes used below: 0 device, 1 network DIO or DI/DO item, 2 park or
            // station, 3 door or reader, 4 POS, 5 view.
            isEventCheck = mapdialog.getEventCheck();
            keyWord = mapdialog.getKeyword();
        }else {

            isEventCheck = filterDialog2.getEventCheck();
            keyWord = filterDialog2.getKeyword();
        }

        for (int i = 0; i < dataList.size(); i++) {
            acti.data.struct.GoogleMap map = (acti.data.struct.GoogleMap)  DataManager.getInstance().getMapOnViewConfig().get(dataList.get(i));
            filter(isOnStop,map, isEnable);
        }

    }


  /**
   * Decides whether one map's marker should be shown. The mode picks the live or playback
   * permission. On CMS, mapLayer 0 shows sources and views and mapLayer 1 shows devices, items and
   * POS. Outside CMS the layer is ignored.
   */
  private void filter(boolean isOnStop , acti.data.struct.GoogleMap map , boolean isEnable) {
        Element element = map.getElement();

        //view   source  device   exdevice   item   pos  userAlarm
        if (mServerType == ProductInfo.ServerType.CMS) {
            if (element.getStructType() == Element.StructType.Source) {
                boolean isSetting;
                // Every mode other than Live uses the playback permission.
                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = map.getLive();
                } else {
                    isSetting = map.getPlayback();
                }
                // Sources have no event checkbox; only permission and layer apply.
                adjustMarker((isSetting&&mapLayer==0), map, isOnStop, isEnable);
            } else if (element.getStructType() == Element.StructType.View) {
                boolean isSetting;
                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = map.getLive();
                } else {
                    isSetting = map.getPlayback();
                }
                adjustMarker(isEventCheck[5]&&isSetting&&(mapLayer==0), map, isOnStop, isEnable);

            } else if (element.getStructType() == Element.StructType.Device) {
                Device device = DataManager.getInstance().getDevice(element.getId());

                boolean isSetting;

                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = device.getDevicePermission().getLive();
                } else {
                    isSetting = device.getDevicePermission().getPlayback();
                }

                 // The tracked map skips its event checkbox so it stays visible, but still needs
                 // permission and the device layer.
                 if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())) {
                     adjustMarker((mapLayer==1&&isSetting), map, isOnStop, isEnable);
                }else {
                     adjustMarker((isEventCheck[0]&&(mapLayer==1)&&isSetting), map, isOnStop, isEnable);
                }

            }  else if (element.getStructType() == Element.StructType.ExtendedDevice) {
                boolean isSetting;

                ExtendedDevice device = (ExtendedDevice) element;

                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = device.getExtendedDevicePermission().Live;
                } else {
                    isSetting = device.getExtendedDevicePermission().Playback;
                }

                if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())) {
                    adjustMarker((mapLayer==1&&isSetting), map, isOnStop, isEnable);
                }else{
                    // Extended device types other than these three get no adjustMarker call, so
                    // their markers stay as they are.
                    if (device.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO)
                        adjustMarker((isEventCheck[1]&&(mapLayer==1)&&isSetting), map, isOnStop, isEnable);
                    else if (device.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park)
                        adjustMarker((isEventCheck[2]&&(mapLayer==1)&&isSetting), map, isOnStop, isEnable);
                    else if (device.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door)
                        adjustMarker((isEventCheck[3]&&(mapLayer==1)&&isSetting), map, isOnStop, isEnable);

                }
            }  else if (element.getStructType() == Element.StructType.Item) {
                Item item = (Item) element;

                boolean isSetting;

                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = item.getParent().getExtendedDevicePermission().Live;
                } else {
                    isSetting = item.getParent().getExtendedDevicePermission().Playback;
                }

                if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())) {
                    adjustMarker((mapLayer==1&&isSetting), map, isOnStop, isEnable);
                }else{
                    // Item types other than DI, DO, Station and Reader are left unchanged.
                    if (item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO)
                        adjustMarker((isEventCheck[1]&&(mapLayer==1)&&isSetting), map, isOnStop, isEnable);
                    else if (item.getItemType() == Item.ItemType.Station)
                        adjustMarker((isEventCheck[2]&&(mapLayer==1)&&isSetting), map, isOnStop, isEnable);
                    else if (item.getItemType() == Item.ItemType.Reader)
                        adjustMarker((isEventCheck[3]&&(mapLayer==1)&&isSetting), map, isOnStop, isEnable);
                }

            } else if (element.getStructType() == Element.StructType.POS) {
                boolean isSetting;

                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = ((POS) element).getPOSPermission().Live;
                } else {
                    isSetting = ((POS) element).getPOSPermission().Playback;
                }

                if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())) {
                    adjustMarker((mapLayer==1&&isSetting), map, isOnStop, isEnable);
                }else {
                    adjustMarker((isEventCheck[4]&&(mapLayer==1)&&isSetting), map, isOnStop, isEnable);
                }


            } else if (element.getStructType() == Element.StructType.Notification|| element.getStructType() == Element.StructType.UserAlarm){

                    // Notifications and user alarms bypass permission, layer, checkbox and
                    // keyword.
                    addMarker(map);

            }

        } else {
            // The non-CMS branch has no Source case, so source markers are not changed here.
            if (element.getStructType() == Element.StructType.View) {
                boolean isSetting;
                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = map.getLive();
                } else {
                    isSetting = map.getPlayback();
                }
                adjustMarker((isEventCheck[5]&&isSetting), map, isOnStop, isEnable);

            } else if (element.getStructType() == Element.StructType.Device) {
                Device device = DataManager.getInstance().getDevice(element.getId());

                boolean isSetting;

                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = device.getDevicePermission().getLive();
                } else {
                    isSetting = device.getDevicePermission().getPlayback();
                }

                if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())) {
                    adjustMarker(isSetting, map, isOnStop , isEnable);
                }else {
                    adjustMarker((isEventCheck[0]&&isSetting), map, isOnStop, isEnable);
                }

            }  else if (element.getStructType() == Element.StructType.ExtendedDevice) {
                boolean isSetting;

                ExtendedDevice device = (ExtendedDevice) element;

                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = device.getExtendedDevicePermission().Live;
                } else {
                    isSetting = device.getExtendedDevicePermission().Playback;
                }

                if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())) {
                    adjustMarker((isSetting), map, isOnStop, isEnable);
                }else{
                    if (device.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO)
                        adjustMarker((isEventCheck[1]&&isSetting), map, isOnStop, isEnable);
                    else if (device.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park)
                        adjustMarker((isEventCheck[2]&&isSetting), map, isOnStop, isEnable);
                    else if (device.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door)
                        adjustMarker((isEventCheck[3]&&isSetting), map, isOnStop, isEnable);
                }
            }  else if (element.getStructType() == Element.StructType.Item) {
                Item item = (Item) element;

                boolean isSetting;

                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = item.getParent().getExtendedDevicePermission().Live;
                } else {
                    isSetting = item.getParent().getExtendedDevicePermission().Playback;
                }

                if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())) {
                    adjustMarker((isSetting), map, isOnStop, isEnable);
                }else {
                    if (item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO)
                        adjustMarker((isEventCheck[1]&&isSetting), map, isOnStop, isEnable);
                    else if (item.getItemType() == Item.ItemType.Station)
                        adjustMarker((isEventCheck[2]&&isSetting), map, isOnStop, isEnable);
                    else if (item.getItemType() == Item.ItemType.Reader)
                        adjustMarker((isEventCheck[3]&&isSetting), map, isOnStop, isEnable);
                }

            } else if (element.getStructType() == Element.StructType.POS) {
                boolean isSetting;

                if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
                    isSetting = ((POS) element).getPOSPermission().Live;
                } else {
                    isSetting = ((POS) element).getPOSPermission().Playback;
                }

                if (googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())) {
                    adjustMarker((isSetting), map, isOnStop, isEnable);
                }else {
                    adjustMarker((isEventCheck[4]&&isSetting), map, isOnStop, isEnable);
                }


            } else if (element.getStructType() == Element.StructType.Notification|| element.getStructType() == Element.StructType.UserAlarm){


                    addMarker(map);


            }
        }

    }


    /**
     * Shows a map when the filter passes and its default marker is missing, or when isOnStop
     * forces a redraw. A tracked map passes even when next is false. A map already shown and still
     * passing is left untouched. The keyword is a case-insensitive substring of the element name;
     * "cam" matches "Lobby CAM 2". An empty keyword matches all, and sources ignore it.
     */
    public void adjustMarker(boolean next , acti.data.struct.GoogleMap map ,  Boolean isOnStop , boolean isEnable) {


        if ((isOnStop || map.getMarker("DefaultTarget") == null) &&(next&&(map.getElement().getStructType() == Element.StructType.Source||keyWord.equals("") || StringUtils.containsIgnoreCase(map.getElement().getName(), keyWord))||(googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())))) {

            // On CMS, a "Network" status on the owning source's map is copied to this one. Its key
            // is the Source type's string, a space and the source id; items use their parent's
            // source id.
            if (mServerType == ProductInfo.ServerType.CMS) {
                String key = map.getElement().getSourceId();
                if (map.getElement().getStructType()==Element.StructType.Item)
                    key = ((Item)map.getElement()).getParent().getSourceId();
                String key2 = Element.StructType.Source.toString() + " " + key;
                acti.data.struct.GoogleMap src_map = (acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(key2);


                if (src_map != null && src_map.getStatus().equals("Network")) {
                    map.setStatus("Network");
                }
            }

            // The flag is raised before addMarker and again after it, so adjustInfoMarker sees it
            // true whatever addMarker does with it.
            if (isEnable)
                map.setInfoWindowIsShow(true);

            addMarker(map);

            if (isEnable)
                map.setInfoWindowIsShow(true);

            // Same tracking rule as in updateMarker: while tracking, only the tracked map gets an
            // info window.
            if (isEnable&&isEventAlert&&(googleMapMode!=GoogleMapMode.Tracking||(googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())))) {

                adjustInfoMarker(map);
            }
        }else if (!next||(!keyWord.equals("") && map.getElement().getStructType() != Element.StructType.Source && !StringUtils.containsIgnoreCase(map.getElement().getName(), keyWord)&&!(googleMapMode == GoogleMapMode.Tracking && currenTrackKey.equals(map.getKey())))) {

            // Reached when next is false, or the keyword misses a non-source map that is not
            // tracked.
            map.removeAllMarker();

        }
    }








    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Dialog confirmation re-runs the filter with isEnable true, so passing maps also get
        // their info window. An open search list is refreshed.
        filter(false,true);
        if (searchView.isShown()) {
            setSearchViewData(false);
        }
    }

    /**
     * Events are posted to handler so they are processed on its looper, not on the caller's
     * thread.
     */
    private void sendMessage(int what,Bundle bundle)
    {
        Message message = new Message();
        message.what = what;
        message.setData(bundle);
        handler.sendMessage(message);
    }

    private void sendMessage(int what)
    {
        Message message = new Message();
        message.what = what;
        handler.sendMessage(message);
    }

    @Override
    public void onCameraMove() {


        CameraPosition cameraPosition = mapV2.getCameraPosition();

        // While tracking, a move counts as manual only if both zoom and target changed. A pan at
        // the same zoom does not enable re-tracking. The first call, with no stored position, is
        // skipped.
        if (googleMapMode == GoogleMapMode.Tracking && mCurrentLatLng != null && cameraPosition.zoom != mCurrentZoom &&
                (cameraPosition.target.latitude != mCurrentLatLng.latitude || cameraPosition.target.longitude != mCurrentLatLng.longitude)) {
            isMove = true;
            reTracking.setEnabled(true);
        }

        // Stored after the check so the next callback compares against this frame.
        mCurrentLatLng = cameraPosition.target;
        mCurrentZoom = cameraPosition.zoom;



        // The compass icon turns with the map only in Manual mode. It rotates by the negative
        // bearing, so a bearing of 90 turns it to -90.
        if (CompassMode.getStatus(compassModeIndex) == CompassMode.Manual) {
            float degree = -cameraPosition.bearing;
            // Changes of 1 degree or less are skipped, so the animation is not restarted on every
            // small camera tick.
            if (Math.abs(degree - lastRotateDegree) > 1) {
                RotateAnimation ra = new RotateAnimation(lastRotateDegree, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                // Keeps the icon at its final angle after the animation ends.
                ra.setFillAfter(true);
                compass.startAnimation(ra);
                lastRotateDegree = degree;
            }
        }

    }

    @Override
    public void onEventStatusChange(int state, Bundle bundle) {
        // The status code becomes the message's what value.
        sendMessage(state,bundle);
    }

}
