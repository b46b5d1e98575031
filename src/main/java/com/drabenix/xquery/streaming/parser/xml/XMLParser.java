/*
 * Runs the JDK SAX parser over the input and feeds its content and lexical events to the given
 * handlers. It rethrows a TLException that a handler wrapped in a SAXException unchanged, and
 * reports any other SAX error under code xq-xml-00001.
 */
package com.drabenix.xquery.streaming.parser.xml;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.parser.AbstractSAXParser;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Parses XML with the JDK's SAX parser.
 */
public class XMLParser extends AbstractSAXParser {

	/**
	 * One factory serves every instance; the static block makes it namespace aware before any
	 * parse uses it.
	 */
	private static final SAXParserFactory FACTORY = SAXParserFactory.newInstance();

	static {
		FACTORY.setNamespaceAware(true);
	}

	/**
	 * @param runtime the runtime whose name table gives the names
	 */
	public XMLParser(QueryRuntime runtime) {
		super(runtime, false);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void parse(QueryRuntime runtime, ContentHandler contentHandler, LexicalHandler lexicalHandler,
			InputSource inputSource) throws IOException, TLException {
		try {
			// Each parse gets a new reader, so no reader state carries over from one parse to the
			// next.
			XMLReader reader = FACTORY.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			// The standard SAX2 lexical-handler property; without it, no comment, CDATA or DTD
			// events arrive.
			reader.setProperty("http://xml.org/sax/properties/lexical-handler", lexicalHandler);
			reader.parse(inputSource);
		} catch (SAXException e) {
			if (e.getException() instanceof TLException) {
				throw (TLException) e.getException();
			}
			// The system ID is null when the parse was given no document name.
			throw new TLException("xq-xml-00001", "Invalid XML in " + inputSource.getSystemId() + ": " + e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new TLException(e);
		}
	}
}
