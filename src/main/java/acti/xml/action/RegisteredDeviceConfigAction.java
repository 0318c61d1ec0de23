/*
 * Fetches the registered device configuration with an authenticated GET on a worker thread and
 * reports whether RegisteredDeviceConfigParser accepted it. The endpoint ARN from setEndpointArn
 * is handed to the parser before parsing. The listener receives only the flag, with no payload.
 */
package acti.xml.action;

import acti.tool.parser.RegisteredDeviceConfigParser;
import acti.xml.action.XmlHandler.XmlType;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class RegisteredDeviceConfigAction extends Action {

	private String mEndpointArn;
	
	public void start() {
		super.start();
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}
	
	public void setEndpointArn(String arn){
		mEndpointArn = arn;
	}
	
	public void stop() {
		super.stop();
	}

	public void run() {
		boolean result = false;
		try {
			request = addAuthHeader(request);
			 HttpResponse response = client.execute(request);
			// Any status other than 200 skips parsing and reports false.
			if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK){
				result = false;
			}
			else{
				RegisteredDeviceConfigParser parser = new RegisteredDeviceConfigParser();
				parser.setEndpointArn(mEndpointArn);
				result = parser.parse(response.getEntity().getContent());
			}
		} catch (Exception e) {
			result = false;
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		
		synchronized (listenerLock) {
			if (listener != null){
				listener.onFinished(XmlType.GetRegisteredDeviceConfig, result, null);
			}
		}
	}
}
