/*
 * Checks endpoint registration in up to two steps. First comes a GET on url with the inherited
 * auth header. When that leaves status 0, a second GET goes to the device configuration URL, with
 * Basic credentials built from userId and password. Each response goes through a new
 * CheckRegisteredParser set to the same endpoint ARN. The listener is called on the worker thread
 * with the completion flag and the final status byte.
 */
package acti.xml.action;

import acti.tool.parser.CheckRegisteredParser;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;

public class CheckRegisteredWithOldServerAction extends Action{
	private String mEndpointArn;
	private String mDeviceConfigUrl;

	public void start(){
		super.start();
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}

	public void setDeviceConfigUrl(String deviceConfigUrl){
		mDeviceConfigUrl = deviceConfigUrl;
	}

	public void setEndpointArn(String endpointArn){
		mEndpointArn = endpointArn;
	}

	public void stop(){
		super.stop();
	}

	@Override
	public void run() {
		boolean isComplete = false;
		byte status = 0;
		try{
			request = addAuthHeader(request);

			HttpResponse res = client.execute(request);	
			if(res.getStatusLine().getStatusCode() == 200){
				CheckRegisteredParser parser = new CheckRegisteredParser();
				parser.setEndpointArn(mEndpointArn);
				// In this step, completion follows what parse returns; the second step instead
				// sets it true on any 200.
				isComplete = parser.parse(res.getEntity().getContent());

				status = parser.getRegisteredStatus();
			}

			// not registered on the first server: ask the device configuration URL
			if(status == 0){
				// status keeps its initial 0 when the first response is not 200, so the fallback
				// also runs in that case.
				request = new HttpGet(mDeviceConfigUrl);
				// The third argument to BasicScheme.authenticate is false, so it builds a server
				// Authorization header rather than a proxy one.
				request.addHeader(BasicScheme.authenticate
						(new UsernamePasswordCredentials(userId,password),"UTF-8",false));
				res = client.execute(request);	
				if(res.getStatusLine().getStatusCode() == 200){
					CheckRegisteredParser parser = new CheckRegisteredParser();
					parser.setEndpointArn(mEndpointArn);
					parser.parse(res.getEntity().getContent());

					status = parser.getRegisteredStatus();

					isComplete = true;
				}

			}

		}catch(Exception e){
			isComplete = false;
		}
		client.getConnectionManager().shutdown();

		isRuning = false;

		synchronized (listenerLock) {
			if(listener != null){
				listener.onFinished(XmlHandler.XmlType.CheckRegisteredWithOldServer, isComplete, status);
			}
		}
	}
}
