/*
 * Reads a live event stream one line per call, gathering NETWORKDIO events whose src equals the
 * configured device between a <Message line and a </Message> line. setDeviceId stores the device
 * id together with its DI and DO port-to-item maps, taken from DataManager's extended device
 * config. parse uses those maps to set each event's deviceId from the item mapped to its port.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Item;
import acti.data.struct.NetworkDIO;
import acti.data.struct.NetworkDIOEvent;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class NetworkDIOLiveParser
{
	private String deviceId;
	private HashMap<String, Item> DOPortToItem;
	private HashMap<String, Item> DIPortToItem;
	private ArrayList<NetworkDIOEvent> eventList;
	
	/**
	 * Called once per line. Only a </Message> line returns the collected list; every other line
	 * and any error in a line return null. The end of the stream throws EOFException and a read
	 * error its IOException. setDeviceId must be called first.
	 */
	public ArrayList<NetworkDIOEvent> parse(BufferedReader bufferedReader) throws IOException {
		String line = bufferedReader.readLine();			
		if (line == null)
			throw new EOFException();
		try {
			if (line.startsWith("<Message")) {
				// A fresh list is started for each message, so events from an earlier message are
				// never returned again.
				eventList = new ArrayList <NetworkDIOEvent> (); 
			}
			else if (line.startsWith("<Event id=\"NETWORKDIO\"")) {
				NetworkDIOEvent event = new NetworkDIOEvent();
				// Values are cut at fixed offsets: +5 skips src=" and the next double quote ends
				// the value, in the same way as io, port and code below.
				String src = line.substring(line.indexOf("src=\"")+5);
				src = src.substring(0, src.indexOf("\""));
				if (src.equals(deviceId)) {
					String io = line.substring(line.indexOf("io=\"")+4);
					io = io.substring(0, io.indexOf("\""));
					event.io = io;
					String port = line.substring(line.indexOf("port=\"")+6);
					port = port.substring(0, port.indexOf("\""));
					event.port = port;
					String code = line.substring(line.indexOf("code=\"")+6);
					code = code.substring(0, code.indexOf("\""));
					event.code = code;
					// deviceId receives the id of the item mapped to the port, not the device id;
					// an io other than input or output leaves it unset, and a port with no item
					// throws, dropping the event.
					if (event.io.equals("input"))
						event.deviceId = DIPortToItem.get(event.port).getId();
					else if (event.io.equals("output"))
						event.deviceId = DOPortToItem.get(event.port).getId();
					eventList.add(event);
				}
			}
			else if (line.startsWith("</Message>"))
				return eventList;
		}
		catch(Exception e)
		{
			
		}
		return null;
	}
	
	public void setDeviceId(String strDeviceId)
	{
		deviceId = strDeviceId;
		// The config entry for this id is cast to NetworkDIO to reach its port maps.
		NetworkDIO networkDIO = (NetworkDIO) DataManager.getInstance().getExtendedDeviceConfig().get(deviceId);
		DOPortToItem = networkDIO.getDOPortToItem();
		DIPortToItem = networkDIO.getDIPortToItem();
	}
}
