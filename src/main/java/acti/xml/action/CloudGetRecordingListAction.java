/*
 * Posts a JSON search for recordings and hands the parsed queue of string maps to the listener.
 * The three setters have to be called before start, because start writes ProjectUID, UID and
 * SearchTime into the request body at once. run then sends that body with the auth header. A 200
 * response is parsed by a parser that also receives SearchTime.
 */
package acti.xml.action;

import acti.tool.parser.CloudGetRecordingListParser;

import com.zendeza.connection.BaseConnection;

import java.util.HashMap;
import java.util.Queue;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class CloudGetRecordingListAction extends Action{

	private String ProjectUID;
	private String UID;
	private long SearchTime;

	public void start(){
		super.start();
		client = BaseConnection.getHttpClient(120, 5);
		request = new HttpPost(url);

		// A JSON or encoding failure is only printed; the thread still starts and sends the POST
		// without a body.
		try {
			JSONObject obj = new JSONObject();
			obj.put("ProjectUID", ProjectUID);
			obj.put("UID", UID);
			// With org.json, putting a null String removes the key, so an unset ProjectUID or UID
			// is left out of the JSON instead of being sent as null.
			obj.put("SearchTime", SearchTime);

			StringEntity se = new StringEntity(obj.toString(), "UTF-8");
			se.setContentType("application/json");
			((HttpPost) request).setEntity(se);
		} catch (Exception e) {
			e.printStackTrace();
		}
		thread = new Thread(this);
		thread.start();
	}

	public void setSearchTime(long searchTime){
		SearchTime = searchTime;
	}

	public void setProjectUID(String projectUID){
		ProjectUID = projectUID;
	}

	public void setUID(String UID){
		this.UID = UID;
	}


	public void stop(){
		super.stop();
	}

	@Override
	public void run() {
		boolean isResult = false;
		Queue<HashMap<String, String>> result = null;
		try{
			request = addAuthHeader(request);
			HttpResponse res = client.execute(request);	
			CloudGetRecordingListParser parser = new CloudGetRecordingListParser();
			parser.setSearchTime(SearchTime);
			if(res.getStatusLine().getStatusCode() == 200){
				isResult = parser.parse(res.getEntity().getContent());
				// The queue is read only after a successful parse, so a false flag always comes
				// with a null result.
				if(isResult)
					result = parser.getResult();
			}
		}catch(Exception e){
		}
		client.getConnectionManager().shutdown();

		isRuning = false;

		synchronized (listenerLock) {
			if(listener != null){
				if(isResult)
					listener.onFinished(XmlHandler.XmlType.CloudGetRecordingList, isResult, result);
				else
					listener.onFinished(XmlHandler.XmlType.CloudGetRecordingList, isResult, result);
			}
		}
	}

}
