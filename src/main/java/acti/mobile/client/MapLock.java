/*
 * Lazily created process-wide singleton holding six int slots, written and read by index 0 to 5;
 * any other index throws ArrayIndexOutOfBoundsException.
 */
package acti.mobile.client;

public class MapLock {

	private static MapLock instance;

	public static MapLock getInstance() {
		if (instance == null)
			instance = new MapLock();
		return instance;
	}

	private int[] lock = new int[6];
	
	public void setMapViewLock(int i, int LastHeight) {
		lock[i] = LastHeight;
	}
	
	public int getMapViewLock(int i) {
		return lock[i];
	}
}
