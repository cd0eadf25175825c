/*
 * Checks XPathHelper's string reads and node tests on small documents, its handling of malformed
 * XML and of DOCTYPE content, and its static helpers for namespace-aware parsing and compiled
 * expressions.
 */
package com.privomex.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.w3c.dom.Document;

public class XPathHelperTest {

	@Test
	public void readsValuesAndTestsNodes() {
		XPathHelper helper = new XPathHelper("<order id=\"7\"><item>apple</item><item>pear</item></order>");
		assertEquals("7", helper.read("/order/@id"));
		assertEquals("pear", helper.read("/order/item[2]"));
		// A number comes back as a string with no fraction: 2, not 2.0.
		assertEquals("2", helper.read("count(//item)"));
		// A path that selects nothing reads as an empty string.
		assertEquals("", helper.read("/order/missing"));
		assertTrue(helper.doesNodeExist("//item[text()='apple']"));
		assertFalse(helper.doesNodeExist("//item[text()='plum']"));
		// An invalid expression gives false instead of an exception.
		assertFalse(helper.doesNodeExist("//item[["));
	}

	@Test
	public void badXmlThrowsAndExternalEntitiesAreNotLoaded() throws Exception {
		try {
			new XPathHelper("<order>");
			fail("bad xml accepted");
		} catch (RuntimeException expected) {
		}
		File secret = File.createTempFile("secret", ".txt");
		secret.deleteOnExit();
		Files.write(secret.toPath(), "secret".getBytes("UTF-8"));
		// The entity names a temporary file with a short text; an empty read shows the file's
		// content was not pulled into the document.
		XPathHelper entity = new XPathHelper("<!DOCTYPE a [<!ENTITY e SYSTEM \"" + secret.toURI() + "\">]><a>&e;</a>");
		assertEquals("", entity.read("/a"));
		String dtd = getClass().getResource("/dtd-home/dtds/note.dtd").toString();
		XPathHelper external = new XPathHelper("<!DOCTYPE note SYSTEM \"" + dtd + "\"><note>hi</note>");
		// The external DTD is not loaded either, so its default priority is absent, while the
		// element text is still read.
		assertEquals("", external.read("/note/@priority"));
		assertEquals("hi", external.read("/note"));
	}

	@Test
	public void parsesNamespaceAwareAndCompilesExpressions() throws Exception {
		Document document = XPathHelper.getDocument("<p:a xmlns:p=\"urn:x\"><p:b>v</p:b></p:a>");
		assertEquals("urn:x", document.getDocumentElement().getNamespaceURI());
		assertEquals("b", document.getDocumentElement().getFirstChild().getLocalName());
		// A compiled expression can be evaluated directly against a parsed Document.
		assertEquals("v", XPathHelper.getXPathExpression("/*[local-name()='a']/*[local-name()='b']").evaluate(document));
	}
}
