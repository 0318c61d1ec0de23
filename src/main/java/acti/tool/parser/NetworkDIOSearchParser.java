/*
 * Reads a multipart search result into memory, extracts every <NetworkDIO row as a NetworkDIOEvent
 * and returns the list sorted by Sort.EventSort. With the two-argument constructor, each row's
 * channel is mapped to a device id through deviceIdMap; with the empty constructor the channel
 * itself is used. For codes 101 and 102 the event's itemId is also looked up in the device's DI or
 * DO port map from DataManager. Any exception closes the stream and yields null.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Event;
import acti.data.struct.NetworkDIO;
import acti.data.struct.NetworkDIOEvent;
import acti.tool.sort.Sort;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class NetworkDIOSearchParser
{	
	private ArrayList<Event> result;
	/**
	 * Null means channel values are used as device ids unchanged.
	 */
	private String sourceId = null;
	private HashMap<String, String> deviceIdMap;
	
	public NetworkDIOSearchParser() {
	}
	
	public NetworkDIOSearchParser(String strSourceId, HashMap<String, String> mapDeviceId) {
		this.sourceId = strSourceId;
		this.deviceIdMap = mapDeviceId;
	}
	
	public ArrayList<Event> parse(InputStream is) {
		try {
			result = new ArrayList<Event>();
			byte[] b = new byte[8192];
			StringBuilder sb = new StringBuilder();
			String chunk;
			String strBoundary = null;
			int readSize;
			while (true) {
				readSize = is.read(b);
				if(readSize == -1)
					break;
				chunk = new String(b, 0, readSize);
				sb.append(chunk);
				if(strBoundary == null) {
					if(chunk.startsWith("--") && chunk.endsWith("--\r\n"))
						break;
					if(chunk.startsWith("--"))
						strBoundary = chunk.substring(2, chunk.indexOf("\r\n"));
				}
				if(strBoundary != null && sb.lastIndexOf("--" + strBoundary + "--") != -1)
					break;
			}
			is.close();
			String strRow;
			int index;
			NetworkDIOEvent networkDIOEvent;
			String channel;
			while (true) {
				index = sb.indexOf("\n");
				if(index == -1)
					break;
				// Rows include their trailing newline; text after the last newline is never
				// parsed.
				strRow = sb.substring(0, index+1);
				sb.delete(0, index+1);
				if (strRow.startsWith("<NetworkDIO")) {
					networkDIOEvent = new NetworkDIOEvent();
					channel = getAttributeValue(strRow, "channel=\"");
					if(sourceId == null)
						networkDIOEvent.deviceId = channel;
					else
						networkDIOEvent.deviceId = deviceIdMap.get(sourceId + "," + channel);
					networkDIOEvent.TimeInUTC = Long.valueOf(getAttributeValue(strRow, "eventtime=\""));
					// Formatted in the JVM default time zone.
					networkDIOEvent.Time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(networkDIOEvent.TimeInUTC));
					networkDIOEvent.io = getAttributeValue(strRow, "io=\"");
					networkDIOEvent.port = getAttributeValue(strRow, "port=\"");
					networkDIOEvent.code = getAttributeValue(strRow, "code=\"");		
					if (networkDIOEvent.code.equals("101") || networkDIOEvent.code.equals("102")) {
						// Item ids are resolved only for codes 101 and 102; every other code
						// leaves itemId unset.
						networkDIOEvent.itemId = getItemId(networkDIOEvent.deviceId, networkDIOEvent.io, networkDIOEvent.port);
					}
					result.add(networkDIOEvent);
				}
			}
			// The list is sorted in place after all rows are parsed.
			Sort.EventSort(result);
			return result;
		}
		catch(Exception e)
		{
			try { is.close(); } catch (Exception ignored) {}
			return null;
		}	
	}
	
	/**
	 * Returns the text after the first match of attrName up to the next double quote; a missing
	 * attribute throws and parse returns null.
	 */
	private String getAttributeValue(String content, String attrName) {
		String ret = content.substring(content.indexOf(attrName)).substring(attrName.length());
		return ret.substring(0, ret.indexOf("\""));
	}
	
	/**
	 * Any io value other than input is looked up in the DO map.
	 */
	private String getItemId(String currentDeviceId, String io, String port)
	{
		NetworkDIO networkDIO = (NetworkDIO)DataManager.getInstance().getExtendedDeviceConfig().get(currentDeviceId);
		String result = "";		
		if (io.equals("input")) {
			result = networkDIO.getDIPortToItem().get(port).getId();
		} else {
			result = networkDIO.getDOPortToItem().get(port).getId();
		}	
		return result;
	}	
}
