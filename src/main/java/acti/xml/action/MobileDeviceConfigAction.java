/*
 * Fetches the mobile-device configuration over HTTP on a worker thread and reports one
 * GetMobileDeviceConfig result whose payload is the HTTP status code.
 */
package acti.xml.action;

import acti.tool.parser.MobileDeviceConfigParser;
import acti.xml.action.XmlHandler.XmlType;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class MobileDeviceConfigAction extends Action {
	@Override
	public void start() {
		super.start();
		
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void stop() {
		super.stop();
	}
	
	public void run() {
		boolean isSuccess = false;
		
		// Stays -1 when the request throws, so the listener can tell a network failure from an
		// HTTP error.
		int statusCode = -1;
		
		try {
			request = addAuthHeader(request);
			
			HttpResponse response = client.execute(request);				
			statusCode = response.getStatusLine().getStatusCode();
			if(statusCode == HttpStatus.SC_OK)
			{
				MobileDeviceConfigParser parser = new MobileDeviceConfigParser();
				isSuccess = parser.parse(response.getEntity().getContent());
				
			}
			else if(statusCode == HttpStatus.SC_NOT_FOUND) //404
			{
				// A 404 counts as success, so the listener receives true with 404 and must check
				// the code to tell it apart from a parsed 200.
				isSuccess = true;
				statusCode = HttpStatus.SC_NOT_FOUND;
			}
		} 
		catch (Exception e) {
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
				
		synchronized(listenerLock) {
			if (this.listener != null) {
				this.listener.onFinished(XmlType.GetMobileDeviceConfig, isSuccess, statusCode);
			}
		}
	}
}
