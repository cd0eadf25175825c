/*
 * Stand-in for the Zephyr test-management server, which can't be had here. It keeps, in memory,
 * the status of each test by release and build as ZephyrProxy.groovy posts it to /testcases:
 *   <testcaseStatus><release>12</release><build>b7</build><testName>a.B.c</testName><status>PASS</status></testcaseStatus>
 * A later post for the same test replaces the earlier one; a malformed post gets 400.
 * GET /testcases?release=12&build=b7 lists "testName=status" lines, sorted by test name.
 * Run: java stubs/zephyr/ZephyrServer.java PORT
 */
package zephyr;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ZephyrServer {

	// "release/build" -> test name -> status; the server's one dispatcher thread handles every request
	private final Map<String, Map<String, String>> statuses = new HashMap<String, Map<String, String>>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Zephyr stand-in listening on http://localhost:" + server.getAddress().getPort() + "/testcases");
	}

	public static HttpServer start(int port) throws IOException {
		final ZephyrServer zephyr = new ZephyrServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/testcases", exchange -> {
			try {
				if ("POST".equals(exchange.getRequestMethod())) {
					zephyr.update(exchange);
				} else {
					zephyr.list(exchange);
				}
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private void update(HttpExchange exchange) throws IOException {
		String release, build, testName, status;
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
			release = text(document, "release");
			build = text(document, "build");
			testName = text(document, "testName");
			status = text(document, "status");
		} catch (Exception e) {
			answer(exchange, 400, "malformed test case status: " + e.getMessage());
			return;
		}
		if (!Arrays.asList("PASS", "FAIL", "SKIP").contains(status)) {
			answer(exchange, 400, "unknown status " + status);
			return;
		}
		statuses.computeIfAbsent(release + "/" + build, key -> new TreeMap<String, String>()).put(testName, status);
		System.out.println("release " + release + " build " + build + ": " + testName + " = " + status);
		answer(exchange, 200, "updated " + testName);
	}

	private void list(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		StringBuilder lines = new StringBuilder();
		Map<String, String> held = statuses.get(query.get("release") + "/" + query.get("build"));
		if (held != null) {
			for (Map.Entry<String, String> entry : held.entrySet()) {
				lines.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
			}
		}
		answer(exchange, 200, lines.toString());
	}

	// The trimmed text of the one element with this name; a missing or empty element is malformed.
	private static String text(Document document, String name) {
		NodeList elements = document.getElementsByTagName(name);
		String text = elements.getLength() == 1 ? elements.item(0).getTextContent().trim() : "";
		if (text.isEmpty()) {
			throw new IllegalArgumentException("no " + name);
		}
		return text;
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
