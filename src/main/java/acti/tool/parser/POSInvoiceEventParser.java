/*
 * Parses a boundary-delimited text stream of point-of-sale receipts into POSEvent objects of type
 * Invoice. The stream is buffered until end of stream or the closing boundary, then consumed line
 * by line. A <Receipt line opens an event from its attributes, and a CurrencyUnitSymbol line sets
 * its symbol. Lines inside a Description block can override the invoice number, cashier, sub-check
 * and table. At </Receipt> the grand total is prefixed with the symbol and the event is added; any
 * exception returns null.
 */
package acti.tool.parser;

import acti.data.struct.Event;
import acti.data.struct.POSEvent;
import acti.tool.sort.Sort;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class POSInvoiceEventParser {
	private ArrayList<Event> result;
	/**
	 * True from an opening Description line until </Description>. While it is set, lines not taken
	 * as SubCheck, Cashier or Table are appended, newline included, to description.
	 */
	private boolean isDescription = false;
	private String description;
	private String format = "%.2f";
	private String sourceId;
	private HashMap<String, String> deviceIdMap;

	public POSInvoiceEventParser() {

	}

	public POSInvoiceEventParser(String sourceId,
			HashMap<String, String> deviceIdMap) {
		this.sourceId = sourceId;
		this.deviceIdMap = deviceIdMap;		
	}

	public ArrayList<Event> parse(InputStream inputStream) {
		try {
			result = new ArrayList<Event>();
			char[] strBuf = new char[8192];
			InputStreamReader reader = new InputStreamReader(inputStream);
			StringBuilder sb = new StringBuilder();
			String boundary = null;
			while (true) {
				int len = reader.read(strBuf);
				if (len == -1)
					break;
				String msg = new String(strBuf, 0, len);
				sb.append(msg);
				if (boundary == null) {
					if (msg.startsWith("--") && msg.endsWith("--\r\n"))
						break;
					if (msg.startsWith("--"))
						boundary = msg.substring(2, msg.indexOf("\r\n"));
				}
				if (boundary != null
						&& sb.lastIndexOf("--" + boundary + "--") != -1)
					break;
			}
			inputStream.close();
			POSEvent pe = null;
			while (true) {
				int deletePos = sb.indexOf("\n");
				if (deletePos == -1)
					break;
				String line = sb.substring(0, deletePos + 1);
				sb.delete(0, deletePos + 1);
				if (line.startsWith("<Receipt")) {
					pe = new POSEvent();
					pe.type = "Invoice";
					pe.InvoiceNumber = getAttributeValue(line, "invoice=\"");
					pe.cashierID = getAttributeValue(line, "cashier=\"");
					pe.stationID = getAttributeValue(line, "station=\"");
					pe.grandtotal = getAttributeValue(line, "grandtotal=\"");
					pe.TimeInUTC = Long.valueOf(getAttributeValue(line, "time=\""));
					pe.Time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
							.format(Long.valueOf(pe.TimeInUTC));
					pe.createDateTime = getAttributeValue(line,
							"createdatetime=\"");
					pe.receiptTime = getAttributeValue(line, "receipttime=\"");
					String channel = getAttributeValue(line, "channel=\"");
					if (sourceId == null)
						pe.deviceId = channel;
					else
						pe.deviceId = deviceIdMap.get(sourceId + ","
								+ channel);
					// A self-closing receipt is added at once, so its grand total carries no
					// currency symbol.
					if (line.contains("/>"))
						result.add(pe);
				} else if (line.startsWith("<CurrencyUnitSymbol>")) {
					// Requires the closing tag on the same line; otherwise substring receives -1,
					// throws, and parse returns null.
					String str = line.substring(line
							.indexOf("<CurrencyUnitSymbol>")
							+ "<CurrencyUnitSymbol>".length());
					pe.currencyUnitSymbol = str.substring(0,
							str.indexOf("</CurrencyUnitSymbol>"));
				} else if (line.startsWith("</Receipt>")) {
					// $ is used only when no CurrencyUnitSymbol line was seen. The total text is
					// prefixed as is, so a grandtotal of 25.00 becomes $25.00.
					if (pe.currencyUnitSymbol == null)
						pe.currencyUnitSymbol = "$";
					pe.grandtotal = pe.currencyUnitSymbol + pe.grandtotal;
					result.add(pe);
				} else if (line.startsWith("<Description")
						&& !line.contains("<Description/>")) {
					isDescription = true;
					description = "";
					// The invoice number is the trimmed text after the first colon, up to the
					// first hyphen after it or else the newline. For example,
					// "<Description>Invoice: 1234 - Table 5" gives 1234.
					if (line.contains("Invoice")) {
						if (line.indexOf("-", line.indexOf(":")) != -1)
							pe.InvoiceNumber = line.substring(line.indexOf(":") + 1,line.indexOf("-", line.indexOf(":"))).trim();
						else
							pe.InvoiceNumber = line.substring(line.indexOf(":") + 1,line.indexOf("\n")).trim();	
					}
				} else if (isDescription && line.contains("SubCheck")) {
					pe.subCheck = line.substring(line.indexOf("SubCheck:")+ "SubCheck:".length()).trim();
				} else if (isDescription && line.contains("Cashier:")) {
					pe.cashierID = line.substring(line.indexOf("Cashier:")+ "Cashier:".length()).trim();
				} else if (isDescription && line.contains("Table:")) {
					pe.posTable = line.substring(line.indexOf("Table:")+ "Table:".length()).trim();
				} else if (line.startsWith("</Description>")) {
					isDescription = false;
					pe.description = description;
					description = "";
				} else if (isDescription) {
					description += line;
				}
			}
			// Runs only after the whole buffer is consumed, so every complete receipt is in the
			// list handed to Sort.EventSort.
			Sort.EventSort(result);
			return result;
		} catch (Exception e) {
			try { inputStream.close(); } catch (Exception ignored) {}
			return null;
		}
	}

	private String getAttributeValue(String line, String attributeName) {
		String str = line.substring(line.indexOf(attributeName))
				.substring(attributeName.length());
		return str.substring(0, str.indexOf("\""));
	}
}
