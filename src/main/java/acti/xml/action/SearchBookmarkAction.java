/*
 * Searches bookmarks with an authenticated GET on a worker thread and passes the parsed event list
 * to the listener. set_CMS_deviceId is called before start and also looks up the device's source
 * ID in DataManager, so both values reach the parser.
 */
package acti.xml.action;

import acti.data.struct.DataManager;
import acti.data.struct.Event;
import acti.tool.parser.SearchBookmarkParser;
import acti.xml.action.XmlHandler.XmlType;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class SearchBookmarkAction extends Action {
	
	private ArrayList<Event> result;
	private String CMS_deviceId;
	private String sourceId;
	
	public void set_CMS_deviceId(String CMS_deviceId) {
		this.CMS_deviceId = CMS_deviceId;
		// The lookup happens here, not in run, so the device must already be known to DataManager
		// when this setter is called.
		this.sourceId = DataManager.getInstance().getDevice(CMS_deviceId).getSourceId();
	}

	public void start(){
		super.start();
		request = new HttpGet(url);
		client = BaseConnection.getHttpClient(120, 5);
		thread = new Thread(this);
		thread.start();
	}
	
	public void stop() {
		super.stop();
	}
	
	public void run() {
		result = null;
		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			// Without a device ID the no-argument parser is used. An empty list still reports
			// success; only an exception reports false.
			SearchBookmarkParser parser = CMS_deviceId != null ? new SearchBookmarkParser(sourceId, CMS_deviceId, null) 
					: new SearchBookmarkParser();
			result = parser.parse(response.getEntity().getContent());
		}
		catch(Exception e) {
			result = null;
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		
		synchronized (listenerLock) {
			if (listener != null) {
				if(result!=null){
					listener.onFinished(XmlType.SearchBookmark, true, result);
				}
				else {
					listener.onFinished(XmlType.SearchBookmark, false, null);
				}
			}
		}
	}
}
