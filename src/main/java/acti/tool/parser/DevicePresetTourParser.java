/*
 * Reads a PTZ_TOUR_GET reply and adds a tour to a device when the second field of the reply is not
 * 0. With no id the target is device "0", which is created in the shared map if absent. Otherwise
 * the device is looked up by id. The stream is closed on both the normal and the exception path.
 * Returns true only when a PTZ_TOUR_GET line containing a comma was found.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Device;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DevicePresetTourParser {
	private String id;
	
	public DevicePresetTourParser(String id) {
		this.id = id;
	}
	
	public boolean parse(InputStream is){
		try {
			boolean result = false;
			Device d;
			
			if (id == null) {
				synchronized (DataManager.getInstance().getDeviceConfig()) {
					// The check and the put run under one lock on the shared map, so two parsers
					// cannot both create device "0".
					if (!DataManager.getInstance().getDeviceConfig().containsKey("0")) { 
						d = new Device();
						d.setId("0");				
						DataManager.getInstance().getDeviceConfig().put("0", d);
					} else {
						d = DataManager.getInstance().getDevice("0");
					}
				}
			} else {
				d = DataManager.getInstance().getDevice(id);
			}
			
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
		
			while ((line = br.readLine()) != null) {
				// Reading stops at the first matching line or the first line containing ERROR;
				// other lines are skipped.
				if (line.startsWith("PTZ_TOUR_GET") && line.contains(",")) {
					String value = line.substring(line.indexOf('\'') + 1, line.lastIndexOf('\''));
					String[] str = value.split(",");
					
					// For example, PTZ_TOUR_GET='2,5' adds a tour with id 2 named Tour2, while
					// '2,0' adds nothing but still returns true.
					if (!str[1].equals("0")) {
						Device.Tour tour = new Device.Tour();
						tour.id = str[0];
						tour.Name = "Tour" + str[0];
						d.addPresetTour(tour);
					}
					
					result = true;
					break;
				} else if (line.contains("ERROR")) {
					break;
				}
			}

			is.close();
			return result;
		} catch (Exception e) {
			try { is.close(); } catch (Exception ignored) {}
			return false;
		}
	}
}
