/*
 * Reads a user-configuration XML stream with a SAX handler and writes the results into the
 * DataManager singleton: user and group ids, server-wide permission flags, device, extended-device
 * and POS permission entries, TV walls, views and matching topic ids. parse runs the handler,
 * stores the collected views, then calls setDevicePermission to mask each stored device's Live and
 * Playback flags with the saved server-wide flags. The handler tracks its place with boolean
 * section flags that start tags set and end tags clear, plus preTag and id, which tell characters
 * which element and entry the text belongs to.
 */
package acti.tool.parser;

import acti.com.util.ActiLog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DevicePermission;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ExtendedDevicePermission;
import acti.data.struct.POS;
import acti.data.struct.POSPermission;
import acti.data.struct.ProductInfo;
import acti.data.struct.ServerPermission;
import acti.data.struct.Topic;
import acti.data.struct.TvWall;
import acti.data.struct.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析 UserConfig 
 * <br>UserConfig 為伺服器賦予該使用者之權限
 * <ol>
 * <li>	DevicesPermissions  	: Device權限
 * <li>	ExtendedDevicesPermissions : ExtendedDevice權限
 * <li> Views		         	: Views
 * <br> Device or View 最後會儲存於 DataManager 內
 * </ol>
 *
 */
public class UserConfigParser
{
	/**
	 * Returns false on any exception from factory setup, parsing or the follow-up steps, after
	 * printing and logging it; a failure partway leaves whatever the handler had already written
	 * into DataManager as it was.
	 */
	public boolean parse(InputStream is)
	{
		try
		{
			ActiLog.getInstance().log("Start UserConfigParser");
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Turns off external entity resolution and external DTD loading; disableFeature
			// ignores a feature the underlying parser does not recognize, so parsing still
			// proceeds on implementations that lack it.
			disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
			disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
			disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
			SAXParser parser = factory.newSAXParser();
			parser.parse(is, new UserConfigHandler());
			// views is rebuilt by the handler's startDocument, so only the views from this stream
			// are stored here.
			DataManager.getInstance().setViews(views);
			ActiLog.getInstance().log("End UserConfigParser");
			// Must run after parsing: it reads the ServerPermission the handler stored when the
			// Permissions element closed, and the device maps the handler filled.
			setDevicePermission();
		} catch (Exception e)
		{
			e.printStackTrace();
			ActiLog.getInstance().log("UserConfigParser Error");
			return false;
		}
		return true;
	}
	
	/**
	 * Caps each device's Live and Playback with the server-wide switches: a device keeps true only
	 * if its own flag is true and the matching Permit value equals 1. For example, a device with
	 * Live true under PermitLive 0 ends with Live false, while a false flag is never raised.
	 * Returns without changes when DataManager holds no ServerPermission.
	 */
	public void setDevicePermission()
	{
		ServerPermission serverPermission = DataManager.getInstance().getServerPermission();
		if(serverPermission==null)
			return;
		
		HashMap<String, Device> deviceMap = DataManager.getInstance().getDeviceConfig();
		Iterator<String> deviceKey = deviceMap.keySet().iterator();
		Device device = null;
		while(deviceKey.hasNext())
		{
			device = deviceMap.get(deviceKey.next());
			
			// Any Permit value other than exactly 1 counts as denied.
			device.getDevicePermission().setLive(device.getDevicePermission().getLive()&&(serverPermission.PermitLive==1));
			device.getDevicePermission().setPlayback(device.getDevicePermission().getPlayback()&&(serverPermission.PermitPlayback==1));
		}
		
		// Extended devices and POS entries expose public fields rather than setters, but they get
		// the same Live/Playback masking.
		HashMap<String, ExtendedDevice> extendedDeviceMap = DataManager.getInstance().getExtendedDeviceConfig();
		Iterator<String> extendedDeviceKey = extendedDeviceMap.keySet().iterator();
		ExtendedDevice extendedDevice = null;
		while(extendedDeviceKey.hasNext())
		{
			extendedDevice = extendedDeviceMap.get(extendedDeviceKey.next());
			extendedDevice.getExtendedDevicePermission().Live = extendedDevice.getExtendedDevicePermission().Live&&(serverPermission.PermitLive==1);
			extendedDevice.getExtendedDevicePermission().Playback = extendedDevice.getExtendedDevicePermission().Playback&&(serverPermission.PermitPlayback==1);
		}
		
		HashMap<String, POS> posMap = DataManager.getInstance().getPOSConfig();
		Iterator<String> posKey = posMap.keySet().iterator();
		POS pos = null;
		while(posKey.hasNext())
		{
			pos = posMap.get(posKey.next());
			pos.getPOSPermission().Live = pos.getPOSPermission().Live&&(serverPermission.PermitLive==1);
			pos.getPOSPermission().Playback = pos.getPOSPermission().Playback&&(serverPermission.PermitPlayback==1);
		}
	}
	
