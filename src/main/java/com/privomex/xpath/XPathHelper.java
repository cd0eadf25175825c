/*
 * Parses XML text into a DOM document once and answers XPath queries against it, with external
 * general and parameter entities and external DTD loading turned off for every parse. An instance
 * keeps the parsed document and one XPath object, so read and doesNodeExist each compile their
 * expression anew and evaluate it against the same tree. The two static methods are for callers
 * that manage their own document: one does a single namespace-aware parse and the other compiles a
 * single expression.
 */
package com.privomex.xpath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XPathHelper {
 
  private Document xml;
  private final XPath xPath;
   
  /**
   * Any parse or configuration failure is rethrown unchecked, including a parser that rejects one
   * of the disabled features, so a constructed instance always holds a parsed document.
   */
  public XPathHelper(String xml) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      disableExternalEntities(factory);
      this.xml = factory
          .newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    } catch (Exception e) {
      throw new RuntimeException("caught Exception constructing " +
          "XPathHelper", e);
    }

    xPath = XPathFactory.newInstance().newXPath();
  }

  public String read(String expression) {
    try {
      XPathExpression xPathExpression = xPath.compile(expression);
      // Evaluating without a return type yields the string value of the result, e.g. "count(/a/b)"
      // on <a><b/><b/></a> gives "2", and a path that matches nothing gives an empty string.
      return xPathExpression.evaluate(xml);
    } catch (Exception e) {
      throw new RuntimeException("caught Exception parsing xml", e);
    }
  }

  /**
   * Returns true only when the expression selects at least one node; a malformed expression, or
   * one whose result is not a node set, makes evaluation throw and is reported as false rather
   * than as an error.
   */
  public boolean doesNodeExist(String expression) {
    boolean nodeExists = false;
    try {
      XPathExpression xPathExpression = xPath.compile(expression);
      Node node = (Node) xPathExpression.evaluate(xml, XPathConstants.NODE);
      if (node != null) {
        nodeExists = true;
      }
    } catch (Exception e) {
      nodeExists = false;
    }
    return nodeExists;
  }

  public static Document getDocument(String xml)
      throws ParserConfigurationException, IOException, SAXException {
    InputStream inputStream = new ByteArrayInputStream(xml.getBytes());
    DocumentBuilderFactory docFactory =
        DocumentBuilderFactory.newInstance();
    // Unlike the parser in the constructor, this one is namespace aware, so prefixed names in the
    // text resolve to their namespace URIs.
    docFactory.setNamespaceAware(true);
    disableExternalEntities(docFactory);
    DocumentBuilder builder = docFactory.newDocumentBuilder();
    return builder.parse(inputStream);
  }

  public static XPathExpression getXPathExpression(String xpathExpression)
      throws XPathExpressionException {
    XPathFactory xpathFactory = XPathFactory.newInstance();
    XPath xpath = xpathFactory.newXPath();
    return xpath.compile(xpathExpression);
  }

  // keeps parsed documents from pulling in external entities or DTDs
  private static void disableExternalEntities(DocumentBuilderFactory factory)
      throws ParserConfigurationException {
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setExpandEntityReferences(false);
  }

}
