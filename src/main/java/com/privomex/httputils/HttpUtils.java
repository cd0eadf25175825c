package com.privomex.httputils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Wraps HttpClient 4 for GET and POST and returns HttpResp. Transport failures become a built-in
 * 500 instead of an exception. The endpoint, secure flag and headers are kept in fields between
 * calls, so one instance serves one request at a time.
 */
public class HttpUtils {
	
	private static Integer CONNECTION_MANAGER_TIMEOUT_DEFAULT = 5000;
	private static Integer SOCKET_TIMEOUT_DEFAULT = 10000;
	private Integer connectionManagerTimeout = CONNECTION_MANAGER_TIMEOUT_DEFAULT;
	private Integer soTimeout = SOCKET_TIMEOUT_DEFAULT;
	private String strBaseEndPoint;
	private List<Header> headers = new ArrayList<Header>();
	private boolean secureSend = false;
	
	public HttpResp doSecurePost(final String xmlPayload, final String uri) {
		// executeHttpClient clears this flag after every request, so it applies to this call only.
		secureSend = true;
		
		return doPost(xmlPayload, uri);		
	}
	
	public HttpResp doPost(final String xmlPayload, final String uri) {
		// The uri replaces any value given to setBaseEndPoint.
		strBaseEndPoint = uri;
		HttpResp postResponse = null;
		
		try {
			HttpPost postRequest = new HttpPost(strBaseEndPoint);
			StringEntity stringEntity = new StringEntity(xmlPayload, "text/xml", "UTF-8");
			
			postRequest.setEntity(stringEntity);
			
			postResponse = executeHttpClient(postRequest);
		}catch (UnsupportedEncodingException e) {
			// Only encoding errors are caught here. Transport errors become a 500 inside
			// executeHttpClient.
			postResponse = internalError(e.getLocalizedMessage());
		}
		
		return postResponse;
	}
	
	public HttpResp doSecureGet(final String uri) {
		secureSend = true;
		
		return doGet(uri);
	}
	
	public HttpResp doGet(final String uri) {
		strBaseEndPoint = uri;				
		HttpGet getRequest = new HttpGet(strBaseEndPoint);		
		return executeHttpClient(getRequest);
	}
	
	/**
	 * Builds a new client for every request, using the current timeouts in milliseconds. The
	 * connection manager timeout is applied as the connect timeout.
	 */
	public HttpResp executeHttpClient(final HttpUriRequest request)  {
		
		// Add HTTP Parameters
		HttpParams httpParams = new BasicHttpParams();
        // Set the default timeout in case the connection manager does not grant a connection
		HttpConnectionParams.setConnectionTimeout(httpParams, connectionManagerTimeout);
        // Set the default timeout in case the socket times out mid operation
		HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
        
        
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        
		// The params are passed on so the timeouts carry over. On failure getSecureClient returns
		// null, and execute below then fails inside the try and reports 500.
		if (secureSend) {			
			httpClient = getSecureClient(httpClient.getParams());
		}
		ResponseHandler<HttpResp> httpResponseHandler = new HttpResponseHandler();
	    
		// Replaces any headers already on the request with the shared list. That list persists
		// across calls until it is cleared.
		request.setHeaders(headersAsArray());
        HttpResp response = null;
        try {
        	response = httpClient.execute(request, httpResponseHandler);
        } catch (Exception e) {
        	// Timeouts, I/O errors and handler errors all become status 500. The body starts with
        	// "Internal Server error" and statusText stays null.
        	response = internalError(e.getLocalizedMessage());
        } finally {
        	// The client serves this one request, so its connections are closed here.
        	if (httpClient != null) {
        		httpClient.getConnectionManager().shutdown();
        	}
        }
        
        // Reset secure send
        secureSend = false;
        
        return response;
    }
	
	/**
	 * Converting the response inside the handler reads the body before execute returns.
	 */
	private class HttpResponseHandler implements ResponseHandler<HttpResp> {
		public HttpResp handleResponse(final HttpResponse response) throws IOException {
			return new HttpResp(response);
		}
	}
	
	/**
	 * Builds a 500 whose body is "Internal Server error\n" followed by the message.
	 */
	private HttpResp internalError(final String errorMessage) {
    	
    	HttpResp errorResponse = new HttpResp();
		errorResponse.setStatusCode(500);
		errorResponse.setResponseBody("Internal Server error\n" + errorMessage);
		
		return errorResponse;
    }
	
    /**
     * Only https on port 443 is registered, so a plain http uri fails in secure mode.
     */
    private static DefaultHttpClient getSecureClient(final HttpParams httpParams) {	 
		try {
			
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			// Default trust managers validate the server certificate chain
		    sslcontext.init(null, null, null); 

		    SSLSocketFactory sf = new SSLSocketFactory(sslcontext, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);	    
		    SchemeRegistry schemeRegistry = new SchemeRegistry();
		    
		    ClientConnectionManager ccm = new ThreadSafeClientConnManager(schemeRegistry);
		   
		    schemeRegistry.register(new Scheme("https", 443, sf));
		    
		    return new DefaultHttpClient(ccm, httpParams);		    
              
           
        }catch (Exception t) {
        	return null;
        } 
	}
    
    /**
	 * Sets the headers to be used on xml service request
	 * 
	 * @param headers
	 */
	public void setHeaders(final List<Header> headers) {			
		// The list is kept by reference. Later addHeader and clearHeaders calls change the
		// caller's list, and an unmodifiable list makes them throw.
		this.headers = headers;
	}
	
	/**
	 * Clears the headers
	 */
	public void clearHeaders() {
		headers.clear();
	}
	
	/**
	 * Appends the provided value to the headers
	 * 
	 * @param key
	 * @param value
	 */
	public void addHeader(final String key, final String value) {		
		headers.add(new BasicHeader(key, value));
	}
	
	public void addHeader(final BasicHeader basicHeader) {
		headers.add(basicHeader);
	}

	/**
	 * Converts the headers to an array of org.apache.http.Header
	 * 
	 * @return
	 */
	private Header[] headersAsArray() {	
		return headers.toArray(new Header[0]);
	}
	
	/**
	 * Set the amount of time to wait for a connection to be granted
	 * before throwing a timeout exception
	 * @param connectionManagerTimeout
	 */
	public void setConnectionManagerTimeout(final int connectionManagerTimeout) {
		this.connectionManagerTimeout = connectionManagerTimeout;
	}
	
	/**
	 * Sets the socket timeout (SO_TIMEOUT) in milliseconds which is the 
	 * timeout for waiting for data  or,  put differently, a maximum 
	 * period inactivity between two consecutive data packets).
	 * @param soTimeout
	 */
	public void setSoTimeout(final Integer soTimeout) {
		this.soTimeout = soTimeout;
	}
	
	/**
	 * Restores 5000 ms for connecting and 10000 ms for the socket.
	 */
	public void reestDefaultTimeouts() {
		this.connectionManagerTimeout = CONNECTION_MANAGER_TIMEOUT_DEFAULT;
		this.soTimeout = SOCKET_TIMEOUT_DEFAULT;
	}
	
	public void setBaseEndPoint(final String strBaseEndPoint) {
		this.strBaseEndPoint = strBaseEndPoint;
	}
	
	/**
	 * A true value lasts for the next request only.
	 */
	public void setSecureSend(final boolean isSecure) {
		this.secureSend = isSecure;
	}
}
