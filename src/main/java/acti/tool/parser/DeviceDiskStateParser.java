/*
 * Returns 1 only when the first line is exactly DISK_STATE='MOUNT', 0 for any other line or an
 * empty stream, and -1 if reading throws.
 */
package acti.tool.parser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DeviceDiskStateParser {
	public int parse(InputStream is){
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			
			/* Check the disk state. */
			if(line != null && line.equals("DISK_STATE='MOUNT'")) {
				return 1;
			} else {
				return 0;
			}
		} catch (Exception e) {
			return -1;
		}
	}
}
