/*
 * Registers a push token by POSTing a Registration XML document on a worker thread, and passes the
 * returned endpoint ARN to the listener. The token, application name and device name must be set
 * before start, which builds the body. run parses the response with RegisterEndpointParser and
 * then calls onFinished under listenerLock.
 */
package acti.xml.action;

import acti.tool.parser.RegisterEndpointParser;
import acti.xml.action.XmlHandler.XmlType;

import android.text.TextUtils;

import com.zendeza.connection.BaseConnection;
import com.zendeza.data.CodeTable;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class RegisterEndpontAction extends Action {

	private String strToken;
	private String strApplicationName;
	private String strDeviceName;
	
	public void start() {
		super.start();
		client = BaseConnection.getHttpClient(120, 5);
		request = new HttpPost(url);
		StringEntity entity;
		try {
			entity = new StringEntity(createEntity(),"UTF-8");
			entity.setContentType("text/xml");
			((HttpPost) request).setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		thread = new Thread(this);
		thread.start();
	}
	
	private String createEntity(){
		// Platform is fixed to GCM. Only the device name is HTML-encoded; the token and
		// application name are inserted as given.
		String entityString = "<Registration>" +
								"<Token>"+ strToken +"</Token>" +
								"<Platform>GCM</Platform>" +
								"<ApplicationName>"+ strApplicationName +"</ApplicationName>" +
								"<CustomUserData><DeviceName>"+
								TextUtils.htmlEncode(strDeviceName)+
								"</DeviceName></CustomUserData>" +
							"</Registration>";
		return entityString;
	}

	public void stop() {
		super.stop();
	}
	
	public void run() {
		boolean result = false;
		String endpointArn = null;
		int errorCode = CodeTable.GET_ENDPOINT_FAILED;
		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			int status_code = response.getStatusLine().getStatusCode();
			RegisterEndpointParser parser =  new RegisterEndpointParser();
			// Success needs both status 200 and a body the parser accepts. Any other status, a
			// rejected body or an exception reports false.
			if(status_code==HttpStatus.SC_OK) {
				if(parser.parse(response.getEntity().getContent())){
					endpointArn = parser.getArn();
					result = true;
				}
				else{
					result = false;
				}
			}
			else if(status_code==HttpStatus.SC_BAD_REQUEST) {
				// A 400 body is parsed for the server's error code, which replaces the default
				// GET_ENDPOINT_FAILED only when parsing succeeds.
				if(parser.parse(response.getEntity().getContent()))
					errorCode = parser.getErrorCode();
				result = false;
			}
			else {
				result = false;
			}
		} catch (Exception e) {
			result = false;
			errorCode = CodeTable.GET_ENDPOINT_CONNECT_FAILED;
		}
		
		client.getConnectionManager().shutdown();;
		isRuning = false;
		
		synchronized (listenerLock) {
			if (listener != null){
				// The payload is the ARN string on success and null on every failure path.
				listener.onFinished(XmlType.RegisterEndpontAction, result, endpointArn);
			}
		}
	}
	
	public void setToken(String strToken){
		this.strToken = strToken;
	}
	
	public void setApplicationName(String strApplicationName){
		this.strApplicationName = strApplicationName;
	}
	
	public void setDeviceName(String strDeviceName) {
		this.strDeviceName = strDeviceName;
	}

}
