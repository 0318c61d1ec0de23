/*
 * Fetches cloud groups with an HTTP GET on a client built in start. The group map taken from the
 * parser goes to the listener with the parse flag. Unlike CloudGetDeviceAction, this map comes out
 * of the parser and is not supplied by the caller.
 */
package acti.xml.action;

import acti.data.struct.CloudGroup;
import acti.tool.parser.CloudGetGroupParser;

import com.zendeza.connection.BaseConnection;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class CloudGetGroupAction extends Action {
	
	public void start(){
		super.start();
		client = BaseConnection.getHttpClient(120, 5);
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}
	
	public void stop(){
		super.stop();
	}
	
	@Override
	public void run() {
		boolean isResult = false;
		HashMap<String, CloudGroup> result = null;
		try{
			request = addAuthHeader(request);
			HttpResponse res = client.execute(request);
			if(res.getStatusLine().getStatusCode() == 200){
				CloudGetGroupParser parser = new CloudGetGroupParser();
				isResult = parser.parse(res.getEntity().getContent());
				// Read even when parse returns false, so the listener can get a map with a false
				// flag; it stays null on a non-200 status or an exception.
				result = parser.getGroupMap();
			}
		}catch(Exception e){
			isResult = false;
		}
		client.getConnectionManager().shutdown();
		
		isRuning = false;
		
		synchronized (listenerLock) {
			if(listener != null){
				listener.onFinished(XmlHandler.XmlType.CloudGetGroup, isResult, result);
			}
		}
	}

}
