package acti.data.struct;

import java.util.ArrayList;

/**
 * ExtendedDevice extends Element<br>
 * ExtendedDevice Class<BR>
 *
 */
public class ExtendedDevice extends Element
{
	public enum ExtendedDeviceType
	{
		NetworkDIO,
		Park,
		Door;
	}
	
	protected ExtendedDeviceType extendedDeviceType;
	
	protected ArrayList<LinkedDevice> LinkedDevices;
	
	protected ArrayList<Item> Items;
	
	protected FontStyle fontStyle;
	
	protected String mode;
	
	protected ExtendedDevicePermission extendedDevicePermission;
	
	/**
	 * uid starts empty rather than null, and setUID is bypassed, so nothing is registered with
	 * DataManager here.
	 */
	public ExtendedDevice()
	{
		uid = "";
		structType = StructType.ExtendedDevice;
		LinkedDevices = new ArrayList<LinkedDevice>();
		Items = new ArrayList<Item>();
		// Extended devices default to the Event display mode instead of Unknow.
		DefaultDisplayMode = DisplayMode.Event;
	}
		
	/**
	 * define ExtendedDevice LinkedDevices setter
	 * @param LinkedDevices
	 */
	public void setLinkedDevices(ArrayList<LinkedDevice> LinkedDevices) {
		// Stores the given list itself, so later changes to it show through getLinkedDevices.
		this.LinkedDevices = LinkedDevices;
	}
	
	/**
	 * define ExtendedDevice LinkedDevices getter
	 * @return LinkedDevices
	 */
	public ArrayList<LinkedDevice> getLinkedDevices() {
		return this.LinkedDevices;
	}
	
	/**
	 * define ExtendedDevice Items setter
	 * @param Items
	 */
	public void setItems(ArrayList<Item> Items) {
		this.Items = Items;
	}
	
	/**
	 * define ExtendedDevice Items getter
	 * @return Items
	 */
	public ArrayList<Item> getItems() {
		return this.Items;
	}
	
	/**
	 * define item query
	 * @param id
	 * @return item
	 */
	public Item getItem(String id)
	{
		// Linear scan that returns the first match, or null. Every stored item must have a
		// non-null id.
		for (int i = 0; i < Items.size(); i++)
		{
			if (Items.get(i).id.equals(id))
			{
				return Items.get(i);
			}
		}
		return null;
	}
	
	/**
	 * define ExtendedDevice extended device permission setter
	 * @param extendedDevicePermission
	 */
	public void setExtendedDevicePermission(
			ExtendedDevicePermission extendedDevicePermission) {
		this.extendedDevicePermission = extendedDevicePermission;
	}
	
	/**
	 * define ExtendedDevice extended device permission getter
	 * @return extendedDevicePermission
	 */
	public ExtendedDevicePermission getExtendedDevicePermission() {
		return extendedDevicePermission;
	}
	
	/**
	 * @return extendedDeviceType
	 */
	public ExtendedDeviceType getExtendedDeviceType()
	{
		return extendedDeviceType;
	}
	
	/**
	 * @param extendedDeviceType
	 */
	public void setExtendedDeviceType(ExtendedDeviceType extendedDeviceType)
	{
		this.extendedDeviceType = extendedDeviceType;
	}
	
	/**
	 * define ExtendedDevice font style setter
	 * @param fontStyle
	 */
	public void setFontStyle(FontStyle fontStyle) {
		this.fontStyle = fontStyle;
	}
	
	/**
	 * define ExtendedDevice font style getter
	 * @return fontStyle
	 */
	public FontStyle getFontStyle() {
		return fontStyle;
	}
	
	/**
	 * define ExtendedDevice mode setter
	 * @param mode
	 */
	public void setMode(String mode) {
		this.mode = mode;
	}
	
	/**
	 * define ExtendedDevice mode getter
	 * @return mode
	 */
	public String getMode() {
		return mode;
	}
	
	/**
	 * define add extended device SubItem
	 * @param item
	 */
	public void addSubItem(Item item)
	{
		// filter must already be set, or this throws NullPointerException. The item is still
		// added, since the add runs first.
		getItems().add(item);
		filter.initItemFilter(item);
	}
}
