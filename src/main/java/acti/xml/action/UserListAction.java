/*
 * Retrieves the user list by authenticated GET on a background thread. On a 200 reply,
 * UserListParser parses the body and decides success. Any other status fails, and the text after
 * the first "=" in the body becomes the error code. The listener gets XmlType.GetUserList and, on
 * failure, a map of httpStatusCode and errorCode.
 */
package acti.xml.action;

import acti.tool.parser.UserListParser;
import acti.xml.action.XmlHandler.XmlType;

import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class UserListAction extends Action {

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

	@Override
	public void run() {
		boolean b = false;
		String errorCode = "";
		// This stays 0 if execute throws, so the failure map reports "0".
		int statusCode = 0;
		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);

			statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				UserListParser parser = new UserListParser();
				b = parser.parse(response.getEntity().getContent());
			}else{
				InputStream content = response.getEntity().getContent();
				String responseString = getStringFromInputStream(content);
				// For example, a body of "Err=12" gives errorCode "12". Without "=", the code
				// stays "".
				int errorIndex = responseString.indexOf("=");
				if ( errorIndex != -1) {
					errorCode = responseString.substring(errorIndex + 1);
				}
			}
		} catch (Exception e) {
			b = false;
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				if(b){
					listener.onFinished(XmlType.GetUserList, b, null);
				}else{
					HashMap<String , String> map = new HashMap<String , String>();
					map.put("httpStatusCode", String.valueOf(statusCode));
					map.put("errorCode", errorCode);
					listener.onFinished(XmlType.GetUserList, b, map);
				}
			}
		}
	}
}
