/*
 * Prepares an HTTP request for authentication and hands the same request object back with an
 * Authorization header added. A probe request reads the server's WWW-Authenticate challenge and
 * picks Digest when that challenge asks for it, and Basic otherwise.
 */
package com.zendeza.connection;

import acti.com.util.ZnrUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;

public class HttpAuthenticate
{
	protected HttpClient client;
	private HttpRequestBase checkRequest;
	private String userId;
	private String password;
	
	
	public HttpAuthenticate(HttpRequestBase cameraRequest, String userId, String password, boolean tolowerCase)
	{
		checkRequest = cameraRequest; 
		this.userId = userId;
		this.password = password;
		client = BaseConnection.getHttpClient(5);
	}
	
	/**
	 * Executes the stored request once as a probe, adds the matching auth header to that same
	 * request object, and returns it; any exception during the probe falls back to adding a Basic
	 * header.
	 */
	public HttpRequestBase getAuthHeader()
	{
		try
		{
			HttpResponse response = client.execute(checkRequest);
			Header auth = response.getFirstHeader("WWW-Authenticate");
			
			if ((auth != null) && (auth.getValue().indexOf("Digest") != -1))
			{
				DigestScheme digest = new DigestScheme();
				digest.processChallenge(auth);

				Credentials creds = new UsernamePasswordCredentials(userId, password);
				checkRequest.addHeader(digest.authenticate(creds, checkRequest));
			}
			else
			{
				// Basic is added only when the request carries no headers yet, so a request that
				// already has headers is returned unchanged.
				if (checkRequest.getAllHeaders().length == 0)
				{
					Header bs = BasicScheme.authenticate(new UsernamePasswordCredentials(userId, password), "UTF-8", false);
					checkRequest.addHeader(bs);
				}
			}
		}
		catch (Exception obj)
		{
			ZnrUtil.Log("devtag", "getAuthHeaderERROR:" + obj.getMessage()); 
			Header bs = BasicScheme.authenticate(new UsernamePasswordCredentials(userId, password), "UTF-8", false);
			checkRequest.addHeader(bs);
		}
		finally
		{
			// Runs on success and failure alike, closing the connections of the client built in
			// the constructor.
			client.getConnectionManager().shutdown();
		}
		
		return checkRequest;
	}

}
