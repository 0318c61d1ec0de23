/*
 * Reads device information text and applies the OEM model name. The constructor binds either the
 * device with the given id or, for a null id, both the shared video server and device "0". parse
 * scans until the first OEM_MODEL_NAME line and applies its quoted, trimmed value when it is
 * non-empty.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.VideoServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OEMInfoParser {
	private VideoServer videoServer;
	private Device device;
	
	public OEMInfoParser(String s)
	{
		if(s != null)
		{
			device = DataManager.getInstance().getDevice(s);
		}
		else
		{
			videoServer = DataManager.getInstance().getVideoServer();
			device = DataManager.getInstance().getDevice("0");
		}
	}
	
	public boolean parse(InputStream s)
	{
		try
    	{
        	BufferedReader reader = new BufferedReader(new InputStreamReader(s));
    		
    		String line;
    		
    		while((line = reader.readLine()) != null)
    		{
    			if(line.startsWith("OEM_MODEL_NAME"))
    			{
    				String name = line.substring(line.indexOf("'") + 1,line.lastIndexOf("'")).trim();
    				if(!name.equals("")){
    					// The video server is set only when the constructor was given a null id.
    					if(videoServer != null)
    					{
    						videoServer.name = name;
    					}
    					device.setName(name);
    				}    				
    				// Reading stops at the first OEM_MODEL_NAME line, even when its value is
    				// empty.
    				break;
    			}
    		}
    		s.close();
    	}
		catch(Exception e)
		{
			try { s.close(); } catch (Exception ignored) {}
			// Any exception, such as a line without quotes, returns false.
			return false;
		}
		
		return true;
	}
}
