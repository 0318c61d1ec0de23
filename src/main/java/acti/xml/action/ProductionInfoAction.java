/*
 * Fetches product information with an authenticated GET on a worker thread and tells the listener
 * whether ProductInfoParser accepted the body. On failure it reports the HTTP status and an error
 * code as strings in a map. No client is created in start, so run uses whatever the inherited
 * client field holds.
 */
package acti.xml.action;

import acti.tool.parser.ProductInfoParser;
import acti.xml.action.XmlHandler.XmlType;

import com.zendeza.data.CodeTable;

import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class ProductionInfoAction extends Action {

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
		boolean result=false;
		HttpResponse response = null;
		HttpEntity entity = null;
		String bodyString = "";
		String errorCode = "";
		int statusCode = 0;
		try {
			request = addAuthHeader(request);
			response = client.execute(request);
			statusCode = response.getStatusLine().getStatusCode();
			if(statusCode == HttpStatus.SC_OK){
				entity = response.getEntity();
				InputStream content = entity.getContent();
				ProductInfoParser parser = new ProductInfoParser();
				result = parser.parse(content);
			}
			else{
				entity = response.getEntity();
				InputStream content = entity.getContent();
				bodyString = getStringFromInputStream(content);
				// the error code follows the first '=' of the body
				int splitIndex= bodyString.indexOf("=");
				// For a body such as "code=42", errorCode becomes "42"; with no '=' it stays
				// empty.
				if(splitIndex!=-1){
					errorCode = bodyString.substring(splitIndex+1);
				}
			}
		} catch (Exception e) {
			// statusCode keeps its last value here, so a failure before any response reports "0"
			// together with this code.
			errorCode = String.valueOf(CodeTable.GET_PRODUCT_INFO_ERROR);
		}
		
		client.getConnectionManager().shutdown();;
		isRuning = false;
		
		synchronized (listenerLock) {
			if (listener != null){
				// A 200 whose body the parser rejects also lands in the map branch, with status
				// "200" and an empty error code.
				if(result)
					listener.onFinished(XmlType.GetProductInfo, result, null);
				else{
					HashMap<String, Object> returnObject = new HashMap<String, Object>();
					returnObject.put("httpStatusCode", String.valueOf(statusCode));
					returnObject.put("errorCode", errorCode);
					listener.onFinished(XmlType.GetProductInfo, result, returnObject);
				}
			}
		}
	}
}
