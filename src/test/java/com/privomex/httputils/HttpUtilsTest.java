/*
 * Runs two echo servers on free loopback ports, one plain HTTP and one HTTPS with a freshly
 * generated self-signed key, and drives HttpUtils against them. The handler in startEchoServer
 * reflects the method, content type, X-Test headers and body back, so tests can check exactly what
 * was sent; HttpPostTest reuses it. The tests cover header handling, status codes and status
 * texts, failures turned into 500 responses, and the one-call secure-send flag. Both servers start
 * once and are shared by every test.
 */
package com.privomex.httputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HttpUtilsTest {

	/**
	 * Answers "method|content type|X-Test headers|body"; /missing answers 404, /empty 204 with no
	 * body and /slow waits 600 ms.
	 */
	public static HttpServer startEchoServer(HttpServer server) {
		// The context at / matches every path, so all requests reach this handler.
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/empty")) {
					// A length of -1 means no body, so 204 goes out with headers only.
					exchange.sendResponseHeaders(204, -1);
					exchange.close();
					return;
				}
				if (path.equals("/slow")) {
					try {
						Thread.sleep(600);
					} catch (InterruptedException e) {
						// Restores the interrupt flag that catching InterruptedException clears.
						Thread.currentThread().interrupt();
					}
				}
				// get returns the list of X-Test values, which prints as [one, two], or null when
				// the header is absent; the body is decoded as UTF-8 so é echoes back unchanged.
				byte[] answer = (exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Content-Type") + "|"
						+ exchange.getRequestHeaders().get("X-Test") + "|" + IOUtils.toString(exchange.getRequestBody(), "UTF-8")).getBytes("UTF-8");
				exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
				// Passing the byte length sends a fixed-length response; /missing gets 404 but
				// keeps the echoed body.
				exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
		return server;
	}

	private static HttpServer plain;
	private static HttpsServer secure;
	private static String plainUri;
	private static String secureUri;

	@BeforeClass
	public static void startServers() throws Exception {
		File store = new File("localhost.p12");
		// keytool -genkeypair fails when the alias already exists in the store, so any store left
		// from an earlier run is removed first.
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
				store.getPath(), "-storepass", "changeit", "-alias", "localhost", "-dname", "CN=localhost", "-ext",
				"SAN=dns:localhost", "-keyalg", "RSA", "-validity", "2").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// The same store becomes the default trust store, so the client accepts the self-signed
		// certificate; it is set before any default SSL context is built.
		System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "changeit".toCharArray());
		SSLContext serverContext = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source select the platform defaults; the server
		// side only needs its key.
		serverContext.init(keyManagers.getKeyManagers(), null, null);

		plain = startEchoServer(HttpServer.create(new InetSocketAddress("localhost", 0), 0));
		secure = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		startEchoServer(secure);
		plainUri = "http://localhost:" + plain.getAddress().getPort();
		secureUri = "https://localhost:" + secure.getAddress().getPort();
	}

	@AfterClass
	public static void stopServers() {
		plain.stop(0);
		secure.stop(0);
	}

	@Test
	public void getsAndPostsWithHeaders() {
		HttpUtils http = new HttpUtils();
		HttpResp get = http.doGet(plainUri + "/a");
		assertEquals(200, get.getStatusCode());
		assertEquals("OK", get.getStatusText());
		assertEquals("GET|null|null|", get.getResponseBodyAsString());

		http.addHeader("X-Test", "one");
		http.addHeader(new BasicHeader("X-Test", "two"));
		HttpResp post = http.doPost("<a>é</a>", plainUri + "/b");
		// Both addHeader overloads add to the same list, and two headers with one name are both
		// sent, in order.
		assertEquals("POST|text/xml; charset=UTF-8|[one, two]|<a>é</a>", post.getResponseBodyAsString());

		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("X-Test", "three"));
		http.setHeaders(headers);
		// setHeaders replaces the headers added earlier, and clearHeaders below removes them all.
		assertEquals("GET|null|[three]|", http.doGet(plainUri).getResponseBodyAsString());
		http.clearHeaders();
		assertEquals("GET|null|null|", http.doGet(plainUri).getResponseBodyAsString());

		HttpResp missing = http.doGet(plainUri + "/missing");
		assertEquals(404, missing.getStatusCode());
		assertEquals("Not Found", missing.getStatusText());
		assertEquals(204, http.doGet(plainUri + "/empty").getStatusCode());
	}

	@Test
	public void failuresBecomeInternalError() throws Exception {
		HttpUtils http = new HttpUtils();
		// 200 ms is shorter than the 600 ms wait on /slow, so the read times out and HttpUtils
		// reports a 500 whose body starts with Internal Server error.
		http.setSoTimeout(200);
		HttpResp slow = http.doGet(plainUri + "/slow");
		assertEquals(500, slow.getStatusCode());
		assertTrue(slow.getResponseBodyAsString().startsWith("Internal Server error"));
		// After reestDefaultTimeouts the same slow request completes.
		http.reestDefaultTimeouts();
		assertEquals(200, http.doGet(plainUri + "/slow").getStatusCode());

		int closedPort;
		// The port is bound and then released, so the POST meets a refused connection, which is
		// also reported as 500.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		HttpResp refused = http.doPost("<a/>", "http://localhost:" + closedPort);
		assertEquals(500, refused.getStatusCode());
		assertTrue(refused.getResponseBodyAsString().startsWith("Internal Server error"));
	}

	@Test
	public void secureSendHoldsForOneCall() {
		HttpUtils http = new HttpUtils();
		// doSecureGet and doSecurePost reach the HTTPS server, and a plain doGet on the same
		// instance still works afterwards.
		HttpResp get = http.doSecureGet(secureUri + "/s");
		assertEquals(200, get.getStatusCode());
		assertEquals("GET|null|null|", get.getResponseBodyAsString());
		assertEquals("POST|text/xml; charset=UTF-8|null|<s/>", http.doSecurePost("<s/>", secureUri).getResponseBodyAsString());
		assertEquals(200, http.doGet(plainUri).getStatusCode());

		// With the flag set, the next call uses TLS against the plain server and fails with 500;
		// the call after it succeeds, so the flag holds for one call only.
		http.setSecureSend(true);
		assertEquals(500, http.doGet(plainUri).getStatusCode());
		assertEquals(200, http.doGet(plainUri).getStatusCode());
	}
}
