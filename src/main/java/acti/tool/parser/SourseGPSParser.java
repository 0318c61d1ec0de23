/*
 * Reads a line-based stream of <Event> records, which may be wrapped in a multipart body, into
 * SourceGPS events grouped under a map key built from each event's source type and id. Each event
 * passes through addEvent, which appends it, converts its coordinates and updates two per-key
 * maps: the index of the event current at a reference time, and a position state. After reading,
 * checkDevcieGPSModification finds GPS modification ranges registered in DataManager for the
 * configured name or "System" and splices marker events into, or creates, each affected view's
 * list. The setters for map key, reference time, live flag and range time must be called before
 * parse, because both steps read them; the getters report the maps built by the last parse.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.GPSSearchModification;
import acti.data.struct.GoogleMap;
import acti.data.struct.SourceGPS;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Apart from the four configured values, every field is reset or replaced at the start of each
 * parse call.
 */
public class SourseGPSParser {
	/**
	 * Set by setMapKey. It is the key for events whose srcType and src are both "0", and the name
	 * used to look up modifications (null means "System").
	 */
	private String sourceKey;
	/**
	 * Map key to events in arrival order. SourceGPS objects are stored here directly, and
	 * synthesized markers are spliced in by the modification step.
	 */
	private HashMap<String, ArrayList<Event>> totalResult;

	/**
	 * Working values that addEvent reloads from the per-key maps on each call before writing them
	 * back.
	 */
	private int currentIndex;
	private String currentPostionState;

	/**
	 * Per key, the position in totalResult's list of the last event earlier than lastCurrentTime,
	 * or 0 when none is earlier.
	 */
	private HashMap<String, Integer> totalCurrentIndex;
	private HashMap<String, String> totalCurrentPostionState;
	/**
	 * Reference time in milliseconds, the same unit as TimeInUTC. It selects the current index,
	 * the 15-second stale rule and the modification window.
	 */
	private long lastCurrentTime;

	/**
	 * Live mode ends the modification window at lastCurrentTime instead of centring it there, and
	 * turns off the stale rule.
	 */
	private boolean isLive;
	private String key;
	private String deviceKey;
	/**
	 * Width in milliseconds of the window that checkDevcieGPSModification checks against the
	 * modification ranges.
	 */
	private long rangeTime;
	
	
	
	/**
	 * Changes the event in place and returns it. Code "101" coordinates are NMEA degree-minutes
	 * and are fully converted; any other code only gets a hemisphere sign.
	 */
	private SourceGPS checklatlon(SourceGPS sourceGPS,String mapKey){
		String EastOrWest = sourceGPS.EastOrWest;
		String NorthOrSouth = sourceGPS.NorthOrSouth;
		Double Latitude_95 = sourceGPS.Latitude;
		Double Lonitude_95 = sourceGPS.Lonitude;
	    
		// For code "101" both hemisphere fields must be non-null, because the converter calls
		// equals on them directly.
		if(sourceGPS.code.equals("101")){
	    	double[] latlon84 = changeNMEAToWGS84(new double[]{Latitude_95, Lonitude_95}, NorthOrSouth, EastOrWest);
	    	sourceGPS.Latitude = latlon84[0];
	    	sourceGPS.Lonitude = latlon84[1];
	    }
	    else {

	        // Only a positive value is negated, so a coordinate that already carries a southern or
	        // western sign is not flipped back.
	        if (NorthOrSouth != null && NorthOrSouth.equals("S") && Latitude_95 > 0)
	            sourceGPS.Latitude = Latitude_95 * -1;

	        if (EastOrWest != null && EastOrWest.equals("W") && Lonitude_95 > 0)
	        	sourceGPS.Lonitude = Lonitude_95 * -1;
	    }
		return sourceGPS;
		
	}
	
