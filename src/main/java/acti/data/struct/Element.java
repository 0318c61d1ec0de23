package acti.data.struct;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Element.<br>
 * <br>
 * This class defines parameters for a data object. 
 *  
 */

public class Element implements Parcelable
{
	/** Data object type. */
	public enum StructType{Device, View, Source, Map, Item, ExtendedDevice, Mobile, Topic, UserGroup, User, CloudProject, POS, GoogleMap, Notification ,UserAlarm, WebController, TVWallController};

	/**
	 * Data object unique identifier.
	 */
	protected String uid;
	
	/**
	 * Id of the element.
	 */
	protected String id;
	
	/**
	 * The display String for element.
	 */
	protected String name;
	
	/**
	 * Data object type.
	 * @see Element.StructType
	 */
	protected StructType structType;
	
	/**
	 * The GPSAttribute for element.
	 * @see acti.data.struct.GPSAttribute
	 */
	protected GPSAttribute GPSAttribute = null;
	
	/**
	 * The ConnectionAttribute for element.
	 * @see acti.data.struct.ConnectionAttribute
	 */
	protected ConnectionAttribute ConnectionAttribute = null;
	
	/**
	 * The source id of element.
	 */
	protected String sourceId;
	
	/**
	 * The device id that element belong to.
	 */
	protected String deviceId;
	
	/**
	 * The filter for element.
	 * @see acti.data.struct.Filter
	 */
	protected Filter filter;
	
	/**
	 * The default display mode for element.
	 * @see acti.data.struct.DisplayMode
	 */
	protected DisplayMode DefaultDisplayMode = DisplayMode.Unknow;
	
	/**
	 * Get the id for elements.
	 * @return id.
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Set the id for elements.
	 * @param id id.
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Get display String for element.
	 * @return element display name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Set display String for element.
	 * @param name element display name.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Get data object type.
	 * @return data object type.
	 */
	public StructType getStructType() {
		return structType;
	}

	/**
	 * Set data object type.
	 * @param structType {@link Element.StructType}
	 */
	public void setStructType(StructType structType) {
		this.structType = structType;
	}
	
	/**
	 * Set data object GPS enable status.
	 * @param GPSEnable GPS enable.
	 */
	public void setGPSEnable(boolean GPSEnable) {
		// Setters create the GPS attribute on first use, so calling any single GPS setter is
		// enough to make the element carry GPS data.
		if (GPSAttribute == null) {
			GPSAttribute = new GPSAttribute();
		}
		GPSAttribute.setGPSEnable(GPSEnable);
	}
	
	/**
	 * Get data object GPS enable status.
	 * @return GPS enable.
	 */
	public boolean getGPSEnable() {
		// Getters never create the attribute. With no GPS data this reports false, and the string
		// getters below report null.
		if (GPSAttribute != null) {
			return GPSAttribute.isGPSEnable();
		}
		else {
			return false;
		}
	}
	
	/**
	 * Set data object GPS position latitude.
	 * @param Latitude GPS position latitude.
	 */
	public void setLatitude(String Latitude) {
		if (GPSAttribute == null) {
			GPSAttribute = new GPSAttribute();
		}
		GPSAttribute.setLatitude(Latitude);
	}
	
