/*
 * Loads cloud devices with an HTTP GET and passes the response to a CloudGetDeviceParser. The
 * parser is handed the group map that the caller supplied through setGroupMap. The listener runs
 * on the worker thread and gets only the success flag with a null payload. For that reason the map
 * has to be set before start.
 */
package acti.xml.action;

import acti.data.struct.CloudGroup;
import acti.tool.parser.CloudGetDeviceParser;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class CloudGetDeviceAction extends Action {

	private HashMap<String, CloudGroup> groupMap;
	
	public void start(){
		super.start();
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}
	
	public void setGroupMap(HashMap<String, CloudGroup> map){
		groupMap = map;
	}
	
	public void stop(){
		super.stop();
	}
	
	@Override
	public void run() {
		boolean isResult = false;
		try{
			request = addAuthHeader(request);
			HttpResponse res = client.execute(request);
			// A non-200 status reports false without reading the body.
			if(res.getStatusLine().getStatusCode() == 200){
				CloudGetDeviceParser parser = new CloudGetDeviceParser();
				parser.setGroupMap(groupMap);
				isResult = parser.parse(res.getEntity().getContent());
			}
		}catch(Exception e){
			isResult = false;
		}
		client.getConnectionManager().shutdown();
		
		isRuning = false;
		
		synchronized (listenerLock) {
			if(listener != null){
				listener.onFinished(XmlHandler.XmlType.CloudGetDevice, isResult, null);
			}
		}
	}

}
