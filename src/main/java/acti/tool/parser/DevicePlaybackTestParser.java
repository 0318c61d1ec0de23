/*
 * Checks the first line of a playback test reply: it returns 0 if the line contains ERROR, 1
 * otherwise, and -1 if reading throws. When no id was given, the result is also written to device
 * "0" as its playback permission.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Device;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DevicePlaybackTestParser {
	private String id;
	
	public DevicePlaybackTestParser(String id) {
		this.id = id;
	}
	
	public int parse(InputStream is){
		int i = -1;
		
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			
			if(line != null && line.contains("ERROR"))
				i = 0;
			else
				i = 1;
		} catch (Exception e) {
			
		}	
		
		Device d;
		if (id == null) {
			d = DataManager.getInstance().getDevice("0");
		} else {
			d = DataManager.getInstance().getDevice(id);
		}
		
		// Permission is written only when no id was given; both 0 and -1 count as no playback.
		if (id == null) {
			if (i == 1) {
				d.getDevicePermission().setPlayback(true);
			} else {
				d.getDevicePermission().setPlayback(false);
			}
		}
		
		return i;
	}
}
