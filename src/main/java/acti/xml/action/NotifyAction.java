/*
 * Posts a notification event as XML to the NotificationCenter server. Callers set targets, device
 * type, IDs, description and the phone's GPS through the setters, then call start. start builds
 * the body with createEntity on the calling thread, attaches it to an HTTP POST and runs run on a
 * new thread. createEntity reads the device's stored coordinates from the DataManager singleton.
 * run counts only status 200 as success and waits two seconds before notifying the listener.
 */
package acti.xml.action;

import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.POS;
import acti.data.struct.User;

import android.text.TextUtils;

import com.zendeza.connection.BaseConnection;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * NotifyAction class inherits Action class,
 * to implement the action
 * to create a notify event in NotificationCenter server.   
 */
public class NotifyAction extends Action {
    
    /**
     * Recipients of the notification; each becomes one Target element. Set it before start,
     * because createEntity iterates it.
     */
    private ArrayList<Element> mTargetList;

    private String strID;
    private String strLongitude;
    private String strLatitude;
    private String strMobileUUID;
    private String strDeviceUUID;
    private String strItemUUID;
    /**
     * Must be non-null before start; an empty string leaves out the item attributes and the Item
     * element.
     */
    private String strItemID;
    /**
     * Picks which DataManager table supplies the device coordinates. Must be non-null before
     * start, since createEntity calls equals on it.
     */
    private String strDeviceType; // Camera, ExtendedDevice or POS

    private String strDescription;

    private String strTargetType;
    private String strTargetUUID;

