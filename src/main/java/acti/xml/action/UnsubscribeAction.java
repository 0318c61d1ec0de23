/*
 * Posts an XML Subscription body with the subscription ARN on a worker thread and reports to the
 * listener under XmlType.UnsubscribeAction. A 200 reply succeeds if UnsubscribeParser accepts the
 * body. A 400 reply succeeds only when the parsed error code equals
 * CodeTable.ENDPOINT_SNS_UNSUBSCRIBE_TOPIC_ERROR. Failures pass an int error code to the listener.
 * setSubscriptionArn must precede start, since start builds the body.
 */
package acti.xml.action;

import acti.tool.parser.UnsubscribeParser;
import acti.xml.action.XmlHandler.XmlType;

import com.zendeza.data.CodeTable;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

public class UnsubscribeAction extends Action{
	private String strSubscriptionArn;
	
	@Override
	public void start() {
		super.start();
		request = new HttpPost(url);
		StringEntity se;
		try {
			se = new StringEntity(createEntity(), HTTP.UTF_8);
			se.setContentType("text/xml");
			((HttpPost) request).setEntity(se);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		thread = new Thread(this);
		thread.start();
	}
	
	private String createEntity() {
		StringBuilder entity = new StringBuilder();
		entity.append("<Subscription>");
		{
			entity.append("<SubscriptionArn>");
			entity.append(strSubscriptionArn);
			entity.append("</SubscriptionArn>");
		}
		entity.append("</Subscription>");
		return entity.toString();
	}
	
	@Override
	public void stop() {
		super.stop();
	}
	
	@Override
	public void run() {
		boolean o = false;
		// This 400 is reported when a 200 or a 400 body fails to parse. Other statuses report
		// UNSUBSCRIBE_FAILED, and exceptions report UNSUBSCRIBE_CONNECT_FAILED.
		int errorCode = 400;
		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);

			UnsubscribeParser parser = new UnsubscribeParser();
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				o = parser.parse(response.getEntity().getContent());
			}
			else if (statusCode == 400){
				o = parser.parse(response.getEntity().getContent());
				if (o) {
					// only the "not subscribed" error counts as a successful unsubscribe
					errorCode = parser.getErrorCode();
					// Any other parsed code stays in errorCode and goes to the listener with the
					// failure.
					if(errorCode != CodeTable.ENDPOINT_SNS_UNSUBSCRIBE_TOPIC_ERROR)
						o = false;
				}
			}
			else 
			{
				errorCode = CodeTable.UNSUBSCRIBE_FAILED;
				o = false;
			}
		} catch (Exception e) {
			o = false;
			errorCode = CodeTable.UNSUBSCRIBE_CONNECT_FAILED;
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				if (o) {
					listener.onFinished(XmlType.UnsubscribeAction, o, null);
				} else {
					// Here the error code is passed as an int, not as the status map used by the
					// GET actions.
					listener.onFinished(XmlType.UnsubscribeAction, o, errorCode);
				}
			}
		}
	}

	public void setSubscriptionArn(String strSubscriptionArn)
	{
		this.strSubscriptionArn = strSubscriptionArn;
	}

}