	/**
     * Change NMEA Latitude and Longitude to WGS-84
     * @param p_tableData NMEA Lat and Lon
     * @param p_north "S" for the southern hemisphere
     * @param p_direction "W" for the western hemisphere
     * @return Converted Lat and Lon
     */
    private double[] changeNMEAToWGS84(double[] p_tableData, String p_north, String p_direction)
    {
        // The input is unsigned ddmm.mmmm (latitude) or dddmm.mmmm (longitude). Dividing by 100
        // splits whole degrees from minutes.
        double[] result = new double[2];
        //Latitude
        result[0] = p_tableData[0] / 100;
        // Whole degrees plus minutes over 60. For example, 2503.5 becomes 25.035, then 25 +
        // 3.5/60, which is about 25.0583.
        result[0] = (int)result[0] + (result[0] - (int)result[0]) * 100 / 60;
        // The sign comes only from the hemisphere letter. A negative input would keep its sign and
        // be negated again for "S".
        if(p_north.equals("S"))
            result[0] *= -1;
        //Longitude
        result[1] = p_tableData[1] / 100;
        // For example, 12130.0 becomes 121.30, then 121 + 30/60, which is about 121.5.
        result[1] = (int)result[1] + (result[1] - (int)result[1]) * 100 / 60;
        if(p_direction.equals("W"))
            result[1] *= -1;

        return result;
    }
	

	/**
	 * An event may sit on one line or spread its child tags over later lines; it is handed to
	 * addEvent when "</Event>" is seen. Always returns totalResult, which is partial if reading
	 * failed.
	 */
	public HashMap<String, ArrayList<Event>> parse(InputStream inputStream) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
			String line = null;
			StringBuilder allSb = new StringBuilder();
			SourceGPS sourceGPS = null;
			// Resetting here keeps indices, states and events from an earlier parse out of this
			// result.
			currentIndex = -1;
			currentPostionState = null;
			totalCurrentIndex = new HashMap<String, Integer>();
			totalResult = new HashMap<String, ArrayList<Event>>();
			totalCurrentPostionState = new HashMap<String, String>();

			String boundary = null;
			while (null != (line = in.readLine())) {
				if (line.contains("<Event")) {
					sourceGPS = new SourceGPS();
					if (line.indexOf(" src=") != -1) {
						// The offset 6 skips ` src="` (five characters plus the quote); the value
						// runs to the next quote.
						String split = line.substring(line.indexOf(" src=")).substring(6);
						sourceGPS.deviceId = split.substring(0, split.indexOf("\""));
					}
					if (line.indexOf(" srctype=") != -1) {
						// The offset 10 skips ` srctype="`.
						String split = line.substring(line.indexOf(" srctype=")).substring(10);
						sourceGPS.srcType = split.substring(0, split.indexOf("\""));
					}
					if (line.indexOf(" itemid=") != -1) {
						// The offset 9 skips ` itemid="`.
						String split = line.substring(line.indexOf(" itemid=")).substring(9);
						sourceGPS.itemId = split.substring(0, split.indexOf("\""));
					}

					// The code and time attributes are not checked for presence. If either is
					// missing, indexOf gives -1, substring throws, and the catch block ends the
					// read.
					String split = line.substring(line.indexOf(" code=")).substring(7);
					sourceGPS.code = split.substring(0, split.indexOf("\""));

					// The offset 7 skips ` time="`. Removing the dot turns "1.500" into 1500
					// milliseconds, which is exact only when the fraction has three digits.
					String tempTime = line.substring(line.indexOf(" time=")).substring(7);
					tempTime = tempTime.substring(0, tempTime.indexOf("\"")).replace(".", "");
					sourceGPS.TimeInUTC = Long.valueOf(tempTime);
					// Formats the millisecond value as a time of day in the JVM's default time
					// zone.
					sourceGPS.Time = new SimpleDateFormat("HH:mm:ss").format(Long.valueOf(tempTime));

					// Child tags on the same line as "<Event" are read here. The offsets equal the
					// opening tag lengths, and each value runs to the next "</".
					if (line.indexOf("<Latitude>") != -1) {
						String splitLatitude = line.substring(line.indexOf("<Latitude>")).substring(10);
						sourceGPS.Latitude = Double.valueOf(splitLatitude.substring(0, splitLatitude.indexOf("</")));
					}
					if (line.indexOf("<Longitude>") != -1) {
						String splitLonitude = line.substring(line.indexOf("<Longitude>")).substring(11);
						sourceGPS.Lonitude = Double.valueOf(splitLonitude.substring(0, splitLonitude.indexOf("</")));
					}
					if (line.indexOf("<PositionState>") != -1) {
						String splitPostionState = line.substring(line.indexOf("<PositionState>")).substring(15);
						sourceGPS.PostionState = splitPostionState.substring(0, splitPostionState.indexOf("</"));
					}
					
					if (line.contains("<NorthOrSouth")) {
						String NorthOrSouth = line.substring(line.indexOf("<NorthOrSouth>")).substring(14);
						sourceGPS.NorthOrSouth = NorthOrSouth.substring(0, NorthOrSouth.indexOf("</"));
					}
					
					if (line.contains("<EastOrWest")) {
						String EastOrWest = line.substring(line.indexOf("<EastOrWest>")).substring(12);
						sourceGPS.EastOrWest = EastOrWest.substring(0, EastOrWest.indexOf("</"));
					}

					// A one-line event is complete as soon as it is read.
					if (line.contains("</Event>"))
						addEvent(sourceGPS);
				} else if (line.contains("<Latitude>")) {
					String splitLatitude = line.substring(line.indexOf("<Latitude>")).substring(10);
					sourceGPS.Latitude = Double.valueOf(splitLatitude.substring(0, splitLatitude.indexOf("</")));
				} else if (line.contains("<Longitude>")) {
					String splitLonitude = line.substring(line.indexOf("<Longitude>")).substring(11);
					sourceGPS.Lonitude = Double.valueOf(splitLonitude.substring(0, splitLonitude.indexOf("</")));
				} else if (line.contains("<PositionState>")) {
					String splitPostionState = line.substring(line.indexOf("<PositionState>")).substring(15);
					sourceGPS.PostionState = splitPostionState.substring(0, splitPostionState.indexOf("</"));
				} else if (line.contains("<NorthOrSouth")) {
					String NorthOrSouth = line.substring(line.indexOf("<NorthOrSouth>")).substring(14);
					sourceGPS.NorthOrSouth = NorthOrSouth.substring(0, NorthOrSouth.indexOf("</"));
				} else if (line.contains("<EastOrWest")) {
					String EastOrWest = line.substring(line.indexOf("<EastOrWest>")).substring(12);
					sourceGPS.EastOrWest = EastOrWest.substring(0, EastOrWest.indexOf("</"));
				} else if (line.contains("</Event>")) {
					// Commits an event whose tags were spread over several lines.
					addEvent(sourceGPS);
				}

				// Checked on every line, including event lines. For example, an opening line
				// "--abc" sets boundary to "abc".
				if (null == boundary && line.startsWith("--")) {
					// the first line starting with "--" gives the multipart boundary
					boundary = line.substring(2);
				}
				// With boundary "abc", reading stops at a line containing "--abc--". With no
				// boundary line, the loop runs to the end of the stream.
				if (null != boundary && line.contains("--" + boundary + "--")) {
					// end of stream
					break;
				}
			}

