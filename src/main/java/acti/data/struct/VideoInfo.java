/*
 * Descriptive strings that default to empty, plus a Uri that starts null.
 */
package acti.data.struct;

import android.net.Uri;

public class VideoInfo 
{
	public String name = "";
	public String size = "";
	public String duration= "";
	public String startTime = "";
	public String endTime = "";
	public String description = "";
	public String path= "";
	public Uri uri;
}
