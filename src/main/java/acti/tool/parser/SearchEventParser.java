/*
 * Builds a list of CameraEvent records from a line-oriented event search response by string
 * scanning. parse buffers the body until the multipart closing boundary and then reads it one line
 * at a time. An <Event line starts a new current event and derives its display id from id, code,
 * port and active, and later license plate or SN lines fill in that same event. The event is added
 * either at once, when its own line closes it, or on a later </Event> line. The list then goes to
 * Sort.EventSort, and any exception yields null.
 */
package acti.tool.parser;

import acti.data.struct.CameraEvent;
import acti.data.struct.DataManager;
import acti.data.struct.Event;
import acti.tool.sort.Sort;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchEventParser{
  private ArrayList<Event> result;
  private String sourceId = null;

  public SearchEventParser() {
    super();
	}
  
  /**
   * When sourceId is set, each event's deviceid is replaced by the value mapped in the search
   * preferences under the key "sourceId,deviceid".
   */
  public SearchEventParser(String sourceId) {
    super();
    this.sourceId = sourceId;
	}

  public ArrayList<Event> parse(InputStream isInputStream) {
		
    DataManager dataManager = DataManager.getInstance();
    dataManager.getSearchResultPerferences();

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
        // Here the boundary only decides when reading stops. A first chunk that both starts with
        // "--" and ends with "--\r\n" ends reading without setting any boundary.
        if (separator == null) {
          if (str.startsWith("--") && str.endsWith("--\r\n")) {
            break;
          }
          else if (str.startsWith("--")) {
            separator = str.substring(2, str.indexOf("\r\n"));
          }
        }
        if (separator != null && allData.lastIndexOf("--" + separator + "--") != -1) {
          break;
        }
			}
			isInputStream.close();
      
      String tag = null;      
      CameraEvent cameraEvent = null;
      int index = 0;
      // Each pass removes one line, including its "\n". A line is matched only when its tag starts
      // at column zero, and any text after the last newline is never examined.
      while ((index = allData.indexOf("\n")) != -1) {  
        String substr;
        tag = allData.substring(0, ++index);
        allData.delete(0, index);
        
        if (tag.startsWith("<Event ")) { 
          cameraEvent = new CameraEvent();
          substr = tag.substring(tag.indexOf(" id="));
          substr = substr.substring(" id=\"".length());
          cameraEvent.id = substr.substring(0, substr.indexOf("\""));
          
          // active and code are optional and default to empty. active is uppercased so the later
          // checks see "ON" or "OFF".
          if (tag.indexOf(" active=") != -1){
            substr = tag.substring(tag.indexOf(" active=")); 
            substr = substr.substring(" active=\"".length());
            cameraEvent.active = substr.substring(0, substr.indexOf("\"")).toUpperCase(); 
          }else{
            cameraEvent.active = "";
          }
          if (tag.indexOf(" code=") != -1){
            substr = tag.substring(tag.indexOf(" code="));
            substr = substr.substring(" code=\"".length());
            cameraEvent.code = substr.substring(0, substr.indexOf("\""));
          }else{
            cameraEvent.code = "";
          }
          
          // SoundDetection is reported as AudioIn with code 9, and its active state defaults to ON
          // when absent.
          if (cameraEvent.id.equals("SoundDetection")) {
            cameraEvent.id = "AudioIn";
            cameraEvent.code = "9";
            if(cameraEvent.active.equals("")) cameraEvent.active = "ON"; 
          }
          
          if (tag.indexOf(" port=") != -1) {
            // Code 6 never keeps a port, so its id receives no port suffix below.
            if(cameraEvent.code != null && cameraEvent.code.equals("6")){
              cameraEvent.port = "";
            }else{
              substr = tag.substring(tag.indexOf(" port="));
              substr = substr.substring(" port=\"".length());
              cameraEvent.port = substr.substring(0, substr.indexOf("\"")); 
            }
          }else{
            cameraEvent.port = "";
          }
          
          // A VideoAnalytic id is replaced by the name for its numeric code, so code "42" gives
          // "LineCrossing". A non-numeric code throws and parse returns null, and an unlisted code
          // gives an empty id.
          if (cameraEvent.id.contains("VideoAnalytic") && !cameraEvent.code.equals("")){
            cameraEvent.id = getEventString(Integer.valueOf(cameraEvent.code));
          }   
          
          // The id is then suffixed in order. First the port is added when the id has no digit, so
          // "DI" with port "1" becomes "DI1". Next the active state is added for codes
          // eventHasActive accepts, so code 7 gives "DI1ON". Finally, an id left exactly "Tamper"
          // gets "0".
          if (hasDigit(cameraEvent.id) == false && !cameraEvent.port.equals("")){
            cameraEvent.id = cameraEvent.id + cameraEvent.port; 
          }
          
          if(eventHasActive(cameraEvent) && !cameraEvent.active.equals("")){
            cameraEvent.id = cameraEvent.id + cameraEvent.active;       
          }
          if(cameraEvent.id.equals("Tamper")){
            cameraEvent.id = cameraEvent.id + "0"; 
          }
          
          // deviceid and Time are required attributes; a missing one throws.
          substr = tag.substring(tag.indexOf(" deviceid="));
          substr = substr.substring(" deviceid=\"".length());
          cameraEvent.deviceId = substr.substring(0, substr.indexOf("\"")); 
          
          substr = tag.substring(tag.indexOf(" Time="));
          substr = substr.substring(" Time=\"".length());
          cameraEvent.TimeInUTC = Long.valueOf(substr.substring(0, substr.indexOf("\"")));

          // seconds to milliseconds
          cameraEvent.TimeInUTC = cameraEvent.TimeInUTC * 1000;
          cameraEvent.Time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(cameraEvent.TimeInUTC)); //格式化時間

          if(tag.contains(" Bias=")){
            substr = tag.substring(tag.indexOf(" Bias="));
            substr = substr.substring(" Bias=\"".length());
            cameraEvent.Bias = substr.substring(0, substr.indexOf("\""));
          }
          if(tag.contains(" DaylightBias=")){
            substr = tag.substring(tag.indexOf(" DaylightBias="));
            substr = substr.substring(" DaylightBias=\"".length());
            cameraEvent.DaylightBias = substr.substring(0, substr.indexOf("\""));
          }
          // The sender id is the first " id=" that follows "<Sender" on the same line.
          if(tag.contains("<Sender")){
            substr = tag.substring(tag.indexOf("<Sender"));
            substr = substr.substring(substr.indexOf(" id="));
            substr = substr.substring(" id=\"".length());
            cameraEvent.sender = substr.substring(0, substr.indexOf("\""));
          }
          
          if(sourceId != null) cameraEvent.deviceId = DataManager.getInstance().getSearchResultPerferences().deviceIdMap.get(sourceId + "," + cameraEvent.deviceId);
          // An event is added here only when the line holds "/>" and either its first tag is
          // self-closing or the line also holds "</Event>". Events added here skip the
          // notHasOffEvent check that is applied on a separate </Event> line.
          if(tag.contains("/>") && (tag.substring(0, tag.indexOf(">") + 1).endsWith("/>") || tag.contains("</Event>"))) result.add(cameraEvent);          
          
        }
        else if (tag.startsWith("<LicensePlateNumber ")) {
          // License plate and SN lines write into the latest event. Such a line before any <Event
          // line throws on the null event, and parse returns null.
          if (tag.contains(" confidence=")) {
            substr = tag.substring(tag.indexOf(" confidence=")); 
            substr = substr.substring(" confidence=\"".length());
            cameraEvent.confidence = substr.substring(0, substr.indexOf("\""));
          
            // For example, a confidence of "87.5" is stored as "87".
            if((cameraEvent.confidence).indexOf(".") != -1){
              // keep only the integer part
              cameraEvent.confidence = (cameraEvent.confidence).substring(0, (cameraEvent.confidence).indexOf("."));
            }
          }
          
          // The plate number is the text between the first ">" and the next "</" on the line.
          substr = tag.substring(tag.indexOf(">") + 1); 
          cameraEvent.licensePlateNumber = substr.substring(0, substr.indexOf("</"));    
        }
        else if (tag.startsWith("<SN>")) {  
          if(tag.contains("<SN>")){
            substr = tag.substring(tag.indexOf("<SN>"));
            substr = substr.substring("<SN>".length());
            cameraEvent.Identification_SN = substr.substring(0, substr.indexOf("</SN>")); 
          }
        }
        else if (tag.startsWith("</Event>")) {
          if(cameraEvent != null){
            // Events that are in the off state for one of the analytic codes listed in
            // notHasOffEvent are dropped here.
            if(notHasOffEvent(cameraEvent) ==  false){
              result.add(cameraEvent);   
            }
          }        
        } 
      }
      
      Sort.EventSort(result);    
			
			return result;
      
		} catch (Exception e) {
			return null;
		} finally {
			try { isInputStream.close(); } catch (Exception ignored) { }
		}
	}
  
  /**
   * True when the string holds at least one digit anywhere, so "DI1" matches but "Motion" does
   * not.
   */
  private boolean hasDigit(String str) {
    Pattern pattern = Pattern.compile(".*\\d+.*");
    Matcher matcher = pattern.matcher(str);
    return matcher.matches();
  }
  /**
   * Codes 7, 9 and 20 take the active suffix only when the id, ignoring case, does not already
   * contain ON or OFF. Codes 57, 62, 63, 64 and 67 always take it.
   */
  private boolean eventHasActive(CameraEvent cameraEvent){
    String code = cameraEvent.code;
    if(code.equals("7") || code.equals("9") || code.equals("20")){
      String id = cameraEvent.id.toUpperCase();
      if(id.contains("ON") || id.contains("OFF")) return false;
      return true;
    }
    else if(code.equals("57") || code.equals("67") || code.equals("62") ||code.equals("63") || code.equals("64")){
      return true;
    }
    return false;
  }
  
  /**
   * Returns true when active is "off", ignoring case, and the code is one of 41, 43, 44, 48, 50,
   * 52 or 55; the caller then skips that event.
   */
  private boolean notHasOffEvent(CameraEvent cameraEvent){
    String code = cameraEvent.code;
    String active = cameraEvent.active;
    if(active.toLowerCase().equals("off") && (code.equals("41") || code.equals("43") || code.equals("44") ||
                                              code.equals("48") || code.equals("50") || code.equals("52") ||
                                              code.equals("55"))){
      return true;
    }
    return false;
  }
  
  /**
   * Maps a numeric analytic code to the name used as the event id; any code not listed gives an
   * empty string.
   */
  private String getEventString(int code){
    String event = "";
      switch (code) {
        case 62:
          event = "SmokeDetection";
          break;
        case 64:
          event = "AutoTracking";
          break;
        case 47:
          event = "MissingObject";
          break;
        case 48:
          event = "UnattendedObject";
          break;
        case 41:
          event = "FaceDetection";
          break;
        case 42: 
          event = "LineCrossing";
          break;
        case 43:
          event = "ForbiddenArea";
          break;
        case 44:
          event = "Loitering";
          break;
        case 50:
          event = "Tamper";
          break;
        case 52:
          event = "LPR";
          break;
        case 57:
          event = "LongQueue";
          break;
        case 55:
          event = "IncorrectDirection";
          break;
        case 63:
          event = "Shock";
          break;
        default:
          event = "";
          break;
      }
    return event;
  }
}
