/*
 * Subscribes a topic to a mobile endpoint by POSTing an XML Subscription document on a worker
 * thread and reports the outcome to the listener. setTopic and setMobileArn must be called before
 * start, because start builds the body from them. run sends the request and parses the response by
 * status. Success passes the subscription ARN; failure passes an integer error code chosen by
 * status or exception.
 */
package acti.xml.action;

import acti.tool.parser.SubscribeParser;

import android.content.Context;

import com.zendeza.data.CodeTable;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class SubscribeAction extends Action {
	private String strTopic;
	private String strMobileArn;
	private Context mContext;
	private String mToken;

	@Override
	public void start() {
		super.start();
		request = new HttpPost(url);
		try {
			// The body is a UTF-8 text/xml entity; if the encoding were rejected, the stack trace
			// is printed and the POST is still sent without a body.
			StringEntity httpEntity = new StringEntity(createEntity(), "UTF-8");
			httpEntity.setContentType("text/xml");
			((HttpPost) request).setEntity(httpEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Builds Subscription with a fixed Protocol of application, then SourceKey from the topic and
	 * EndpointArn from the mobile ARN, in that order.
	 */
	private String createEntity() {

		String strProtocol = "application";

		StringBuilder sbOut = new StringBuilder();
		sbOut.append("<Subscription>");

		// <Protocol>
		sbOut.append("<Protocol>");
		sbOut.append(strProtocol);
		sbOut.append("</Protocol>");
		// </Protocol>

		// <SourceKey>
		sbOut.append("<SourceKey>");
		// A null topic passes through escapeXml unchanged, and StringBuilder then appends the text
		// null.
		sbOut.append(escapeXml(strTopic));
		sbOut.append("</SourceKey>");
		// </SourceKey>

		// <EndpointArn>
		sbOut.append("<EndpointArn>");
		sbOut.append(escapeXml(strMobileArn));
		sbOut.append("</EndpointArn>");
		// </EndpointArn>
		sbOut.append("</Subscription>");
		return sbOut.toString();
	}

	// Escapes XML markup characters so values cannot alter the document structure
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// '&' is replaced first, so the '&' in the "&lt;" and "&gt;" added later is not escaped
		// again; for example, "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public void stop() {
		super.stop();
	}
	
	public void setContext(Context context) {
		mContext = context;
	}

	public void setToken(String token){
		mToken = token;
	}
	
	@Override
	public void run() {
		HttpResponse httpResponse;
		boolean result = false;
		String subscriptionArn = null;
		int errorCode = 0;
		try {
			request = addAuthHeader(request);
			httpResponse = client.execute(request);
			SubscribeParser subParser = new SubscribeParser();
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Set to 400 once a response arrives, so a 200 whose parse fails, or a 400 whose body
			// cannot be parsed, reports 400.
			errorCode = 400;
			if (statusCode == 200) {
				if (subParser.parse(httpResponse.getEntity().getContent())) {
					subscriptionArn = subParser.getSubscriptionArn();
					result = true;
				}
			} else if (statusCode == 400) {
				if (subParser.parse(httpResponse.getEntity().getContent())) {
					// A parsed 400 body supplies its own error code in place of the default.
					errorCode = subParser.getErrorCode();
				}
			} else {
				errorCode = CodeTable.SUBSCRIBE_FAILED;
			}
		} catch (Exception e) {
			// Any exception, including one thrown while parsing after a response arrived,
			// overrides the code with SUBSCRIBE_CONNECT_FAILED.
			errorCode = CodeTable.SUBSCRIBE_CONNECT_FAILED;
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				if (result) {
					listener.onFinished(XmlHandler.XmlType.SubscribeAction, result, subscriptionArn);
				} else {
					listener.onFinished(XmlHandler.XmlType.SubscribeAction, result, errorCode);
				}
			}
		}
	}

	public void setTopic(String strTopic) {
		this.strTopic = strTopic;
	}

	public void setMobileArn(String strMobileArn) {
		this.strMobileArn = strMobileArn;
	}
}
