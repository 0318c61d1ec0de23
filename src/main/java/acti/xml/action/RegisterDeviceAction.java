/*
 * Registers this phone as a device by POSTing a DeviceConfig XML document on a worker thread, and
 * reports only a success flag to the listener. start builds the body from the UUID and name set
 * beforehand plus Build.SERIAL, so both setters must run before start.
 */
package acti.xml.action;

import acti.xml.action.XmlHandler.XmlType;

import android.os.Build;
import android.text.TextUtils;

import com.zendeza.connection.BaseConnection;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class RegisterDeviceAction extends Action {

	private String strMobileUUID;
	private String strDeviceName;
	
	public void start() {
		super.start();
		client = BaseConnection.getHttpClient(120, 5);
		request = new HttpPost(url);
		StringEntity entity;
		try {
			entity = new StringEntity(createEntity(), "UTF-8");
			entity.setContentType("text/xml");
			((HttpPost) request).setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the Java platform, so this branch is not expected to
			// run.
			e.printStackTrace();
		}
		thread = new Thread(this);
		thread.start();
	}
	
	private String createEntity(){
		String mobile_SerialNumber = Build.SERIAL;
		// Only the device name is passed through TextUtils.htmlEncode; the UUID and serial number
		// go into the XML as given.
		String entityString="<DeviceConfig>" +
					"<Device uid=\""+strMobileUUID+"\">" + 
					"<MediaType>PUSH</MediaType>" +
					"<Name>"+TextUtils.htmlEncode(strDeviceName)+"</Name>" +
				"<UnitType>Mobile</UnitType>" +
				"<SerialNumber>"+mobile_SerialNumber+"</SerialNumber>" +
					"</Device>" +
			"</DeviceConfig>";
		return entityString;
	}

	public void stop() {
		super.stop();
	}

	public void run() {
		boolean result = false;
		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			// Status 204, 404 and 400 all count as success. Any other status, or an exception,
			// leaves result false.
			if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_NO_CONTENT && 
					!(response.getStatusLine().getStatusCode()==HttpStatus.SC_NOT_FOUND) &&
					!(response.getStatusLine().getStatusCode()==HttpStatus.SC_BAD_REQUEST)){
				result = false;
			}
			else{
				result = true;
			}
		} catch (Exception e) {
			
		}
		client.getConnectionManager().shutdown();;
		isRuning = false;
		
		synchronized (listenerLock) {
			if (listener != null)
				listener.onFinished(XmlType.RegisterDevice, result, null);
		}
	}

	public void setMobileUUID(String strMobileUUID){
		this.strMobileUUID = strMobileUUID;
	}
	
	public void setDeviceName(String strDeviceName) {
		this.strDeviceName = strDeviceName;
	}
	
}
