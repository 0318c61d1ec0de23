/*
 * Parses one notification XML document with SAX into a NotificationMessage, which
 * getNotificationMessage returns after parse. The handler creates the message at the Message
 * element, fills it from attributes in startElement and from text in characters, and builds
 * composed fields such as identifyInfo in endElement. Flags record whether parsing is inside an
 * Identification block and inside an Event within it; they decide whether Source, Description and
 * coordinates go to the identified event or to the outer message. parse prints any exception and
 * returns false.
 */
package acti.tool.parser;

import acti.data.struct.NotificationMessage;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NotificationEventParser {

	/**
	 * Replaced at each Message element, so only the last message in the document is kept; it stays
	 * null until one is seen.
	 */
	private NotificationMessage message;
	
	public NotificationEventParser() {
	}
	
	public boolean parse(InputStream inputStream) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// the parser may not support these features
			}
			SAXParser parser = factory.newSAXParser();
			NorificationEventHandler norificationEventHandler = new NorificationEventHandler();
			parser.parse(inputStream, norificationEventHandler);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public NotificationMessage getNotificationMessage()
	{
		return message;
	}

	private class NorificationEventHandler extends DefaultHandler {

		private String preTag;
		/**
		 * True from an Identification start tag until its end tag, provided no identified Event is
		 * open at either point.
		 */
		private boolean bIsIdentification;
		/**
		 * True while an Event inside Identification is open; it routes Source, Description and
		 * coordinate handling.
		 */
		private boolean bIsParserEvent;
		/**
		 * HasEventTag stays set once an identified Event starts, and HasEventDeviceTag once a
		 * Channel or Device tag follows it; both are cleared only at the next Message.
		 */
		private boolean HasEventTag;
		private boolean HasEventDeviceTag;

		public NorificationEventHandler() {
		}

		public void startDocument() throws SAXException {
			super.startDocument();
		}

		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);

			if (localName.equals("Message")) {
				// Every other handled tag writes into this object, so a Message element has to
				// come first.
				message = new NotificationMessage();
				bIsParserEvent = false;
				bIsIdentification = false;
				HasEventDeviceTag = false;
				HasEventTag = false;
				// get attribute
				String eventTime = attributes.getValue("time");
				if (eventTime != null)
					message.eventTime = (long)(Double.valueOf(eventTime)*1000d);// transfer to ms
				else
					message.eventTime = 0;
				
				message.isRead = false;
				message.channel = "";
				message.description = "";
				message.sender = "";
				message.identifyInfo = "";
				
			} else if (localName.equals("Event")) {
				// Only an Event inside Identification switches on event mode; its attributes are
				// copied either way.
				if (bIsIdentification) {
					bIsParserEvent = true;
					HasEventTag = true;
				}
					
					message.id = attributes.getValue("id");
					message.code = attributes.getValue("code");
					if (message.code == null)
						message.code = "";
					message.port = attributes.getValue("port");
					if (message.port == null)
						message.port = "";

					String io = attributes.getValue("io");
					if (io == null)
						message.io = "";
					else {
						// Any io other than input, including output, is shown as DO.
						if (io.equals("input"))
							message.io = "DI";
						else
							message.io = "DO";
					}
					String active = attributes.getValue("active");
					if (active == null)
						message.active = "";
					else
						message.active = active;
				

			} else if (localName.equals("Channel") || localName.equals("Device")) {
				// <Channel type="" id="" name="" link=""/>
				String type = attributes.getValue("type");
				String id = attributes.getValue("id");
				String cameraName = attributes.getValue("name");
				String link = attributes.getValue("link");
				
				String itemid = attributes.getValue("itemid");
				String itemname = attributes.getValue("itemname");
				
				// inside an identified event, only the first device tag is taken
				if (!HasEventTag || (!HasEventDeviceTag && HasEventTag)){
					if (type == null)
						message.channelType = "";
					else
						message.channelType = type;
		
					if (id == null)
						message.channel = "";
					else
						message.channel = id;
		
					if (cameraName == null)
						message.channelName = "";
					else
						message.channelName = cameraName;
		
					if (link == null)
						message.channelLink = "";
					else
						message.channelLink = link.trim();
		
					if (itemid == null)
						message.ItemID = "";
					else
						message.ItemID = itemid.trim();
		
					if (itemname == null)
						message.ItemName = "";
					else
						message.ItemName = itemname;
				}

				// Set after the copy, so the first device tag of an identified event is still
				// taken and later ones are skipped.
				if (bIsParserEvent) {
					HasEventDeviceTag = true;
				}

			} else if (localName.equals("Item")) {
				// Item attributes overwrite any item id and name copied earlier from a Channel or
				// Device tag.
				String itemid = attributes.getValue("id");
				String itemname = attributes.getValue("name");
				String itemlink = attributes.getValue("link");
				if (itemid == null)
					message.ItemID = "";
				else
					message.ItemID = itemid.trim();

				if (itemname == null)
					message.ItemName = "";
				else
					message.ItemName = itemname;

				if (itemlink == null)
					message.ItemLink = "";
				else
					message.ItemLink = itemlink.trim();

			}  else if (bIsParserEvent && localName.equals("Source")) {
				// Inside an identified event Source fills sourceId and sourceName; outside one,
				// the next branch stores its id as the sender.
				String sourceID = attributes.getValue("id");
				String sourceName = attributes.getValue("name");
				if (sourceID != null)
					message.sourceId = sourceID.trim();

				if (sourceName != null)
					message.sourceName = sourceName.trim();
			
			} else if (localName.equals("Source")) {
				String sourceID = attributes.getValue("id");
				if (sourceID != null && message.sender != null )
					message.sender = sourceID.trim();	
				
			} else if (localName.equals("Sender")) {
				String senderID = attributes.getValue("id");
				if (senderID != null)
					message.sender = senderID.trim();
			} else if (localName.equals("Identification") && !bIsParserEvent) {
					bIsIdentification = true;
			} else if (localName.equals("LicensePlateNumber") && message.id.equals("VideoAnalytic") && message.code.equals("52")) {
					String confidence = attributes.getValue("confidence");
					if (confidence != null)
						if (confidence.indexOf(".") != -1)
							message.confidence = confidence.substring(0, confidence.indexOf("."));
						else
							message.confidence = confidence;
			}

			// Recorded for every element so characters can route text by the open tag.
			preTag = localName;
		}

		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);

			// Identification ends only when no identified Event is open.
			if (localName.equals("Identification") && !bIsParserEvent) {
					bIsIdentification = false;
			}
			else if (bIsIdentification && localName.equals("Event")){
				bIsParserEvent = false;
				
				// For POS events identifyInfo is the station id, followed by the cashier id for
				// codes 1108, 1109, 1202, 1351 and 1352, or otherwise by a non-empty invoice
				// number; station 3 and cashier 17 give "3 17".
				if(message.id.equals("POS"))
				{
					if (message.stationId != null)
						message.identifyInfo = message.stationId;
					if(message.cashierID != null && (message.code.equals("1108") || message.code.equals("1109") || message.code.equals("1202") || message.code.equals("1351") || message.code.equals("1352")))
						message.identifyInfo += " " + message.cashierID;
					else if (message.invoiceNumber != null && !message.invoiceNumber.equals(""))
						message.identifyInfo += " " + message.invoiceNumber;
				}
					
			}
			else if (localName.equals("LicensePlateNumber") && message.licensePlateNumber != null && message.licensePlateNumber != null && message.code.equals("52")){
				// Combines the plate text and confidence read earlier, e.g. ABC123 with confidence
				// 87 gives "ABC123 (87%)".
				message.identifyInfo = message.licensePlateNumber + " (" + message.confidence + "%)";
			}
					
			// Cleared on close so text that follows a child's end tag is not credited to its
			// parent.
			this.preTag = null;

		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);

			if (this.preTag != null) {
				// Text can arrive in several calls per element; Description appends each piece,
				// while the other fields keep only the last one.
				String contents = new String(ch, start, length);
				if (preTag.equals("SourceArn")) {

					message.sourceArn = contents;

				} else if (preTag.equals("EventTime")) {
					
					// EventTime text is in seconds and is converted to milliseconds like the time
					// attribute.
					message.eventTime = (long)(Double.valueOf(contents)*1000d);// transfer to ms

				} else if (preTag.equals("Channel") || preTag.equals("Device")) {

					message.channel = contents.trim();
					
				} else if (preTag.equals("Item")) {

					message.ItemID = contents.trim();

				} else if (preTag.equals("Reaction")) {

					// The text live, in any case, sets 0; any other text sets 1.
					if (contents.toLowerCase().equals("live"))
						message.reaction = 0;
					else
						message.reaction = 1;

				} else if (preTag.equals("SourceKey")) {

					message.sourceKey = contents;
					
				} else if (preTag.equals("Description") && !bIsParserEvent) {

					if (message.description != null) {
						// description starts as an empty string at Message, so pieces of text
						// accumulate.
						message.description += contents;
					} else {
						message.description = contents;
					}
					
				} else if (preTag.equals("Longitude") && bIsParserEvent) {
					
					// Coordinates inside an identified event always overwrite; outside one they
					// are taken only when unset, so the event's values win in either order.
					message.longitude = contents;
					
				} else if (preTag.equals("Latitude") && bIsParserEvent) {
					
					message.latitude = contents;
					
				}else if (preTag.equals("Longitude") && !bIsParserEvent) {

					if (message.longitude == null) {
						message.longitude = contents;
					}
					
				} else if (preTag.equals("Latitude") && !bIsParserEvent) {

					if (message.latitude == null ) {
						message.latitude = contents;
					}

				} else if (preTag.equals("SN")) {
					
					message.identifyInfo = contents;
				
				}else if (preTag.equals("LicensePlateNumber") && message.id.equals("VideoAnalytic") && message.code.equals("52")) {
					
					message.licensePlateNumber = contents;
				
				} else if (preTag.equals("Number") && message.id.equals("PARK")) {
					
					message.identifyInfo = contents;
				
				} else if (preTag.equals("StationID") && message.id.equals("POS")) {
					
					message.stationId = contents;
				} else if (preTag.equals("InvoiceNumber")) {
					message.invoiceNumber = contents;
				} else if (preTag.equals("CashierID")) {
					message.cashierID = contents;
				}
			}

		}
	}
}
