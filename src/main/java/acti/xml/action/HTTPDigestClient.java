/*
 * Wraps one HttpClient set up for HTTP Digest authentication. The constructor binds the given
 * credentials to the host and port of the server address and makes Digest the preferred scheme,
 * and send executes requests through that client.
 */
package acti.xml.action;

import java.net.URI;
import java.util.Collections;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class HTTPDigestClient { 
	
	private URI serverURI = null;
	String response = null;
	private DefaultHttpClient httpClient = new DefaultHttpClient();
	
	public HTTPDigestClient(String userName, String password, String serverAddress) {
		try {
			// A malformed address is rejected with an IllegalArgumentException instead of leaving
			// the client without credentials.
			serverURI = new URI(serverAddress);
			UsernamePasswordCredentials loginCredentials = new UsernamePasswordCredentials(userName, password);
			httpClient.getCredentialsProvider().setCredentials(new AuthScope(serverURI.getHost(), serverURI.getPort()), loginCredentials);
			httpClient.getParams().setParameter("http.auth.scheme-priority", Collections.singleton("Digest"));
			httpClient.getAuthSchemes().register("Digest", new DigestSchemeFactory());
		} 
		catch (Exception e) {
			throw new IllegalArgumentException("Cannot set up Digest client for address: " + serverAddress, e);
		}
	}
	
	
	/**
	 * Returns null instead of throwing when execution fails, so a null result covers any
	 * exception. A non-null response is returned whatever its status code, and callers must check
	 * it themselves.
	 */
	public HttpResponse send(HttpUriRequest requestToSend) {
		
		HttpResponse serverResponse = null;
		try { 		
			if (httpClient == null)
				return null;
						
			serverResponse = httpClient.execute(requestToSend);
		}
		catch (Exception e) {
		}
		
		return serverResponse;
	}

}