	/**
	 * Holds the integer parsed from the last ErrorCode element's text; it stays 0 if the stream
	 * had none.
	 */
	public int getErrorCode()
	{
		return mErrorCode;
	}
	
	/**
	 * Clears one parser feature. A SAXException, which the factory throws for an unrecognized or
	 * unsupported feature, is swallowed so the remaining settings and the parse still go ahead,
	 * while a ParserConfigurationException propagates to parse's catch.
	 */
	private static void disableFeature(SAXParserFactory factory, String feature) throws ParserConfigurationException
	{
		try
		{
			factory.setFeature(feature, false);
		} catch (SAXException e)
		{
			// feature not known to this parser implementation
		}
	}
	
	/**
	 * SAX callbacks that share parsing state across events: startElement opens sections and
	 * creates entries, characters fills fields of the current entry from the text of preTag, and
	 * endElement closes sections and commits or discards entries.
	 */
	private class UserConfigHandler extends DefaultHandler
	{
		/**
		 * Name of the most recently opened element; endElement resets it to null, so characters
		 * ignores text between a closing tag and the next opening tag, such as indentation.
		 */
		private String preTag;
		/**
		 * Id of the device, extended device or POS entry currently open; characters looks the
		 * entry up in DataManager by this id.
		 */
		private String id;
		/**
		 * Collected server-wide permissions; handed to DataManager only when a Permissions element
		 * closes.
		 */
		private ServerPermission serverPermission;

		private boolean isDevicePermissions;
		private boolean isExtendedDevicesPermissions;
		private boolean isPOSDevicesPermissions;
		/**
		 * isViews marks an open Views section; the other four mark FilterTypes, ViewPatrols,
		 * LasterView and isViewTour sections, and inside those, View and Views tags do not change
		 * view parsing.
		 */
		private boolean isViews, isViewsFilterTypes, isViewPatrols, isLasterView, isViewTour;
		private View view;

		private TvWall tvWall;
		private boolean isTVWallsPermissions, isTVWall;
		/**
		 * Keyed by TV wall id; being a TreeMap, it keeps the walls in id string order.
		 */
		private TreeMap<String, TvWall> tvWallList;

