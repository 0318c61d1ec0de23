/*
 * Lists four display modes and maps an integer to one of them by ordinal.
 */
package acti.data.struct;

public enum DisplayMode{
	Event , Camera , Unknow , Map;
	
	/**
	 * Looks the key up in declaration order, so 1 gives Camera; keys outside 0 to 3 throw, and
	 * reordering the constants changes every stored key.
	 */
	public static DisplayMode getStatus(int key){
		return DisplayMode.values()[key];
	}
}
