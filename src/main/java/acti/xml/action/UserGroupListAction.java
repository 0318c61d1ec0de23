/*
 * Loads the user group list by authenticated GET on a worker thread. A 200 body is handed to
 * UserGroupListParser, whose return value is the outcome. Any other status is a failure, with the
 * error code taken from the body after its first "=". The listener receives
 * XmlType.GetUserGroupList and, on failure, a map with httpStatusCode and errorCode.
 */
package acti.xml.action;

import acti.tool.parser.UserGroupListParser;
import acti.xml.action.XmlHandler.XmlType;

import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class UserGroupListAction extends Action {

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
		// This remains 0 when execute throws before a status is read.
		int statusCode = 0;
		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);

			statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				UserGroupListParser parser = new UserGroupListParser();
				b = parser.parse(response.getEntity().getContent());
			}else{
				InputStream content = response.getEntity().getContent();
				String responseString = getStringFromInputStream(content);
				// For example, "Error=5" gives "5". A body with no "=" leaves errorCode as "".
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
					listener.onFinished(XmlType.GetUserGroupList, b, null);
				}else{
					HashMap<String , String> map = new HashMap<String , String>();
					map.put("httpStatusCode", String.valueOf(statusCode));
					map.put("errorCode", errorCode);
					listener.onFinished(XmlType.GetUserGroupList, b, map);
				}
			}
		}
	}
}
