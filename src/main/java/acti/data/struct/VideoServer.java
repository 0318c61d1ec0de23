/*
 * Name, channel count and selected channel index.
 */
package acti.data.struct;

public class VideoServer 
{
	public String name;
	public int channels;
	public int selectedChannel;
}
