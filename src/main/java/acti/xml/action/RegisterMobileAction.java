/*
 * Registers the phone's mobile configuration by POSTing a MobileDeviceConfig XML document on a
 * worker thread. start assembles the body from the UUID, endpoint ARN and device name set
 * beforehand, plus Build.SERIAL and Build.DEVICE, so all three setters must run before start. run
 * reports only a success flag. No client is created here, so the inherited client field is what
 * executes the request.
 */
package acti.xml.action;

import acti.xml.action.XmlHandler.XmlType;

import android.os.Build;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class RegisterMobileAction extends Action {

	private String strUUID;
	private String strMobileArn;
	private String strDeviceName;
	
	public void start() {
		super.start();
		request = new HttpPost(url);
		StringEntity entity;
		try {
			entity = new StringEntity(creatEntity(), "UTF-8");
			entity.setContentType("text/xml");
			((HttpPost) request).setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		thread = new Thread(this);
		thread.start();
	}
	
	private String creatEntity(){
		String mobile_SerialNumber = Build.SERIAL;
		String mobile_ModelNumber = Build.DEVICE;
		// Unlike the other registration bodies, this one begins with an XML declaration. Only the
		// name is HTML-encoded.
		String entityString="<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
				"<MobileDeviceConfig>" + 
			"<Device uid=\""+strUUID+"\">" + 
				"<Name>" + TextUtils.htmlEncode(strDeviceName) + "</Name>" + 
				"<SerialNumber>" + mobile_SerialNumber+ "</SerialNumber>" + 
				"<EndPointARN>" + strMobileArn + "</EndPointARN>" + 
				"<Platform>GCM</Platform>" + 
				"<ModelNumber>"+mobile_ModelNumber+"</ModelNumber>" + 
			"</Device>" + 
			"</MobileDeviceConfig>";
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
			// Only status 204 counts as success; 200 or any other code reports false.
			if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_NO_CONTENT){
				result = false;
			}
			else{
				result = true;
			}
		} catch (Exception e) {
			result = false;
		}
		client.getConnectionManager().shutdown();;
		isRuning = false;
		
		synchronized (listenerLock) {
			if (listener != null){
				listener.onFinished(XmlType.RegisterMobile, result, null);
			}
		}
	}
	
	public void setMobileUUID(String strUUID){
		this.strUUID = strUUID;
	}
	
	public void setMobileArn(String strMobileArn) {
		this.strMobileArn = strMobileArn;
	}
	
	public void setDeviceName(String strDeviceName) {
		this.strDeviceName = strDeviceName;
	}
}
