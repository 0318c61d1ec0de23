/*
 * Map modes that getStatus restores from their ordinal.
 */
package acti.data.struct;

public enum GoogleMapMode {
Lock,Free,Tracking;
	
	/**
	 * 0 gives Lock, 1 Free and 2 Tracking; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static GoogleMapMode getStatus(int value) {
		return GoogleMapMode.class.getEnumConstants()[value];
	}
	
	
}
