/*
 * Reads a MOVE_MAX_SPEED_GET reply and splits its quoted value on commas; parse returns false for
 * any other first line, an empty value or an error.
 */
package acti.tool.parser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DeviceMoveMaxSpeedParser {
	private String[] speed = new String[2];
	
	public boolean parse(InputStream is) 
	{
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			
			if (line != null && line.indexOf("MOVE_MAX_SPEED_GET=") >= 0)
			{
				String value = line.substring(line.indexOf("'") + 1, line.lastIndexOf("'"));
				if(!value.equals(""))
				{
					// getSpeed keeps the last successful split, or an array of two nulls if none
					// has happened yet.
					speed = value.split(",");
					return true;
				}
			}
			
			return false;
		} catch (Exception e) {
			return false;
		}
	}	
	public String[] getSpeed()
	{
		return speed;
	}
}
