/*
 * Scans a line-oriented, XML-like multipart response of GPS events with plain string searches,
 * builds a GPSSearchModification for each Event, and appends it to the GoogleMap that DataManager
 * holds under a key derived from the event's source type and device. An Event may sit on one line
 * or span several: the opening line carries srctype, src, code, time and an optional itemid, and
 * later lines fill position fields until the closing tag. Keys that received data are collected,
 * and after reading, each such map's MS/ME entries are paired into time ranges and the key list is
 * registered with DataManager. sourceId, set before parse, chooses between the user-search and
 * per-source key rules.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.GPSSearchModification;
import acti.data.struct.GoogleMap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class MapSearchModificationParser {

    /**
     * Keys of maps that received at least one event in the current parse; the value is only ever
     * true, so the map serves as a set.
     */
    HashMap<String, Boolean> GPSModificationList;

    /**
     * Key of the Event that closed most recently; it is overwritten for each event and only
     * matters inside the parse loop.
     */
    String mapKey;

    /**
     * Null means a user search, and getMapKey then uses raw device ids; non-null means events of
     * that source, and device ids are translated through DataManager.
     */
    String sourceId;

    public void setSourceId(String id) {

        sourceId = id;
    }

    /**
     * Returns true once the stream is read and ranges are built; any exception, such as a missing
     * attribute making indexOf return -1 and substring throw, prints the trace and returns false,
     * and events already appended to maps before that point stay there.
     */
    public boolean parse(InputStream is) {

        BufferedReader buffer = null;

        try {

            buffer = new BufferedReader(new InputStreamReader(is));

            // Recreated on each call so that only keys touched by this stream reach
            // setModificationData.
            GPSModificationList = new HashMap<String, Boolean>();

            String line = null;

            String boundary = null;

            GPSSearchModification GPSData = null;

            while((line = buffer.readLine()) != null) {

                if(line.contains("<Event")) {
                    GPSData = new GPSSearchModification();

                    // Each substring offset equals the length of the searched text, including the
                    // leading space, "=" and opening quote (" srctype=\"" is 10 characters), so
                    // content starts at the value and the next double quote ends it.
                    String content = line.substring(line.indexOf(" srctype="));
                    content = content.substring(10);
                    GPSData.srcType = content.substring(0, content.indexOf("\""));
                    content = line.substring(line.indexOf(" src="));
                    content = content.substring(6);
                    GPSData.deviceId = content.substring(0, content.indexOf("\""));
                    content = line.substring(line.indexOf(" code="));
                    content = content.substring(7);
                    GPSData.code = content.substring(0, content.indexOf("\""));
                    
                    content = line.substring(line.indexOf(" time="));
                    content = content.substring(7);
                    content = content.substring(0, content.indexOf("\""));

                    // Removing the dot joins both parts into one number, "12.345" becoming 12345;
                    // SimpleDateFormat then reads it as epoch milliseconds.
                    content = content.replace(".", "");
                    GPSData.TimeInUTC = Long.valueOf(content);

                    // Formats in the JVM's default time zone, so Time shows local clock hours
                    // while TimeInUTC keeps the raw number.
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                    String dateString = formatter.format(Long.valueOf(content));
                    GPSData.Time = dateString;

                    if(line.indexOf(" itemid=") != -1) {
                        content = line.substring(line.indexOf(" itemid="));
                        content = content.substring(9);
                        GPSData.itemId = content.substring(0, content.indexOf("\""));
                    }

                    // These checks catch children written on the same line as the Event tag; the
                    // else-if branches below catch the same children when each is on its own line.
                    if(line.indexOf("<Latitude>") != -1) {
                        content = line.substring(line.indexOf("<Latitude>"));
                        content = content.substring(10);
                        GPSData.Latitude = Double.valueOf(content.substring(0, content.indexOf("</")));
                    }

                    if(line.indexOf("<Longitude>") != -1) {
                        content = line.substring(line.indexOf("<Longitude>"));
                        content = content.substring(11);
                        GPSData.Lonitude = Double.valueOf(content.substring(0, content.indexOf("</")));
                    }

                    if(line.indexOf("<PositionState>") != -1) {
                        content = line.substring(line.indexOf("<PositionState>"));
                        content = content.substring(15);
                        GPSData.PostionState = content.substring(0, content.indexOf("</"));
                    }

                    if(line.contains("<NorthOrSouth")) {

                        content = line.substring(line.indexOf("<NorthOrSouth>"));
                        content = content.substring(14);
                        GPSData.NorthOrSouth = content.substring(0, content.indexOf("</"));
                    }

                    if(line.contains("<EastOrWest")) {

                        content = line.substring(line.indexOf("<EastOrWest>"));
                        content = content.substring(12);
                        GPSData.EastOrWest = content.substring(0, content.indexOf("</"));
                    }

                    // For a one-line Event, the map update happens here; for a multi-line Event it
                    // happens in the "</Event>" branch below, with GPSData still holding the
                    // object built from earlier lines.
                    if(line.contains("</Event>")) {
                        mapKey = getMapKey(GPSData.srcType, GPSData.deviceId, GPSData.itemId, sourceId);

                        // Events whose key is null or names no map in the view config are dropped
                        // and are not recorded in GPSModificationList.
                        if(mapKey != null && DataManager.getInstance().getMapOnViewConfig().containsKey(mapKey)) {
                            GoogleMap map = DataManager.getInstance().getMapOnViewConfig().get(mapKey);

                            // When a new MS arrives and the map's last stored entry is also MS, a
                            // copy of that entry with state ME, the same time and the same
                            // position is appended first. Stored [MS@100] plus a new MS@200
                            // becomes [MS@100, ME@100, MS@200].
                            if(GPSData.PostionState.equals("MS") && map.getModificationData() != null && map.getModificationData().size() > 0) {
                                GPSSearchModification preGPSData = map.getModificationData().get(map.getModificationData().size() - 1);

                                // close the previous open range before starting a new one
                                if(preGPSData.PostionState.equals("MS")) {
                                    GPSSearchModification GPSData1 = new GPSSearchModification();
                                    GPSData1.code = preGPSData.code;
                                    GPSData1.PostionState = "ME";
                                    GPSData1.Latitude = preGPSData.Latitude;
                                    GPSData1.NorthOrSouth = preGPSData.NorthOrSouth;
                                    GPSData1.Lonitude = preGPSData.Lonitude;
                                    GPSData1.EastOrWest = preGPSData.EastOrWest;
                                    GPSData1.deviceId = preGPSData.deviceId;
                                    GPSData1.isTimeMarker = preGPSData.isTimeMarker;
                                    GPSData1.isCurrentPlaceMarker = preGPSData.isCurrentPlaceMarker;
                                    GPSData1.CurrentPostionState = preGPSData.CurrentPostionState;
                                    GPSData1.srcType = preGPSData.srcType;
                                    GPSData1.TimeInUTC = preGPSData.TimeInUTC;
                                    GPSData1.Time = preGPSData.Time;
                                    GPSData1.itemId = preGPSData.itemId;

                                    map.setModifyGPSData(GPSData1);
                                }
                            }

                            // The new event is appended in every case, after any synthetic ME, so
                            // list order matches arrival order.
                            map.setModifyGPSData(GPSData);

                            // Recording the key here, after a successful append, is what later
                            // limits range building to maps that actually changed.
                            GPSModificationList.put(mapKey, true);
                        }

                    }

                } else if(line.contains("<Latitude>")) {
                    // In a multi-line Event each child line updates the GPSData created by the
                    // most recent line containing "<Event".
                    String content = line.substring(line.indexOf("<Latitude>"));
                    content = content.substring(10);
                    GPSData.Latitude = Double.valueOf(content.substring(0, content.indexOf("</")));
                } else if(line.contains("<Longitude>")) {
                    String content = line.substring(line.indexOf("<Longitude>"));
                    content = content.substring(11);
                    GPSData.Lonitude = Double.valueOf(content.substring(0, content.indexOf("</")));
                } else if(line.contains("<PositionState>")) {
                    String content = line.substring(line.indexOf("<PositionState>"));
                    content = content.substring(15);
                    GPSData.PostionState = content.substring(0, content.indexOf("</"));
                } else if(line.contains("<NorthOrSouth")) {
                    String content = line.substring(line.indexOf("<NorthOrSouth>"));
                    content = content.substring(14);
                    GPSData.NorthOrSouth = content.substring(0, content.indexOf("</"));
                } else if(line.contains("<EastOrWest")) {
                    String content = line.substring(line.indexOf("<EastOrWest>"));
                    content = content.substring(12);
                    GPSData.EastOrWest = content.substring(0, content.indexOf("</"));
                } else if(line.contains("</Event>")) {
                    // Same key lookup and MS/ME handling as the one-line case; the get != null
                    // test here differs from containsKey only for keys mapped to null.
                    mapKey = getMapKey(GPSData.srcType, GPSData.deviceId, GPSData.itemId, sourceId);

                    if(mapKey != null && DataManager.getInstance().getMapOnViewConfig().get(mapKey) != null) {
                        GoogleMap map = DataManager.getInstance().getMapOnViewConfig().get(mapKey);

                        if(GPSData.PostionState.equals("MS") && map.getModificationData() != null && map.getModificationData().size() > 0) {
                            GPSSearchModification preGPSData = map.getModificationData().get(map.getModificationData().size() - 1);

                            if(preGPSData.PostionState.equals("MS")) {
                                GPSSearchModification GPSData1 = new GPSSearchModification();
                                GPSData1.code = preGPSData.code;
                                GPSData1.PostionState = "ME";
                                GPSData1.Latitude = preGPSData.Latitude;
                                GPSData1.NorthOrSouth = preGPSData.NorthOrSouth;
                                GPSData1.Lonitude = preGPSData.Lonitude;
                                GPSData1.EastOrWest = preGPSData.EastOrWest;
                                GPSData1.deviceId = preGPSData.deviceId;
                                GPSData1.isTimeMarker = preGPSData.isTimeMarker;
                                GPSData1.isCurrentPlaceMarker = preGPSData.isCurrentPlaceMarker;
                                GPSData1.CurrentPostionState = preGPSData.CurrentPostionState;
                                GPSData1.srcType = preGPSData.srcType;
                                GPSData1.TimeInUTC = preGPSData.TimeInUTC;
                                GPSData1.Time = preGPSData.Time;
                                GPSData1.itemId = preGPSData.itemId;
                                map.setModifyGPSData(GPSData1);
                            }
                        }

                        map.setModifyGPSData(GPSData);

                        GPSModificationList.put(mapKey, true);
                    }
                }

                // The first line starting with "--" is taken as the multipart boundary without its
                // dashes; reading stops at the line holding "--boundary--". A line "--abc" sets
                // boundary "abc", and the loop ends at "--abc--".
                if(boundary == null) {
                    if(line.startsWith("--"))
                        boundary = line.substring(2);
                }

                if((boundary != null) && (line.contains("--" + boundary + "--")))
                    break;
            }

            // Both the reader and the caller's stream are closed; the finally block also closes them on error.
            buffer.close();
            is.close();

            // Ranges are built only after every event is appended, so the pairing sees each map's
            // complete list.
            setModificationData();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closing again after the normal close has no further effect, and this block makes
            // sure the reader is closed when an exception skips the earlier close.
            try {
                if(buffer != null)
                    buffer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both numeric and named source types are accepted ("2" and "Camera" match the same branch).
     * With a source, Camera, ExtendedDevice and POS ids are looked up in DataManager under
     * "Type,sourceId,deviceId", while Source uses the raw id and System maps to the source itself.
     * Returns null for unknown types, and for device ids missing from that table, so such events
     * are dropped.
     */
    private String getMapKey(String srcType, String deviceId, String itemId, String sourceId) {

        // The user-search branch has no System case, so a System event without a source gets a
        // null key.
        if(sourceId == null) {
            // user search
            if(srcType.equals("Source") || srcType.equals("1"))
                return Element.StructType.Source + " " + deviceId;
            else if(srcType.equals("Camera") || srcType.equals("2"))
                return Element.StructType.Device + " " + deviceId;
            else if(srcType.equals("ExtendedDevice") || srcType.equals("3")) {
                // An event with an itemid refers to an item of an extended device, so the key
                // carries both the device id and the item id.
                if(itemId == null)
                    return Element.StructType.ExtendedDevice + " " + deviceId;
                else
                    return Element.StructType.Item + " " + deviceId + " " + itemId;
            } else if(srcType.equals("POS") || srcType.equals("4"))
                return Element.StructType.POS + " " + deviceId;
        }
        else if(srcType.equals("System") || srcType.equals("0"))   // system event
            return Element.StructType.Source + " " + sourceId;
        else if(srcType.equals("Source") || srcType.equals("1")) {
            return Element.StructType.Source + " " + deviceId;
        } else if(srcType.equals("Camera") || srcType.equals("2")) {
            if(DataManager.getInstance().getDeviceIdToID(Element.StructType.Device.toString() + "," + sourceId + "," + deviceId) != null)
                return Element.StructType.Device + " " + DataManager.getInstance().getDeviceIdToID(Element.StructType.Device.toString() + "," + sourceId + "," + deviceId);
        } else if(srcType.equals("ExtendedDevice") || srcType.equals("3")) {
            if(itemId == null) {
                if(DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + sourceId + "," + deviceId) != null)
                    return Element.StructType.ExtendedDevice + " " + DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + sourceId + "," + deviceId);
            } else {
                if(DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + sourceId + "," + deviceId) != null)
                    return Element.StructType.Item + " " + DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + sourceId + "," + deviceId) + " " + itemId;
            }
        } else if(srcType.equals("POS") || srcType.equals("4")) {
            if(DataManager.getInstance().getDeviceIdToID(Element.StructType.POS.toString() + "," + sourceId + "," + deviceId) != null)
                return Element.StructType.POS + " " + DataManager.getInstance().getDeviceIdToID(Element.StructType.POS.toString() + "," + sourceId + "," + deviceId);
        }

        return null;
    }

    /**
     * Does nothing when no map received data. Otherwise it rebuilds ranges for each changed map
     * and registers the key list under the Source type plus sourceId, or under "System" for a user
     * search.
     */
    private void setModificationData() {

        if(GPSModificationList.size() > 0) {

            ArrayList<String> mapList = new ArrayList<String>();
            for(String key : GPSModificationList.keySet()) {
                mapList.add(key);

                setModificationRange(key);
            }

            if(sourceId != null) {
                DataManager.getInstance().addTOGPSModificationList(Element.StructType.Source + " " +  sourceId, mapList);
            }
            else {
                DataManager.getInstance().addTOGPSModificationList("System", mapList);
            }
        }
    }

    /**
     * Walks the map's whole modification list, not only this stream's entries: MS sets the start,
     * ME sets the end, a missing side becomes 0, and other states are skipped. [ME@50, MS@100,
     * ME@150, MS@200] gives [0,50], [100,150], [200,0]. An ME following another ME adds nothing,
     * and of two MS in a row the later start wins.
     */
    private void setModificationRange(String key) {

        ArrayList<long[]> range = new ArrayList<long[]>();

        if(DataManager.getInstance().getMapOnViewConfig().get(key) != null) {

            GoogleMap map = DataManager.getInstance().getMapOnViewConfig().get(key);

            ArrayList<GPSSearchModification> GPSDataList = map.getModificationData();

            long[] time = new long[2];
            String lastState = null;

            for(int i = 0; i < GPSDataList.size(); i++) {

                GPSSearchModification GPSData = GPSDataList.get(i);

                if(GPSData.PostionState.equals("MS")) {

                    time[0] = GPSData.TimeInUTC;
                    lastState = "MS";
                } else if(GPSData.PostionState.equals("ME")) {

                    time[1] = GPSData.TimeInUTC;

                    if(lastState == null) {

                        time[0] = 0;

                        range.add(time);

                    } else if(lastState.equals("MS")) {

                        range.add(time);
                    }

                    // A fresh array is needed because the previous one is now held in range;
                    // writing into it again would change the stored pair.
                    time = new long[2];

                    lastState = "ME";
                }

            }

            // A trailing MS without a closing ME still yields a range, with 0 as its end.
            if(lastState != null && lastState.equals("MS")) {

                time[1] = 0;

                range.add(time);
            }

            map.setModificationGroup(range);
        }
    }
}
