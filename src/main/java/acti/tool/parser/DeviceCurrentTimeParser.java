/*
 * Reads the first line of a device reply and, if it starts with GET_CURRENT_TIME, keeps the number
 * found between the first quote and the first comma.
 */
package acti.tool.parser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DeviceCurrentTimeParser {
	private long currentTime;
	
	public boolean parse(InputStream is) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			
			if (line != null && line.startsWith("GET_CURRENT_TIME")) {
				// For example, GET_CURRENT_TIME='12345,x' stores 12345; a non-numeric field makes
				// parse return false.
				currentTime = Long.valueOf(line.substring(line.indexOf("'") + 1, line.indexOf(",")));
				return true;
			} 
			
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public long getCurrentTime() {
		return currentTime;
	}
}