			in.close();
			inputStream.close();

			// The modification step runs on the events read so far, both here and after a failure.
			if(sourceKey == null){
				checkDevcieGPSModification("System");
			}else{
				checkDevcieGPSModification(sourceKey);
			}
			return totalResult;
		} catch (Exception e) {
			e.printStackTrace();
			try { inputStream.close(); } catch (Exception ce) { }
			if(sourceKey == null){
				checkDevcieGPSModification("System");
			}else{
				checkDevcieGPSModification(sourceKey);
			}
			return totalResult;
		}
	}

	/**
	 * Must be set before parse, because addEvent and the modification step read it while the
	 * stream is processed.
	 */
	public void setlastCurrent(long time) {
		lastCurrentTime = time;
	}

	public void setSourse(String string) {
		key = string;
	}

	/**
	 * Each parse assigns a new map, so a map returned earlier is not changed by a later parse.
	 */
	public HashMap<String, Integer> getTotalCurrentIndex() {
		return totalCurrentIndex;
	}

	public HashMap<String, String> getTotalCurrentPostionState() {
		return totalCurrentPostionState;
	}

	/**
	 * Returns null when srcType is null or unknown, and addEvent then drops the event. For
	 * example, srcType "2" with id "5" gives the Device constant's string form, a space and "5".
	 */
	private String getMapKey(String srcType, String deviceId) {
		String mapKey = null;
		if (null != srcType) {
			// srcType "0" with id "0" stands for the configured source, so it uses sourceKey.
			if (srcType.equals("0") && deviceId.equals("0")) {
				mapKey = sourceKey;
			} else if (srcType.equals("0") && deviceId.contains("Source")) {
				mapKey = deviceId;
			} else if (srcType.equals("Source") || srcType.equals("1")) {
				mapKey = Element.StructType.Source + " " + deviceId;
			} else if (srcType.equals("Camera") || srcType.equals("2")) {
				mapKey = Element.StructType.Device + " " + deviceId;
			} else if (srcType.equals("ExtendedDevice") || srcType.equals("3")) {
				// An extended-device id that already contains "Item" is used as the key unchanged,
				// with no prefix added.
				if(deviceId.contains("Item")){
					mapKey = deviceId;
				}else{
					mapKey = Element.StructType.ExtendedDevice + " " + deviceId;
				}
			} else if (srcType.equals("POS") || srcType.equals("4")) {
				mapKey = Element.StructType.POS + " " + deviceId;
			} else if (srcType.equals("item")) {
				mapKey = Element.StructType.Item + " " + deviceId;
			}
		}

		return mapKey;
	}

	/**
	 * The branch depends on PostionState, which must be non-null. Only "A" with non-zero
	 * coordinates, "MS", "ME" and "deleteMark" events are stored. Any other state only updates the
	 * stored state.
	 */
	private void addEvent(SourceGPS sourceGPS) {
		String mapKey = getMapKey(sourceGPS.srcType, sourceGPS.deviceId);
		if (null == mapKey) {
			return;
		}

		// The zero tests use the raw values, before checklatlon converts or signs them. An "A"
		// event with either coordinate at 0 falls to the last branch and is not stored.
		if (sourceGPS.PostionState.equals("A") && sourceGPS.Latitude != 0 && sourceGPS.Lonitude != 0) {
			ArrayList<Event> events = null;
			if (totalResult.containsKey(mapKey)) {
				events = totalResult.get(mapKey);
			} else {
				events = new ArrayList<Event>();
			}

			// The list is append-only here and is never sorted, so index logic below assumes
			// events arrive in time order.
			events.add(checklatlon(sourceGPS,mapKey));
			totalResult.put(mapKey, events);
			
			// Starts from the stored index for the key, or -1 when none is stored.
			currentIndex = -1;
			if (totalCurrentIndex.containsKey(mapKey)) {
				currentIndex = totalCurrentIndex.get(mapKey);
			}

			// A state already stored for the key is carried forward. This branch can change it
			// only to "V".
			if (totalCurrentPostionState.containsKey(mapKey)) {
				currentPostionState = totalCurrentPostionState.get(mapKey);
			} else {
				currentPostionState = sourceGPS.PostionState;
			}
			
			// An event earlier than the reference becomes current, being the newest one appended.
			// With reference 5000 and events at 1000, 3000 and 7000, the index goes 0, 1, then
			// stays 1.
			if (lastCurrentTime > sourceGPS.TimeInUTC) {
				currentIndex = events.size() - 1;
			} else {
				if (currentIndex == -1)
					currentIndex = 0;
			}

			// In playback, an event 15 s or more older than the reference marks the key "V". For
			// example, reference 20000 and event 4000 differ by 16000.
			if (!isLive && lastCurrentTime - sourceGPS.TimeInUTC >= 15000L) {
				currentPostionState = "V";
			}

			totalCurrentIndex.put(mapKey, currentIndex);
			totalCurrentPostionState.put(mapKey, currentPostionState);
		} else if (sourceGPS.PostionState.equals("MS") || sourceGPS.PostionState.equals("ME")) {
			ArrayList<Event> events = null;
			if (totalResult.containsKey(mapKey)) {
				events = totalResult.get(mapKey);
			} else {
				events = new ArrayList<Event>();
			}

			events.add(checklatlon(sourceGPS,mapKey));
			totalResult.put(mapKey, events);

			currentIndex = -1;
			// Finds the last event earlier than the reference, or 0 when the first event is not
			// earlier. With reference 5000 and times 1000, 7000, 3000, the result is 2.
			for (int i = 0; i < events.size(); i++) {
				if (lastCurrentTime > events.get(i).TimeInUTC) {
					currentIndex = i;
					currentPostionState = sourceGPS.PostionState;
				} else {
					if (currentIndex == -1)
						currentIndex = 0;
				}
			}

			totalCurrentIndex.put(mapKey, currentIndex);
			totalCurrentPostionState.put(mapKey, "A");
		} else {
			// The event is stored without coordinate conversion, the index is pinned to 0 and the
			// key's state becomes "deleteMark".
			if (sourceGPS.PostionState.equals("deleteMark")) {
				ArrayList<Event> events = null;
				if (totalResult.containsKey(mapKey)) {
					events = totalResult.get(mapKey);
				} else {
					events = new ArrayList<Event>();
				}
				events.add(sourceGPS);
				totalResult.put(mapKey, events);
				totalCurrentIndex.put(mapKey, 0);
				currentPostionState = "deleteMark";
				totalCurrentPostionState.put(mapKey, "deleteMark");
			} else if (lastCurrentTime > sourceGPS.TimeInUTC) {
				currentPostionState = sourceGPS.PostionState;
				totalCurrentPostionState.put(mapKey, currentPostionState);
			}
		}
	}

	public void setMapKey(String cartName) {
		sourceKey = cartName;
	}

	// Current Cart Name or "System"
	public void checkDevcieGPSModification(String deviceName) {
		// The names returned for this device are view names. Each is used as the key for the
		// GoogleMap config and for totalResult, so a view's events must be stored under that same
		// name.
		ArrayList<String> views = DataManager.getInstance().getGPSModificationList().get(deviceName);
		if (null == views || views.size() <= 0) {
			return;
		}
		long startTime = 0, endTime = 0;
		// With lastCurrentTime 100000 and rangeTime 60000, live mode gives the window [40000,
		// 100000] and playback gives [70000, 130000].
		if(isLive){
			endTime = lastCurrentTime;
			startTime = endTime - rangeTime;
		}else{
			long currentTime = lastCurrentTime;
			long timeRange = rangeTime;

			startTime = currentTime - timeRange / 2;
			endTime = currentTime + timeRange / 2;
		}

		// check time range is in Modified time
		for (int i = 0; i < views.size(); i++) {
			// search view
			GoogleMap view = DataManager.getInstance().getMapOnViewConfig().get(views.get(i));
			// Looks up the same view again to get its modification points, two per range: the
			// start at 2m and the end at 2m+1.
			ArrayList<GPSSearchModification> gpsModification = DataManager.getInstance().getMapOnViewConfig()
					.get(views.get(i)).getModificationData();
			// Each entry is a {start, end} pair. A 0 start means the range has no start point, and
			// a 0 end means it has no end.
			ArrayList<long[]> searchTimeRange = view.getModificationGroup();
			if (null == searchTimeRange || searchTimeRange.size() <= 0) {
				continue;
			}

			int firstIndex = -1;
			int endIndex = -1;
			// check start and end index
			for (int s = 0; s < searchTimeRange.size(); s++) {
				if ((searchTimeRange.get(s)[0] < startTime && startTime < searchTimeRange.get(s)[1])
						|| (startTime < searchTimeRange.get(s)[0] && searchTimeRange.get(s)[1] < endTime)
						|| (searchTimeRange.get(s)[0] < endTime && endTime < searchTimeRange.get(s)[1])) {

					if (firstIndex == -1) {
						firstIndex = s;
					} else {
						endIndex = s;
					}
				}
			}

			// With a single overlapping range, the splice loop below covers just that range.
			if (firstIndex != -1 && endIndex == -1) {
				endIndex = firstIndex;
			}

			// Entered only when at least one range overlaps the window. Every range from
			// firstIndex to endIndex is then processed, including ones between them that did not
			// overlap.
			if ((firstIndex != -1 && endIndex != -1) || (firstIndex != -1 && endIndex == -1)) {

				// A view that already has parsed events gets markers spliced into its list. A view
				// without events has its list created from the modification points below.
				if (totalResult.containsKey(views.get(i)) && firstIndex != -1) {
					ArrayList<Event> events = totalResult.get(views.get(i));

					if ((firstIndex != -1 && endIndex != -1) || (firstIndex != -1 && endIndex == -1)) {
						// modify date in time range
						// check modify time range
						if (firstIndex != -1 && endIndex == -1) {
							endIndex = firstIndex;
						}

						// Hold the bounds of the previous range, so that a start or end time
						// shared with it does not insert a second marker.
						long preStartTime = 0, preEndTime = 0;

						// Each range's scan resumes just after the markers inserted for the
						// previous range, which relies on both the events and the ranges being in
						// ascending time.
						int nextIndex = 0;

						// modify all time in range
						for (int m = firstIndex; m <= endIndex; m++) {

							long propTime[] = searchTimeRange.get(m);
							long dataStartTime = propTime[0];
							long dataEndTime = propTime[1];

							// delete data in the range of modified time
							// find Serach range in events
							// delete middle of event

							int insert = nextIndex;
							boolean isFound = false;
							// With range (100,200) and events at 50, 120, 150 and 250, both 120
							// and 150 are removed, and the list becomes 50, start marker, end
							// marker, 250.
							for (int index = nextIndex; index < events.size(); index++) {

								// The index does not advance while removing, because remove shifts
								// the next event into the same slot.
								while (index < events.size()
										&& (dataStartTime < events.get(index).TimeInUTC && dataEndTime > events
												.get(index).TimeInUTC)) {
									events.remove(index);
								}

								// After the removals the index can equal the list size, so the
								// list is read only inside this check.
								if (index < events.size()) {
									// The first surviving event after the range start is where the
									// start marker goes, taken from point 2m.
									if (!isFound && events.get(index).TimeInUTC > dataStartTime) {
										GPSSearchModification gpsData = null;
										int gpsDataIndex = 0;
										if (m > 0) {
											gpsDataIndex = m * 2;
										}
										gpsData = gpsModification.get(gpsDataIndex);

										if (preStartTime != dataStartTime) {
											SourceGPS startSourceGPS = new SourceGPS();
											startSourceGPS.code = gpsData.code;
											startSourceGPS.deviceId = getKeyId(views.get(i), gpsData.srcType);
											startSourceGPS.Latitude = gpsData.Latitude;
											startSourceGPS.Lonitude = gpsData.Lonitude;
											startSourceGPS.srcType = gpsData.srcType;
											startSourceGPS.PostionState = "A";
											startSourceGPS.TimeInUTC = gpsData.TimeInUTC;

											events.add(index, startSourceGPS);
											insert = index + 1;
										}

										preStartTime = dataStartTime;

										// A range with no end gets only its start marker, and its
										// scan stops here.
										if (dataEndTime == 0)
											break;
										else
											isFound = true;

										// the next event may already lie after the end time
										if (isFound && dataEndTime != 0
												&& events.get(index + 1).TimeInUTC > dataEndTime) {
											GPSSearchModification endData = null;
											int endDataIndex = 0;
											if (m > 0) {
												// When the point list has exactly 2m+1 entries, the
												// end is read from 2m instead of 2m+1. Range 0
												// always reads point 1.
												if (gpsModification.size() == m * 2 + 1) {
													endDataIndex = m * 2;
												} else {
													endDataIndex = m * 2 + 1;
												}
											} else {
												endDataIndex = 1;
											}
											endData = gpsModification.get(endDataIndex);

											if (preEndTime != dataEndTime) {
												SourceGPS endSourceGPS = new SourceGPS();
												endSourceGPS.code = endData.code;
												endSourceGPS.deviceId = getKeyId(views.get(i), endData.srcType);
												endSourceGPS.Latitude = endData.Latitude;
												endSourceGPS.Lonitude = endData.Lonitude;
												endSourceGPS.srcType = endData.srcType;
												endSourceGPS.PostionState = "A";
												endSourceGPS.TimeInUTC = endData.TimeInUTC;

												events.add(index + 1, endSourceGPS);
												insert = index + 2;
											}
											preEndTime = dataEndTime;

											break;
										}
									} else if (isFound && dataEndTime != 0 && events.get(index).TimeInUTC > dataEndTime) {
										GPSSearchModification gpsData = null;
										int gpsDataIndex = 0;
										if (m > 0) {
											gpsDataIndex = m * 2 + 1;
										} else {
											gpsDataIndex = 1;
										}
										gpsData = gpsModification.get(gpsDataIndex);
										if (preEndTime != dataEndTime) {
											SourceGPS endSourceGPS = new SourceGPS();
											endSourceGPS.code = gpsData.code;
											endSourceGPS.deviceId = getKeyId(views.get(i), gpsData.srcType);
											endSourceGPS.Latitude = gpsData.Latitude;
											endSourceGPS.Lonitude = gpsData.Lonitude;
											endSourceGPS.srcType = gpsData.srcType;
											endSourceGPS.PostionState = "A";
											endSourceGPS.TimeInUTC = gpsData.TimeInUTC;

											events.add(index, endSourceGPS);
											insert = index + 1;
										}

										preEndTime = dataEndTime;
										break;
									}
								}

								// add start position in the index
								if (index >= events.size() - 1) {
									if (dataStartTime != 0) {
										GPSSearchModification gpsData = null;
										int gpsDataIndex = 0;
										if (m > 0) {
											gpsDataIndex = m * 2;
										} else {
											gpsDataIndex = 0;
										}
										gpsData = gpsModification.get(gpsDataIndex);

										if (preStartTime != dataStartTime) {
											SourceGPS startSourceGPS = new SourceGPS();
											startSourceGPS.code = gpsData.code;
											startSourceGPS.deviceId = getKeyId(views.get(i), gpsData.srcType);
											startSourceGPS.Latitude = gpsData.Latitude;
											startSourceGPS.Lonitude = gpsData.Lonitude;
											startSourceGPS.srcType = gpsData.srcType;
											startSourceGPS.PostionState = "A";
											startSourceGPS.TimeInUTC = gpsData.TimeInUTC;

											events.add(startSourceGPS);
											insert = index + 1;
										}
										preStartTime = dataStartTime;
									}
									
									if (dataEndTime != 0) {
										GPSSearchModification gpsData = null;
										int gpsDataIndex = 0;
										if (m > 0) {
											gpsDataIndex = m * 2 + 1;
										} else {
											gpsDataIndex = 1;
										}
										gpsData = gpsModification.get(gpsDataIndex);

										if (preEndTime != dataEndTime) {
											SourceGPS endSourceGPS = new SourceGPS();
											endSourceGPS.code = gpsData.code;
											endSourceGPS.deviceId = getKeyId(views.get(i), gpsData.srcType);
											endSourceGPS.Latitude = gpsData.Latitude;
											endSourceGPS.Lonitude = gpsData.Lonitude;
											endSourceGPS.srcType = gpsData.srcType;
											endSourceGPS.PostionState = "A";
											endSourceGPS.TimeInUTC = gpsData.TimeInUTC;

											events.add(endSourceGPS);
											insert = index + 2;
										}
										preEndTime = dataEndTime;
									}
									// The markers just appended end the list, so there is nothing
									// left to scan for this range.
									break;
								}
							}

							// The next range starts scanning at the position after this range's
							// last inserted marker.
							nextIndex = insert;
						}

						// This is the same rule as addEvent's, with 0-time events skipped. With
						// reference 5000 and times 1000, 3000, 7000 the index is 1, and an empty
						// list stores -1.
						int prevIndex = -1;
						// resort current Index and Map
						if (events.size() > 0) {

							for (int index = 0; index < events.size(); index++) {
								if (lastCurrentTime > events.get(index).TimeInUTC && events.get(index).TimeInUTC != 0) {
									prevIndex = index;
								} else {
									if (prevIndex == -1 && lastCurrentTime < events.get(index).TimeInUTC)
										prevIndex = 0;
								}
							}
						}
						totalCurrentIndex.put(views.get(i), prevIndex);
						totalResult.put(views.get(i), events);
					}
				} else {
					// getKeyId strips the view's type prefix so that addEvent's getMapKey can
					// rebuild a key from the id. The markers then go through normal filtering, and
					// their recorded states are kept rather than forced to "A".
					if (!totalResult.containsKey(views.get(i))) {
						// no events for this view yet: create them from the modification data

						int last = 0;
						// When the first range has no start, the point list lacks that start and
						// every later index moves back by one. With ranges [0,100] and [200,300],
						// the ends are read from 0 and 2 and the start from 1.
						if (searchTimeRange.size() > 0) {
							long timeRange[] = searchTimeRange.get(0);
							if (timeRange[0] == 0) {
								last = 1; // the first range has no start time
							}
						}

						for (int m = firstIndex; m <= endIndex; m++) {

							long propTime[] = searchTimeRange.get(m);
							long dataStartTime = propTime[0];
							long dataEndTime = propTime[1];

							// For each range the end marker is added before the start marker, so
							// the new list holds them in that order.
							if (dataEndTime != 0) {
								GPSSearchModification gpsData = null;
								int gpsDataIndex = 0;
								if (m > 0) {
									gpsDataIndex = m * 2 + 1;
								} else {
									gpsDataIndex = 1;
								}

								gpsDataIndex -= last;

								gpsData = gpsModification.get(gpsDataIndex);

								SourceGPS endSourceGPS = new SourceGPS();
								endSourceGPS.code = gpsData.code;
								endSourceGPS.deviceId = getKeyId(views.get(i), gpsData.srcType);
								endSourceGPS.Latitude = gpsData.Latitude;
								endSourceGPS.Lonitude = gpsData.Lonitude;
								endSourceGPS.srcType = gpsData.srcType;
								endSourceGPS.PostionState = gpsData.PostionState;
								endSourceGPS.TimeInUTC = gpsData.TimeInUTC;

								addEvent(endSourceGPS);
							}

							// add start position in the index
							if (dataStartTime != 0) {
								GPSSearchModification gpsData = null;
								int gpsDataIndex = 0;
								if (m > 0) {
									gpsDataIndex = m * 2 - last;
								} else {
									gpsDataIndex = 0;
								}
								gpsData = gpsModification.get(gpsDataIndex);

								SourceGPS startSourceGPS = new SourceGPS();
								startSourceGPS.code = gpsData.code;
								startSourceGPS.deviceId = getKeyId(views.get(i), gpsData.srcType);
								startSourceGPS.Latitude = gpsData.Latitude;
								startSourceGPS.Lonitude = gpsData.Lonitude;
								startSourceGPS.srcType = gpsData.srcType;
								startSourceGPS.PostionState = gpsData.PostionState;
								startSourceGPS.TimeInUTC = gpsData.TimeInUTC;

								addEvent(startSourceGPS);
							}
						}
					}
				}
			} else {

				// When no range overlaps the window and the view has no events, one point is
				// chosen. It is the last point at or before the window start or, if none, the
				// first point after the window end.
				if (!totalResult.containsKey(views.get(i)) && gpsModification.size() > 0) {
					Long preTime = null;
					int preIndex = 0;
					boolean targetTime = false;
					for (int j = 0; j < gpsModification.size(); j++) {
						if (gpsModification.get(j).TimeInUTC <= startTime) {
							preTime = gpsModification.get(j).TimeInUTC;
							preIndex = j;
							targetTime = true;
						} else {
							if (preTime == null && gpsModification.get(j).TimeInUTC > endTime) {
								preTime = gpsModification.get(j).TimeInUTC;
								preIndex = j;
								targetTime = false;
							}
						}
					}

					// choose index

					if (preTime != null) {
						GPSSearchModification gpsData = gpsModification.get(preIndex);
						// The chosen point is added as an event only in two cases: it is before
						// the window with state "MS", or after it with state "ME".
						if ((targetTime && gpsData.PostionState.equals("MS"))
								|| (!targetTime && gpsData.PostionState.equals("ME"))) {

							SourceGPS sourceGPSData = new SourceGPS();

							sourceGPSData.code = gpsData.code;
							sourceGPSData.deviceId = getKeyId(views.get(i), gpsData.srcType);
							sourceGPSData.Latitude = gpsData.Latitude;
							sourceGPSData.Lonitude = gpsData.Lonitude;
							sourceGPSData.srcType = gpsData.srcType;
							sourceGPSData.PostionState = gpsData.PostionState;
							sourceGPSData.TimeInUTC = gpsData.TimeInUTC;

							addEvent(sourceGPSData);

						} else if ((targetTime && gpsData.PostionState.equals("ME"))
								|| (!targetTime && gpsData.PostionState.equals("MS"))) {

							SourceGPS sourceGPSData = new SourceGPS();

							sourceGPSData.code = gpsData.code;
							sourceGPSData.deviceId = getKeyId(views.get(i), gpsData.srcType);
							sourceGPSData.Latitude = 404.0;
							sourceGPSData.Lonitude = 404.0;
							sourceGPSData.srcType = gpsData.srcType;
							sourceGPSData.PostionState = "deleteMark";
							sourceGPSData.TimeInUTC = gpsData.TimeInUTC;

							addEvent(sourceGPSData);
						}
					}

				}
			}

		}
	}

	/**
	 * Removes the type prefix matching srcType from a view key. For example, "POS 3" with srcType
	 * "4" gives "3". With srcType "0" or an unknown type, the key is returned unchanged.
	 */
	private String getKeyId(String viewKey, String srcType) {
		String keyId = viewKey;
		if (srcType.equals("0")) {

		} else if (srcType.equals("Source") || srcType.equals("1")) {
			keyId = keyId.replace("Source ", "");
		} else if (srcType.equals("Camera") || srcType.equals("2")) {
			keyId = keyId.replace("Device ", "");
		} else if (srcType.equals("ExtendedDevice") || srcType.equals("3")) {
			keyId = keyId.replace("ExtendedDevice ", "");
		} else if (srcType.equals("POS") || srcType.equals("4")) {
			keyId = keyId.replace("POS ", "");
		} else if (srcType.equals("item")) {
			keyId = keyId.replace("Item ", "");
		}

		return keyId;
	}

	/**
	 * Should be set before parse, because addEvent's stale rule and the window shape both read it.
	 */
	public void setIsLive(boolean b) {
		isLive = b;
	}
	
	/**
	 * In milliseconds. In playback, half of it is applied on each side of lastCurrentTime.
	 */
	public void setRangeTime(long timerange){
		rangeTime = timerange;
	}
}
