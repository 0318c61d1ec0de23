/*
 * Loads a device's configuration with an HTTP GET. The parser is picked from the product type held
 * in DataManager: the ERC parser for an ERCServer and the general parser otherwise. On success the
 * listener gets true and no payload. On failure it gets a map holding the HTTP status code and an
 * error code cut from the response body, both as strings.
 */
package acti.xml.action;

import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;
import acti.tool.parser.DeviceConfigParser;
import acti.tool.parser.DeviceConfigParser_ERC;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

public class DeviceConfigAction extends Action {

	public void start() {
		super.start();
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}

	public void stop() {
		super.stop();
	}

	public void run() {
		// Starts true; a failed request, a non-200 status or a parse returning false make it false.
		boolean verify_result = true;
		// Stays 0 when the request throws before any response, so the failure map then carries
		// "0".
		int status_code = 0;
		// Stays empty unless a non-200 body contains '='.
		String errorCode = "";
		try {
			request = addAuthHeader(request);
			HttpResponse res = client.execute(request);
			status_code = res.getStatusLine().getStatusCode();

			if(status_code == 200){
				if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ERCServer){
					DeviceConfigParser_ERC parser = new DeviceConfigParser_ERC();
					verify_result = parser.parse(res.getEntity().getContent());
				}else{
					DeviceConfigParser parser = new DeviceConfigParser();
					verify_result = parser.parse(res.getEntity().getContent());
				}
			}else{
				verify_result = false;

				// the error code follows the first '=' in the response body
				InputStream is;
				String inputString;
				is = res.getEntity().getContent();
				inputString = getStringFromInputStream(is);
				String searchString = "=";
				// Example: a body of "code=12" yields errorCode "12"; everything after the first
				// '=' is kept, trailing text included.
				int substringIndex = inputString.indexOf(searchString);
				if (substringIndex != -1) {
					errorCode = inputString.substring(substringIndex + 1);
				}


			}
		} catch (SocketTimeoutException e) {
			// Timeouts end the same way as any other exception, with false plus the status and
			// error code collected so far.
			verify_result = false;
		} catch (ConnectTimeoutException e) {
			verify_result = false;
		} catch (Exception e) {
			// other failures also count as not loaded
			verify_result = false;
		}
		client.getConnectionManager().shutdown();

		isRuning = false;

		synchronized (listenerLock) {
			if (listener != null) {
				if (verify_result) {
					listener.onFinished(XmlHandler.XmlType.GetDeviceConfig,
							verify_result, null);
				} else {
					// After a 200 whose parse returned false, this map holds "200" and an empty
					// error code.
					HashMap<String, String> result = new HashMap<String, String>();
					result.put("httpStatusCode", String.valueOf(status_code));
					result.put("errorCode", errorCode);
					listener.onFinished(XmlHandler.XmlType.GetDeviceConfig,
							verify_result, result);
				}
			}
		}
	}
}
