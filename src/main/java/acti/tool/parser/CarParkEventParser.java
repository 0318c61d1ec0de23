/*
 * Reads a stream into memory up to its closing multipart boundary, in the same way as
 * AccessEventParser. It then turns each block from a "<PARK" line to a "</PARK>" line into a
 * ParkEvent, filling station, number and description from the lines in between. The events are
 * returned sorted by Sort.EventSort. On any exception the stream is closed and null is returned.
 * Tags are matched with startsWith, so they count only when they begin the line.
 */
package acti.tool.parser;

import acti.data.struct.Event;
import acti.data.struct.ParkEvent;
import acti.tool.sort.Sort;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class CarParkEventParser {
	private ArrayList<Event> result;
	/**
	 * When null, the channel attribute becomes deviceId as is; otherwise it is combined with the
	 * channel to look up deviceIdMap.
	 */
	private String sourceId;
	private HashMap<String, String> deviceIdMap;
	
	public CarParkEventParser(){
		
	}
	
	public CarParkEventParser(String sourceId, HashMap<String, String> deviceIdMap) {
		this.sourceId = sourceId;
		this.deviceIdMap = deviceIdMap;
	}
	
	public ArrayList<Event> parse(InputStream in){
		try {
				result = new ArrayList<Event>();

		    	 InputStreamReader reader = new InputStreamReader(in);
		    	 char[] b = new char[8192];
		    	 int readlen;
		    	 String strb;
		    	 StringBuilder buffer = new StringBuilder();
		    	 String bound= null;

		    	 while((readlen = reader.read(b))!=-1){
		    		 strb = new String(b, 0, readlen);
		    		 buffer.append(strb);

		    		 if(bound == null){
		    			 if(strb.startsWith("--") && strb.endsWith("--\r\n")){
		    				 break;
		    			 }

			    		 if(strb.startsWith("--")){
				    		   bound = strb.substring(2, strb.indexOf("\r\n"));
			    		 }
		    		 }
		    		 if(bound != null) {

			    		 int nNum = buffer.lastIndexOf("--"+bound+"--");
			    		 if(nNum != -1)
			    		 {
			    			 break;
			    		 }
		    		 }

		    	 }
		    	 in.close();
		    	 
			String line;
			int pos;
			ParkEvent pe = null;
			while((pos =buffer.indexOf("\n")) !=-1){
				line = buffer.substring(0, pos + 1);
				buffer.delete(0, pos + 1);
				
				// An indented "<PARK" line does not match, because the check is startsWith and not
				// contains.
				if(line.startsWith("<PARK")){
					pe = new ParkEvent();
					String channel = getAttributeValue(line, "channel=\"");
					if(getAttributeValue(line, "itemid=\"")!=null)
						pe.itemId = getAttributeValue(line, "itemid=\"");
					// eventtime is required: a missing or non-numeric value throws, and parse
					// returns null.
					pe.TimeInUTC = Long.valueOf(getAttributeValue(line, "eventtime=\"")).longValue();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					pe.Time = sdf.format(pe.TimeInUTC);				
					pe.createdatetime = getAttributeValue(line, "createdatetime=\"");
					pe.code = getAttributeValue(line, "code=\"");
					pe.setEventString(pe.code);

					if(this.sourceId == null){
						pe.deviceId = channel;
					}else{
						// The map key is sourceId and channel joined by a comma, for example
						// "S1,4"; an absent key gives a null deviceId.
						pe.deviceId = deviceIdMap.get(sourceId + "," + channel);
					}
				}
				else if(line.startsWith("<Station")){
					// Takes the text between the first ">" and the first "</": "<Station>Gate
					// 1</Station>" gives "Gate 1".
					pe.station = line.substring(line.indexOf(">") + 1, line.indexOf("</"));
				}
				else if(line.startsWith("<Number")){
					pe.number = line.substring(line.indexOf(">") + 1, line.indexOf("</"));
				}
				else if(line.startsWith("<Description") && !line.contains("<Description/>")){
					pe.description = line.substring(line.indexOf(">") + 1, line.indexOf("</"));
				}
				else if(line.startsWith("</PARK>")){
					result.add(pe);	
				}
			}
			
			Sort.EventSort(result);
			return result;
		} catch (Exception e) {
			// The stream is closed here because the normal path's close at the end of reading is
			// skipped when the exception happens earlier.
			try { in.close(); } catch (Exception ignored) {}
			return null;
		}
	}
	
	private String getAttributeValue(String Line, String Keyword){
		if(Line.indexOf(Keyword)!=-1){
			Line = Line.substring(Line.indexOf(Keyword));
			Line = Line.substring(Keyword.length());
			return Line.substring(0, Line.indexOf("\""));
		}
		else
			return null;
	}
}
