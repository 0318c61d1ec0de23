/*
 * Fetches the user configuration with an authenticated GET on a background thread, and
 * UserConfigParser's result on a 200 body decides success. Any other status fails, and the text
 * after the first "=" in the body becomes the error code. The listener receives
 * XmlType.GetUserConfig and, on failure, a map holding httpStatusCode and errorCode.
 */
package acti.xml.action;

import acti.tool.parser.UserConfigParser;
import acti.xml.action.XmlHandler.XmlType;

import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class UserConfigAction extends Action {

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
		// This is left at 0 if execute throws, so the map then reports "0".
		int statusCode = 0;
		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);

			statusCode = response.getStatusLine().getStatusCode();
			// The parser is created for every response but used only when the status is 200.
			UserConfigParser parser = new UserConfigParser();
			if (statusCode == HttpStatus.SC_OK) {
				b = parser.parse(response.getEntity().getContent());
			}else{
				InputStream content = response.getEntity().getContent();
				String responseString = getStringFromInputStream(content);
				int errorIndex = responseString.indexOf("=") ;
				if ( errorIndex != -1) {
					// For example, "Code=7" yields "7". Without "=", errorCode remains "".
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
					listener.onFinished(XmlType.GetUserConfig, b, null);
				}else{
					HashMap<String , String> map = new HashMap<String , String>();
					map.put("httpStatusCode", String.valueOf(statusCode));
					map.put("errorCode", errorCode);
					listener.onFinished(XmlType.GetUserConfig, b, map);
				}
			}
		}
	}

}
