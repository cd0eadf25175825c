package com.privomex.httputils;

import java.io.IOException;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

/**
 * Holds the status, reason text and body of one HTTP response. The body is read into a String at
 * construction.
 */
public class HttpResp {
	private int statusCode;
	private String statusText;
	private String responseBody;
	
	/**
	 * Used for built-in error responses. The fields stay 0 and null until set.
	 */
	public HttpResp() {
		
	}
	
	public HttpResp(final PostMethod postMethod) throws IOException {
		setStatusCode(postMethod.getStatusCode());
		setStatusText(postMethod.getStatusText());
		setResponseBody(postMethod.getResponseBodyAsString());
	}
	
	/**
	 * EntityUtils.toString consumes the entity here, so the body cannot be read from the response
	 * again. A response without an entity, such as a 204, leaves the body null.
	 */
	public HttpResp(final HttpResponse response) throws ParseException, IOException {
		setStatusCode(response.getStatusLine().getStatusCode());
		setStatusText(response.getStatusLine().getReasonPhrase());
		setResponseBody(response.getEntity() == null ? null : EntityUtils.toString(response.getEntity()));
	}

	/**
	 * @return the statusCode
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * @param statusCode the statusCode to set
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * @return the statusText
	 */
	public String getStatusText() {
		return statusText;
	}

	/**
	 * @param statusText the statusText to set
	 */
	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	/**
	 * @return the responseBody
	 */
	public String getResponseBodyAsString() {
		return responseBody;
	}

	/**
	 * @param responseBody the responseBody to set
	 */
	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}
}
