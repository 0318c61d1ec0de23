/*
 * Turns a multipart text response of bookmark records into a list of Bookmark events by string
 * scanning rather than with an XML parser. parse first buffers the body up to the closing boundary
 * and then cuts it into parts at the boundary. It reads attribute values out of each part that
 * holds a <Bookmark tag, resolves a device id from the constructor's values and hands the list to
 * Sort.EventSort. Any failure, such as a missing attribute, makes parse return null rather than a
 * partial list.
 */
package acti.tool.parser;

import acti.data.struct.Bookmark;
import acti.data.struct.Event;
import acti.tool.sort.Sort;

import android.text.Html;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class SearchBookmarkParser{
  private ArrayList<Event> result;
  private String sourceId = null;
  private HashMap<String, String> deviceIdMap;
  private String CMS_deviceId = null;

  public SearchBookmarkParser() {
    super();
	}
  
  /**
   * sourceId and CMS_deviceId decide how each bookmark's deviceId is set; deviceIdMap is read only
   * when sourceId is given and CMS_deviceId is null.
   */
  public SearchBookmarkParser(String sourceId, String CMS_deviceId, HashMap<String, String> deviceIdMap) {
    super();
    this.sourceId = sourceId;
    this.CMS_deviceId = CMS_deviceId;
    this.deviceIdMap = deviceIdMap;
  }
  public ArrayList<Event> parse(InputStream isInputStream) {
		try {
			result = new ArrayList<Event>();
      
			int len = -1;
			char[] buffer = new char[8192];
			InputStreamReader reader = new InputStreamReader(isInputStream);
      StringBuilder allData = new StringBuilder();
      String separator = null;
			while ((len = reader.read(buffer)) != -1) {
				String str = new String(buffer, 0, len);
        allData.append(str);  
        // The boundary is the first chunk's text between its leading "--" and its first CRLF, so
        // "--B\r\n..." gives "B". A chunk that also ends with "--\r\n" is taken as the whole body,
        // and reading stops there.
        if (separator == null) {
          if (str.startsWith("--") && str.endsWith("--\r\n")) {
            separator = str.substring(2, str.indexOf("\r\n"));
            break;
          }
          else if (str.startsWith("--")) {
            separator = str.substring(2, str.indexOf("\r\n"));
          }
        }
        // Reading ends once the closing form "--B--" appears anywhere in the buffer, so nothing
        // after it is read.
        if (separator != null && allData.lastIndexOf("--" + separator + "--") != -1) {
          break;
        }
			}
			isInputStream.close();
      
      // Each pass cuts from the start of the buffer to just before the second occurrence of the
      // boundary. For "--B\r\n<Bookmark .../>\r\n--B--" the part is "--B\r\n<Bookmark .../>\r\n--"
      // and "B--" remains. A null boundary, or no second occurrence, throws and leads to null.
      while(allData.indexOf("<Bookmark") != -1){
        String tag = allData.substring(0, allData.indexOf(separator, allData.indexOf(separator) + separator.length()));
        allData.delete(0, tag.length());
        
        if(tag.indexOf("<Bookmark") != -1){
          Bookmark Bookmark = new Bookmark(); //實作繼承Event屬性的Bookmark
          
          // Each value is located by a leading space plus the attribute name and runs to the next
          // double quote. Every attribute read this way is required: a missing one makes indexOf
          // return -1, and substring then throws.
          String substr = tag.substring(tag.indexOf(" uid="));
          substr = substr.substring(" uid=\"".length());
          Bookmark.uid = substr.substring(0, substr.indexOf("\""));   
          
          substr = tag.substring(tag.indexOf(" name="));
          substr = substr.substring(" name=\"".length());
          String name = substr.substring(0, substr.indexOf("\""));
          // Spaces become &nbsp; so Html.fromHtml keeps runs of spaces instead of collapsing them.
          // fromHtml also decodes entities.
          name = name.replace(" ", "&nbsp;");
          name = Html.fromHtml(name).toString();
          Bookmark.name = name;
          
          substr = tag.substring(tag.indexOf(" creator="));
          substr = substr.substring(" creator=\"".length());
          Bookmark.creator = substr.substring(0, substr.indexOf("\""));  
          
          substr = tag.substring(tag.indexOf(" creator_src="));
          substr = substr.substring(" creator_src=\"".length());
          Bookmark.creator_src = substr.substring(0, substr.indexOf("\""));
          
          substr = tag.substring(tag.indexOf(" channel="));
          substr = substr.substring(" channel=\"".length());
          String channel = substr.substring(0, substr.indexOf("\""));  
          
          substr = tag.substring(tag.indexOf(" bookmarktime="));
          substr = substr.substring(" bookmarktime=\"".length());
          // bookmarktime is used directly as milliseconds and is formatted in the device's default
          // time zone.
          Bookmark.TimeInUTC = Long.valueOf(substr.substring(0, substr.indexOf("\"")));
          Bookmark.Time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Bookmark.TimeInUTC);
          
          substr = tag.substring(tag.indexOf(" bookmarkstarttime="));
          substr = substr.substring(" bookmarkstarttime=\"".length());
          Bookmark.bookmarkstarttime = substr.substring(0, substr.indexOf("\""));
          
          substr = tag.substring(tag.indexOf(" bookmarkendtime="));
          substr = substr.substring(" bookmarkendtime=\"".length());
          Bookmark.bookmarkendtime = substr.substring(0, substr.indexOf("\""));
          
          substr = tag.substring(tag.indexOf(" createdatetime="));
          substr = substr.substring(" createdatetime=\"".length());
          Bookmark.createdatetime = substr.substring(0, substr.indexOf("\""));
          
          
          if (tag.indexOf("<Description>") != -1) {
            substr = tag.substring(tag.indexOf("<Description>")); 
            substr = substr.substring("<Description>".length());
            tag = substr.substring(0, substr.indexOf("</Description>"));
            // Line breaks are turned into <br> so they survive Html.fromHtml, which would
            // otherwise treat them as plain whitespace.
            tag = tag.replace("\r\n", "<br>");
            tag = tag.replace("\n", "<br>");
            tag = tag.replace(" ", "&nbsp;");
            tag = Html.fromHtml(tag).toString();
            Bookmark.description = tag;            
          }
          
          // With no sourceId, the channel becomes the device id. Otherwise a key such as "S1,3"
          // built from sourceId and channel is looked up, giving null when it is absent. A given
          // CMS_deviceId takes precedence over the map lookup.
          if(sourceId == null){
            Bookmark.deviceId = channel;
          } 
          else if(CMS_deviceId == null){
            Bookmark.deviceId = deviceIdMap.get(sourceId + "," + channel);
          }
          else{
            Bookmark.deviceId = CMS_deviceId;
          }
          result.add(Bookmark);
        }        
      }
      Sort.EventSort(result);
			return result;
		} catch (Exception e) {
			try { isInputStream.close(); } catch (Exception ignored) { }
			return null;
		}
  }
  private class DeviceInfo{
    public String NVR_deviceId;
    public String CMS_deviceId;
  }
}
