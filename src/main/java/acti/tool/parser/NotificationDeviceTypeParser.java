/*
 * Scans a plain-text key=value response for a product ID and keeps it for getProfileID. A
 * Production ID line sets it but scanning continues; an NB Production ID line overrides it and
 * ends the scan. parse returns false when neither line was found or reading fails.
 */
package acti.tool.parser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NotificationDeviceTypeParser {
	private String mProfileID;
	public NotificationDeviceTypeParser() {
		mProfileID = null;
	}

	//get profile id
	public boolean parse(InputStream inputStream) {
		try {
			BufferedReader reader = new BufferedReader (new InputStreamReader(inputStream));
			String line;
		    while ((line = reader.readLine()) != null){
	    		if (line.startsWith("Production ID")) {
	    			int productIDIndex = line.indexOf("=");
	    			// Everything after the first = is trimmed, so "Production ID = X1" gives X1.
	    			mProfileID = line.substring(productIDIndex + 1).trim();
	    			
	    		} else if (line.startsWith("NB Production ID")) {
	    			int productIDIndex = line.indexOf("=");
	    			mProfileID = line.substring(productIDIndex + 1).trim();
	    			break;
	    		}	    			
		    }
			inputStream.close();
			if (mProfileID == null)
				return false;
		} catch (Exception e) {
			try { inputStream.close(); } catch (Exception ignored) {}
			return false;
		}
		return true;
	}
	
	public String getProfileID(){
		return mProfileID;
	}	
}
