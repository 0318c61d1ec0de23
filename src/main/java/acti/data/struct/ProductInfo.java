/*
 * Maps server-type codes to the ServerType enum and back, and holds one product's parsed type plus
 * an old-device flag. setProduct runs the string parser and stores the result; before any call the
 * type is NONE. The string parser also writes the uppercased ENR text into a static field, so that
 * text is shared by all instances and reflects the last ENR string parsed anywhere; getENRType
 * reads it.
 */
package acti.data.struct;

public class ProductInfo
{
	public enum ServerType
	{
		NVR,
		CMS,
		ENR,
		VideoServer,
		Device,
		Cam,
		MediaServer,
		SMS,
		ERCServer,
		Cloud,
		EMS,
		NONE,
		ZNR,
		BKS;
		
		/**
		 * Exact numeric strings "0" to "12" are tried first, then substring tests in a fixed
		 * order, so the first name found wins: "ZNR-NVR" gives ZNR and "NVRCam" gives NVR.
		 * Matching is case-sensitive, so "nvr" falls through to NONE.
		 */
		public static ServerType getType(String serverType)
		{
			if(serverType != null)
			{
				if(serverType.equals("0"))
				{
					return NONE;
				}
				else if(serverType.equals("1"))
				{
					return NVR;
				}
				else if(serverType.equals("2")) //CMS
				{
					return CMS;
				}
				else if(serverType.equals("3"))
				{
					return ENR;
				}
				else if(serverType.equals("4"))
				{
					return VideoServer;
				}
				else if(serverType.equals("5"))
				{
					return Device;
				}
				else if(serverType.equals("6"))
				{
					return Cam;
				}
				else if(serverType.equals("7"))
				{
					return MediaServer;
				}
				else if(serverType.equals("8"))
				{
					return SMS;
				}
				else if(serverType.equals("9"))
				{
					return ERCServer;
				}
				else if(serverType.equals("10"))
				{
					return Cloud;
				}
				else if(serverType.equals("12"))
				{
					return BKS;
				}
				else if(serverType.equals("11")) //ZNR
				{
					return ZNR;
				}
				else if(serverType.contains("ZNR"))//ZNR
				{
					return ZNR;
				}
				else if(serverType.contains("NVR"))//NVR
				{
					return NVR;
				}
				else if(serverType.contains("CMS"))//CMS
				{
					return CMS;
				}
				else if(serverType.contains("VideoServer"))//VideoServer
				{
					return VideoServer;
				}
				else if(serverType.contains("Device"))//Device
				{
					return Device;
				}
				else if(serverType.contains("Cam"))//Cam
				{
					return Cam;
				}
				else if(serverType.contains("MediaServer"))//MediaServer
				{
					return MediaServer;
				}
				else if(serverType.contains("ENR"))//ENR
				{
					// Only this branch writes ENRType, overwriting it for every instance; "ENR-x"
					// stores "ENR-X".
					ENRType = serverType.toUpperCase();//remember the full ENR model name
					return ENR;
				}				
				else if(serverType.contains("SMS"))//SMS
				{
					return SMS;
				}
				else if(serverType.contains("ERCServer"))//ERCServer
				{
					return ERCServer;
				}
				else if(serverType.contains("Cloud"))//Cloud
				{
					return Cloud;
				}
				else if(serverType.contains("EMS"))//EMS
				{
					return EMS;
				}
				else if(serverType.contains("BKS"))//BKS
				{
					return BKS;
				}
				else
				{
					return NONE;
				}
			}
			else//no server type reported
			{
				// A null string yields ENR, while a non-null string that matches nothing yields
				// NONE.
				return ENR;
			}
		}
		
		/**
		 * Numeric counterpart of the string parser, with no substring fallback; EMS has no code
		 * here, and 0 or any unlisted number gives NONE.
		 */
		public static ServerType getType(int serverType)
		{
			ServerType result;
			switch (serverType) 
			{
				case 1:
					result = NVR;
					break;
				case 2:
					result = CMS;
					break;
				case 3:
					result = ENR;
					break;
				case 4:
					result = VideoServer;
					break;
				case 5:
					result = Device;
					break;
				case 6:
					result = Cam;
					break;
				case 7:
					result = MediaServer;
					break;
				case 8:
					result = SMS;
					break;
				case 9:
					result = ERCServer;
					break;
				case 10:
					result = Cloud;
					break;
				case 11:
					result = ZNR;
					break;
				case 12:
					result = BKS;
					break;
				default:
					result = NONE;
					break;
			}
			return result;
		}
		
		/**
		 * Returns the constant's own name, so ZNR gives "ZNR"; passing null throws
		 * NullPointerException from the switch.
		 */
		public static String getTypeId(ServerType type)
		{
			String result;
			switch (type) 
			{
			case NONE:
				result = "NONE";
				break;
			case NVR:
				result = "NVR";
				break;
			case CMS:
				result = "CMS";
				break;
			case ENR:
				result = "ENR";
				break;
			case VideoServer:
				result = "VideoServer";
				break;
			case Device:
				result = "Device";
				break;
			case Cam:
				result = "Cam";
				break;
			case MediaServer:
				result = "MediaServer";
				break;
			case SMS:
				result = "SMS";
				break;
			case ERCServer:
				result = "ERCServer";
				break;
			case Cloud:
				result = "Cloud";
				break;
			case ZNR:
				result = "ZNR";
				break;
			case BKS:
				result = "BKS";
				break;
			default:
				result = null;
				break;
			}
			return result;
		}
	}
	
	private static String ENRType;
	private boolean isOldDevice;
	
	private ServerType serverType = ServerType.NONE;

	public ServerType getProduct()
	{
		return serverType;
	}
	
	/**
	 * A null product sets ENR, not NONE.
	 */
	public void setProduct(String product)
	{
		serverType = ServerType.getType(product);
	}
	
	public boolean isOldDevice() 
	{
		return isOldDevice;
	}

	public void setOldDevice(boolean isOldDevice) 
	{
		this.isOldDevice = isOldDevice;
	}

	/**
	 * Returns an empty string until some ENR string has been parsed.
	 */
	public String getENRType()
	{
		if(ENRType != null)
			return ENRType;
		else
			return "";
	}
}
