/*
 * Turns a stream of event messages, fed to parse one line per call, into result maps that hold a
 * "Message Type" and a "Result" list or array. A line starting with "<Message" opens a fresh
 * result map and reads the message time. Later lines go to one category branch, chosen by the
 * enable flags, and events that span several lines are built up in fields across calls until their
 * "</Event>" line. The map is usually returned on the closing "</Message>" line, while keep-alive
 * and mobile lines return it at once. The setters must run first, because the camera and device
 * ids filter events by their src attribute.
 */
package acti.tool.parser;

import acti.data.struct.AccessEvent;
import acti.data.struct.DataManager;
import acti.data.struct.Item;
import acti.data.struct.MobileMessageEvent;
import acti.data.struct.NetworkDIO;
import acti.data.struct.NetworkDIOEvent;
import acti.data.struct.POSEvent;
import acti.data.struct.ParkEvent;
import acti.data.struct.ProductInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class MessageParser {
	/**
	 * Value stored under the "Message Type" key; None means no event of the current message has
	 * been accepted yet, which keeps the closing line from returning a map.
	 */
	public enum MessageType {None, RecordStatus, NetworkDIO, Park, POS, Door, Mobile};
	/**
	 * Set by a line containing id="Notification"; while it is true, lines without "</Message>"
	 * skip every event branch until the next "<Message" line clears it.
	 */
	private boolean isNotificationMsg;
    /**
     * True between a "<Member " line and a "</Member>" line, so only the Number and Name lines
     * inside that block fill the access event's member fields.
     */
    private boolean isMemberTag;
	/**
	 * Matched against src for RecordStatus and PushVideo events.
	 */
	private String cameraId;
	/**
	 * Matched against src for NetworkDIO, PARK, access and POS events.
	 */
	private String deviceId;
	/**
	 * Map for the current message; it is created on each "<Message" line and shared by every later
	 * line until the next one, so the events of one message gather in one list.
	 */
	private HashMap<String, Object> result;
	/**
	 * When an event starts, these lists are pointed at the list already stored under "Result", so
	 * each accepted event is appended to the current message's list.
	 */
	private ArrayList<ParkEvent> parkEventList = new ArrayList<ParkEvent>();
	private ArrayList<AccessEvent> accessEventList = new ArrayList<AccessEvent>();
	private ArrayList<POSEvent> posEventList = new ArrayList<POSEvent>();
	private ArrayList<MobileMessageEvent> mobileEventList = new ArrayList<MobileMessageEvent>();
	/**
	 * Event being built across calls; its header line creates it, and child lines fill it while
	 * the matching mark flag is set.
	 */
	private ParkEvent parkEvent;
	private AccessEvent accessEvent;
	private POSEvent posEvent;
	/**
	 * Message time in milliseconds, taken from the "<Message" line and copied into each event
	 * header; an access event with its own time attribute overwrites it.
	 */
	private long messageEventTime;
	/**
	 * Two-decimal pattern for POS amounts, e.g. 3.5 becomes "3.50".
	 */
	private String format = "%.2f";
	/**
	 * Port-to-item maps loaded by setDeviceId or setCMSDeviceId; an input or output event looks up
	 * its reported port here to get the item id.
	 */
	private HashMap<String, Item> DIPortToItem;
	private HashMap<String, Item> DOPortToItem;
	/**
	 * Turns the millisecond time into a readable string in the JVM's default time zone.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	/**
	 * Category switches set by the setters; several may be on at once, but the branch order in
	 * parse decides which one handles a given line.
	 */
	private boolean isParseRecordStatus = false;
	private boolean isParseNetworkDIO = false;
	private boolean isParsePark = false;
	private boolean isParseAccess = false;
	private boolean isParsePOS = false;
	
	/**
	 * True from an accepted event header until its "</Event>" line, so only the child lines of an
	 * event from the configured device are read.
	 */
	private boolean parkMark = false;
	private boolean accessMark = false;
	private boolean posMark = false;
	/**
	 * posReceipt is true inside a "<Receipt>" block; posReceipt_part3 turns on at the first
	 * receipt line that names a payment or total word, and it sends every later line of the block
	 * to transactionInfo.
	 */
	private boolean posReceipt = false;
	private boolean posReceipt_part3;
	
	private MessageType messageType = MessageType.None;
	
	private boolean isParseMobile = false;
	
	/**
	 * Handles one line and returns the result map when a message, keep-alive or mobile event
	 * completes, otherwise null. Any exception, such as a missing closing quote, a non-numeric
	 * price or an unknown port, is swallowed and also gives null; that line's data is lost while
	 * the state fields keep their values.
	 */
	public HashMap<String, Object> parse(String msg) {
		try{
			if (null != msg){
				if (msg.startsWith("<Message")){
					isNotificationMsg = false;
					result = new HashMap<String, Object>();
					// pad the event time to 13 digits (milliseconds)
					if (isParsePark || isParseAccess){
						String temp_ = msg.substring( msg.indexOf("Time=\"")+6 );
						// Dropping the dot turns seconds with a fraction into plain digits; e.g.
						// Time="1234567890.12" gives "123456789012", which the loop pads to
						// 1234567890120. Values longer than 13 digits are kept as they are.
						String msgEvtTime = temp_.substring( 0, temp_.indexOf("\"") ).replace(".", "");
						while(msgEvtTime.length() < 13){
							msgEvtTime += "0";
						}
						messageEventTime = Long.valueOf(msgEvtTime);
					}else if (isParsePOS){
						String temp_ = msg.substring( msg.indexOf("Time=\"")+6 );
						String msgEvtTime = temp_.substring( 0, temp_.indexOf("\"") ).replace(".", "");
						while(msgEvtTime.length() < 13){
							msgEvtTime += "0";
						}
						messageEventTime = Long.valueOf(msgEvtTime);
					}
					// Keep-alive message: answered at once with an empty list, typed by the first
					// enabled flag in the order NetworkDIO, Park, POS, otherwise Door. Resetting
					// messageType to None stops the closing line from returning the map a second
					// time. This check is skipped when RecordStatus parsing is on.
					if (!isParseRecordStatus && msg.contains("id=\"LiveCheck\"")){
						ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
						if (isParseNetworkDIO){
							messageType = MessageType.NetworkDIO;;
						}else if (isParsePark){
							messageType = MessageType.Park;
						}else if(isParsePOS){
							messageType = MessageType.POS;
						}else{
							messageType = MessageType.Door;
						}
						result.put("Message Type", messageType);
						result.put("Result", data);
						messageType = MessageType.None;
						return result;
					}
				}else if (msg.contains("id=\"Notification\"")){
					isNotificationMsg = true;
				}else if (msg.contains("</Message>") || isNotificationMsg == false){
					// Same keep-alive check, for when id="LiveCheck" arrives on a line after the
					// "<Message" line.
					if (!isParseRecordStatus && msg.contains("id=\"LiveCheck\"")){
						ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
						if (isParseNetworkDIO){
							messageType = MessageType.NetworkDIO;;
						}else if (isParsePark){
							messageType = MessageType.Park;
						}else if(isParsePOS){
							messageType = MessageType.POS;
						}else{
							messageType = MessageType.Door;
						}
						result.put("Message Type", messageType);
						result.put("Result", data);
						messageType = MessageType.None;
						return result;
					}
					// A DIO event fits on one line and is accepted only when its src equals
					// deviceId.
					if (isParseNetworkDIO && msg.contains("id=\"NETWORKDIO\"")){
						NetworkDIOEvent event = new NetworkDIOEvent();
						String temp_ = msg.substring( msg.indexOf("src=\"")+5 );
						String eventDeviceID = temp_.substring( 0, temp_.indexOf("\"") );
						if (eventDeviceID.equals(deviceId)){
							// Reuses the list of earlier DIO events in this message; a new list is
							// stored below only when the event passes the code check.
							ArrayList<NetworkDIOEvent> nist_ = (ArrayList<NetworkDIOEvent>)result.get("Result");
							if (nist_ == null){
								nist_ = new ArrayList<NetworkDIOEvent>();
							}
							// Set before the code check, so a rejected code still makes the
							// closing line return the map, possibly without a "Result" entry.
							messageType = MessageType.NetworkDIO;
							temp_ = msg.substring( msg.indexOf("io=\"")+4 );
							event.io = temp_.substring( 0, temp_.indexOf("\"") );
							temp_ = msg.substring( msg.indexOf("port=\"")+6 );
							event.port = temp_.substring( 0, temp_.indexOf("\"") );
							temp_ = msg.substring( msg.indexOf("code=\"")+6 );
							event.code = temp_.substring( 0, temp_.indexOf("\"") );
							// An unknown port, or maps that were never loaded, throws here, and
							// the outer catch turns that into a null return.
							if (event.io.equals("input")){
								event.deviceId = DIPortToItem.get(event.port).getId();
							}else if (event.io.equals("output")){
								event.deviceId = DOPortToItem.get(event.port).getId();
							}
							
							if (event.code != null){
								// Only codes 101 and 102 are reported.
								if (event.code.equals("101") || event.code.equals("102")){
									nist_.add(event);
									result.put("Message Type", messageType);
									result.put("Result", nist_);
								}
							}
						}
					}else if (isParseRecordStatus && msg.contains("id=\"RecordStatus\"")){
						int temp_ = -1;
						// Walks every "<Event" tag on the line; temp_ moves to each tag's '>' so
						// that the next search starts past it.
						while(true) {
						    temp_ = msg.indexOf("<Event", temp_);
						    if (temp_ == -1)
						        break;
						    
						    String eve = msg.substring(temp_, msg.indexOf(">", temp_));
						    temp_ = msg.indexOf(">", temp_);
						    
						    String temp2 = eve.substring( eve.indexOf("src=\"")+5 );
						    String src = temp2.substring( 0, temp2.indexOf("\"") );
						    if (src.equals(cameraId)){
						    	// The flags come from active or, when that is absent, from value;
						    	// e.g. active="1,0,1" gives motion true, tamper false, recording
						    	// true. A later matching tag overwrites the array, and fewer than
						    	// three fields throws.
						    	if (eve.indexOf("active=\"") != -1 || eve.indexOf("value=\"") != -1){
						    		if (eve.indexOf("active=\"") != -1){
						    			temp2 = eve.substring( eve.indexOf("active=\"")+8 );
						    		}else if (eve.indexOf("value=\"") != -1){
						    			temp2 = eve.substring( eve.indexOf("value=\"")+7 );
						    		}
						    		String[] info = temp2.substring( 0, temp2.indexOf("\"") ).split(",");
						    		
							    	messageType = MessageType.RecordStatus;
							    	result.put("Message Type", messageType);
							    	boolean motion = (info[0].equals("1"))?true:false;
							    	boolean tamper = (info[1].equals("1"))?true:false;
							    	boolean recording = (info[2].equals("1"))?true:false;
							    	boolean[] data = {motion, tamper, recording};
							    	result.put("Result", data);
						    	}
						    }
						}
						// Always null here; the array is handed out when the closing line returns
						// the map.
						return null;
					}else if (isParsePark && !msg.startsWith("</Message>")){
						if (msg.contains("id=\"PARK\"")){
							parkEvent = new ParkEvent();
							parkEvent.Time = sdf.format(Long.valueOf(messageEventTime));
							parkEvent.TimeInUTC = messageEventTime;
							String temp_ = msg.substring( msg.indexOf("src=\"")+5 );
							parkEvent.deviceId = temp_.substring( 0, temp_.indexOf("\"") );
							// Events from other devices leave parkMark false, so their child lines
							// are ignored.
							if (parkEvent.deviceId.equals(deviceId)){
								parkMark = true;
								
								// Unchecked cast of the current message's list; it is null for the
								// message's first accepted event.
								parkEventList = (ArrayList<ParkEvent>)result.get("Result");
								if (parkEventList == null){
									parkEventList = new ArrayList<ParkEvent>();
								}
								messageType = MessageType.Park;
								
								int temp__ = msg.indexOf("type=\"");
								if (temp__ != -1){
									temp_ = msg.substring( temp__+6 );
									parkEvent.type = temp_.substring( 0, temp_.indexOf("\"") );
								}
								temp__ = msg.indexOf("itemid=\"");
								if (temp__ != -1){
									temp_ = msg.substring( temp__+8 );
									parkEvent.itemId = temp_.substring( 0, temp_.indexOf("\"") );
								}
								temp__ = msg.indexOf("code=\"");
								if (temp__ != -1){
									temp_ = msg.substring( temp__+6 );
									parkEvent.code = temp_.substring( 0, temp_.indexOf("\"") );
								}
								// Derives the event text from the code, so it must follow the code
								// parse; a missing code passes null.
								parkEvent.setEventString(parkEvent.code);
							}
						}else if (parkMark){
							String temp_;
							if (msg.contains("<Station>")){
								temp_ = msg.substring( msg.indexOf("<Station>")+9 );
								parkEvent.station = temp_.substring( 0, temp_.indexOf("</Station>") );
							}else if (msg.contains("<Number>")){
								temp_ = msg.substring( msg.indexOf("<Number>")+8 );
								parkEvent.number = temp_.substring( 0, temp_.indexOf("</Number>") );
							}else if (msg.contains("<Description>")){
								temp_ = msg.substring( msg.indexOf("<Description>")+13 );
								parkEvent.description = temp_.substring( 0, temp_.indexOf("</Description>") );
							}
							else if (msg.startsWith("</Event>")){
								parkEventList.add(parkEvent);
								result.put("Message Type", messageType);
								result.put("Result", parkEventList);
								parkMark = false;
							}
						}
					}else if (isParseAccess && !msg.startsWith("</Message>")){
						// Both DOOR and AccessControl headers start an access event; headers with
						// a type of Status are skipped and leave accessMark unchanged.
						if ((msg.contains("id=\"DOOR\"") || msg.contains("id=\"AccessControl\"")) && !msg.contains(" type=\"Status\"")){
							accessEvent = new AccessEvent();
							accessEvent.Time = sdf.format(Long.valueOf(messageEventTime));
							accessEvent.TimeInUTC = messageEventTime;
							String temp_ = msg.substring( msg.indexOf("src=\"")+5 );
							accessEvent.deviceId = temp_.substring( 0, temp_.indexOf("\"") );
							if (accessEvent.deviceId.equals(deviceId)){
								accessMark = true;
								
								accessEventList = (ArrayList<AccessEvent>)result.get("Result");
								if (accessEventList == null){
									accessEventList = new ArrayList<AccessEvent>();
								}
								messageType = MessageType.Door;
								
								int temp__ = msg.indexOf("type=\"");
								if (temp__ != -1){
									temp_ = msg.substring( temp__+6 );
									accessEvent.type = temp_.substring( 0, temp_.indexOf("\"") );
								}
								temp__ = msg.indexOf("itemid=\"");
								if (temp__ != -1){
									temp_ = msg.substring( temp__+8 );
									accessEvent.itemId = temp_.substring( 0, temp_.indexOf("\"") );
								}
								temp__ = msg.indexOf("code=\"");
								if (temp__ != -1){
									temp_ = msg.substring( temp__+6 );
									accessEvent.code = temp_.substring( 0, temp_.indexOf("\"") );
								}
								accessEvent.setEventString(accessEvent.code);
								// A nonempty lowercase time attribute on the event replaces the
								// message time, padded to milliseconds the same way.
								temp__ = msg.indexOf("time=\"");
								if (temp__ != -1){
									temp_ = msg.substring( temp__+6 );
									String msgEvtTime = temp_.substring( 0, temp_.indexOf("\"") ).replace(".", "");
									if (msgEvtTime.length() > 0){
										while(msgEvtTime.length() < 13){
											msgEvtTime += "0";
										}
										messageEventTime = Long.valueOf(msgEvtTime);
										accessEvent.Time = sdf.format(Long.valueOf(messageEventTime));
										accessEvent.TimeInUTC = messageEventTime;
									}
								}
							}
						}else if (accessMark){
							String temp_;
							if (msg.contains("<Address>")){
								temp_ = msg.substring( msg.indexOf("<Address>")+9 );
								accessEvent.address = temp_.substring( 0, temp_.indexOf("</Address>") );
							}else if (msg.contains("<Interface>")){
								temp_ = msg.substring( msg.indexOf("<Interface>")+11 );
								accessEvent.access_interface = temp_.substring( 0, temp_.indexOf("</Interface>") );
							}else if (msg.contains("<Site>")){
								temp_ = msg.substring( msg.indexOf("<Site>")+6 );
								accessEvent.site = temp_.substring( 0, temp_.indexOf("</Site>") );
							}else if (msg.contains("<Description>")){
								temp_ = msg.substring( msg.indexOf("<Description>")+13 );
								accessEvent.description = temp_.substring( 0, temp_.indexOf("</Description>") );
							}else if (msg.contains("<IDNumber>")){
								// substring(10) skips the ten characters of "<IDNumber>".
								temp_ = msg.substring(msg.indexOf("<IDNumber>")).substring(10);
								accessEvent.IDNumber = temp_.substring( 0, temp_.indexOf("</IDNumber>") );
							}else if (msg.contains("<Member ")){
								isMemberTag = true;
							}else if (msg.contains("</Member>")){
								isMemberTag = false;
							}else if (isMemberTag && msg.contains("<Number>") && !msg.contains("<Number/>")){
								temp_ = msg.substring(msg.indexOf("<Number>")).substring(8);
								accessEvent.memberNum = temp_.substring( 0, temp_.indexOf("</Number>") );
							}else if (isMemberTag && msg.contains("<Name>")){
								temp_ = msg.substring(msg.indexOf("<Name>")).substring(6);
								accessEvent.memberName = temp_.substring( 0, temp_.indexOf("</Name>") );
							}else if (msg.contains("<CardNumber ")){
								// Takes the text after the first '>' on the line, up to the
								// closing CardNumber tag.
								temp_ = msg.substring(msg.indexOf(">")).substring(1);
								accessEvent.CardNumber = temp_.substring( 0, temp_.indexOf("</CardNumber>") );
							}else if (msg.contains("</Event>")){
								// Only the listed codes are reported and other codes are dropped,
								// but accessMark is cleared either way so the next header can
								// start a new event.
								if (accessEvent != null && accessEvent.code != null){
									if (accessEvent.code.equals("1101") || 
											accessEvent.code.equals("1102") || 
											accessEvent.code.equals("1103") || 
											accessEvent.code.equals("1104") || 
											accessEvent.code.equals("1105") || 
											accessEvent.code.equals("1106") || 
											accessEvent.code.equals("1107") || 
											accessEvent.code.equals("1108") || 
											accessEvent.code.equals("1200") || 
											accessEvent.code.equals("1202") || 
											accessEvent.code.equals("1203") || 
											accessEvent.code.equals("1002") ||
											accessEvent.code.equals("1004") ||
											accessEvent.code.equals("1005") ||
											accessEvent.code.equals("2000") ||
											accessEvent.code.equals("5") ||
											accessEvent.code.equals("4") ){
										accessEventList.add(accessEvent);
										result.put("Message Type", messageType);
										result.put("Result", accessEventList);
									}
								}
								accessMark = false;
							}
						}
					}else if (isParsePOS && !msg.startsWith("</Message>")){
						if (msg.contains("id=\"POS\"")){
							posEvent = new POSEvent();
							posEvent.Time = sdf.format(Long.valueOf(messageEventTime));
							posEvent.TimeInUTC = messageEventTime;
							String temp_ = msg.substring( msg.indexOf("src=\"")+5 );
							posEvent.deviceId = temp_.substring( 0, temp_.indexOf("\"") );
							if (posEvent.deviceId.equals(deviceId)){
								posMark = true;
								// Default symbol; a CurrencyUnitSymbol line replaces it, and it is
								// put in front of the amounts at "</Event>".
								posEvent.currencyUnitSymbol = "$";
								
								posEventList = (ArrayList<POSEvent>)result.get("Result");
								if (posEventList == null){
									posEventList = new ArrayList<POSEvent>();
								}
								messageType = MessageType.POS;
								
								// A header without a code, or with a code outside the list below,
								// clears posMark and returns null, so its child lines are ignored.
								int temp__ = msg.indexOf("code=\"");
								if (temp__ != -1){
									temp_ = msg.substring( temp__+6 );
									posEvent.code = temp_.substring( 0, temp_.indexOf("\"") );
								}else{
									posMark = false;
									return null;
								}
								posEvent.setEventString(posEvent.code);
								if (!posEvent.code.equals("1100") &&
										!posEvent.code.equals("1101") && 
										!posEvent.code.equals("1102") && 
										!posEvent.code.equals("1103") && 
										!posEvent.code.equals("1104") && 
										!posEvent.code.equals("1105") && 
										!posEvent.code.equals("1106") && 
										!posEvent.code.equals("1107") && 
										!posEvent.code.equals("1108") && 
										!posEvent.code.equals("1109") && 
										!posEvent.code.equals("1111") && 
										!posEvent.code.equals("1112") && 
										!posEvent.code.equals("1113") && 
										!posEvent.code.equals("1114") && 
										!posEvent.code.equals("1115") && 
										!posEvent.code.equals("1202") &&
										!posEvent.code.equals("1251") && 
										!posEvent.code.equals("1301") && 
										!posEvent.code.equals("1302") && 
										!posEvent.code.equals("1303") && 
										!posEvent.code.equals("1304") && 
										!posEvent.code.equals("1305") && 
										!posEvent.code.equals("1306") && 
										!posEvent.code.equals("1312") && 
										!posEvent.code.equals("1313") &&
										!posEvent.code.equals("1314") &&
										!posEvent.code.equals("1351") &&
										!posEvent.code.equals("1352")){
									posMark = false;
									return null;
								}
							}
						}else if (posMark) {
							String temp_;
							if (msg.contains("<InvoiceNumber>")){
								temp_ = msg.substring( msg.indexOf("<InvoiceNumber>")+15 );
								posEvent.InvoiceNumber = temp_.substring( 0, temp_.indexOf("</InvoiceNumber>") );
							}else if (msg.contains("<CurrencyUnitSymbol>")){
								temp_ = msg.substring( msg.indexOf("<CurrencyUnitSymbol>")+20 );
								posEvent.currencyUnitSymbol = temp_.substring( 0, temp_.indexOf("</CurrencyUnitSymbol>") );
							}else if (msg.contains("<Description>")){
								temp_ = msg.substring( msg.indexOf("<Description>")+13 );
								posEvent.description = temp_.substring( 0, temp_.indexOf("</Description>") );
							}else if (msg.contains("<Quantity>")){
								temp_ = msg.substring( msg.indexOf("<Quantity>")+10 );
								posEvent.quantity = temp_.substring( 0, temp_.indexOf("</Quantity>") );
							}else if (msg.contains("<Price>")){
								temp_ = msg.substring( msg.indexOf("<Price>")+7 );
								// Amounts are parsed and reformatted with two decimals; e.g.
								// "<Price>12.5</Price>" stores "12.50", which "</Event>" later
								// turns into "$12.50" with the default symbol. A non-numeric value
								// throws and the line is lost.
								double price_ = Double.valueOf(temp_.substring( 0, temp_.indexOf("</Price>") ));
								posEvent.price = String.format(format, price_);
							}else if (msg.contains("<ExtendedPrice>")){
								temp_ = msg.substring( msg.indexOf("<ExtendedPrice>")+15 );
								double extendedPrice_ = Double.valueOf(temp_.substring( 0, temp_.indexOf("</ExtendedPrice>") ));
								posEvent.extendedPrice = String.format(format, extendedPrice_);
							}else if (msg.contains("<OriginalPrice>")){
								temp_ = msg.substring( msg.indexOf("<OriginalPrice>")+15 );
								double originalPrice_ = Double.valueOf(temp_.substring( 0, temp_.indexOf("</OriginalPrice>") ));
								posEvent.originalPrice = String.format(format, originalPrice_);
							}else if (msg.contains("<NewPrice>")){
								temp_ = msg.substring( msg.indexOf("<NewPrice>")+10 );
								double newPrice_ = Double.valueOf(temp_.substring( 0, temp_.indexOf("</NewPrice>") ));
								posEvent.newPrice = String.format(format, newPrice_);
							}else if (msg.contains("<DiscountPercentage>")){
								temp_ = msg.substring( msg.indexOf("<DiscountPercentage>")+20 );
								// The percentage is kept as text with "%" added, e.g. "10" becomes
								// "10%".
								posEvent.discountPercentage = temp_.substring( 0, temp_.indexOf("</DiscountPercentage>") ) + "%";
							}else if (msg.contains("<DiscountAmount>")){
								temp_ = msg.substring( msg.indexOf("<DiscountAmount>")+16 );
								double discountAmount_ = Double.valueOf(temp_.substring( 0, temp_.indexOf("</DiscountAmount>") ));
								posEvent.discountAmount = String.format(format, discountAmount_);
							}else if (msg.contains("<PaymentMethod>")){
								temp_ = msg.substring( msg.indexOf("<PaymentMethod>")+15 );
								posEvent.paymentMethod = temp_.substring( 0, temp_.indexOf("</PaymentMethod>") );
							}else if (msg.contains("<PaymentAmount>")){
								temp_ = msg.substring( msg.indexOf("<PaymentAmount>")+15 );
								double paymentAmount_ = Double.valueOf(temp_.substring( 0, temp_.indexOf("</PaymentAmount>") ));
								posEvent.paymentAmount = String.format(format, paymentAmount_);
							}else if (msg.contains("<TenderAmount>")){
								temp_ = msg.substring( msg.indexOf("<TenderAmount>")+14 );
								double tenderAmount_ = Double.valueOf(temp_.substring( 0, temp_.indexOf("</TenderAmount>") ));
								posEvent.tenderAmount = String.format(format, tenderAmount_);
							}else if (msg.contains("<TotalCounted>")){
								temp_ = msg.substring( msg.indexOf("<TotalCounted>")+14 );
								double totalCounted_ = Double.valueOf(temp_.substring( 0, temp_.indexOf("</TotalCounted>") ));
								posEvent.totalCounted = String.format(format, totalCounted_);
							}else if (msg.contains("<TimeStamp>")){
								temp_ = msg.substring( msg.indexOf("<TimeStamp>")+11 );
								posEvent.timeStamp = temp_.substring( 0, temp_.indexOf("</TimeStamp>") );
							}else if (msg.contains("<CashierID>")){
								temp_ = msg.substring( msg.indexOf("<CashierID>")+11 );
								posEvent.cashierID = temp_.substring( 0, temp_.indexOf("</CashierID>") );
							}else if (msg.contains("<StationID>")){
								temp_ = msg.substring( msg.indexOf("<StationID>")+11 );
								posEvent.stationID = temp_.substring( 0, temp_.indexOf("</StationID>") );
							}else if (msg.contains("<Receipt>")){
								posReceipt = true;
								posReceipt_part3 = false;
								
								temp_ = msg.substring( msg.indexOf("Invoice:")+8 );
								if (temp_.contains("-")){
									posEvent.InvoiceNumber = temp_.substring( 0, temp_.indexOf("-") ).trim();
								}else{
									posEvent.InvoiceNumber = temp_.trim();
								}
							
								posEvent.transactionInfo = new ArrayList<String>();
							}else if (msg.contains("</Receipt>")){
								posReceipt = false;
								posReceipt_part3 = false;
							}else if (posReceipt && msg.contains("SubCheck")){
								temp_ = msg.substring( msg.indexOf("SubCheck:")+9 );
								posEvent.subCheck = temp_.trim();
							}else if (posReceipt && msg.contains("Cashier:")){
								temp_ = msg.substring( msg.indexOf("Cashier:")+8 );
								posEvent.cashierID = temp_.trim();
							}else if (posReceipt && msg.contains("Table:")){
								temp_ = msg.substring( msg.indexOf("Table:")+6 );
								posEvent.posTable = temp_.trim();
							}else if (posReceipt_part3){
								posEvent.transactionInfo.add(msg);
							}
							else if (posReceipt){
								// Receipt lines before the first keyword are dropped. Matching is
								// by substring and ignores case, so "Grand Total" or "CHANGE" both
								// start part3. Every receipt line in this branch returns null.
								String[] string = {
										"cash", 
										"credit card",
										"check",
										"gift card", 
										"visa", 
										"m/c",
										"amex", 
										"debit",
										"credit",
										"coupon",
										"subtotal", 
										"sub total", 
										"tax", 
										"grand total",
										"amount tendered",
										"change", 
										"other",};
								
								for (int i = 0; i < string.length; i++) {
									if (msg.toLowerCase().contains(string[i])){
										posReceipt_part3 = true;
										posEvent.transactionInfo.add(msg);
										return null;
									}
								}
								return null;
							}else if (msg.contains("</Event>")){
								// Puts the currency symbol only in front of amounts that were
								// seen, e.g. "12.50" becomes "$12.50"; the event is then appended
								// and posMark cleared.
								if (posEvent.price != null){
									posEvent.price = posEvent.currencyUnitSymbol + posEvent.price;
								}
								if (posEvent.extendedPrice != null){
									posEvent.extendedPrice = posEvent.currencyUnitSymbol + posEvent.extendedPrice;
								}
								if (posEvent.originalPrice != null){
									posEvent.originalPrice = posEvent.currencyUnitSymbol + posEvent.originalPrice;
								}
								if (posEvent.newPrice != null){
									posEvent.newPrice = posEvent.currencyUnitSymbol + posEvent.newPrice;
								}
								if (posEvent.discountAmount != null){
									posEvent.discountAmount = posEvent.currencyUnitSymbol + posEvent.discountAmount;
								}
								if (posEvent.paymentAmount != null){
									posEvent.paymentAmount = posEvent.currencyUnitSymbol + posEvent.paymentAmount;
								}
								if (posEvent.tenderAmount != null){
									posEvent.tenderAmount = posEvent.currencyUnitSymbol + posEvent.tenderAmount;
								}
								if (posEvent.totalCounted != null){
									posEvent.totalCounted = posEvent.currencyUnitSymbol + posEvent.totalCounted;
								}
								posEventList.add(posEvent);
								result.put("Message Type", messageType);
								result.put("Result", posEventList);
								posMark = false;
							}
						}
					}else if (isParseMobile && !msg.startsWith("</Message>")){
						MobileMessageEvent event;
						// A PushVideo event is complete on one line and is filtered by cameraId,
						// not deviceId.
						if (msg.contains("id=\"PushVideo\"")){
							event = new MobileMessageEvent();
							int srcIndex = msg.indexOf("src=\"");
							if (srcIndex != -1){
								String temp_ = msg.substring( srcIndex+5 );
								String eventDeviceID = temp_.substring( 0, temp_.indexOf("\"") );
								if (eventDeviceID.equals(cameraId)){
									mobileEventList = (ArrayList<MobileMessageEvent>)result.get("Result");
									if (mobileEventList == null){
										mobileEventList = new ArrayList<MobileMessageEvent>();
									}
									messageType = MessageType.Mobile;
									
									event.deviceID = eventDeviceID;
									// The active attribute and the Longitude and Latitude tags are
									// all read from this same line.
									temp_ = msg.substring( msg.indexOf("active=\"")+8 );
									event.eventActive = temp_.substring( 0, temp_.indexOf("\"") );
									temp_ = msg.substring( msg.indexOf("<Longitude>")+11 );
									event.Longitude = temp_.substring( 0, temp_.indexOf("</Longitude>") );
									temp_ = msg.substring( msg.indexOf("<Latitude>")+10 );
									event.Latitude = temp_.substring( 0, temp_.indexOf("</Latitude>") );
									
									mobileEventList.add(event);
									result.put("Message Type", messageType);
									result.put("Result", mobileEventList);
									// Returned at once; messageType stays Mobile, so the closing
									// line returns the same map again.
									return result;
								}
							}
						}
					}else if (msg.contains("</Message>")){
						if (messageType != MessageType.None){
							messageType = MessageType.None;
							return result;
						}
					}
				}
			}
		}catch(Exception ex){
		}
		return null;
	}
	
	public void setCameraId(String id){
		cameraId = id;
	}
	
	/**
	 * Stores the id for src matching. When DIO parsing is on and the product is not CMS, it also
	 * loads the port maps of the device config keyed by that id. Enable DIO parsing before calling
	 * this, or the maps stay unset.
	 */
	public void setDeviceId(String id){
		deviceId = id;
		if (isParseNetworkDIO){
			// For CMS, no maps are loaded here; setCMSDeviceId supplies them.
			if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
				
			}else{
				NetworkDIO nd = (NetworkDIO)DataManager.getInstance().getExtendedDeviceConfig().get(id);
				DOPortToItem = nd.getDOPortToItem();
				DIPortToItem = nd.getDIPortToItem();
			}
		}
	}
	
	/**
	 * Loads port maps for a CMS setup from the config keyed by id, without changing deviceId,
	 * which src matching still uses. Does nothing when DIO parsing is off or id is null.
	 */
	public void setCMSDeviceId(String id) {
		if (isParseNetworkDIO){
			if (id != null){
				NetworkDIO nd = (NetworkDIO)DataManager.getInstance().getExtendedDeviceConfig().get(id);
				DOPortToItem = nd.getDOPortToItem();
				DIPortToItem = nd.getDIPortToItem();
			}
		}
	}
	
	/**
	 * Enabling RecordStatus also turns off the keep-alive replies in parse.
	 */
	public void setParseRecordStatusEnable(boolean enable){
		isParseRecordStatus = enable;
	}
	
	public void setParseNetworkDIOEnable(boolean enable){
		isParseNetworkDIO = enable;
	}
	public void setParseParkEnable(boolean enable){
		isParsePark = enable;
	}
	public void setParseAccessEnable(boolean enable){
		isParseAccess = enable;
	}
	public void setParsePOSEnable(boolean enable){
		isParsePOS = enable;
	}
	public void setParseMobileEnable(boolean enable){
		isParseMobile = enable;
	}
}
