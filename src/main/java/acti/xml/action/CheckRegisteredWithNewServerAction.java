/*
 * Asks a server with an HTTP GET whether an endpoint is registered. run calls the listener
 * directly on the worker thread, with no Handler in between. A 200 response is parsed by a
 * CheckRegisteredParser given the endpoint ARN, and the parser's status byte is reported.
 */
package acti.xml.action;

import acti.tool.parser.CheckRegisteredParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class CheckRegisteredWithNewServerAction extends Action{
	private String mEndpointArn;

	public void start(){
		super.start();
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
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
			// Any other status, or an exception, reports false with status 0; the return value of
			// parse is not used, so a 200 that parses without throwing counts as complete.
			if(res.getStatusLine().getStatusCode() == 200){
				CheckRegisteredParser parser = new CheckRegisteredParser();
				parser.setEndpointArn(mEndpointArn);
				parser.parse(res.getEntity().getContent());

				status = parser.getRegisteredStatus();

				isComplete = true;
			}
		}catch(Exception e){
			isComplete = false;
			status = 0;
		}
		client.getConnectionManager().shutdown();

		isRuning = false;

		synchronized (listenerLock) {
			if(listener != null){
				listener.onFinished(XmlHandler.XmlType.CheckRegisteredWithNewServer, isComplete, status);
			}
		}
	}
}
