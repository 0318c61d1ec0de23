/*
 * Four integer permission values: live, playback, bookmark and send-notification.
 */
package acti.data.struct;

public class ServerPermission 
{
	public int PermitLive;
	public int PermitPlayback;
	public int PermitBookmark;
	public int PermitSendNotification;
}
