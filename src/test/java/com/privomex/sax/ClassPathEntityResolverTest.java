/*
 * Parses a small note document whose DOCTYPE points at an http system ID, and checks that
 * ClassPathEntityResolver supplies the DTD from the class path instead. Only the DTD's default
 * gives the priority attribute a value, so the value read back shows which DTD, if any, was
 * loaded. The tests cover base paths, a given class loader, and the null result for an unknown
 * DTD.
 */
package com.privomex.sax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.StringReader;
import java.net.URLClassLoader;
import java.net.URL;
import java.nio.file.Files;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ClassPathEntityResolverTest {

	private static final String NOTE = "<!DOCTYPE note SYSTEM \"http://example.com/dtds/note.dtd\"><note>hi</note>";

	// Parses with SAX and returns the priority attribute, whose default only the DTD supplies.
	private static String priority(ClassPathEntityResolver resolver) throws Exception {
		// A one-element array lets the anonymous handler hand the value back.
		final String[] priority = new String[1];
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setEntityResolver(resolver);
		reader.setContentHandler(new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				priority[0] = attributes.getValue("priority");
			}
		});
		reader.parse(new InputSource(new StringReader(NOTE)));
		return priority[0];
	}

	@Test
	public void resolvesFromBasePathsInOrderShorteningTheSystemId() throws Exception {
		// Base paths are tried in order: missing yields nothing, and dtd-home holds the DTD at
		// dtds/note.dtd, the system ID shortened to its path after the host.
		assertEquals("normal", priority(new ClassPathEntityResolver(new String[] { "missing", "dtd-home" })));
		// A base path ending in a slash gives the same result.
		assertEquals("normal", priority(new ClassPathEntityResolver("dtd-home/")));
	}

	@Test
	public void usesTheGivenClassLoaderAndReturnsNullWhenNothingIsFound() throws Exception {
		File root = Files.createTempDirectory("dtds").toFile();
		new File(root, "dtds").mkdir();
		Files.write(new File(root, "dtds/note.dtd").toPath(),
				"<!ELEMENT note (#PCDATA)><!ATTLIST note priority CDATA \"from-loader\">".getBytes("UTF-8"));
		// The loader has no parent, so dtds/note.dtd can come only from the temporary directory,
		// whose DTD supplies from-loader.
		ClassLoader loader = new URLClassLoader(new URL[] { root.toURI().toURL() }, null);
		assertEquals("from-loader", priority(new ClassPathEntityResolver(loader)));

		ClassPathEntityResolver resolver = new ClassPathEntityResolver("dtd-home");
		// No base path holds none.dtd, so the result is null, which tells a SAX parser to resolve
		// the ID itself.
		assertNull(resolver.resolveEntity(null, "http://example.com/dtds/none.dtd"));
	}
}
