package com.privomex.zephyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.privomex.httputils.HttpUtils;
import com.sun.net.httpserver.HttpServer;

import zephyr.ZephyrServer;

public class TestCaseSynchronizerTest {

	private HttpServer zephyr;
	private String url;
	private File results;

	@Before
	public void startZephyrAndWriteResults() throws Exception {
		// Port 0 lets the system choose a free port; the real port is read back to build the URL.
		zephyr = ZephyrServer.start(0);
		url = "http://localhost:" + zephyr.getAddress().getPort();
		System.setProperty("zephyr.url", url);
		// A new temporary directory under the working directory, so runs never share reports.
		results = Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), "results").toFile();
		Files.write(new File(results, "TEST-a.SuiteIT.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<testsuite name=\"a.SuiteIT\" tests=\"4\">\n"
				+ "  <testcase name=\"passes\" classname=\"a.SuiteIT\" time=\"0.1\"/>\n"
				+ "  <testcase name=\"prints\" classname=\"a.SuiteIT\" time=\"0.1\">\n"
				+ "    <system-out>hello</system-out>\n"
				+ "  </testcase>\n"
				+ "  <testcase name=\"fails\" classname=\"a.SuiteIT\" time=\"0.2\">\n"
				+ "    <failure message=\"boom\" type=\"java.lang.AssertionError\">trace</failure>\n"
				+ "  </testcase>\n"
				+ "  <testcase name=\"skipped\" classname=\"a.SuiteIT\" time=\"0\">\n"
				+ "    <skipped/>\n"
				+ "  </testcase>\n"
				+ "</testsuite>\n").getBytes("UTF-8"));
		// A suite with no XML declaration or test count; the test expects its cases to be read all
		// the same.
		Files.write(new File(results, "TEST-b.FlatIT.xml").toPath(), ("<testsuite name=\"b.FlatIT\">"
				+ "<testcase name=\"fails\" classname=\"b.FlatIT\"><failure message=\"boom\">trace</failure></testcase>"
				+ "<testcase name=\"skipped\" classname=\"b.FlatIT\"><skipped/></testcase></testsuite>").getBytes("UTF-8"));
		// A file that is not a report; the expected listings contain nothing from it.
		Files.write(new File(results, "notes.txt").toPath(), "not a result".getBytes("UTF-8"));
	}

	@After
	public void stopZephyr() {
		zephyr.stop(0);
	}

	private String held(String release, String build) {
		// The server's answer is one "test=status" line per test, sorted by name, or empty if that
		// release and build hold none.
		return new HttpUtils().doGet(url + "/testcases?release=" + release + "&build=" + build).getResponseBodyAsString();
	}

	@Test
	public void sendsEachTestStatusForReleaseAndBuild() {
		TestCaseSynchronizer.main(new String[] { results.getPath(), "12", "b7", "true" });
		assertEquals("a.SuiteIT.fails=FAIL\na.SuiteIT.passes=PASS\na.SuiteIT.prints=PASS\na.SuiteIT.skipped=SKIP\nb.FlatIT.fails=FAIL\nb.FlatIT.skipped=SKIP\n", held("12", "b7"));
		// Statuses are kept per release and build, so another build of the same release must stay
		// empty.
		assertEquals("", held("12", "b8"));
	}

	@Test
	public void sendsNothingUnlessDoUpdateIsTrue() {
		TestCaseSynchronizer.main(new String[] { results.getPath(), "12", "b7", "false" });
		assertEquals("", held("12", "b7"));
	}

	@Test
	public void failsOnBadReleaseIdOrMissingServer() {
		try {
			TestCaseSynchronizer.main(new String[] { results.getPath(), "twelve", "b7", "true" });
			fail("non-numeric release id accepted");
		} catch (RuntimeException expected) {
		}
		// With the server stopped, the same valid call must now throw.
		zephyr.stop(0);
		try {
			TestCaseSynchronizer.main(new String[] { results.getPath(), "12", "b7", "true" });
			fail("no Zephyr server, yet no error");
		} catch (RuntimeException expected) {
		}
	}
}
