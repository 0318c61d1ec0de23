/*
 * Posts an XML Registration body holding the endpoint ARN on a background thread and reports under
 * UnRegisterEndpontAction whether the server answered 200. setEndpointArn must be called before
 * start, because start builds the body immediately. start also swaps in its own HTTP client.
 */
package acti.xml.action;

import acti.xml.action.XmlHandler.XmlType;

import com.zendeza.connection.BaseConnection;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

public class UnRegisterEndpontAction extends Action {
	private String strEndpointArn;

	@Override
	public void start() {
		super.start();
		// Replaces the held client with one from BaseConnection.getHttpClient(120, 5). run
		// executes on this client and then shuts it down.
		client = BaseConnection.getHttpClient(120, 5);

		request = new HttpPost(url);
		StringEntity se;
		try {
			se = new StringEntity(createEntity(), HTTP.UTF_8);
			se.setContentType("text/xml");
			((HttpPost) request).setEntity(se);
		} catch (UnsupportedEncodingException e) {
			// If the entity cannot be built, the POST goes out without a body, and the thread is
			// still started.
			e.printStackTrace();
		}
		thread = new Thread(this);
		thread.start();

	}

	/**
	 * The ARN is appended as is, without XML escaping. A null ARN becomes the text "null".
	 */
	private String createEntity() {
		StringBuilder entity = new StringBuilder();
		entity.append("<Registration>");
		{
			entity.append("<EndpointArn>");
			entity.append(strEndpointArn);
			entity.append("</EndpointArn>");
		}
		entity.append("</Registration>");
		return entity.toString();
	}

	@Override
	public void stop() {
		super.stop();
	}

	@Override
	public void run() {
		boolean o = false;
		try {
			request = addAuthHeader(request);
			System.out.println("start");
			HttpResponse res = client.execute(request);
			System.out.println(res.getStatusLine().getStatusCode());
			int statusCode = res.getStatusLine().getStatusCode();
			// Only 200 counts as success. The body is never read, and the listener gets no extra
			// data.
			if (statusCode == 200) {
				o = true;
			}
		} catch (Exception e) {
			o = false;
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				listener.onFinished(XmlType.UnRegisterEndpontAction, o, null);
			}
		}
	}
	public void setEndpointArn(String endpointArn){
		this.strEndpointArn = endpointArn;
	}
}
