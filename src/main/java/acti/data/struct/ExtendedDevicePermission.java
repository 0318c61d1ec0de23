/*
 * Live, playback and setup permission flags; each starts as false.
 */
package acti.data.struct;

public class ExtendedDevicePermission
{
	public boolean Live = false;
	public boolean Playback = false;
	public boolean Setup = false;
}
