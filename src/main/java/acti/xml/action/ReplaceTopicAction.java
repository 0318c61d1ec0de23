/*
 * Replaces a push topic subscription by POSTing a Subscription XML document that names the old
 * subscription ARN, the new source key and the endpoint ARN, all set before start. run parses the
 * reply with ReplaceTopicParser. It gives the listener either the new subscription ARN or an
 * integer error code, depending on the flag.
 */
package acti.xml.action;

import acti.tool.parser.ReplaceTopicParser;
import acti.xml.action.XmlHandler.XmlType;

import com.zendeza.data.CodeTable;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class ReplaceTopicAction extends Action {

	private String strSubscriptionArn;
	private String strTopic;
	private String strMobileArn;
	
	public void start() {
		super.start();
		request = new HttpPost(url);
		StringEntity entity;
		try {
			entity = new StringEntity(createEntity(), "UTF-8");
			entity.setContentType("text/xml");
			((HttpPost) request).setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		thread = new Thread(this);
		thread.start();
	}
	
	private String createEntity(){
		// Values go into the XML as given, without encoding.
		String entityString =
				"<Subscription>" +
				"<OrgSubscriptionArn>"+strSubscriptionArn+"</OrgSubscriptionArn>" +
				"<Protocol>application</Protocol>" +
				"<SourceKey>"+strTopic+"</SourceKey>" +
				"<EndpointArn>"+strMobileArn+"</EndpointArn>" +
			"</Subscription>";
		
		return entityString;
	}

	public void stop() {
		super.stop();
	}

	public void run() {
		boolean result = false;
		String new_subscription_arn = null;
		// Defaults to HTTP 400, which is what a 200 reply with a body the parser rejects ends up
		// reporting.
		int errorCode = HttpStatus.SC_BAD_REQUEST;
		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			ReplaceTopicParser parser =  new ReplaceTopicParser();
			int status_code = response.getStatusLine().getStatusCode();
			if(status_code==HttpStatus.SC_OK){
				if(parser.parse(response.getEntity().getContent())){
					new_subscription_arn = parser.getSubscriptionArn();
					result = true;
				}
				else{
					result = false;
				}
			}
			else if(status_code==HttpStatus.SC_BAD_REQUEST){
				// For a 400 reply, the parser's own error code replaces the default only if the
				// body parses.
				if(parser.parse(response.getEntity().getContent()))
					errorCode = parser.getErrorCode();
				result = false;
			}
			else{
				errorCode = CodeTable.REPLACE_TOPIC_FAILED;
				result = false;
			}
		} catch (Exception e) {
			result = false;
			errorCode = CodeTable.REPLACE_TOPIC_CONNECT_FAILED;
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		
		synchronized (listenerLock) {
			if (listener != null){
				// The payload type depends on the flag: a String ARN on success, an autoboxed
				// Integer on failure.
				if(result)
					listener.onFinished(XmlType.ReplaceTopicAction, result, new_subscription_arn);
				else
					listener.onFinished(XmlType.ReplaceTopicAction, result, errorCode);
			}
		}
	}
	
	public void setTopic(String strTopic){
		this.strTopic = strTopic;
	}
	
	public void setMobileArn(String strMobileArn){
		this.strMobileArn = strMobileArn;
	}
	
	public void setSubscriptionArn(String strSubscriptionArn){
		this.strSubscriptionArn = strSubscriptionArn;
	}

}
