/*
 * Describes one map element: plain lists of linked device, view, source and extended-device ids, a
 * file name, a transparency value, and typed child entries that place each linked item at a
 * position with a sequence. Each add method creates its list on first use, so every getter returns
 * null until something of that kind has been added. Child entries for devices, extended devices
 * and POS stations look up their configuration in the DataManager singleton and wrap the result in
 * a Filter. That lookup reflects whatever the singleton holds at the moment of the add.
 */
package acti.data.struct;

import java.util.ArrayList;
import java.util.TreeMap;

public class Map extends Element{
    private String type;
    private ArrayList<String> devicesList;
    private ArrayList<String> viewsList;
    private ArrayList<String> sourcesList;
    private ArrayList<String> POSList;
    private ArrayList<String> extendedDevicesList;
    private String fileName;
    private String transparency;
    /**
     * Entries are kept in ascending order of their Integer keys, because TreeMap sorts its keys.
     */
    private TreeMap<Integer, Map.MapData> mapData;
    private int lastSequenceNum = 0;
    private ArrayList<Map.MapDeviceChild> devicesChildList;
    private ArrayList<Map.MapViewsChild> viewsChildList;
    private ArrayList<Map.MapSourceLinkChild> sourcesChildList;
    private ArrayList<Map.MapExtendedDevicesChild> extendedDevicesChildList;
    private ArrayList<Map.MapPOSChild> POSChildList;

    /**
     * Tags the element as StructType.Map. All lists and strings start null.
     */
    public Map() {
        this.structType = StructType.Map;
    }

    /**
     * Position values arrive as strings and are stored unparsed. The device is fetched by id from
     * DataManager at this moment and its Filter is built from it. The entry is appended, so two
     * calls with the same id give two entries.
     */
    public void addDeviceChild(String deviceId, String angle, String direction, String video, String x, String y, String centerCoordinate, String sequence) {
        if(this.devicesChildList == null) {
            this.devicesChildList = new ArrayList();
        }

        Map.MapDeviceChild tempChild = new Map.MapDeviceChild();
        tempChild.angle = angle;
        tempChild.centerCoordinate = centerCoordinate;
        tempChild.video = video;
        tempChild.x = x;
        tempChild.y = y;
        tempChild.deviceId = deviceId;
        tempChild.direction = direction;
        tempChild.sequence = sequence;
        // objectType records the entry's kind as text. Across the add methods the values are
        // Device, Views, Source, Extended and POS.
        tempChild.objectType = "Device";
        Device rtn = DataManager.getInstance().getDevice(deviceId);
        tempChild.filter = new Filter(rtn);
        this.devicesChildList.add(tempChild);
    }

    /**
     * Unlike the device, extended-device and POS adds, this method does no configuration lookup,
     * so the entry's filter stays null. addSourceLinkChild follows the same shape.
     */
    public void addViewsChild(String viewId, String x, String y, String centerCoordinate, String sequence) {
        if(this.viewsChildList == null) {
            this.viewsChildList = new ArrayList();
        }

        Map.MapViewsChild tempChild = new Map.MapViewsChild();
        tempChild.viewId = viewId;
        tempChild.x = x;
        tempChild.y = y;
        tempChild.centerCoordinate = centerCoordinate;
        tempChild.sequence = sequence;
        tempChild.objectType = "Views";
        this.viewsChildList.add(tempChild);
    }

    public void addSourceLinkChild(String sourcesId, String x, String y, String centerCoordinate, String sequence) {
        if(this.sourcesChildList == null) {
            this.sourcesChildList = new ArrayList();
        }

        Map.MapSourceLinkChild tempChild = new Map.MapSourceLinkChild();
        tempChild.sourcesId = sourcesId;
        tempChild.x = x;
        tempChild.y = y;
        tempChild.centerCoordinate = centerCoordinate;
        tempChild.sequence = sequence;
        tempChild.objectType = "Source";
        this.sourcesChildList.add(tempChild);
    }

    /**
     * Fetches the extended device's config entry by id and casts it to Element before building the
     * Filter. displayMode is not set here and stays null.
     */
    public void addExtendedDevicesLinkChild(String extendedDevicesId, String x, String y, String itemid, String type, String centerCoordinate, String sequence, String eventAlert) {
        if(this.extendedDevicesChildList == null) {
            this.extendedDevicesChildList = new ArrayList();
        }

        Map.MapExtendedDevicesChild tempChild = new Map.MapExtendedDevicesChild();
        tempChild.type = type;
        tempChild.extendedDevicesId = extendedDevicesId;
        tempChild.itemid = itemid;
        tempChild.x = x;
        tempChild.y = y;
        tempChild.centerCoordinate = centerCoordinate;
        tempChild.sequence = sequence;
        tempChild.eventAlert = eventAlert;
        tempChild.objectType = "Extended";
        Element rtn = (Element)DataManager.getInstance().getExtendedDeviceConfig().get(extendedDevicesId);
        tempChild.filter = new Filter(rtn);
        this.extendedDevicesChildList.add(tempChild);
    }

