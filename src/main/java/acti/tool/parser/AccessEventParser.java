/*
 * Reads an event stream into memory up to its closing multipart boundary, then walks it line by
 * line to build AccessEvent objects. It returns them sorted by Sort.EventSort, or null if any step
 * throws. The read loop takes the boundary from a chunk that starts with "--" and stops once
 * "--boundary--" appears in the accumulated text. The line loop opens an event on a Door line or
 * on an Event line with id="AccessControl", fills it from that line's attributes and from
 * child-element lines that follow, and adds it when a closing Door or Event tag is seen. The
 * constructor used decides how deviceId and itemId are resolved.
 */
package acti.tool.parser;

import acti.data.struct.AccessEvent;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.Reader;
import acti.tool.sort.Sort;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class AccessEventParser {
	/**
	 * Replaced at the start of each parse call, and that same list is returned.
	 */
	private ArrayList<Event> result;
	/**
	 * When set, reader lookup in getItemId uses this extended device instead of the event's own
	 * deviceId.
	 */
	private String extendedDeviceID;
	/**
	 * When null, the channel attribute becomes deviceId as is; otherwise it forms part of a
	 * DataManager lookup key.
	 */
	private String sourceId;
	private HashMap<String, String> deviceIdMap;
	
	public AccessEventParser() {
	}
	
	public AccessEventParser(String sourceId, HashMap<String, String> deviceIdMap) {
		this.sourceId = sourceId;
		this.deviceIdMap = deviceIdMap;
	}
	
	public AccessEventParser(String extendedDeviceID){
		this.extendedDeviceID = extendedDeviceID;
	}

	public ArrayList<Event> parse(InputStream in) {
		try {
				result = new ArrayList<Event>();

		    	 char[] b = new char[8192];
		    	 // No charset is given, so bytes are decoded with the platform default.
		    	 InputStreamReader reader = new InputStreamReader(in);
		    	 int readlen;
		    	 String strb;
		    	 StringBuilder buffer = new StringBuilder();
		    	 String bound= null;

		    	 while((readlen = reader.read(b))!=-1){
		    		 strb = new String(b, 0, readlen);
		    		 buffer.append(strb);

		    		 if(bound == null){
		    			 // Reading stops at once on a chunk that is already a complete closing
		    			 // marker, such as "--abc--\r\n", before any boundary is recorded.
		    			 if(strb.startsWith("--") && strb.endsWith("--\r\n")){
		    				 break;
		    			 }

			    		 if(strb.startsWith("--")){
				    		   // The boundary is the text between the leading "--" and the chunk's
				    		   // first CRLF: "--xyz\r\n<..." gives "xyz".
				    		   bound = strb.substring(2, strb.indexOf("\r\n"));
			    		 }
		    		 }
		    		 if(bound != null) {

			    		 // The search covers the whole buffer, so a closing marker split across
			    		 // two chunks is still found.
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
			AccessEvent ae = null;
			Boolean isMemberRegion = false;
			// Each line keeps its trailing "\n"; any text after the last newline is never
			// examined.
			while((pos =buffer.indexOf("\n")) !=-1){
				line = buffer.substring(0, pos + 1);
				buffer.delete(0, pos + 1);
				
				// A new opening line always starts a fresh event, dropping any open event that has
				// not been added.
				if(line.contains("<Door") || (line.contains("<Event ") && line.contains("id=\"AccessControl\""))){
					ae = new AccessEvent();
					// src takes precedence over channel.
					String channel = getAttributeValue(line, "src=\"");
					if(channel==null)
						channel = getAttributeValue(line, "channel=\"");

					if(line.indexOf("time=\"")!=-1){
						// A non-numeric time value throws, and the catch below makes parse return
						// null; a missing time gives 0.
						ae.TimeInUTC = Long.valueOf(getAttributeValue(line, "time=\"")).longValue();
					}else{
						ae.TimeInUTC = 0L;
					}
					// The Long is formatted as epoch milliseconds in the default time zone, so a
					// time of 0 prints as the epoch in local time.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					ae.Time = sdf.format(ae.TimeInUTC);				
					ae.createdatetime = getAttributeValue(line, "createdatetime=\"");
					ae.code = getAttributeValue(line, "code=\"");
					
					ae.site = getAttributeValue(line, "site=\"");
					
					ae.access_interface = getAttributeValue(line, "interface=\"");
					
					ae.type = Element.StructType.ExtendedDevice.toString();
					
					// srctype "Camera" or "2" gives Device; "ExtendedDevice" or "3" gives
					// ExtendedDevice; any other value keeps the ExtendedDevice default set above.
					String srctype = getAttributeValue(line, "srctype=\"");
					if(srctype != null){
						if(srctype.equals("Camera") || srctype.equals("2")){							
							ae.type = Element.StructType.Device.toString();					
						}else if(srctype.equals("ExtendedDevice") || srctype.equals("3")){
							ae.type = Element.StructType.ExtendedDevice.toString();	
						}
					}
					
					ae.setEventString(ae.code);
					if(this.sourceId == null){
						ae.deviceId = channel;
					}else{
						// The key is type, sourceId and channel joined by commas, for example
						// "Device,S1,3".
						ae.deviceId = DataManager.getInstance().getDeviceIdToID(ae.type + "," + this.sourceId + "," + channel);
					}
					
					ae.itemId = getAttributeValue(line, "itemid=\"");
					
					// Reader lookup runs only when the opening line has no itemid and has both a
					// non-empty site and a non-empty interface; an Interface element on a later
					// line does not trigger it.
					if(ae.itemId == null && ae.site!=null && !ae.site.equals("") && ae.access_interface != null && !ae.access_interface.equals("")){
						if(extendedDeviceID != null)
							ae.itemId = getItemId(extendedDeviceID, ae.site, ae.access_interface);
						else
							ae.itemId = getItemId(ae.deviceId, ae.site, ae.access_interface);
					}
					
					if(line.contains("<IDNumber>")){
						String idNumber = line.substring(line.indexOf("<IDNumber>"));
						// 10 is the length of "<IDNumber>".
						idNumber = idNumber.substring(10);
						ae.IDNumber = idNumber.substring(0, idNumber.indexOf("</IDNumber>"));	
					}
					
					// An event whose closing tag is on the same line is added right away.
					if(line.contains("</Door>") || line.contains("</Event>")){
						result.add(ae);
						ae = null;
					}	
				}
				else if(line.contains("<Interface>")){
					// Child-element lines update the open event only; when no event is open their
					// values are dropped.
					line = line.substring(line.indexOf("<Interface>"));
					line = line.substring(11);
					if(ae != null)
						ae.access_interface = line.substring(0, line.indexOf("</Interface>"));
				}
				else if(line.contains("<IDNumber>")){
					line = line.substring(line.indexOf("<IDNumber>"));
					line = line.substring(10);
					if(ae != null)
						ae.IDNumber = line.substring(0, line.indexOf("</IDNumber>"));
				}
				else if(line.contains("<Member ")){
					// Number and Name are read only between Member open and close lines, so those
					// elements elsewhere are skipped.
					isMemberRegion = true;
				}
				else if(line.contains("</Member>")){
					isMemberRegion = false;
				}
				else if(isMemberRegion && line.contains("<Number>") && !line.contains("<Number/>")){
					line = line.substring(line.indexOf("<Number>"));
					line = line.substring(8);
					if(ae != null)
						ae.memberNum = line.substring(0, line.indexOf("</Number>"));
				}
				else if(isMemberRegion && line.contains("<Name>")){
					line = line.substring(line.indexOf("<Name>"));
					line = line.substring(6);
					if(ae != null)
						ae.memberName = line.substring(0, line.indexOf("</Name>"));
				}
				else if(line.contains("<CardNumber ")){
					// CardNumber carries attributes, so its value starts after the first ">" on
					// the line.
					line = line.substring(line.indexOf(">"));
					line = line.substring(1);
					if(ae != null)
						ae.CardNumber = line.substring(0, line.indexOf("</CardNumber>"));
				}
				else if(line.contains("</Door>") || line.contains("</Event>")){
					if(ae != null)
						result.add(ae);
					ae = null;
				}
			}
			
			Sort.EventSort(result);
			return result;
		} catch (Exception e) {
			return null;
		} finally {
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Returns the text from just after the first occurrence of Keyword up to the next quote, or
	 * null if Keyword is absent; for code="5" site="A" with keyword code=" it gives "5".
	 */
	private String getAttributeValue(String Line, String Keyword){
		if(Line.indexOf(Keyword)!=-1){
			Line = Line.substring(Line.indexOf(Keyword));
			Line = Line.substring(Keyword.length());
			return Line.substring(0, Line.indexOf("\""));
		}
		else
			return null;
	}
	
	/**
	 * Scans the device's items in order and returns the id of the first Reader that matches. A
	 * reader matches when both its site and interface are equal to the given ones, when its site
	 * is null and its interface is equal, or when its interface is null and its site is equal. For
	 * example, a reader with a null site and interface "A" matches any site with interface "A".
	 * Returns null if no reader matches.
	 */
	private String getItemId(String deviceId, String site, String interfaceName) {
		ExtendedDevice extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(deviceId);
		ArrayList<Item> itemList = extendedDevice.getItems();
		for(int i=0 ; i < itemList.size() ; i++){
			if(itemList.get(i).getItemType() == Item.ItemType.Reader){
				Reader reader = (Reader)itemList.get(i);
				if((reader.getSite()!= null) && (reader.getSite().equals(site)) && (reader.getInterface()!= null) && (reader.getInterface().equals(interfaceName))){
					return reader.getId();
				}
				else if((reader.getSite() == null) && (reader.getInterface()!= null) && (reader.getInterface().equals(interfaceName))){
					return reader.getId();
				}
				else if((reader.getSite() != null) && (reader.getSite().equals(site)) && (reader.getInterface() == null)){
					return reader.getId();
				}
			}
		}
		return null;
	}
}
