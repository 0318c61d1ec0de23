/*
 * Event subtype that adds code, port and io strings.
 */
package acti.data.struct;

public class NetworkDIOEvent extends Event{
	public String code;
	public String port;
	public String io;
}
