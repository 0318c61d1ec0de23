/*
 * Three access flags, all false until set, so nothing is allowed by default.
 */
package acti.data.struct;

public class POSPermission {
		
		public boolean Live = false;
		public boolean Playback = false;
		public boolean Setup = false;
}
