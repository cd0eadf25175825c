/*
 * Posts XML through HttpPost to the echo server from HttpUtilsTest, which returns the method,
 * content type, X-Test headers and body it received. It covers the overload that takes a URL and
 * returns the PostMethod, and the overload that posts to the stored base endpoint and returns the
 * body as a string.
 */
package com.privomex.httppost;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;

import org.apache.commons.httpclient.methods.PostMethod;
import org.junit.Test;

import com.privomex.httputils.HttpResp;
import com.privomex.httputils.HttpUtilsTest;
import com.sun.net.httpserver.HttpServer;

public class HttpPostTest {

	@Test
	public void postsXmlToEndpointAndToBaseEndPoint() throws Exception {
		HttpServer server = HttpUtilsTest.startEchoServer(HttpServer.create(new InetSocketAddress("localhost", 0), 0));
		String uri = "http://localhost:" + server.getAddress().getPort();
		try {
			HttpPost http = new HttpPost();
			// A 404 still carries the echoed body, which shows the request went out as a text/xml
			// POST in UTF-8.
			HttpResp response = new HttpResp(http.executeHttpClient("<one/>", uri + "/missing"));
			assertEquals(404, response.getStatusCode());
			assertEquals("Not Found", response.getStatusText());
			assertEquals("POST|text/xml; charset=UTF-8|null|<one/>", response.getResponseBodyAsString());

			PostMethod ok = http.executeHttpClient("<two/>", uri);
			assertEquals(200, ok.getStatusCode());

			http.setBaseEndPoint(uri + "/base");
			http.setSoTimeout(2000);
			// The é checks that the body survives the UTF-8 round trip; a two-second socket
			// timeout is ample because the echo answers at once.
			assertEquals("POST|text/xml; charset=UTF-8|null|<three>é</three>", http.executeHttpClient("<three>é</three>"));
		} finally {
			server.stop(0);
		}
	}
}
