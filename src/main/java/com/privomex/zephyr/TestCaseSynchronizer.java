/*
 * Reads test result XML files, reduces each testcase element to a pass, fail or skip status keyed
 * by its class name and test name, and hands the whole map to a Groovy script object. main takes
 * four positional arguments and does nothing beyond printing them unless the fourth is "true" in
 * any letter case. loadTestCaseFiles must run before synchWithZephyr, since it builds the map that
 * the second call sends. The script is read from the classpath, compiled at run time and called by
 * method name.
 */
package com.privomex.zephyr;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TestCaseSynchronizer {
	private static final String STATUS_PASS = "PASS";
	private static final String STATUS_FAIL = "FAIL";
	private static final String STATUS_SKIP = "SKIP";
	private static final String NODE_NAME_SKIPPED = "skipped";

	private Map<String, String> testCaseStatusMap;
	private GroovyObject zephyrProxy;

	/**
	 * Arguments are positional: result directory, release id, build id and update flag; the
	 * release id must later parse as an int, while the build id is passed on as text.
	 */
	public static void main(String[] args) {
		String testCasePath = args[0];
		String releaseId    = args[1];
		String buildId      = args[2];
		String doUpdate     = args[3];

		System.out.println("TestCaseSynchronizer - synchronizes integration test case status with Zephyr");
		System.out.println("testCasePath = " + testCasePath);
		System.out.println("releaseId = " + releaseId);
		System.out.println("buildId = " + buildId);
		System.out.println("doUpdate = " + doUpdate);
		
		if("true".equalsIgnoreCase(doUpdate)) {
			System.out.println("Synchronizing Test Case Status with Zephyr");
			TestCaseSynchronizer syncher = new TestCaseSynchronizer();
			syncher.loadTestCaseFiles(testCasePath);
			syncher.synchWithZephyr(releaseId, buildId);
		} else {
			System.out.println("Not performing Zephyr Update because parameter doUpdate != 'true'.");
		}
	}

	/**
	 * The map is rebuilt on each call; the null directory filter means only .xml files directly in
	 * filePath are read, not subdirectories, and a test named in several files keeps the status
	 * from whichever file is merged last.
	 */
	private void loadTestCaseFiles(String filePath) {
		testCaseStatusMap = new HashMap<String, String>();
		Collection<File> resultFiles = FileUtils.listFiles(new File(filePath), FileFilterUtils.suffixFileFilter(".xml"),
				null);
		for (File resultFile : resultFiles) {
			testCaseStatusMap.putAll(getTestCaseStatusesFromResultFile(resultFile));
		}
	}

	/**
	 * A failure to parse any one file aborts the whole load as an unchecked exception, so no
	 * partial map is ever sent.
	 */
	private Map<String, String> getTestCaseStatusesFromResultFile(File resultFile) {
		Map<String, String> testCaseStatusMap = new HashMap<String, String>();
		try {
			NodeList testCases = getTestCaseNodesFromResultsFile(resultFile);
			addEachTestCaseToMap(testCaseStatusMap, testCases);
			return testCaseStatusMap;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private NodeList getTestCaseNodesFromResultsFile(File resultFile) throws ParserConfigurationException,
			SAXException, IOException {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(resultFile);
		// normalize merges adjacent text nodes; getElementsByTagName then returns every testcase
		// element at any depth, in document order.
		doc.getDocumentElement().normalize();
		return doc.getElementsByTagName("testcase");
	}

	private void addEachTestCaseToMap(Map<String, String> testCaseStatusMap, NodeList testCases) {
		for (int nodeCntr = 0; nodeCntr < testCases.getLength(); nodeCntr++) {
			Node testCase = testCases.item(nodeCntr);
			// Duplicate names within one file collapse to the status of the later testcase.
			testCaseStatusMap.put(getFullyQualifiedTestName(testCase), getTestCaseStatus(testCase));
		}
	}

	/**
	 * For example, <testcase><skipped/></testcase> gives SKIP and <testcase><error/></testcase>
	 * gives FAIL.
	 */
	private String getTestCaseStatus(Node testCase) {
		String status = STATUS_PASS;
		Node firstElement = ((Element) testCase).getElementsByTagName("*").item(0);
		if (firstElement != null) {
			// The first child element decides, whether or not whitespace text stands before it.
			// Captured output (system-out, system-err) alone still means pass, any other child
			// counts as a failure, and no child element means pass.
			String firstChildName = firstElement.getNodeName();
			if (NODE_NAME_SKIPPED.equals(firstChildName)) {
				status = STATUS_SKIP;
			} else if (!firstChildName.startsWith("system-")) {
				status = STATUS_FAIL;
			}
		}
		return status;
	}

	/**
	 * The key joins both attributes with a dot, e.g. classname "a.B" and name "run" give
	 * "a.B.run".
	 */
	private String getFullyQualifiedTestName(Node testCase) {
		return testCase.getAttributes().getNamedItem("classname").getNodeValue() + "."
				+ testCase.getAttributes().getNamedItem("name").getNodeValue();
	}

	private void synchWithZephyr(String releaseId, String buildId) {
		try {
			GroovyObject zephyrProxy = createZephyrProxy();
			// The release id is converted here, so a non-numeric value surfaces as a
			// NumberFormatException wrapped in a RuntimeException; the script object receives the
			// release, the build id string and the status map.
			zephyrProxy.invokeMethod("synchTestCases", new Object[] { Integer.parseInt(releaseId), buildId, testCaseStatusMap });
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The loader is parented on this class's loader so the compiled script can resolve this
	 * application's classes; the new instance is also kept in the zephyrProxy field.
	 */
	private GroovyObject createZephyrProxy() throws IOException, InstantiationException, IllegalAccessException {
		ClassLoader parent = TestCaseSynchronizer.class.getClassLoader();
		GroovyClassLoader loader = new GroovyClassLoader(parent);

		String groovyScript = readGroovyScript();
		Class groovyClass = loader.parseClass(groovyScript);

		zephyrProxy = (GroovyObject) groovyClass.newInstance();
		return zephyrProxy;
	}

	private String readGroovyScript() throws IOException {
		StringBuilder builder = new StringBuilder();

		// The script is looked up through the thread's context class loader, not the loader that
		// compiles it, and its lines are rejoined with CRLF endings.
		InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream("ZephyrProxy.groovy");
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			builder.append(line).append("\r\n");
		}
		reader.close();
		return builder.toString();
	}
}
