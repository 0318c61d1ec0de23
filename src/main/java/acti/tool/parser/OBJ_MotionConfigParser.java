/*
 * Reads motion configuration text line by line and stores the parsed regions on a Device. A null
 * id targets device "0", which is created and registered under a lock on the device-config map if
 * absent. Each OBJ_MD_REGION line adds an enable flag keyed by region id and a list of polygon
 * points. Both collections are set on the device only after the whole stream has been read without
 * error.
 */
package acti.tool.parser;

import acti.com.util.ActiLog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Point;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class OBJ_MotionConfigParser {
	/**
	 * The device id to update; null selects the shared device "0".
	 */
	private String id;

	public OBJ_MotionConfigParser(String s) {
		id = s;
	}

	public boolean parse(InputStream s) {
		try {
			ActiLog.getInstance().log("Start MotionConfigParser");
			Device device = null;

			if (id == null) {
				// Locking the map makes the check and the put one step, so concurrent parsers
				// using the same pattern cannot register two "0" devices.
				synchronized (DataManager.getInstance().getDeviceConfig()) {
					if (!DataManager.getInstance().getDeviceConfig()
							.containsKey("0")) {
						device = new Device();
						device.setId("0");
						DataManager.getInstance().getDeviceConfig()
								.put("0", device);
					} else {
						device = DataManager.getInstance().getDevice("0");
					}
				}
			} else {
				device = DataManager.getInstance().getDevice(id);
			}
			ArrayList<ArrayList<Point>> motionList = new ArrayList<ArrayList<Point>>();
			ArrayList<Point> special = new ArrayList<Point>();
			// Index 0 always holds this empty list, so region lists start at index 1 in the order
			// their lines appear.
			motionList.add(special);
			HashMap<String, Boolean> enableList = new HashMap<String, Boolean>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(s));

			String line;

			while ((line = reader.readLine()) != null) {
				// A line containing ERROR aborts with false and leaves the device untouched.
				if (line.contains("ERROR")) {
					return false;
				}
				String[] args;
				ArrayList<Point> points = new ArrayList<Point>();

				if (line.indexOf("OBJ_MD_REGION") != -1) {
					// The text between the first and last single quote is split on commas. args[0]
					// is the region id and args[1] equal to "1" enables it.
					args = line.substring(line.indexOf('\'') + 1,
							line.lastIndexOf('\'')).trim().split(",");

					String id = args[0];

					if (args[1].equals("1")) {
						enableList.put(id, true);
					} else {
						enableList.put(id, false);
					}

					// region "10" carries no polygon points
					if (!id.equals("10")) {
						// Coordinates are read as x,y pairs from index 7. The bound stops before
						// an unpaired trailing value: 10 fields give one point from indexes 7 and
						// 8, while 11 fields give two points.
						for (int i = 7; i < args.length - 1; i += 2) {
							Point point = new Point();
							point.x = Float.parseFloat(args[i]);
							point.y = Float.parseFloat(args[i + 1]);
							points.add(point);
						}

					}
					motionList.add(points);
				}
			}

			if (motionList.size() + 1 == 11) {
				ArrayList<Point> newList = new ArrayList<Point>();
				// When exactly ten lists exist, an eleventh empty list is appended.
				motionList.add(newList);
			}
			device.setMotionList(motionList);
			device.setMotionEnableList(enableList);
			s.close();
			ActiLog.getInstance().log("End MotionConfigParser");
		} catch (Exception e) {
			// Any exception, such as a line without quotes or a non-numeric coordinate, returns
			// false before the device is updated.
			ActiLog.getInstance().log("MotionConfigParser Error");
			return false;
		} finally {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
		return true;
	}
}
