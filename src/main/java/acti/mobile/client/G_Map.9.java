package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.Source;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.zendeza.data.MapIcon;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class G_Map extends JActivity implements View.OnClickListener, OnActionFinishedListener,
        GoogleMap.OnMarkerClickListener, OnActionItemClickListener,
        AdapterView.OnItemClickListener, View.OnTouchListener, View.OnKeyListener, TextWatcher,
        GlobalMenuListListener, GoogleMap.OnMyLocationChangeListener,
        NotificationSendedListener, OnMapReadyCallback, DialogFragmentReturnListener
{
 private Double lng;

 /**
  * Keyed by device id for devices and by device id plus item key for their items.
  */
 private HashMap<String, Element> ExtendedDeviceHashMap;

 /**
  * Regular device markers whose icons change when a status arrives.
  */
 private HashMap<String, Marker> ExtendedMarker;

 /**
  * Keyed like ExtendedDeviceHashMap; an entry and its marker on the map are always removed
  * together.
  */
 private HashMap<String, Marker> pressMarker; //for press

 /**
  * Timeout event stored per key; code is compared with the event codes in pressEvent.
  */
 private class TimeOutMsg {
   String code;
   long time;
  }

 /**
  * Adds, removes or re-icons press markers for every device id in one of the two maps. Child items
  * are keyed as device id plus item key, the same way in ExtendedDeviceHashMap and pressMarker.
  */
 private void pressEvent(ConcurrentHashMap<String, ConcurrentHashMap<String, String>> pressStatusMap, ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> EventTimeOutPressMap){
  Iterator<String> pressI;
  // Only one map is handled per call, and pressStatusMap wins when non-null, so
  // EventTimeOutPressMap must be non-null whenever pressStatusMap is null.
  if (pressStatusMap != null)
   pressI = pressStatusMap.keySet().iterator();
  else
   pressI = EventTimeOutPressMap.keySet().iterator();
  String id;
  int imageId;
  String status = null;
  while(pressI.hasNext())
  {
   id = pressI.next();
   imageId = 0;
   if (pressStatusMap != null){
    ConcurrentHashMap<String, String> statuses = null;
    statuses = pressStatusMap.get(id);
    status = statuses.get("status");
    for(Iterator<String> priI = statuses.keySet().iterator(); priI.hasNext();)
    {
     String sKey = priI.next();
     String sDeviceId = id + sKey;
     // A value can be null when its key was removed after the iterator returned it; such keys are
     // skipped below.
     String sPhysicalCF = statuses.get(sKey);
     // Since anything other than "400" already passes the second test, this holds for every value
     // except "400" and "102", and only while the map has no "status" entry.
     if(sPhysicalCF != null && (sPhysicalCF.equals("101") || !sPhysicalCF.equals("400")) && !sPhysicalCF.equals("102") && status == null)
     {
      // A "notify_X" key refers to the same item as "X", so the prefix is stripped and both share
      // one marker.
      if(sDeviceId.contains("notify_"))
       sDeviceId = sDeviceId.replace("notify_", "");
      if (ExtendedDeviceHashMap.get(sDeviceId) != null && ExtendedDeviceHashMap.get(sDeviceId).getStructType()== Element.StructType.Item)
      {
       Item item = (Item)ExtendedDeviceHashMap.get(sDeviceId);
       String title;
       // Title example: parent id "7", parent name "Gate" and item name "DI1" give "7 Gate DI1".
       // With a source, the source id and name and the parent device id come first.
       if(item.getParent().getSourceId() == null)
        title = item.getParent().getId() + " " + item.getParent().getName() + " " + ExtendedDeviceHashMap.get(sDeviceId).getName();
       else
       {
        // The source must exist for this id, since the result is dereferenced right away.
        Source sourceName = DataManager.getInstance().getSource(item.getParent().getSourceId());
        title = sourceName.getId() + " " + sourceName.getName() + " " + item.getParent().getDeviceId()
        + " " + item.getParent().getName() + " " + ExtendedDeviceHashMap.get(sDeviceId).getName();
       }

       // One marker per key: a press marker is made only if none is stored yet.
       if(pressMarker.get(sDeviceId) == null && ExtendedDeviceHashMap.get(sDeviceId) != null)
       {
        String sLatitude = ExtendedDeviceHashMap.get(sDeviceId).getLatitude();
        String sLongitude = ExtendedDeviceHashMap.get(sDeviceId).getLongitude();
        // parseDouble throws if the stored latitude or longitude is null or not a number, so every
        // entry that reaches here needs numeric coordinates.
        LatLng latlng = new LatLng((double)Double.parseDouble(sLatitude), (double)Double.parseDouble(sLongitude));
        String iconName = null;
        if (item.getItemType() == Item.ItemType.DI)
         iconName = "pressNetworkDI";
        else if (item.getItemType() == Item.ItemType.DO)
         iconName = "pressNetworkDO";
        else if (item.getItemType() == Item.ItemType.Station)
         iconName = "pressStation";

        Marker markerI = makeMark(latlng, title, iconName, title,false);
        // Every marker put here has to leave this map when it is removed from the map view, as
        // done below, or a later pass would never create it again.
        pressMarker.put(sDeviceId, markerI);
       }
      }
     }
     else if(sPhysicalCF == null)
      continue;
     else if (sDeviceId.contains("notify_"))
     {
      if(pressMarker.get(sDeviceId.replace("notify_", "")) != null)
      {
       if(sPhysicalCF.equals("102") && pressStatusMap.get(id).get(sKey) == null)
       {
        pressMarker.get(sDeviceId.replace("notify_", "")).remove();
        pressMarker.remove(sDeviceId.replace("notify_", ""));
       }
       // Removing from a ConcurrentHashMap while iterating its key set does not throw; the notify
       // entry is dropped only when its marker exists and stays in the map otherwise.
       pressStatusMap.get(id).remove(sKey);
      }
     }
     else if(pressMarker.get(sDeviceId) != null) //except notify
     {
      // && binds tighter than ||, so a "5" status alone removes the marker, while "102" or "400"
      // removes it only when no matching "notify_" entry is still pending.
      if(status != null && status.equals("5") || ((sPhysicalCF.equals("102") || sPhysicalCF.equals("400")) && pressStatusMap.get(id).get("notify_" + sKey) == null))
      {
       pressMarker.get(sDeviceId).remove();
       pressMarker.remove(sDeviceId);
      }
      // Handled entries are dropped so the same value is not acted on twice.
      pressStatusMap.get(id).remove(sKey);
     }
    }

    if(isExtendedDeviceOn(statuses) && status == null)
    {
     if(pressMarker.get(id) == null && ExtendedDeviceHashMap.get(id) != null)
     {
      String sLatitude = ExtendedDeviceHashMap.get(id).getLatitude();
      String sLongitude = ExtendedDeviceHashMap.get(id).getLongitude();
      LatLng latlng = new LatLng((double)Double.parseDouble(sLatitude), (double)Double.parseDouble(sLongitude));
      String iconName = null;
      ExtendedDevice ed = new ExtendedDevice();
      // The cast requires the entry under the bare device id to be an ExtendedDevice.
      ed  = (ExtendedDevice)ExtendedDeviceHashMap.get(id);
      String title;
      if(ed.getSourceId() == null)
       title = id + " " + ExtendedDeviceHashMap.get(id).getName();
      else
      {
       Source sourceName = DataManager.getInstance().getSource(ed.getSourceId());
       title = sourceName.getId() + " " + sourceName.getName() + " "
         + ed.getDeviceId() + " " + ExtendedDeviceHashMap.get(id).getName();
      }
      // Park devices get the park press icon, any other type the network DIO one.
      if(ed.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park)
       iconName = "pressPark";
      else
       iconName = "pressNetworkDIO";
      Marker markerI = makeMark(latlng, id, iconName, title, false);
      pressMarker.put(id, markerI);
     }
    }
    else if(!(isExtendedDeviceOn(statuses)) && pressMarker.get(id) != null)
    {
     pressMarker.get(id).remove();
     pressMarker.remove(id);
    }

    // A status applies to the device's own marker, matched by exact id, and to its input and
    // output item markers. "5" shows network loss, "3" stop, anything else the plain icon.
    if(status != null)
    {
     Iterator<String> mI = ExtendedMarker.keySet().iterator();
     while(mI.hasNext())
     {
      String exId = mI.next();
      if(exId.equals(id))
      {
       Marker marker = ExtendedMarker.get(exId);
       ExtendedDevice exDevice = new ExtendedDevice();
       exDevice = (ExtendedDevice)ExtendedDeviceHashMap.get(id);
       String nameString;
       if(exDevice.getSourceId() == null)
        nameString = id + " " + ExtendedDeviceHashMap.get(id).getName();
       else
       {
        Source sourceName = DataManager.getInstance().getSource(exDevice.getSourceId());
        nameString = sourceName.getId() + " " + sourceName.getName() + " "
          + exDevice.getDeviceId() + " " + ExtendedDeviceHashMap.get(id).getName();
       }
       if (status.equals("5"))
       {
        imageId = MapIcon.getInstance().googleMapDeviceIcon("NetworkDIO");
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), imageId, nameString, true, "NetworkLoss")));
       }

       else if (status.equals("3"))
       {
        imageId = MapIcon.getInstance().googleMapDeviceIcon("NetworkDIO");
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), imageId, nameString, true, "Stop")));
       }
       else
       {
        imageId = MapIcon.getInstance().googleMapDeviceIcon("NetworkDIO");
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), imageId, nameString, true, null)));
       }
      }
      else if((exId.contains(id + "input") || exId.contains(id + "output")))
      {
       Item item = (Item)ExtendedDeviceHashMap.get(exId);
       String title;
       if(item.getParent().getSourceId() == null)
        title = item.getParent().getId() + " " + item.getParent().getName() + " " + ExtendedDeviceHashMap.get(exId).getName();
       else
       {
        Source sourceName = DataManager.getInstance().getSource(item.getParent().getSourceId());
        title = sourceName.getId() + " " + sourceName.getName() + " " + item.getParent().getDeviceId()
          + " " + item.getParent().getName() + " " + ExtendedDeviceHashMap.get(exId).getName();
       }
       if(ExtendedDeviceHashMap.get(exId) != null)
       {
        String sLatitude = ExtendedDeviceHashMap.get(exId).getLatitude();
        String sLongitude = ExtendedDeviceHashMap.get(exId).getLongitude();
        LatLng latlng = new LatLng((double)Double.parseDouble(sLatitude), (double)Double.parseDouble(sLongitude));
        String iconName = null;
        if (item.getItemType() == Item.ItemType.DI)
         iconName = "NetworkDI";
        else if (item.getItemType() == Item.ItemType.DO)
         iconName = "NetworkDO";
        Marker marker = ExtendedMarker.get(exId);

        if (status.equals("5"))
        {
         imageId = MapIcon.getInstance().googleMapDeviceIcon(iconName);
         marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), imageId, title, true, "NetworkLoss")));
        }
        else if (status.equals("3"))
        {
         imageId = MapIcon.getInstance().googleMapDeviceIcon(iconName);
         marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), imageId, title, true, "Stop")));
        }
        else
        {
         imageId = MapIcon.getInstance().googleMapDeviceIcon(iconName);
         marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), imageId, title, true, null)));
        }
       }
      }
     }
     // Only "4" and "2" clear the status entry; "5", "3" and other codes stay in the map and are
     // applied to the icons again on every call.
     if (status != null && (status.equals("4") || status.equals("2")))
      statuses.remove("status");
    }
   }
   else //for timeout
   {
    ConcurrentHashMap<String, TimeOutMsg> messages = null;
    messages = EventTimeOutPressMap.get(id);
    String eventCode = null;
    // The "status" entry carries a device-wide event code; while it is present no press markers
    // are created or re-iconed.
    if (messages.get("status") != null)
     eventCode = messages.get("status").code;
    for(Iterator<String> priI = messages.keySet().iterator(); priI.hasNext();)
    {
     String sDeviceId = priI.next();
     // The "status" key is visited too but, with eventCode set, it matches neither branch.
     String result = messages.get(sDeviceId).code;
     // Only these codes mark a press: "1101" an allowed reader, the other 11xx and 12xx codes a
     // denied reader, "101" a station.
     if(result != null && (result.equals("101") || result.equals("1101") || result.equals("1102") || result.equals("1103") || result.equals("1104") || result.equals("1105")
       || result.equals("1106") || result.equals("1107") || result.equals("1108") || result.equals("1200") || result.equals("1202") || result.equals("1203")) && eventCode == null)
     {
      if(ExtendedDeviceHashMap.get(id + sDeviceId) != null)
      {
       Item item = (Item)ExtendedDeviceHashMap.get(id + sDeviceId);
       String title;
       if(item.getParent().getSourceId() == null)
        title = item.getParent().getId() + " " + item.getParent().getName() + " " + ExtendedDeviceHashMap.get(id + sDeviceId).getName();
       else
       {
        Source sourceName = DataManager.getInstance().getSource(item.getParent().getSourceId());
        title = sourceName.getId() + " " + sourceName.getName() + " " + item.getParent().getDeviceId()
          + " " + item.getParent().getName() + " " + ExtendedDeviceHashMap.get(id + sDeviceId).getName();
       }
       if(pressMarker.get(id + sDeviceId) == null && ExtendedDeviceHashMap.get(id + sDeviceId) != null) //make mark first
       {
        String sLatitude = ExtendedDeviceHashMap.get(id + sDeviceId).getLatitude();
        String sLongitude = ExtendedDeviceHashMap.get(id + sDeviceId).getLongitude();

        LatLng latlng = new LatLng((double)Double.parseDouble(sLatitude), (double)Double.parseDouble(sLongitude));
        String iconName = null;
        if(result.equals("1101"))
         iconName = "allowReader";
        else if(result.equals("1102") || result.equals("1103") || result.equals("1104") || result.equals("1105")
          || result.equals("1106") || result.equals("1107") || result.equals("1108") || result.equals("1200") || result.equals("1202") || result.equals("1203"))
         iconName = "deniedReader";
        else if(result.equals("101"))
         iconName = "pressStation";

        Marker markerI = makeMark(latlng, title, iconName, title, false);
        pressMarker.put(id + sDeviceId, markerI);
       }
       else if(pressMarker.get(id + sDeviceId) != null && (result.equals("101") || result.equals("1101") || result.equals("1102") || result.equals("1103") || result.equals("1104") || result.equals("1105")
         || result.equals("1106") || result.equals("1107") || result.equals("1108") || result.equals("1200") || result.equals("1202") || result.equals("1203")))
       {
        int imgId = 0;
        if(result.equals("1101"))
         imgId = MapIcon.getInstance().googleMapDeviceIcon("allowReader");

        else if(result.equals("1102") || result.equals("1103") || result.equals("1104") || result.equals("1105")
          || result.equals("1106") || result.equals("1107") || result.equals("1108") || result.equals("1200") || result.equals("1202") || result.equals("1203"))
         imgId = MapIcon.getInstance().googleMapDeviceIcon("deniedReader");

        else if(result.equals("101"))
         imgId = MapIcon.getInstance().googleMapDeviceIcon("pressStation");

        pressMarker.get(id + sDeviceId).setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), imgId, title, false, null)));
       }
      }
     }
     else if(sDeviceId.contains("status_"))
     {
      String doorId = sDeviceId.replace("status_", "");
      if(ExtendedMarker.get(id+doorId) != null)
      {
       Item item = (Item)ExtendedDeviceHashMap.get(id+doorId);
       String title;
       if(item.getParent().getSourceId() == null)
        title = item.getParent().getId() + " " + item.getParent().getName() + " " + ExtendedDeviceHashMap.get(id+doorId).getName();
       else
       {
        Source sourceName = DataManager.getInstance().getSource(item.getParent().getSourceId());
        title = sourceName.getId() + " " + sourceName.getName() + " " + item.getParent().getDeviceId()
          + " " + item.getParent().getName() + " " + ExtendedDeviceHashMap.get(id+doorId).getName();
       }
       if(ExtendedDeviceHashMap.get(id+doorId) != null)
       {
        String sLatitude = ExtendedDeviceHashMap.get(id+doorId).getLatitude();
        String sLongitude = ExtendedDeviceHashMap.get(id+doorId).getLongitude();
        LatLng latlng = new LatLng((double)Double.parseDouble(sLatitude), (double)Double.parseDouble(sLongitude));
        String iconName = "Reader";
        Marker marker = ExtendedMarker.get(id+doorId);
        // Both "1005" and "5" count as network loss here.
        if (result.equals("1005") || result.equals("5"))
         marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), MapIcon.getInstance().googleMapDeviceIcon(iconName), title, true, "NetworkLoss")));
        else if (result.equals("1003"))
         marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), MapIcon.getInstance().googleMapDeviceIcon(iconName), title, true, "Stop")));
        else
        {
         marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), MapIcon.getInstance().googleMapDeviceIcon(iconName), title, true, null)));
         // A reader back to normal has its "status_" entry removed through the iterator, which
         // removes it from messages; "1005", "5" and "1003" entries stay.
         priI.remove();
        }
       }
      }
     }
    }
    if(isExtendedDeviceOn_TimeOutEvent(messages) && eventCode == null)
    {
     if(pressMarker.get(id) == null && ExtendedDeviceHashMap.get(id) != null)
     {
      String sLatitude = ExtendedDeviceHashMap.get(id).getLatitude();
      String sLongitude = ExtendedDeviceHashMap.get(id).getLongitude();
      LatLng latlng = new LatLng((double)Double.parseDouble(sLatitude), (double)Double.parseDouble(sLongitude));
      String iconName = null;
      ExtendedDevice ed = new ExtendedDevice();
      ed  = (ExtendedDevice)ExtendedDeviceHashMap.get(id);
      String title;
      if(ed.getSourceId() == null)
       title = id + " " + ExtendedDeviceHashMap.get(id).getName();
      else
      {
       Source sourceName = DataManager.getInstance().getSource(ed.getSourceId());
       title = sourceName.getId() + " " + sourceName.getName() + " "
         + ed.getDeviceId() + " " + ExtendedDeviceHashMap.get(id).getName();
      }
      if(ed.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park)
       iconName = "pressPark";
      else
       iconName = "pressDoor";
      Marker markerI = makeMark(latlng, id, iconName, title, false);
      pressMarker.put(id, markerI);
     }
    }
    // On the door marker "5" shows network loss and "1003" stop; reader markers also treat "1005"
    // as loss.
    if(eventCode != null)
    {
     Iterator<String> mI = ExtendedMarker.keySet().iterator();
     while(mI.hasNext())
     {
      String exId = mI.next();
      if(exId.equals(id))
      {
       Marker marker = ExtendedMarker.get(exId);
       ExtendedDevice exDevice = new ExtendedDevice();
       exDevice = (ExtendedDevice)ExtendedDeviceHashMap.get(id);
       String nameString;
       if(exDevice.getSourceId() == null)
        nameString = id + " " + ExtendedDeviceHashMap.get(id).getName();
       else
       {
        Source sourceName = DataManager.getInstance().getSource(exDevice.getSourceId());
        nameString = sourceName.getId() + " " + sourceName.getName() + " "
          + exDevice.getDeviceId() + " " + ExtendedDeviceHashMap.get(id).getName();
       }
       if (eventCode.equals("5"))
       {
        imageId = MapIcon.getInstance().googleMapDeviceIcon("Door");
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), imageId, nameString, true, "NetworkLoss")));
       }
       else if (eventCode.equals("1003"))
       {
        imageId = MapIcon.getInstance().googleMapDeviceIcon("Door");
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), imageId, nameString, true, "Stop")));
       }
       else
       {
        imageId = MapIcon.getInstance().googleMapDeviceIcon("Door");
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), imageId, nameString, true, null)));
       }
      }
      else if(exId.contains(id + "reader"))
      {
       Item item = (Item)ExtendedDeviceHashMap.get(exId);
       String title;
       if(item.getParent().getSourceId() == null)
        title = item.getParent().getId() + " " + item.getParent().getName() + " " + ExtendedDeviceHashMap.get(exId).getName();
       else
       {
        Source sourceName = DataManager.getInstance().getSource(item.getParent().getSourceId());
        title = sourceName.getId() + " " + sourceName.getName() + " " + item.getParent().getDeviceId()
          + " " + item.getParent().getName() + " " + ExtendedDeviceHashMap.get(exId).getName();
       }
       if(ExtendedDeviceHashMap.get(exId) != null)
       {
        String sLatitude = ExtendedDeviceHashMap.get(exId).getLatitude();
        String sLongitude = ExtendedDeviceHashMap.get(exId).getLongitude();
        LatLng latlng = new LatLng((double)Double.parseDouble(sLatitude), (double)Double.parseDouble(sLongitude));
        String iconName = "Reader";
        Marker marker = ExtendedMarker.get(exId);

        if (eventCode.equals("5") || eventCode.equals("1005"))
         marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), MapIcon.getInstance().googleMapDeviceIcon(iconName), title, true, "NetworkLoss")));
        else if (eventCode.equals("1003"))
         marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), MapIcon.getInstance().googleMapDeviceIcon(iconName), title, true, "Stop")));
        else
         marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), MapIcon.getInstance().googleMapDeviceIcon(iconName), title, true, null)));
       }
      }
     }
     // Only "4", "1004" and "1002" clear the status entry; loss and stop codes stay and are
     // applied again on every call.
     if (eventCode != null && (eventCode.equals("4") || eventCode.equals("1004") || eventCode.equals("1002")))
      messages.remove("status");
    }
   }
  }
 }

 // on as soon as any value is neither "400" nor "102"
 private boolean isExtendedDeviceOn(ConcurrentHashMap<String, String> map)
 {
  // An empty map gives false. Values are never null here because ConcurrentHashMap rejects null
  // values.
  for(Iterator<String> i = map.keySet().iterator(); i.hasNext();)
  {
   String id = i.next();
   String result = map.get(id);
   if(!result.equals("400") && !result.equals("102"))
    return true;
  }
  return false;
 }

}
