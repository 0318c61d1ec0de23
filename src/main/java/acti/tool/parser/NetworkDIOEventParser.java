/*
 * Reads a multipart response body into memory, then scans it line by line for rows that begin with
 * <NetworkDIO and turns each into a NetworkDIOEvent from its channel, eventtime, io, port and code
 * attributes. Reading stops at end of stream or once the closing boundary is in the buffer. Any
 * exception closes the stream and makes parse return null.
 */
package acti.tool.parser;

import acti.data.struct.NetworkDIOEvent;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NetworkDIOEventParser
{	
	private ArrayList<NetworkDIOEvent> result;
	
	public ArrayList<NetworkDIOEvent> parse(InputStream is) {
		try {
			result = new ArrayList<NetworkDIOEvent>();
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
					// A first chunk that starts with -- and ends with --\r\n holds the whole body,
					// so reading ends without taking a boundary.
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
			while (true) {
				index = sb.indexOf("\n");
				if(index == -1)
					break;
				// Each row keeps its trailing newline; text after the last newline is never
				// parsed.
				strRow = sb.substring(0, index+1);
				sb.delete(0, index+1);
				if (strRow.startsWith("<NetworkDIO")) {
					networkDIOEvent = new NetworkDIOEvent();
					networkDIOEvent.deviceId = getAttributeValue(strRow, "channel=\"");
					networkDIOEvent.TimeInUTC = Long.valueOf(getAttributeValue(strRow, "eventtime=\""));
					// eventtime is read as epoch milliseconds and formatted in the default time
					// zone.
					networkDIOEvent.Time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Long.valueOf(networkDIOEvent.TimeInUTC));
					networkDIOEvent.io = getAttributeValue(strRow, "io=\"");
					networkDIOEvent.port = getAttributeValue(strRow, "port=\"");
					networkDIOEvent.code = getAttributeValue(strRow, "code=\"");
					result.add(networkDIOEvent);
				}
			}
			return result;
		}
		catch(Exception e)
		{
			try { is.close(); } catch (Exception ignored) {}
			return null;
		}	
	}
	
	/**
	 * Returns the text after the first match of attrName up to the next double quote: for port="3"
	 * and attrName port=" it gives 3. A missing attribute throws, so parse returns null.
	 */
	private String getAttributeValue(String content, String attrName) {
		String ret = content.substring(content.indexOf(attrName)).substring(attrName.length());
		return ret.substring(0, ret.indexOf("\""));
	}
}
