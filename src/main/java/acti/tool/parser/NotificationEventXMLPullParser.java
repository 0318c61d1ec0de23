/*
 * Turns one XML notification string into a NotificationMessage. It walks the pull-parser events
 * and hands each start tag to StartTag and each end tag to EndTag. A "Message" start tag creates a
 * fresh message and resets the four flags, and later tags fill that message's fields.
 * bIsIdentification and bIsParserEvent track whether the parser is inside an Identification
 * element and an Event nested in it; they route Source, Description, Longitude and Latitude to
 * different fields. EndTag builds identifyInfo for POS and licence-plate events once their
 * elements close. Callers read the result with getNotificationMessage after parse returns true.
 */
package acti.tool.parser;

import acti.data.struct.NotificationMessage;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NotificationEventXMLPullParser {
	/**
	 * Set by an Identification start tag outside a nested event and cleared by its end tag; an
	 * Event start tag seen while it is set opens a nested event.
	 */
	private boolean bIsIdentification;
	/**
	 * True from a nested Event's start tag until EndTag sees that Event close.
	 */
	private boolean bIsParserEvent;
	/**
	 * Set when a nested Event starts and kept until the next Message. Together with
	 * HasEventDeviceTag it lets only the first Channel or Device of the nested event overwrite the
	 * channel fields.
	 */
	private boolean HasEventTag;
	private boolean HasEventDeviceTag;
	/**
	 * Stays null until a Message tag arrives and is replaced at every Message tag, so when several
	 * Message elements appear only the last one is returned.
	 */
	private NotificationMessage message;

	public NotificationMessage getNotificationMessage() {
		return message;
	}

	/**
	 * Synchronized because the flags and message are instance state shared by StartTag and EndTag
	 * across one parse. Returns true only when END_DOCUMENT is reached. Any exception makes it
	 * print the exception message and return false, for example malformed XML, a non-numeric time,
	 * or a tag arriving before Message leaves message null. In that case message may hold a partly
	 * filled result.
	 */
	public synchronized boolean parse(String buf) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespace processing on, getName returns the local name, so prefixed tags still
			// match the plain names compared below.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(buf));
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.START_DOCUMENT) {

				} else if (eventType == XmlPullParser.START_TAG) {
					StartTag(xpp);
				} else if (eventType == XmlPullParser.END_TAG) {
					EndTag(xpp);
				}
				// When StartTag has read element text with nextText, the parser already sits on
				// that element's END_TAG. This call then moves past it, so EndTag is not invoked
				// for that element.
				eventType = xpp.next();
			}
			return true;
		} catch (Exception e) {
			String ex = e.getMessage();
			System.out.println(ex);
		}
		return false;
	}

	private void StartTag(XmlPullParser xpp) {
		String name = xpp.getName();

		// Every field the rest of the parse appends to or compares against is set to a non-null
		// default here; later tags only overwrite them.
		if (name.equals("Message")) {
			message = new NotificationMessage();
			bIsParserEvent = false;
			bIsIdentification = false;
			HasEventDeviceTag = false;
			HasEventTag = false;
			String eventTime = xpp.getAttributeValue(null, "time");
			if (eventTime != null) {
				// The time attribute holds seconds, possibly fractional, and is stored as
				// milliseconds: "12.5" becomes 12500.
				message.eventTime = (long)(Double.valueOf(eventTime) * 1000);	
			}else{
				message.eventTime  = 0;
			}
			message.isRead = false;
			message.channel = "";
			message.description = "";
			message.sender = "";
			message.identifyInfo = "";
		} else if (name.equals("Event")) {
			// Outside an Identification, Event only fills the attributes below. Its id and code
			// are overwritten in both cases, so a nested Event replaces the outer one's.
			if(bIsIdentification)
			{
				bIsParserEvent = true;
				HasEventTag =true;
			}
			message.id = xpp.getAttributeValue(null, "id");
			message.code = xpp.getAttributeValue(null, "code");
			if (message.code == null)
				message.code = "";
			message.port = xpp.getAttributeValue(null, "port");
			if (message.port == null)
				message.port = "";
			String io = xpp.getAttributeValue(null, "io");
			if (io == null) {
				message.io = "";
			} else {
				// Any io value other than "input", including an empty string, maps to "DO".
				if (io.equals("input")) {
					message.io = "DI";
				} else {
					message.io = "DO";
				}
			}

			String active = xpp.getAttributeValue(null, "active");
			if (active == null) {
				message.active = "";
			} else {
				message.active = active;
			}
		} else if (name.equals("Channel") || name.equals("Device")) {
			String channelType = xpp.getAttributeValue(null, "type");
			String channel = xpp.getAttributeValue(null, "id");
			String channelName = xpp.getAttributeValue(null, "name");
			String channelLink = xpp.getAttributeValue(null, "link");
			String itemID = xpp.getAttributeValue(null, "itemid");
			String itemName = xpp.getAttributeValue(null, "itemname");
			// The condition equals "not both flags set". Channel fields are written everywhere
			// except after the nested event's first Channel or Device.
			if (!HasEventTag || (HasEventTag && !HasEventDeviceTag)) {
				if (channelType == null) {
					message.channelType = "";
				} else {
					message.channelType = channelType;
				}
				if (channel == null) {
					message.channel = "";
				} else {
					message.channel = channel;
				}
				if (channelName == null) {
					message.channelName = "";
				} else {
					message.channelName = channelName;
				}
				if (channelLink == null) {
					message.channelLink = "";
				} else {
					message.channelLink = channelLink.trim();
				}
				if (itemID == null) {
					message.ItemID = "";
				} else {
					message.ItemID = itemID.trim();
				}
				if (itemName == null) {
					message.ItemName = "";
				} else {
					message.ItemName = itemName;
				}
			}
			// Only a Channel or Device inside a nested event blocks later ones from overwriting
			// the channel fields.
			if(bIsParserEvent)
				HasEventDeviceTag = true;
		} else if (name.equals("Item")) {
			String itemID = xpp.getAttributeValue(null, "id");
			String itemName = xpp.getAttributeValue(null, "name");
			String itemLink = xpp.getAttributeValue(null, "link");
			if (itemID == null) {
				message.ItemID = "";
			} else {
					message.ItemID = itemID.trim();
			}
			if(itemName == null)
				message.ItemName = "";
			else
				message.ItemName = itemName;
			
			if(itemLink == null)
				message.ItemLink = "";
			else
				message.ItemLink = itemLink.trim();	
		}else if (name.equals("Source") && bIsParserEvent) {
			String sourceID = xpp.getAttributeValue(null, "id");
			String sourceName = xpp.getAttributeValue(null, "name");

			if (sourceID != null) {
				message.sourceId = sourceID.trim();
			}

			if (sourceName != null) {
				message.sourceName = sourceName.trim();
			}
		} else if (name.equals("Source")) {
			String src = xpp.getAttributeValue(null, "id");
			// The sender is initialised to "" at Message, so after a Message tag only a missing id
			// attribute skips this.
			if (src != null && message.sender != null) {
				message.sender = src.trim();
			}
		} else if (name.equals("Sender")) {
			String sender = xpp.getAttributeValue(null, "id");
			if (sender != null) {
				message.sender = sender.trim();
			}
		} else if (name.equals("Identification") && !bIsParserEvent) { 
			bIsIdentification = true;
		} else if (name.equals("LicensePlateNumber") && message.id.equals("VideoAnalytic")&& message.code.equals("52")) {
	    	String confidence = xpp.getAttributeValue(null, "confidence");
			if (confidence != null) {
				if(confidence.indexOf(".") != -1){
					message.confidence = confidence.substring(0,confidence.indexOf("."));
				}else{
					message.confidence = confidence;
				}
			}	    		    	
	    }else {
			// All remaining tags read their element text. nextText fails on an element that has
			// child elements, and getNextText then yields "".
			String text = getNextText(xpp);
			if (name.equals("SourceArn")) {
				if (text != null)
					message.sourceArn = text;
				else
					message.sourceArn = "";
			}else if (name.equals("EventTime")) {
				// An EventTime element overrides the time attribute, using the same
				// seconds-to-milliseconds conversion.
				if (text != null && !text.equals(""))
					message.eventTime = (long)(Double.valueOf(text) * 1000);
			} else if (name.equals("Channel") || name.equals("Device")) {
				if (text == null){
					message.channel = "";
				}else {
					message.channel = text.trim();

				}					
			} else if (name.equals("Item")) {
				if (text == null) {
					message.ItemID = "";
				} else {
					message.ItemID = text.trim();
				}
				
			} else if (name.equals("Reaction")) {
				if ((text != null) && !text.equals("")) {
					// The comparison is case-insensitive: "Live" or "LIVE" gives 0, any other
					// non-empty text gives 1, and missing or empty text gives 0.
					if (text.toLowerCase().equals("live")) {
						message.reaction = 0;
					} else {
						message.reaction = 1;
					}
				} else {
					message.reaction = 0;
				}
			}			
			else if (name.equals("SourceKey")) {
				if (text == null) {
					message.sourceKey = "";
				} else {
					message.sourceKey = text;
				}
			}
			else if (name.equals("Description") ) {
				// Descriptions outside a nested event are concatenated with no separator: two
				// elements "ab" and "cd" give "abcd". Descriptions inside a nested event are
				// ignored.
				if(!bIsParserEvent)
				{
					if (text == null) {
						message.description = "";						
					} else {
						if(message.description != null)
							message.description = message.description + text;
						else
							message.description = text;
					}
				}
			} else if (name.equals("Longitude")&& bIsParserEvent) {
				// Inside a nested event coordinates always overwrite; outside it they are only
				// filled while still null, so there the first value wins.
				if (text == null || text.equals("")) {
					message.longitude = "0";
				} else {
					message.longitude = text;
				}
			} else if (name.equals("Latitude") && bIsParserEvent) {
				if (text == null || text.equals("")) {
					message.latitude = "0";
				} else {
					message.latitude = text;
				}
			}else if (name.equals("Longitude")&& !bIsParserEvent) {
				if(message.longitude == null)
				{
					if (text == null || text.equals("")) {
						message.longitude = "0";
					} else {
						message.longitude = text;
					}
				}
			} else if (name.equals("Latitude") && !bIsParserEvent) {
				if (message.latitude == null) {
					if (text == null || text.equals("")) {
						message.latitude = "0";
					} else {
						message.latitude = text;
					}
				}
			}else if (name.equals("SN")) {
			    // SN, IDNumber and Number all write identifyInfo, so whichever appears last wins.
			    if (text != null)
			    	message.identifyInfo = text;
		    }else if (name.equals("LicensePlateNumber") && message.id.equals("VideoAnalytic")&& message.code.equals("52")) {
			    if (text != null)
				    message.licensePlateNumber = text;
			    else
				    message.licensePlateNumber = "";
		    	
		    }
		    else if (name.equals("IDNumber") && message.id.equals("AccessControl")) {
			    if (text != null)
			    	message.identifyInfo = text;
		    }else if (name.equals("Number") && message.id.equals("PARK")) {
			    if (text != null)
			    	message.identifyInfo = text;
		    }else if (name.equals("StationID") && message.id.equals("POS")) {
			    if (text != null)
				    message.stationId = text;
			    else
				    message.stationId = "";
		    }else if (name.equals("InvoiceNumber")) {
			    // InvoiceNumber and CashierID are stored whatever the event id; EndTag uses them
			    // only for POS events.
			    if (text != null)
				    message.invoiceNumber = text;
			    else
				    message.invoiceNumber = "";
		    }else if (name.equals("CashierID")) {
			    if (text != null)
				    message.cashierID = text;
			    else
				    message.cashierID = "";
		    }

		
		}


	}	

	/**
	 * Returns "" instead of propagating a failure, so callers see missing text as empty and the
	 * parse continues.
	 */
	private String getNextText(XmlPullParser xpp) {
		try {
			return xpp.nextText();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	private void EndTag(XmlPullParser xpp) {
		String name = xpp.getName();
		if (name.equals("Identification") && !bIsParserEvent) {
			bIsIdentification = false;
		}else if (bIsIdentification && name.equals("Event")) {
			bIsParserEvent = false;
			if(message.id.equals("POS")) {
				if(message.stationId!=null) {
					message.identifyInfo = message.stationId;
				}
				// Example: stationId "S1", cashierID "C7" and code "1108" give "S1 C7". With code
				// "1000" and invoiceNumber "INV9" the result is "S1 INV9". A null stationId keeps
				// the earlier identifyInfo as the prefix.
				if (message.cashierID != null && (message.code.equals("1108")||message.code.equals("1109")||message.code.equals("1202")||
						                                 message.code.equals("1351") || message.code.equals("1352"))) {
					message.identifyInfo = message.identifyInfo + " " +
							                       message.cashierID;
				}else if (message.invoiceNumber != null && !message.invoiceNumber.equals("")) {
					message.identifyInfo = message.identifyInfo + " " + message.invoiceNumber;
				}
			}
		} else if (name.equals("LicensePlateNumber") && message.licensePlateNumber != null
				&& message.licensePlateNumber != null && message.code.equals("52")) {
			// Example: plate "ABC123" with confidence "87" gives "ABC123 (87%)".
			message.identifyInfo = message.licensePlateNumber + " (" +
					                      message.confidence +"%"+")";
		}
	}

}
