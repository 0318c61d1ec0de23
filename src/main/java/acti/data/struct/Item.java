/*
 * Element for an item that belongs to an extended device, holding an item type, a display mode,
 * its parent device and a list of linked devices. The constructor sets the struct type and starts
 * with an empty linked-device list. setLinkedDevices replaces that list with the caller's own
 * list, so it may become null.
 */
package acti.data.struct;

import java.util.ArrayList;

public class Item extends Element {
	
	protected ItemType itemType;
	protected DisplayMode displaymode;
	protected ExtendedDevice parent; //parent的資料記錄在Item層，只是重要資料抽出來，但用的時候都用這個去叫出。免得出現兩份資料。在收到時需要設定
	
	protected ArrayList<LinkedDevice> LinkedDevices;
	
	public Item() {
		structType = StructType.Item;
		LinkedDevices = new ArrayList<LinkedDevice>();
	}
	
	public void setLinkedDevices(ArrayList<LinkedDevice> linkedDeviceList){
		LinkedDevices = linkedDeviceList;
	}
	public ArrayList<LinkedDevice> getLinkedDevices(){
		return LinkedDevices;
	}
	public void setItemType(Item.ItemType type){
		itemType = type;
	}
	public Item.ItemType getItemType(){
		return itemType;
	}
	
	public void setParent(ExtendedDevice parent){
		this.parent = parent;
	}
	public ExtendedDevice getParent(){
		return parent;
	}
	
	public DisplayMode getDisplayMode(){
		return displaymode;
	}
	public void setDisplayMode(DisplayMode displaymode){
		this.displaymode = displaymode;
	}
	
	public enum ItemType{
		DI,
		DO,
		Reader,
		Station
	}
}
