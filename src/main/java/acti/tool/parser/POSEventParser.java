/*
 * Reads a boundary-delimited text stream of point-of-sale action records into POSEvent objects.
 * parse first buffers the whole body, stopping at end of stream or at the closing boundary marker.
 * It then walks the buffer line by line: a line starting with <Active opens a new event from its
 * attributes, and the child-tag lines after it fill in fields until </Active> adds the event to
 * the result. getAttributeValue pulls quoted attribute values, and any exception makes parse
 * return null rather than a partial list.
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

public class POSEventParser {
	/**
	 * Rebuilt on each parse call, so a list already returned to a caller is not touched by a later
	 * call.
	 */
	private ArrayList<Event> result;
	/**
	 * Two-decimal pattern for every price-like amount, so 3.5 becomes 3.50 before the currency
	 * symbol is prefixed.
	 */
	private String format = "%.2f";
	private String sourceId;
	private HashMap<String, String> deviceIdMap;

	public POSEventParser() {

	}

	/**
	 * When sourceId is non-null, each event's channel is looked up in deviceIdMap under the key
	 * sourceId + "," + channel, e.g. "S1,3". With the no-argument constructor, the raw channel
	 * becomes the device id.
	 */
	public POSEventParser(String sourceId, HashMap<String, String> deviceIdMap) {
		this.sourceId = sourceId;
		this.deviceIdMap = deviceIdMap;
	}

	public ArrayList<Event> parse(InputStream inputStream) {
		try {
			result = new ArrayList<Event>();
			InputStreamReader reader = new InputStreamReader(inputStream);
			char[] strBuf = new char[8192];
			StringBuilder sb = new StringBuilder();
			String boundary = null;
			// Reads 8192-char chunks until end of stream. The boundary is the text after "--" up
			// to the first CRLF of the first chunk that starts with "--", so "--abc\r\n..." gives
			// "abc", and reading stops once "--abc--" appears in the buffer. A chunk that is only
			// a closing marker, seen before any boundary is known, also stops reading.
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
			// Consumes the buffer one newline-terminated line at a time, each line keeping its
			// newline; text after the last newline is never examined. Tags are matched with
			// startsWith, so a line with leading whitespace takes no branch.
			while (true) {
				int deletePos = sb.indexOf("\n");
				if (deletePos == -1)
					break;
				String line = sb.substring(0, deletePos + 1);
				sb.delete(0, deletePos + 1);
				if (line.startsWith("<Active")) {
					pe = new POSEvent();
					pe.type = "Action";
					pe.InvoiceNumber = getAttributeValue(line, "invoice=\"");
					pe.cashierID = getAttributeValue(line, "cashier=\"");
					pe.stationID = getAttributeValue(line, "station=\"");
					pe.code = getAttributeValue(line, "code=\"");
					// Defaults to $ and changes only when a later CurrencyUnitSymbol line is seen,
					// so amounts parsed before that line keep the $ prefix.
					pe.currencyUnitSymbol = "$";
					String channel = getAttributeValue(line, "channel=\"");
					// The time value is treated as epoch milliseconds and rendered in the JVM's
					// default time zone.
					pe.TimeInUTC = Long.valueOf(getAttributeValue(line, "time=\""));
					pe.Time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
							.format(Long.valueOf(pe.TimeInUTC));
					pe.createDateTime = getAttributeValue(line,
							"createdatetime=\"");
					pe.receiptTime = getAttributeValue(line, "receipttime=\"");
					pe.setEventString(pe.code);
					if (sourceId == null)
						pe.deviceId = channel;
					else
						pe.deviceId = deviceIdMap.get(sourceId + ","
								+ channel);
					// A self-closing <Active .../> has no child lines and no </Active>, so it is
					// added here; otherwise the event is added at </Active>.
					if (line.contains("/>"))
						result.add(pe);
				} else if (line.startsWith("<CurrencyUnitSymbol>")) {
					// The symbol is taken only when the closing tag is on the same line, as the
					// text between the first > and the first </.
					if (line.indexOf("</") != -1)
						pe.currencyUnitSymbol = line.substring(
								line.indexOf(">") + 1, line.indexOf("</"));
				} else if (line.startsWith("<Description>")) {
					if (line.indexOf("</") != -1)
						pe.description = line.substring(line.indexOf(">") + 1,
								line.indexOf("</"));
				} else if (line.startsWith("<Quantity>")) {
					// Quantity is kept as raw text and, unlike the amounts, is not reformatted.
					pe.quantity = line.substring(line.indexOf(">") + 1,
							line.indexOf("</"));
				} else if (line.startsWith("<Price>")) {
					// For example, <Price>12.5</Price> with symbol $ gives $12.50. A non-numeric
					// value throws, and parse returns null.
					double dp = Double.valueOf(line.substring(
							line.indexOf(">") + 1, line.indexOf("</")));
					pe.price = pe.currencyUnitSymbol + String.format(format, dp);
				} else if (line.startsWith("<ExtendedPrice>")) {
					double dp = Double.valueOf(line.substring(
							line.indexOf(">") + 1, line.indexOf("</")));
					pe.extendedPrice = pe.currencyUnitSymbol
							+ String.format(format, dp);
				} else if (line.startsWith("<OriginalPrice>")) {
					double dp = Double.valueOf(line.substring(
							line.indexOf(">") + 1, line.indexOf("</")));
					pe.originalPrice = pe.currencyUnitSymbol
							+ String.format(format, dp);
				} else if (line.startsWith("<NewPrice>")) {
					double dp = Double.valueOf(line.substring(
							line.indexOf(">") + 1, line.indexOf("</")));
					pe.newPrice = pe.currencyUnitSymbol
							+ String.format(format, dp);
				} else if (line.startsWith("<DiscountPercentage>")) {
					// Kept as given with % appended, so 10 becomes 10%.
					pe.discountPercentage = line.substring(
							line.indexOf(">") + 1, line.indexOf("</"))
							+ "%";
				} else if (line.startsWith("<DiscountAmount>")) {
					double dp = Double.valueOf(line.substring(
							line.indexOf(">") + 1, line.indexOf("</")));
					pe.discountAmount = pe.currencyUnitSymbol
							+ String.format(format, dp);
				} else if (line.startsWith("<PaymentMethod>")) {
					pe.paymentMethod = line.substring(line.indexOf(">") + 1,
							line.indexOf("</"));
				} else if (line.startsWith("<PaymentAmount>")) {
					double dp = Double.valueOf(line.substring(
							line.indexOf(">") + 1, line.indexOf("</")));
					pe.paymentAmount = pe.currencyUnitSymbol
							+ String.format(format, dp);
				} else if (line.startsWith("<TenderAmount>")) {
					double dp = Double.valueOf(line.substring(
							line.indexOf(">") + 1, line.indexOf("</")));
					pe.tenderAmount = pe.currencyUnitSymbol
							+ String.format(format, dp);
				} else if (line.startsWith("<TotalCounted>")) {
					double dp = Double.valueOf(line.substring(
							line.indexOf(">") + 1, line.indexOf("</")));
					pe.totalCounted = pe.currencyUnitSymbol
							+ String.format(format, dp);
				} else if (line.startsWith("<TimeStamp>")) {
					pe.timeStamp = line.substring(line.indexOf(">") + 1,
							line.indexOf("</"));
				} else if (line.startsWith("</Active>")) {
					result.add(pe);
				}
			}
			Sort.EventSort(result);
			return result;
		} catch (Exception e) {
			// A missing attribute, a non-numeric time or amount, or a value line without its
			// closing tag ends up here. The partial list is discarded and null is returned after
			// closing the stream.
			try { inputStream.close(); } catch (Exception ignored) {}
			return null;
		}
	}

	/**
	 * Returns the text after the first occurrence of attributeName up to the next double quote.
	 * Because attributeName includes the opening =", invoice=" on <Active invoice="42" ...> yields
	 * 42. A missing attribute makes indexOf return -1, so substring throws.
	 */
	private String getAttributeValue(String line, String attributeName) {
		String str = line.substring(line.indexOf(attributeName))
				.substring(attributeName.length());
		return str.substring(0, str.indexOf("\""));
	}
}
