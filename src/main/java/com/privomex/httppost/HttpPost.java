package com.privomex.httppost;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;

/**
 * Posts a string body as text/xml in UTF-8 using commons-httpclient 3. Each call builds a new
 * HttpClient with its own timeouts, whose connection closes once the response body is read.
 */
public class HttpPost {
	private long lngSetConnectionManagerTimeout = 5000;
	private Integer intSetSoTimeout = 10000;
	private String strBaseEndPoint;
	
	/**
	 * Uses fixed 5000 ms and 10000 ms timeouts, not the setter values, and posts to strEndpoint.
	 * The executed method is returned so the caller can read the status and body.
	 */
	public PostMethod executeHttpClient(String strPost, String strEndpoint) throws Exception {
        HttpClientParams httpClientParams = new HttpClientParams();
        // Set the default timeout in case the connection manager does not grant a connection
        httpClientParams.setConnectionManagerTimeout(5000);
        // Set the default timeout in case the socket times out mid operation
        httpClientParams.setSoTimeout(10000);
        
        HttpClient httpClient = new HttpClient(httpClientParams, new SimpleHttpConnectionManager(true));
        PostMethod method = new PostMethod(strEndpoint);
        
        method.setRequestEntity(new StringRequestEntity(strPost, "text/xml", "UTF-8"));
        httpClient.executeMethod(method);
        return method;
    }
	
	/**
	 * Uses the setter timeouts and the base endpoint, so setBaseEndPoint must be called first.
	 * Only the body is returned and the status code is not checked.
	 */
	public String executeHttpClient(String strPost) throws Exception {
        HttpClientParams httpClientParams = new HttpClientParams();
        // Set the default timeout in case the connection manager does not grant a connection
        httpClientParams.setConnectionManagerTimeout(lngSetConnectionManagerTimeout);
        // Set the default timeout in case the socket times out mid operation
        httpClientParams.setSoTimeout(intSetSoTimeout);
        
        HttpClient httpClient = new HttpClient(httpClientParams, new SimpleHttpConnectionManager(true));
        PostMethod method = new PostMethod(strBaseEndPoint);
        method.setRequestEntity(new StringRequestEntity(strPost, "text/xml", "UTF-8"));
        httpClient.executeMethod(method);
        return method.getResponseBodyAsString();
    }
	
	/**
	 * Set the amount of time to wait for a connection to be granted
	 * before throwing a timeout exception
	 * @param value
	 */
	public void setConnectionManagerTimeout(long value) {
		this.lngSetConnectionManagerTimeout = value;
	}
	
	/**
	 * Sets the socket timeout (SO_TIMEOUT) in milliseconds which is the 
	 * timeout for waiting for data  or,  put differently, a maximum 
	 * period inactivity between two consecutive data packets).
	 * @param value
	 */
	public void setSoTimeout(Integer value) {
		this.intSetSoTimeout = value;
	}
	
	public void setBaseEndPoint(String value) {
		this.strBaseEndPoint = value;
	}

}
