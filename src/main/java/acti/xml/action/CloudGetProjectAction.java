/*
 * Requests project data with an HTTP GET on a worker thread. It reports only whether
 * CloudGetProjectParser accepted the body, and the payload passed to onFinished is null.
 */
package acti.xml.action;

import acti.tool.parser.CloudGetProjectParser;

import com.zendeza.connection.BaseConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class CloudGetProjectAction extends Action{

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
		try{
			request = addAuthHeader(request);
			HttpResponse res = client.execute(request);
			// Non-200 responses and exceptions both leave isResult false; either way, the
			// connection manager is shut down before the listener runs.
			if(res.getStatusLine().getStatusCode() == 200){
				CloudGetProjectParser parser = new CloudGetProjectParser();
				isResult = parser.parse(res.getEntity().getContent());
			}
		}catch(Exception e){
			isResult = false;
		}
		client.getConnectionManager().shutdown();

		isRuning = false;

		synchronized (listenerLock) {
			if(listener != null){
				listener.onFinished(XmlHandler.XmlType.CloudGetProject, isResult, null);
			}
		}
	}

}