    @Override
    public void start() {
        super.start();        
        request = new HttpGet(url);        
        client = BaseConnection.getHttpClient(120, 5);
        // The POST replaces the GET built above and is the request that run sends.
        request = new HttpPost(url);

        try {
            String xml = createEntity();
            // The body is UTF-8 with a text/xml content type. If building the entity throws, the
            // thread still starts and sends the POST without a body.
            StringEntity entity = new StringEntity(xml, "UTF-8");
            entity.setContentType("text/xml");
            ((HttpPost) request).setEntity(entity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        thread = new Thread(this);
        thread.start();
    }

    private String createEntity() {
        DataManager session = DataManager.getInstance();

        long milliseconds = System.currentTimeMillis();

        // Seconds since the epoch with a three-digit millisecond fraction. Adding 1000 and
        // dropping the first digit zero-pads it: 1700000000042 ms gives 1700000000.042.
        String timeStamp = String.valueOf(milliseconds / 1000) + "."
                + String.valueOf(1000 + milliseconds % 1000).substring(1);

        String xml = "<Notification><Targets>";
        for (int index = 0; index < mTargetList.size(); index++) {
            Element element = mTargetList.get(index);
            
            // Topic targets are addressed by UID in an attribute. Users are addressed by domain
            // when it is non-empty, otherwise by ID. Every other type is addressed by ID as
            // element text.
            if (element.getStructType() == Element.StructType.Topic) {
            	xml += "<Target type=\"" + element.getStructType().toString() + "\" uid=\"" + element.getUID() + "\"></Target>";
            }
            else if (element.getStructType() == Element.StructType.User) {
            	User user = (User)element;
            	if (user.strDomain != null && !user.strDomain.equals("")) {
            		xml += "<Target type=\"" + element.getStructType().toString() + "\">" + user.strDomain + "</Target>";
            	}
            	else {
                    xml += "<Target type=\"" + element.getStructType().toString() + "\">"
                            + element.getId() + "</Target>";
                }
            }
            else {
            	xml += "<Target type=\"" + element.getStructType().toString() + "\">"
            			+ element.getId() + "</Target>";
            }
        }
        xml += "</Targets>";
        
        // Device coordinates stay 0 when the device is not in DataManager or has no stored value.
        // For cameras they also stay 0 when GPS is disabled.
        String latitude="0";
        String longitude="0";
        
        if (strDeviceType.equals("Camera") ){
        	if (session.getDevice(strID) != null ){
	        	Device tmp=session.getDevice(strID);
	        	if(tmp.getGPSEnable()){
	        		if(tmp.getLatitude()!=null){
	        			latitude=tmp.getLatitude();
	        		}
	        		if(tmp.getLongitude()!=null){
	        			longitude=tmp.getLongitude();
	        		}
	        	}
        	}
        }
        else if (strDeviceType.equals("ExtendedDevice") ){
        	if (session.getExtendedDeviceConfig().get(strID)!=null ){
	        	ExtendedDevice tmp=session.getExtendedDeviceConfig().get(strID);
	        	if(tmp.getLatitude()!=null){
	    			latitude=tmp.getLatitude();
	    		}
	    		if(tmp.getLongitude()!=null){
	    			longitude=tmp.getLongitude();
        		}
        	}
        }
        else if(strDeviceType.equals("POS")){
        	if (session.getPOSConfig().get(strID)!=null ){
	        	POS tmp=session.getPOSConfig().get(strID);
	        	if(tmp.getLatitude()!=null){
	    			latitude=tmp.getLatitude();
	    		}
	    		if(tmp.getLongitude()!=null){
	    			longitude=tmp.getLongitude();
        		}
        	}
        }

        xml += "<Mark>";

        // A non-empty item ID adds itemid and itemuid attributes to Device plus a nested Item
        // element. An empty one yields only type, id and uid.
        if (!strItemID.equals("")) {

            xml += "<Device type=\"" + strDeviceType + "\" id=\"" + strID + "\" uid=\"" + strDeviceUUID
                    + "\" itemid=\"" + strItemID + "\" itemuid=\"" + strItemUUID + "\">";
            xml += "<Item id=\"" + strItemID + "\" uid=\"" + strItemUUID + "\"></Item>";
        }
        else {
            xml += "<Device type=\"" + strDeviceType + "\" id=\"" + strID + "\" uid=\"" + strDeviceUUID
                    + "\">";
        }

        // Only the description is HTML-encoded; the other values are inserted as given. Mark
        // carries the device's coordinates, and the trailing Longitude and Latitude carry the
        // values passed to setGPS.
        xml 			+= "</Device>" 
				+ "<Timestamp>" + timeStamp + "</Timestamp>" 
				+ "<Description>"
				+ TextUtils.htmlEncode(strDescription) + "</Description>"
				+ "<Reaction>Live</Reaction>" 
				+ "<Longitude>" + longitude + "</Longitude>"
				+ "<Latitude>" + latitude + "</Latitude>" 
				+ "</Mark>"
				+ "<Longitude>" + strLongitude + "</Longitude>"
				+ "<Latitude>" + strLatitude + "</Latitude>"
				+ "</Notification>";

        return xml;
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void run() {
        boolean result = false;

        try {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);

            // Success depends only on a 200 status; the response body is not read.
            result = response.getStatusLine().getStatusCode() == 200;
            // Delays the callback by two seconds; an interruption here turns even a 200 into
            // failure.
            Thread.sleep(2000);
        } catch (Exception e) {
            result = false;
        }

        client.getConnectionManager().shutdown();
        isRuning = false;
        
        /*callback*/
        synchronized (super.listenerLock) {
            if (listener != null) {
                listener.onFinished(XmlHandler.XmlType.Notify, result, null);
            }
        }
    }

    /**
     * Phone position, written into the notification's top-level Longitude and Latitude, separate
     * from the device coordinates inside Mark.
     */
    public void setGPS(String longitude, String latitude) {
        this.strLongitude = longitude;
        this.strLatitude = latitude;
    }

    public void setMobileUUID(String uid) {
        this.strMobileUUID = uid;
    }

    public void setID(String id) {
        this.strID = id;
    }
    
    public void setDeviceUUID(String uid) {
        this.strDeviceUUID = uid;
    }

    public void setItemID(String itemID) {
        this.strItemID = itemID;
    }

    public void setItemUUID(String itemUUID) {
        this.strItemUUID = itemUUID;
    }

    public void setDeviceType(String deviceType) {
        this.strDeviceType = deviceType;
    }

    public void setDescription(String description) {
        this.strDescription = description;
    }

    /**
     * Stores the list reference itself, which is read when start builds the body.
     */
    public void setTarget(ArrayList<Element> elementList) {
        this.mTargetList = elementList;
    }
}