	/**
	 * Get data object GPS position latitude.
	 * @return GPS position latitude.
	 */
	public String getLatitude() {
		if (GPSAttribute != null) {
			return GPSAttribute.getLatitude();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Set data object GPS position longitude.
	 * @param Longitude GPS position longitude.
	 */
	public void setLongitude(String Longitude) {
		if (GPSAttribute == null) {
			GPSAttribute = new GPSAttribute();
		}
		GPSAttribute.setLongitude(Longitude);
	}
	
	/**
	 * Get data object GPS position zoom level.
	 * @return GPS position zoom level.
	 */
	public String getZoom() {
		if (GPSAttribute != null) {
			return GPSAttribute.getZoom();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Set data object GPS position zoom level.
	 * @param Zoom GPS position zoom level.
	 */
	public void setZoom(String Zoom) {
		if (GPSAttribute == null) {
			GPSAttribute = new GPSAttribute();
		}
		GPSAttribute.setZoom(Zoom);
	}
	
	/**
	 * Get data object GPS mode.
	 * @return GPS mode.
	 */
	public GPSAttribute.GPSMode getGPSMode() {
		// Returns null when no GPS attribute exists, even though a freshly created attribute
		// starts in Manual mode.
		if (GPSAttribute != null) {
			return GPSAttribute.getGPSMode();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Set data object mode {@link acti.data.struct.GPSAttribute.GPSMode}.
	 */
	public void setGPSMode(GPSAttribute.GPSMode Mode) {
		if (GPSAttribute == null) {
			GPSAttribute = new GPSAttribute();
		}
		GPSAttribute.setGPSMode(Mode);
	}
	
	/**
	 * @param uid parameter uid.
	 */
	public void setUID(String uid) {
		this.uid = uid;
		// The pair goes to DataManager only when both values are non-null, so setId must come
		// first. A later setId does not update what was registered.
		if ((this.uid != null) && (id != null)) {
			DataManager.getInstance().putUIDList(this.uid, id);
		}
	}
	
	/**
	 * @return uid.
	 */
	public String getUID() {
		return this.uid;
	}
	
	/**
	 * GPS position longitude.
	 * @return Longitude.
	 */
	public String getLongitude() {
		if (GPSAttribute != null) {			
			return GPSAttribute.getLongitude();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Set data object IP address.
	 * @param IP IP Address.
	 */
	public void setIP(String IP) {
		// Connection values follow the same pattern: the attribute is created on the first set,
		// and getters return null until then.
		if (ConnectionAttribute == null) {
			ConnectionAttribute = new ConnectionAttribute();
		}
		ConnectionAttribute.setIP(IP);
	} 
	
	/**
	 * Get data object IP address.
	 * @return IP Address.
	 */
	public String getIP() {
		if (ConnectionAttribute == null) {
			return null;
		}
		else {
			return ConnectionAttribute.getIP();
		}
	}
	
	/**
	 * Set data object account string.
	 * @param Account account String for element.
	 */
	public void setAccount(String Account) {
		if (ConnectionAttribute == null) {
			ConnectionAttribute = new ConnectionAttribute();
		}
		ConnectionAttribute.setAccount(Account);
	}
	
	/**
	 * Get data object account string.
	 * @return account String for element.
	 */
	public String getAccount() {
		if (ConnectionAttribute == null) {
			return null;
		}
		else {
			return ConnectionAttribute.getAccount();
		}
	}
	
	/**
	 * Set data object password string.
	 * @param Password account password.
	 */
	public void setPassword(String Password) {
		if (ConnectionAttribute == null) {
			ConnectionAttribute = new ConnectionAttribute();
		}
		ConnectionAttribute.setPassword(Password);
	}
	
	/**
	 * Get data object password string.
	 * @return account password for element.
	 */
	public String getPassword() {
		if (ConnectionAttribute == null) {
			return null;
		}
		else {
			return ConnectionAttribute.getPassword();
		}
	}
	
	/**
	 * Set data object timeout parameter.
	 * @param Timeout timeout for data object.
	 */
	public void setTimeout(String Timeout) {
		if (ConnectionAttribute == null) {
			ConnectionAttribute = new ConnectionAttribute();
		}
		ConnectionAttribute.setTimeout(Timeout);
	}
	
	/**
	 * Get data object timeout parameter.
	 * @return timeout for data object.
	 */
	public String getTimeout() {
		if (ConnectionAttribute == null) {
			return null;
		}
		else {
			return ConnectionAttribute.getTimeout();
		}
	}
	
	
	/**
	 * Set data object HTTP port.
	 * @param HTTPPort device connecting port.
	 */
	public void setHTTPPort(String HTTPPort) {
		if (ConnectionAttribute == null) {
			ConnectionAttribute = new ConnectionAttribute();
		}
		ConnectionAttribute.setHTTPPort(HTTPPort);
	} 
	
	/**
	 * Get data object HTTP port.
	 * @return device connecting port. 
	 */
	public String getHTTPPort() {
		if (ConnectionAttribute == null) {
			return null;
		}
		else {
			return ConnectionAttribute.getHTTPPort();
		}
	}
	
	/**
	 * Set source id of element.
	 * @param sourceId source id of element.
	 */
	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}
	
	/**
	 * Get source id of element.
	 * @return source id of element.
	 */
	public String getSourceId() {
		return this.sourceId;
	}
	
	/**
	 * Set device id of element.
	 * @param deviceId device id of element.
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	/**
	 * Get device id of element.
	 * @return device id of element.
	 */
	public String getDeviceId() {
		return this.deviceId;
	}
	
	/**
	 * Set filter parameter for element.
	 * @param filter filter for element.
	 */
	public void setFilter(Filter filter) {
		this.filter = filter;
	}
	
	/**
	 * Get filter parameter for element.
	 * @return filter for element.
	 */
	public Filter getFilter() {
		return this.filter;
	}
	
	/**
	 * Get display mode for the data object.
	 * @return {@link acti.data.struct.DisplayMode}
	 */
	public DisplayMode getDefaultDisplayMode() {
		return DefaultDisplayMode;
	}

	/**
	 * Set display mode for the data object.
	 * @param mode {@link acti.data.struct.DisplayMode}.
	 */
	public void setDefaultDisplayMode(DisplayMode mode) {
		this.DefaultDisplayMode = mode;
	}

	/**
	 * Writes the element into a Parcel.<br>
	 * {@link Element}
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is the wire format and must match the read order in CREATOR field for field.
		// The filter is never written.
		dest.writeString(uid);
		dest.writeString(id);
		dest.writeString(name);
		// structType must be non-null here. It travels as its constant name, so renaming a
		// constant breaks reading it back.
		dest.writeString(structType.toString());
		// A null attribute is written as a null marker and comes back as null on read.
		dest.writeParcelable(GPSAttribute, 0);	
		dest.writeParcelable(ConnectionAttribute, 0);
		dest.writeString(sourceId);
		dest.writeString(deviceId);
		// The display mode travels as its ordinal, so reordering DisplayMode constants changes
		// which mode is read back.
		dest.writeInt(DefaultDisplayMode.ordinal());
	}
	
	/**
	 * Reads an element back from a Parcel.<br>
	 * {@link Element}
	 */
	public static final Creator<Element> CREATOR = new Creator<Element>()
	{
		@Override
		public Element createFromParcel(Parcel in)
		{
			// The result is always a plain Element, whatever subclass was written.
			Element result = new Element();
			result.uid = in.readString();
			result.id = in.readString();
			result.name = in.readString();
			result.structType = Element.StructType.valueOf(in.readString());
			result.GPSAttribute = in.readParcelable(GPSAttribute.class.getClassLoader());
			result.ConnectionAttribute = in.readParcelable(ConnectionAttribute.class.getClassLoader());
			result.sourceId = in.readString();
			result.deviceId = in.readString();
			// The filter is rebuilt rather than read. This must follow the structType read,
			// because the Filter constructor branches on it. Earlier filter changes are lost.
			result.filter = new Filter(result);
			result.DefaultDisplayMode = DisplayMode.getStatus(in.readInt());
			return result;
		}
		
		@Override
		public Element[] newArray(int size)
		{
			return new Element[size];
		}
	};
	
	/**
	 * Zero, because the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
}