    /**
     * stationId is copied only when the POS config holds posId. For an unknown id the entry still
     * gets a filter built from the lookup result, but its stationId stays null.
     */
    public void addPOSChild(String posId, String sequence, String centerCoordinate, String x, String y, String eventAlert) {
        if(this.POSChildList == null) {
            this.POSChildList = new ArrayList();
        }

        Map.MapPOSChild tempChild = new Map.MapPOSChild();
        tempChild.POSId = posId;
        tempChild.sequence = sequence;
        tempChild.centerCoordinate = centerCoordinate;
        tempChild.x = x;
        tempChild.y = y;
        tempChild.eventAlert = eventAlert;
        tempChild.objectType = "POS";
        Element rtn = (Element)DataManager.getInstance().getPOSConfig().get(posId);
        tempChild.filter = new Filter(rtn);
        if(DataManager.getInstance().getPOSConfig().get(posId) != null) {
            tempChild.stationId = DataManager.getInstance().getPOSConfig().get(posId).getStationID();
        }

        this.POSChildList.add(tempChild);
    }

    /**
     * Each child-list getter returns the live list, not a copy, so changes the caller makes show
     * up in this map.
     */
    public ArrayList<Map.MapDeviceChild> getDeviceChildList() {
        return this.devicesChildList;
    }

    public ArrayList<Map.MapViewsChild> getViewsChildList() {
        return this.viewsChildList;
    }

    public ArrayList<Map.MapSourceLinkChild> getSourceLinkChildList() {
        return this.sourcesChildList;
    }

    public ArrayList<Map.MapExtendedDevicesChild> getExtendedDevicesChildList() {
        return this.extendedDevicesChildList;
    }

    public ArrayList<Map.MapPOSChild> getPOSChildList() {
        return this.POSChildList;
    }

    /**
     * Reuses the existing list object: it clears it, then copies in the given entries. A null
     * argument makes addAll throw NullPointerException. Passing the list this map already returns
     * leaves it empty, because clear runs before addAll.
     */
    public void setExtendedDevicesChildList(ArrayList<Map.MapExtendedDevicesChild> list) {
        if(this.extendedDevicesChildList != null) {
            this.extendedDevicesChildList.clear();
        } else {
            this.extendedDevicesChildList = new ArrayList();
        }

        this.extendedDevicesChildList.addAll(list);
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Appends the id to the plain id list and creates the list on the first call. Duplicates are
     * kept. addView, addSource and addExtendedDevices work the same way.
     */
    public void addDevice(String id) {
        if(this.devicesList == null) {
            this.devicesList = new ArrayList();
        }

        this.devicesList.add(id);
    }

    public ArrayList<String> getDevicesList() {
        return this.devicesList;
    }

    public void addView(String id) {
        if(this.viewsList == null) {
            this.viewsList = new ArrayList();
        }

        this.viewsList.add(id);
    }

    public ArrayList<String> getViewsList() {
        return this.viewsList;
    }

    public void addSource(String id) {
        if(this.sourcesList == null) {
            this.sourcesList = new ArrayList();
        }

        this.sourcesList.add(id);
    }

    public ArrayList<String> getSourcesList() {
        return this.sourcesList;
    }

    public void addExtendedDevices(String id) {
        if(this.extendedDevicesList == null) {
            this.extendedDevicesList = new ArrayList();
        }

        this.extendedDevicesList.add(id);
    }

    public ArrayList<String> getExtendedDevicesList() {
        return this.extendedDevicesList;
    }

    /**
     * Once a name is set, later calls append instead of replacing it: calling with "a" and then
     * "b" gives "ab". Passing null after a name is set appends the text null.
     */
    public void setFileName(String fileName) {
        if(this.fileName == null) {
            this.fileName = fileName;
        } else {
            this.fileName += fileName;
        }

    }

    public String getFileName() {
        return this.fileName;
    }

    public void setTransparency(String transparency) {
        this.transparency = transparency;
    }

    public String getTransparency() {
        return this.transparency;
    }

    /**
     * Keeps the caller's TreeMap itself, so changes made through either reference are shared.
     */
    public void setMapData(TreeMap<Integer, Map.MapData> mapData) {
        this.mapData = new TreeMap();
        this.mapData = mapData;
    }

    public TreeMap<Integer, Map.MapData> getMapData() {
        return this.mapData;
    }

    public class MapPOSChild extends Map.MapData {
        public String POSId;
        public String stationId;
        public String eventAlert;

        public MapPOSChild() {
            super();
        }
    }

    public class MapExtendedDevicesChild extends Map.MapData {
        public String extendedDevicesId;
        public String displayMode;
        public String type;
        public String itemid;
        public String eventAlert;

        public MapExtendedDevicesChild() {
            super();
        }
    }

    public class MapSourceLinkChild extends Map.MapData {
        public String sourcesId;

        public MapSourceLinkChild() {
            super();
        }
    }

    public class MapViewsChild extends Map.MapData {
        public String viewId;

        public MapViewsChild() {
            super();
        }
    }

    public class MapDeviceChild extends Map.MapData {
        public String deviceId;
        public String direction;
        public String angle;
        public String video;

        public MapDeviceChild() {
            super();
        }
    }

    /**
     * Common base of the placement entries. These are inner, non-static classes, so each instance
     * is tied to an enclosing Map, and code outside the class must create one as map.new
     * MapData().
     */
    public class MapData {
        public String sequence;
        public String centerCoordinate;
        public String x;
        public String y;
        public String objectType;
        public Filter filter;

        public MapData() {
        }
    }
}
