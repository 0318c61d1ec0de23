package acti.mobile.client.detail.view;

import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.Door;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.Map;
import acti.data.struct.Park;
import acti.data.struct.Reader;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.xml.action.XmlHandler;
import android.view.View;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class MapLiveView extends JActivity implements View.OnClickListener, OnHttpGetListener, View.OnTouchListener, GlobalMenuListListener, OnActionFinishedListener, DialogFragmentReturnListener {

	private Map map;
	private HashMap<String, TimeOutMsg> posEvent;
	private HashMap<String, TimeOutMsg> access;
	private HashMap<String, String> videoLoss;
	//key is source+"_p"+port
	private HashMap<String, String> checkVideoLoss;
	private HashMap<String, String> networkLoss;
	private HashMap<String , HashMap<String, String>> networkDIOMsg = new HashMap<String , HashMap<String, String>>();
	private HashMap<String, String> recordStatus;
	private HashMap<String, HashMap<String, String>> parkEventlist;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> parkTimeOutEvent;
	private HashMap<String, String> sourceNetworkLoss;
	private XmlHandler msgXmlHandler;
	/**
	 * This starts true, so events are ignored until a chunk with a numeric Content-Length has been
	 * seen.
	 */
	boolean isContentLengthToobig = true;
	private boolean isNotificationMsg = false;
	private boolean isAccessMsg = false;
	private String 	AccessMsgCode;
	private String 	AccessMsgSrc;
	
	/**
	 * time is 0 for access and POS entries. Park Mode1 entries carry System.currentTimeMillis().
	 */
	private class TimeOutMsg{
		String code;
		long time;
		boolean isNetworkLoss;
	}
	
	public void getMessage(String msg) {
		
		if(msg.equals("Disconnection")){
			msgXmlHandler.stop();
			StartMessage();
		}

		// 16 is the length of "Content-Length: ". parseInt succeeds only if the rest of the chunk
		// is a plain integer. Only that success clears the flag, and nothing shown sets it back.
		if(msg.contains("Content-Length")){
			String Content_Length_Section = msg.substring(msg.indexOf("Content-Length: "));
			String Content_Length = Content_Length_Section.substring(16);
			try {
				Integer.parseInt(Content_Length);
				isContentLengthToobig = false;
			} catch (Exception e1) {
			}
		}
		// Events in a chunk that mentions "Notification" are skipped until a later chunk holds
		// "/Message" without an event tag.
		if(msg.indexOf("<Event") >= 0 && msg.indexOf(" id=") != -1){
			//In case of Notification Messages.
			if(msg.contains("Notification")){
				isNotificationMsg = true;
			}
		}else{
			//End of the Notification Message
			if(msg.contains("/Message")){
				isNotificationMsg = false;
				
				if(isAccessMsg){
					
					isAccessMsg = false;
					AccessMsgCode = "";
					AccessMsgSrc = "";
				}
			}
		}
		
		if (isAccessMsg) {
			//Check if the reader or door message
			
			if(msg.contains("<Interface>")){
				//Get the reader interface ID
				String Interface_Section = msg.substring(msg.indexOf("<Interface>")+ 11);
	               
				// The closing </Interface> tag must be in the same chunk, or indexOf returns -1
				// and substring throws.
				String InterfaceID = Interface_Section.substring(0,Interface_Section.indexOf("</Interface>"));

				String deviceID = AccessMsgSrc;

				if (deviceID.contains("Source")) {
					String sourceID= deviceID.replace("Source:", "");
					deviceID = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString()+","+ sourceID);
				}

				if(DataManager.getInstance().getExtendedDeviceConfig().get(deviceID) != null
						&&((ExtendedDevice)DataManager.getInstance().getExtendedDeviceConfig().get(deviceID)).getExtendedDeviceType()==ExtendedDevice.ExtendedDeviceType.Door){
					
					Door tempRecorderDevice = (Door) DataManager.getInstance().getExtendedDeviceConfig().get(deviceID);
					// One TimeOutMsg is shared by every matching reader. It is a loss for 1005 and
					// a recovery for 1004, the only codes that reach this branch.
					TimeOutMsg tempRecorderMsg = new TimeOutMsg();
					tempRecorderMsg.time = 0;
					tempRecorderMsg.code = AccessMsgCode;
					if(AccessMsgCode.equals("1005"))
						tempRecorderMsg.isNetworkLoss = true;
					else if(AccessMsgCode.equals("1004"))
						tempRecorderMsg.isNetworkLoss = false;
					
					
					if(tempRecorderDevice.getItems().size()>0){
						for (int i = 0; i < tempRecorderDevice.getItems().size(); i++) {
							
						// Every item of a Door is cast to Reader. Only readers whose interface
						// matches the one in the message are updated, under the key "src;itemId".
						if(((Reader) tempRecorderDevice.getItems().get(i)).getInterface().equals(InterfaceID))
							
						access.put(AccessMsgSrc+";"+((Item) tempRecorderDevice.getItems().get(i)).getId(), tempRecorderMsg);
					}
				}
			}
			}
			
		}else if(msg.indexOf("<Event") >= 0 && msg.indexOf(" id=") != -1 && !isContentLengthToobig && !isNotificationMsg){

			String msgEvents = msg;

			// This reads only the first event's id to filter the chunk. For example, `<Event
			// id="PIR" src="..."` gives "PIR". The 5 skips ` id="`.
			msg = msg.substring(msg.indexOf(" id="));
			msg = msg.substring(5);
			msg = msg.substring(0, msg.indexOf("\""));

			// These ids drop the whole chunk, including any other events after the first.
			if(msg.equals("TVWall:ScreenStatus")){
				return ;
			}else if(msg.equals("OnlineUserCounts")){
				return ;
			}else if(msg.equals("LiveCheck")){
				return ;
			}else if(msg.equals("RecordStopped")){
				return ;
			}else if(msg.equals("DiskAvailable")){
				return ;
			}

			String msgSrc=null, msgSrcType = null, eventActive=null, msgportChannel = null, msgCode = null, msgItemId = null;


			// Each pass takes the next "<Event" tag up to its '>' and searches its attributes only
			// inside that tag. Every continue returns here with findNextEvent already advanced.
			// The loop ends when no further tag is found.
			int findNextEvent = 0;
			while(msgEvents != null){
				int msgPosition = msgEvents.indexOf("<Event", findNextEvent);

				if(msgPosition != -1){
					// A tag without a closing '>' in the chunk makes indexOf return -1 and
					// substring throw.
					String event = msgEvents.substring(msgPosition, msgEvents.indexOf(">", msgPosition));
					findNextEvent = msgEvents.indexOf(">", msgPosition);
					String parseResult = event.substring(event.indexOf(" id="));
					parseResult = parseResult.substring(5);
					msg = parseResult.substring(0, parseResult.indexOf("\""));

					// For example, src="Device:12" becomes "12". Values without "Device:" are kept
					// as they are, such as "Source:3".
					if(event.indexOf("src=") != -1){
						parseResult = event.substring(event.indexOf("src="));
						parseResult = parseResult.substring(5);
						msgSrc = parseResult.substring(0, parseResult.indexOf("\""));
						if(msgSrc.contains("Device:")){
							parseResult = msgSrc.substring(msgSrc.indexOf("Device:"));
							parseResult = parseResult.substring(7);
							msgSrc = parseResult;
						}
					}else
						msgSrc = null;

					if(event.indexOf("srctype=") != -1){
						parseResult = event.substring(event.indexOf("srctype="));
						parseResult = parseResult.substring(9);
						msgSrcType = parseResult.substring(0, parseResult.indexOf("\""));
					}else
						msgSrcType = null;

					if(event.indexOf(" active=") != -1){
						parseResult = event.substring(event.indexOf(" active="));
						parseResult = parseResult.substring(9);
						eventActive = parseResult.substring(0, parseResult.indexOf("\""));
					}else
						eventActive = null;

					if(msg != null && msg.contains("Motion") && !msg.contains("MotionAlarm") && msgSrc != null && eventActive != null){
						
						// The text after "Motion" must be an integer, or parseInt throws. Only
						// Motion1 to Motion12 are forwarded.
						if(Integer.parseInt(msg.substring(6)) < 13){
							changeEventlist(msgSrc, msg, eventActive, false);
						}
						continue;
						
					}else if(msg != null && msg.equals("RecordStatus") && msgSrc != null && eventActive != null){
						recordStatus.put(msgSrc, eventActive);
						continue;
					}else if(msg != null && msg.equals("NetworkStatus") && msgSrc != null && eventActive != null){
						networkLoss.put(msgSrc, eventActive);
						
						// A source whose network goes off also has its device events closed.
						if(eventActive.equals("off")){
							closeDeviceEvent(msgSrc);
						}
						continue;
					}else if(msg != null && (msg.equals("VideoLoss1") || msg.equals("VideoLoss2") || msg.equals("VideoLoss3") || msg.equals("VideoLoss4")) && msgSrc != null){
						videoLoss.put(msgSrc, "on");
						continue;
					}else if(msg != null && (msg.equals("VideoRecovery1") || msg.equals("VideoRecovery2") || msg.equals("VideoRecovery3") || msg.equals("VideoRecovery4")) && msgSrc != null){
						videoLoss.put(msgSrc, "off");
						continue;
					}else if(msg != null && msg.equals("VideoStatus")){
						
						// Port-specific loss is kept in checkVideoLoss. The source shows "on"
						// while any key containing src+"_p" remains. For example, with ports 1 and
						// 2 off, recovering port 1 still leaves it "on".
						if(event.indexOf(" port=") != -1){
							parseResult = event.substring(event.indexOf(" port="));
							parseResult = parseResult.substring(7);
							msgportChannel = parseResult.substring(0, parseResult.indexOf("\""));
						}else msgportChannel = null;
						
						if(eventActive != null && eventActive.equals("off")){
							if(msgportChannel == null)
								videoLoss.put(msgSrc, "on");
							else if(!checkVideoLoss.containsKey(msgSrc+"_p"+msgportChannel))
									checkVideoLoss.put(msgSrc+"_p"+msgportChannel,"on");
						}else{
							if(msgportChannel == null)
								videoLoss.put(msgSrc, "off");
							else if(checkVideoLoss.containsKey(msgSrc+"_p"+msgportChannel))
								checkVideoLoss.remove(msgSrc+"_p"+msgportChannel);
						}
						
						if(checkVideoLoss != null && checkVideoLoss.size()>0 ){
							int keySize = 0;
							for(String key: checkVideoLoss.keySet()){
								if(key.contains(msgSrc+"_p")) keySize++;
							}
							if(keySize > 0){
								videoLoss.put(msgSrc, "on");
							}else{
								videoLoss.put(msgSrc, "off");
							}
						}else
							videoLoss.put(msgSrc, "off");
						continue;
					}else if(msg != null && msg.equals("PIR") && msgSrc != null && eventActive != null){
						changeEventlist(msgSrc, msg, eventActive, false);
						continue;
					}else if(msg != null && msg.equals("PushVideo") && eventActive != null){
						changeEventlist(msgSrc, msg, eventActive, false);
						continue;
					}else if(msg != null && msg.contains("DI") && !msg.equals("NETWORKDIO") && msgSrc != null && eventActive != null){
						// Only DI1 to DI16 are forwarded. A non-numeric suffix throws.
						if(msg.substring(2) != null && Integer.parseInt(msg.substring(2)) < 17){
							changeEventlist(msgSrc, msg, eventActive, false);
						}
						continue;
					}else if(msg != null && msg.equals("VideoAnalytic") && eventActive != null){
						if(event.indexOf(" code=") != -1){
							if(event.indexOf(" port=") != -1){
								parseResult = event.substring(event.indexOf(" port="));
								parseResult = parseResult.substring(7);
								msgportChannel = parseResult.substring(0, parseResult.indexOf("\""));
							}else msgportChannel = "0";
							parseResult = event.substring(event.indexOf(" code="));
							parseResult = parseResult.substring(7);
							msgCode = parseResult.substring(0, parseResult.indexOf("\""));
							
							// 57, 62 and 63 follow on/off. The other listed codes are forwarded
							// only when "on", with the last argument true. Unlisted codes are
							// ignored. Without a port attribute the port is "0".
							if(msgCode.equals("57") || msgCode.equals("62") || msgCode.equals("63")){
								changeEventlist(msgSrc, msg+"_"+msgportChannel+"_"+msgCode, eventActive, false);
							}else if(msgCode.equals("41") || msgCode.equals("42") || msgCode.equals("43") || msgCode.equals("44") || 
								     msgCode.equals("47") || msgCode.equals("48") || msgCode.equals("50") || msgCode.equals("52") || msgCode.equals("55") || msgCode.equals("64")){
								if(eventActive.equals("off")) continue;
								changeEventlist(msgSrc, msg+"_"+msgportChannel+"_"+msgCode, eventActive, true);
							}
						}
						continue;
					}else if(msg != null && msg.equals("RFIDDetection") && eventActive != null){
						// Port and code attributes are required here. The active value becomes
						// part of the name, and the state passed is always "on".
						parseResult = event.substring(event.indexOf(" port="));
						parseResult = parseResult.substring(7);
						msgportChannel = parseResult.substring(0, parseResult.indexOf("\""));
						parseResult = event.substring(event.indexOf(" code="));
						parseResult = parseResult.substring(7);
						msgCode = parseResult.substring(0, parseResult.indexOf("\""));
						changeEventlist(msgSrc, msg+"_"+msgportChannel+"_"+msgCode+"_"+eventActive, "on", true);
						continue;
					}else if(msg != null && msg.equals("AccessControl") && msgSrcType != null && msgSrcType.equals("Camera")){
						parseResult = event.substring(event.indexOf(" code="));
						parseResult = parseResult.substring(7);
						msgCode = parseResult.substring(0, parseResult.indexOf("\""));
						changeEventlist(msgSrc, msg+"_"+msgCode, "on", true);
						continue;
					}else if(msg != null && msg.equals("AudioIn") && eventActive != null){
						changeEventlist(msgSrc, msg, eventActive, false);
						continue;
					}else if(msg != null && msg.equals("NETWORKDIO") && msgSrc != null){

						// orgSrc keeps the raw "Source:N" text as the map key. msgSrc is resolved
						// only for the config lookup.
						String orgSrc = msgSrc;
						if (msgSrc.contains("Source")) {

							String sourceID= msgSrc.replace("Source:", "");
							msgSrc = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString()+","+ sourceID);
						}

						if(DataManager.getInstance().getExtendedDeviceConfig().get(msgSrc) != null
								&&((ExtendedDevice)DataManager.getInstance().getExtendedDeviceConfig().get(msgSrc)).getExtendedDeviceType()==ExtendedDevice.ExtendedDeviceType.NetworkDIO){
							String code = null;

							if(event.indexOf(" io=") != -1){
								parseResult = event.substring(event.indexOf(" io="));
								parseResult = parseResult.substring(5);
								msgItemId = parseResult.substring(0, parseResult.indexOf("\""));		

							}else
								msgItemId = null;
							if(event.indexOf(" port=") != -1){
								parseResult = event.substring(event.indexOf(" port="));
								parseResult = parseResult.substring(7);
								msgportChannel = parseResult.substring(0, parseResult.indexOf("\""));
							}else
								msgportChannel = null;


							if(event.indexOf(" code=") != -1){
								parseResult = event.substring(event.indexOf(" code="));
								parseResult = parseResult.substring(7);
								code = parseResult.substring(0, parseResult.indexOf("\""));

							}

							//Port socket loss
							if(code.equals("2") || code.equals("3") || code.equals("4") || code.equals("5") )
							{
								// Codes 2 to 5 are never stored per I/O. Only 4 and 5 without a
								// port change "DIO_"+src, where 5 sets it and 4 clears it. A
								// missing code attribute makes code.equals throw.
								if((code.equals("4") || code.equals("5")) && msgportChannel==null)
								{
									if(code.equals("5"))
									{
										networkLoss.put("DIO_"+orgSrc, "on");
									}
									else
									{

										if(networkLoss.containsKey("DIO_"+orgSrc))
											networkLoss.remove("DIO_"+orgSrc);
									}
								}
								continue;
							}


							// The inner key joins io and port, so io="1" port="2" gives "12", and
							// a missing attribute adds the text "null".
							if(networkDIOMsg.get(orgSrc) == null)
							{
								HashMap<String ,String> iocode = new HashMap<String,String>();
								iocode.put(msgItemId+msgportChannel, code);
								networkDIOMsg.put(orgSrc, iocode);
							}
							else
							{
								HashMap<String ,String> iocode = new HashMap<String,String>();
								iocode = networkDIOMsg.get(orgSrc);
								iocode.put(msgItemId+msgportChannel, code);
								networkDIOMsg.put(orgSrc, iocode);

							}
						}

						continue;
					}else if(msg != null && msg.equals("NetworkLoss")){
						sourceNetworkLoss.put(msgSrc, "on");
						continue;
					}else if(msg != null && msg.equals("NetworkRecovery")){
						sourceNetworkLoss.put(msgSrc, "off");
						continue;
					}
					else if(msg != null && msg.equals("PARK") && msgSrc != null){

						String orgSrc = msgSrc;
						if (msgSrc.contains("Source")) {

							String sourceID= msgSrc.replace("Source:", "");
							msgSrc = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString()+","+ sourceID);
						}

						if(DataManager.getInstance().getExtendedDeviceConfig().get(msgSrc) != null
								&&((ExtendedDevice)DataManager.getInstance().getExtendedDeviceConfig().get(msgSrc)).getExtendedDeviceType()==ExtendedDevice.ExtendedDeviceType.Park){

							Park parkSystem = (Park) DataManager.getInstance().getExtendedDeviceConfig().get(msgSrc);

							// Mode1 records only code 101, keyed by itemid, with the current time.
							// ConcurrentHashMap rejects null keys, so itemid is required for it.
							if(parkSystem.getMode().equals("Mode1")){


								ConcurrentHashMap<String, TimeOutMsg> tempParkTimeOutMsg = new ConcurrentHashMap<String, TimeOutMsg>();
								if(parkTimeOutEvent.containsKey(orgSrc))
									tempParkTimeOutMsg = parkTimeOutEvent.get(orgSrc);

								if(event.indexOf(" itemid=") != -1){
									parseResult = event.substring(event.indexOf(" itemid="));
									parseResult = parseResult.substring(9);
									msgItemId = parseResult.substring(0, parseResult.indexOf("\""));

								}else
									msgItemId = null;

								if(event.indexOf(" code=") != -1){
									parseResult = event.substring(event.indexOf(" code="));
									parseResult = parseResult.substring(7);
									msgCode = parseResult.substring(0, parseResult.indexOf("\""));
								}else
									msgCode = null;

								if(msgCode != null && msgCode.equals("101")){

									TimeOutMsg tempParkMsg = new TimeOutMsg();
									tempParkMsg.code = msgCode;
									tempParkMsg.time = System.currentTimeMillis();
									tempParkTimeOutMsg.put(msgItemId, tempParkMsg);
									parkTimeOutEvent.put(orgSrc, tempParkTimeOutMsg);
								}

							}else if(parkSystem.getMode().equals("Mode2")){

								// Mode2 uses "noId" when itemid is missing and needs a code
								// attribute. Code 400 stores "0", and any other code stores "1".
								HashMap<String, String> tempParkEventList = new HashMap<String, String>();

								if(parkEventlist.containsKey(orgSrc))
									tempParkEventList = parkEventlist.get(orgSrc);


								if(event.indexOf(" itemid=") != -1){
									parseResult = event.substring(event.indexOf(" itemid="));
									parseResult = parseResult.substring(9);
									msgItemId = parseResult.substring(0, parseResult.indexOf("\""));

								}else
									msgItemId = "noId";

								parseResult = event.substring(event.indexOf(" code="));
								parseResult = parseResult.substring(7);
								msgCode = parseResult.substring(0, parseResult.indexOf("\""));

								if(msgCode.equals("400"))
									tempParkEventList.put(msgItemId, "0");
								else
									tempParkEventList.put(msgItemId, "1");

								parkEventlist.put(orgSrc, tempParkEventList);
							}
						}
						continue;
					}  
					else if(msg != null && (msg.equals("AccessControl") || msg.equals("DOOR"))){

						if(event.indexOf("code=") != -1){
							// The flag is set for every access code and stays set until a chunk
							// holding "/Message" and no event tag arrives, so the chunks in
							// between go to the interface branch at the top instead of this loop.
							isAccessMsg = true;
							parseResult = event.substring(event.indexOf("code="));
							parseResult = parseResult.substring(6);
							msgCode = parseResult.substring(0, parseResult.indexOf("\""));

							TimeOutMsg tempAccessMsg = new TimeOutMsg();
							tempAccessMsg.time = 0;
							tempAccessMsg.code = msgCode;
							
							AccessMsgCode = msgCode;
							AccessMsgSrc = msgSrc;
							// Codes 1004 and 1005 end the whole call here, and any later events in
							// this chunk are dropped. The door is resolved from the following
							// <Interface> chunk, using the code and source saved just above.
							if(msgCode.equals("1005") || msgCode.equals("1004")){
								return;
							}

							String orgSrc = msgSrc;
							if (msgSrc.contains("Source")) {

								String sourceID= msgSrc.replace("Source:", "");
								msgSrc = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString()+","+ sourceID);
							}

							if(DataManager.getInstance().getExtendedDeviceConfig().get(msgSrc) != null
									&&((ExtendedDevice)DataManager.getInstance().getExtendedDeviceConfig().get(msgSrc)).getExtendedDeviceType()==ExtendedDevice.ExtendedDeviceType.Door){

								Door tempRecorderDevice = (Door) DataManager.getInstance().getExtendedDeviceConfig().get(msgSrc);


								if(access.get(orgSrc) != null)
								{
									// In practice only the stored isNetworkLoss flag decides this
									// branch, because no code equals both "1005" and "5".
									if( (access.get(orgSrc).code.equals("1005") && access.get(orgSrc).code.equals("5")) ||  access.get(orgSrc).isNetworkLoss )
									{
										if(msgCode.equals("1002") || msgCode.equals("1003") || msgCode.equals("1004") ||
												msgCode.equals("4") )
										{

											// A recovery (1004 or 4) keeps code 1003 if that was
											// stored. Either way the new entry is not a network
											// loss, while 1002 and 1003 keep it marked as a loss.
											if(msgCode.equals("1004") || msgCode.equals("4") ){
												if(access.get(orgSrc).code.equals("1003"))
													tempAccessMsg.code = "1003";
												else
													tempAccessMsg.isNetworkLoss = false;
											}else
												tempAccessMsg.isNetworkLoss = true; 

											access.put(orgSrc, tempAccessMsg);

											if(tempRecorderDevice.getItems().size()>0){
												for (int i = 0; i < tempRecorderDevice.getItems().size(); i++) {

													access.put(orgSrc+";"+((Item) tempRecorderDevice.getItems().get(i)).getId(), tempAccessMsg);
												}
											}
										}
									}
									else
									{
										// 1005 and 5 start a network loss. Any other code inherits
										// the flag already stored for the door.
										if(msgCode.equals("1005") || msgCode.equals("5"))
										{
											tempAccessMsg.isNetworkLoss = true;
										}
										else
										{
											tempAccessMsg.isNetworkLoss = access.get(orgSrc).isNetworkLoss;
										}

										access.put(orgSrc, tempAccessMsg);
										// After the put above this reduces to codes 1002, 1003, 5
										// and 1005. Those are copied to every item of the door.
										// Other codes reach only the item named by itemid.
										if ((!access.get(orgSrc).code.equals("1003") && (msgCode.equals("1003") || msgCode.equals("5") || msgCode.equals("1005")))
												|| msgCode.equals("1002") || msgCode.equals("1003") || msgCode.equals("5") || msgCode.equals("1005")) {
											if(tempRecorderDevice.getItems().size()>0){
												for (int i = 0; i < tempRecorderDevice.getItems().size(); i++) {
													access.put(orgSrc+";"+((Item) tempRecorderDevice.getItems().get(i)).getId(), tempAccessMsg);
												}
											}
										}

										if(event.indexOf("itemid=") != -1){
											parseResult = event.substring(event.indexOf("itemid="));
											parseResult = parseResult.substring(8);
											msgItemId = parseResult.substring(0, parseResult.indexOf("\""));
											access.put(orgSrc+";"+msgItemId, tempAccessMsg);
										}
									}

								}else{
									// This is the first message for this door. Only code 5 starts
									// as a network loss.
									if(msgCode.equals("5"))
										tempAccessMsg.isNetworkLoss = true;
									else
										tempAccessMsg.isNetworkLoss = false;

									access.put(orgSrc, tempAccessMsg);
									if(msgCode.equals("1003") || msgCode.equals("5")){
										if(tempRecorderDevice.getItems().size()>0){
											for (int i = 0; i < tempRecorderDevice.getItems().size(); i++) {
												access.put(orgSrc+";"+((Item) tempRecorderDevice.getItems().get(i)).getId(), tempAccessMsg);
											}
										}
									}
									if(event.indexOf("itemid=") != -1){
										
										// tempAccessMsg is the same object already stored under
										// orgSrc and under any item keys, so setting the flag here
										// changes all of those entries too.
										if(msgCode.equals("1005"))
										tempAccessMsg.isNetworkLoss = true;
										
										parseResult = event.substring(event.indexOf("itemid="));
										parseResult = parseResult.substring(8);
										msgItemId = parseResult.substring(0, parseResult.indexOf("\""));
										access.put(orgSrc+";"+msgItemId, tempAccessMsg);
									}

								}
							}
						}
						continue;
					}else if(msg != null && msg.equals("POS")){

						parseResult = event.substring(event.indexOf("code="));
						parseResult = parseResult.substring(6);
						msgCode = parseResult.substring(0, parseResult.indexOf("\""));

						if( msgCode.equals("1108") || msgCode.equals("1109") || msgCode.equals("1112") ||
								msgCode.equals("1202") || msgCode.equals("1351") || msgCode.equals("1352") || msgCode.equals("1312") ||
								msgCode.equals("1002") || msgCode.equals("1003")){


							TimeOutMsg tempPosMsg = new TimeOutMsg();
							// The first POS message for a source is stored unless it is 1002. 1003
							// marks it as a network loss.
							if(posEvent.get(msgSrc) == null && !msgCode.equals("1002")){

								tempPosMsg.time = 0;
								tempPosMsg.code = msgCode;
								if(msgCode.equals("1003"))
									tempPosMsg.isNetworkLoss = true;
								else
									tempPosMsg.isNetworkLoss = false;

								posEvent.put(msgSrc, tempPosMsg);
							}
							else if(posEvent.get(msgSrc) != null){

								//A 1002 clears a previous 1003 error code
								if( (posEvent.get(msgSrc).code.equals("1003") && msgCode.equals("1002")) || (!posEvent.get(msgSrc).code.equals("1003") && !posEvent.get(msgSrc).code.equals("1002")) ){
									tempPosMsg.time = 0;
									tempPosMsg.code = msgCode;
									tempPosMsg.isNetworkLoss = false;
									posEvent.put(msgSrc, tempPosMsg);

								}
							}
						}
					}
				}else msgEvents = null;
			}

		}
	}

}