		@Override
		public void startDocument() throws SAXException
		{
			super.startDocument();
			// A fresh map per document, so views from an earlier parse are not carried over.
			views = new HashMap<String, View>();
			serverPermission = new ServerPermission();
			// Defaults when no UserGroup or Permit element overrides them: live and playback
			// allowed, bookmark and notification denied.
			serverPermission.PermitLive = 1;
			serverPermission.PermitPlayback = 1;
			serverPermission.PermitBookmark = 0;
			serverPermission.PermitSendNotification = 0;
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
		{
			super.startElement(uri, localName, name, attributes);
			if(localName.equals("User") && attributes.getValue("id") != null)
			{
				// Stores the user's id on the shared sites-list data.
				DataManager.getInstance().getSitesListData().userID = attributes.getValue("id");
			}else if (localName.equals("UserGroup") && attributes.getValue("id") != null)
			{
				String userGroupID = attributes.getValue("id");
				if(userGroupID != null)
				{
					// A group id of exactly administrator grants all four permissions and any
					// other id denies all four; Permit elements that come later still overwrite
					// these values, and a later UserGroup resets them again.
					if(userGroupID.equals("administrator"))
					{
						serverPermission.PermitLive = 1;
						serverPermission.PermitPlayback = 1;
						serverPermission.PermitBookmark = 1;
						serverPermission.PermitSendNotification = 1;
					}else
					{
						serverPermission.PermitLive = 0;
						serverPermission.PermitPlayback = 0;
						serverPermission.PermitBookmark = 0;
						serverPermission.PermitSendNotification = 0;
					}
					// Group ids collect into a map whose key and value are both the id, so a
					// repeated group id is kept once.
					if(DataManager.getInstance().getSitesListData().userGroupID == null)
						DataManager.getInstance().getSitesListData().userGroupID = new HashMap<String, String>();
					DataManager.getInstance().getSitesListData().userGroupID.put(userGroupID, userGroupID);
				}
					
			} 
			else if(localName.equals("DevicesPermissions"))
			{
				isDevicePermissions = true;
			}else if(localName.equals("ExtendedDevicesPermissions"))
			{
				isExtendedDevicesPermissions = true;
			}else if(localName.equals("POSDevicesPermissions"))
			{
				isPOSDevicesPermissions = true;
			}else if(isDevicePermissions && localName.equals("Device"))
			{
				// The entry is registered in DataManager right away, keyed by id, so characters
				// can fill in its permissions; a repeated id replaces the earlier entry.
				id = attributes.getValue("id");
				Device device = new Device();
				device.setId(id);
				DataManager.getInstance().getDeviceConfig().put(id, device);
				device.setDevicePermission(new DevicePermission());
			}else if(isExtendedDevicesPermissions && localName.equals("Device"))
			{
				id = attributes.getValue("id");
				ExtendedDevice extendedDevice = new ExtendedDevice();
				extendedDevice.setId(id);
				extendedDevice.setExtendedDevicePermission(new ExtendedDevicePermission());
				DataManager.getInstance().getExtendedDeviceConfig().put(id, extendedDevice);
			}else if(isPOSDevicesPermissions && localName.equals("Device"))
			{
				id = attributes.getValue("id");
				POS pos = new POS();
				pos.setId(id);
				pos.setPOSPermission(new POSPermission());
				DataManager.getInstance().getPOSConfig().put(id, pos);
			} 		
			else if (localName.equals("Views") && !isViewPatrols && !isLasterView && !isViewsFilterTypes && !isViewTour)
			{
				// A Views tag opens the views section only when it is not nested inside one of the
				// four sub-sections.
				isViews = true;
			} else if (isViews && localName.equals("View") && !isViewsFilterTypes)
			{
				// The new View is held in the handler and stored at its end tag only if it has
				// children.
				view = new View();
				view.setName(attributes.getValue("name"));
				view.setType(attributes.getValue("type"));
				view.setId(attributes.getValue("id"));
				isViewsFilterTypes = false;
			}
			else if (localName.equals("TVWallsPermissions"))
			{
				// Each TVWallsPermissions section starts a new wall map, discarding walls from an
				// earlier section in the same stream.
				isTVWallsPermissions = true;
				tvWallList = new TreeMap<String, TvWall>();
			} else if (isTVWallsPermissions && localName.equals("TVWall"))
			{
				isTVWall = true;
				tvWall = new TvWall();
				tvWall.id = attributes.getValue("id");
			} else if (localName.equals("PermitLive"))
			{
				// For the BKS server type, live permission is forced off whatever the access
				// attribute says.
				if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS)
				{
					serverPermission.PermitLive = 0;
				}else
				{
					// access must be an integer string; a missing or non-numeric attribute throws
					// NumberFormatException, which ends the parse and makes parse return false.
					serverPermission.PermitLive = Integer.valueOf(attributes.getValue("access"));
				}
			}else if (localName.equals("PermitPlayback"))
			{
				serverPermission.PermitPlayback = Integer.valueOf(attributes.getValue("access"));
			}else if(localName.equals("PermitBookmark"))
			{
				serverPermission.PermitBookmark = Integer.valueOf(attributes.getValue("access"));
			}else if(localName.equals("PermitSendNotification"))
			{
				serverPermission.PermitSendNotification = Integer.valueOf(attributes.getValue("access"));
			}
			else if(localName.equals("FilterTypes"))
			{
				isViewsFilterTypes = true;
			}else if(localName.equals("ViewPatrols"))
			{
				isViewPatrols = true;
			}else if(localName.equals("LasterView"))
			{
				isLasterView = true;
			}else if(localName.equals("isViewTour"))
			{
				isViewTour = true;
			}
			// Recorded after the branches so characters knows which element the following text
			// belongs to.
			preTag = localName;
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException
		{
			super.endElement(uri, localName, name);
			// Server permissions are published when Permissions closes, so they reflect only the
			// UserGroup and Permit elements seen before that point.
			if(localName.equals("Permissions"))
			{
				DataManager.getInstance().setServerPermission(serverPermission);
			}else if(localName.equals("DevicesPermissions"))
			{
				isDevicePermissions = false;
			}else if(localName.equals("ExtendedDevicesPermissions"))
			{
				isExtendedDevicesPermissions = false;
			}else if(localName.equals("POSDevicesPermissions"))
			{
				isPOSDevicesPermissions = false;
			}else if(isExtendedDevicesPermissions && localName.equals("Device"))
			{
				// An entry with id 0 is removed from its map. For other ids, clearing id keeps
				// later text from being applied to this entry. With id 0 the id stays set, but the
				// lookup in characters now returns null, so that text is ignored too. These Device
				// checks rely on the section flag still being set, since it is cleared only when
				// the section's own end tag arrives.
				if (id.equals("0"))
				{
					DataManager.getInstance().getExtendedDeviceConfig().remove(id);
				}else
				{
					id = null;
				}
			}else if(isDevicePermissions && localName.equals("Device"))
			{
				if (id.equals("0"))
				{
					DataManager.getInstance().getDeviceConfig().remove(id);
				}else
				{
					id = null;
				}
			}else if(isPOSDevicesPermissions && localName.equals("Device"))
			{
				if(id.equals("0"))
				{
					DataManager.getInstance().getPOSConfig().remove(id);
				}else
				{
					id = null;
				}
			} 
			else if (isViews && localName.equals("Views") && !isViewsFilterTypes && !isViewPatrols && !isLasterView && !isViewTour)
			{
				// Views and View end tags are honored only outside the four sub-sections, matching
				// the start-tag checks.
				isViews = false;
			} else if (isViews && localName.equals("View") && !isViewsFilterTypes && !isViewPatrols && !isLasterView && !isViewTour)
			{
				// A view is kept only if it has at least one child, keyed by its id, so a later
				// view with the same id replaces it; view is cleared either way.
				if (view.getChildList() != null && view.getChildList().size() > 0)
				{
					views.put(view.getId(), view);
				}
				view = null;
			} 
			else if (localName.equals("TVWallsPermissions"))
			{
				isTVWallsPermissions = false;
				// Removes the wall with id 0 before handing the map to DataManager.
				if (tvWallList != null)
				{
					if (tvWallList.containsKey("0"))
						tvWallList.remove("0");
				}
				DataManager.getInstance().setTvWallList(tvWallList);
			}

			else if (isTVWallsPermissions && localName.equals("TVWall"))
			{
				isTVWall = false;
				// A wall with a repeated id replaces the earlier one.
				tvWallList.put(tvWall.id, tvWall);
			}
			else if(localName.equals("FilterTypes"))
			{
				isViewsFilterTypes = false;
			}else if(localName.equals("ViewPatrols"))
			{
				isViewPatrols = false;
			}else if(localName.equals("LasterView"))
			{
				isLasterView = false;
			}else if(localName.equals("isViewTour"))
			{
				isViewTour = false;
			}
			preTag = null;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			super.characters(ch, start, length);
			// The branches are tested in order, so a Live tag inside an open device entry goes to
			// the device, and ErrorCode and Mobile text is read only when no device,
			// extended-device or POS entry is current.
			if (preTag != null)
			{
				String value = new String(ch, start, length);
				if (isDevicePermissions && id != null && DataManager.getInstance().getDeviceConfig().get(id) != null)
				{
					if(preTag.equals("Live"))
					{
						// Integer.valueOf unboxes for the comparison: text 1 sets true, any other
						// integer sets false, and non-numeric text throws, which aborts the parse.
						if(Integer.valueOf(value)==1)
						{
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setLive(true);
						}else
						{
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setLive(false);
						}
					}else if(preTag.equals("LiveManaulRecord"))
					{
						if(Integer.valueOf(value)==1)
						{
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setLiveManaulRecord(true);
						}else
						{
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setLiveManaulRecord(false);
						}
					}else if(preTag.equals("LivePTZ"))
					{
						if(Integer.valueOf(value)==1)
						{
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setLivePTZ(true);
						}else
						{
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setLivePTZ(false);
						}
					}else if(preTag.equals("LiveSendDO"))
					{
						if(Integer.valueOf(value)==1)
						{
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setLiveSendDO(true);
						}else
						{
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setLiveSendDO(false);
						}
					}else if(preTag.equals("Playback"))
					{
						if(Integer.valueOf(value)==1)
						{
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setPlayback(true);
						}else
						{
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setPlayback(false);
						}
					}else if(preTag.equals("LiveSendAudio"))
					{
						if(Integer.valueOf(value)==1)
						{
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setLiveSendAudio(true);
						}else
						{
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setLiveSendAudio(false);
						}
					}
				} 
				else if (isTVWallsPermissions && isTVWall && preTag.equals("Live"))
				{
					// Stored as the integer value of the text rather than as a boolean.
					tvWall.live = Integer.valueOf(value);
				}else if(isExtendedDevicesPermissions && id != null && DataManager.getInstance().getExtendedDeviceConfig().get(id) != null )
				{
					// Operate controls both Playback and Live, whereas DevicesPermissions gives
					// each its own element. Here the text is compared as a string, so anything but
					// exactly 1 yields false without an exception.
					if(preTag.equals("Operate"))
					{
						if(value.equals("1"))
						{
							DataManager.getInstance().getExtendedDeviceConfig().get(id).getExtendedDevicePermission().Playback = true;
						}else
						{
							DataManager.getInstance().getExtendedDeviceConfig().get(id).getExtendedDevicePermission().Playback = false;
						}
						
						if(value.equals("1"))
						{
							DataManager.getInstance().getExtendedDeviceConfig().get(id).getExtendedDevicePermission().Live = true;
						}else
						{
							DataManager.getInstance().getExtendedDeviceConfig().get(id).getExtendedDevicePermission().Live = false;
						}
					}else if(preTag.equals("Setup"))
					{
						if(value.equals("1"))
						{
							DataManager.getInstance().getExtendedDeviceConfig().get(id).getExtendedDevicePermission().Setup = true;
						}else
						{
							DataManager.getInstance().getExtendedDeviceConfig().get(id).getExtendedDevicePermission().Setup = false;
						}
					}
				}else if(isPOSDevicesPermissions && id != null && DataManager.getInstance().getPOSConfig().get(id) != null )
				{
					// POS entries follow the same Operate and Setup rules as extended devices.
					if(preTag.equals("Operate"))
					{
						if(value.equals("1"))
						{
							DataManager.getInstance().getPOSConfig().get(id).getPOSPermission().Playback = true;
						}else
						{
							DataManager.getInstance().getPOSConfig().get(id).getPOSPermission().Playback = false;
						}
						
						if(value.equals("1"))
						{
							DataManager.getInstance().getPOSConfig().get(id).getPOSPermission().Live = true;
						}else
						{
							DataManager.getInstance().getPOSConfig().get(id).getPOSPermission().Live = false;
						}
					}else if(preTag.equals("Setup"))
					{
						if(value.equals("1"))
						{
							DataManager.getInstance().getPOSConfig().get(id).getPOSPermission().Setup = true;
						}else
						{
							DataManager.getInstance().getPOSConfig().get(id).getPOSPermission().Setup = false;
						}
					}
				}else if(preTag.equals("ErrorCode"))
				{
					// Sets the value that getErrorCode returns; non-numeric text throws and aborts
					// the parse.
					mErrorCode = Integer.valueOf(value);
				}else if(preTag.equals("Mobile"))
				{
					// The text of a Mobile element is used as a key into each topic's
					// listenerList, and every topic whose list contains that key has its UID
					// recorded in the sites-list topic map. Every element of the topic list must
					// be a Topic for the cast to hold.
					if(DataManager.getInstance().getTopicList()!=null)
					{
						ArrayList<Element> topicList = DataManager.getInstance().getTopicList();
						if(topicList != null)
						{
							Topic topic = null;
							for(int i = 0 ; i <topicList.size() ; i++)
							{
								topic = (Topic)topicList.get(i);
								if(topic.listenerList != null)
								{
									if(topic.listenerList.get(value) != null)
									{
										if(DataManager.getInstance().getSitesListData().topicList == null)
											DataManager.getInstance().getSitesListData().topicList = new HashMap<String, String>();
										DataManager.getInstance().getSitesListData().topicList.put(topic.getUID(), topic.getUID());
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private int mErrorCode;
	/**
	 * Built in startDocument, filled as View elements close, and passed to DataManager at the end
	 * of parse.
	 */
	private HashMap<String, View> views;
}
