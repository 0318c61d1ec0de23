/*
 * Reads motion-exclude configuration text and sets region "10"'s enable flag on a Device. The
 * device is chosen as in the motion-config parser: a null id targets device "0", created under a
 * lock on the device-config map if missing. Each OBJ_MD_EXCLUDE_REGIONS line sets the flag from
 * its first quoted field, so the last such line wins.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Device;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OBJ_MotionExcludeParser {
	private String id;

	public OBJ_MotionExcludeParser(String s) {
		id = s;
	}

	public boolean parse(InputStream s) {
		try {
			Device device = null;

			if (id == null) {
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

			BufferedReader reader = new BufferedReader(new InputStreamReader(s));

			String line;

			while ((line = reader.readLine()) != null) {
				if (line.contains("ERROR")) {
					// Stops at any line containing ERROR and returns false; flags set from earlier
					// lines stay on the device.
					return false;
				}

				String[] args;

				if (line.indexOf("OBJ_MD_EXCLUDE_REGIONS") != -1) {
					args = line.substring(line.indexOf('\'') + 1,
							line.lastIndexOf('\'')).trim().split(",");
					// Only "1" enables the region; any other first field disables it.
					if (args[0].equals("1")) {
						device.setMotionEnable("10", true);
					} else {
						device.setMotionEnable("10", false);
					}
				}
			}
			s.close();
		} catch (Exception e) {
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
