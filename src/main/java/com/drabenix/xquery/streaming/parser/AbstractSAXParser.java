package com.drabenix.xquery.streaming.parser;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.QueryRuntime;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the parsers built on a SAX parser: it receives the SAX events and stores them in the
 * output sequence, giving each node an id and its depth. Attributes without a namespace get none,
 * and names come from the runtime's name table. An end tag with no open element is ignored.
 */
public abstract class AbstractSAXParser extends AbstractParser implements ContentHandler, LexicalHandler {

	private final QueryRuntime m_runtime;
	private final boolean m_preserveWhiteSpace;
	private final UnsyncStringBuffer m_text = new UnsyncStringBuffer();
	private final List<String[]> m_namespaces = new ArrayList<String[]>();

	private OutputSequence m_outputSequence;
	private OutputSequence m_target;
	private CharArrayReference m_documentURI;
	private PropertyAccessor m_propertyAccessor;
	private int m_node;
	private int m_level;
	private boolean m_inCData;
	private boolean m_inDTD;

	/**
	 * @param runtime the runtime whose name table gives the names
	 * @param preserveWhiteSpace whether text of white space alone is stored
	 */
	protected AbstractSAXParser(QueryRuntime runtime, boolean preserveWhiteSpace) {
		m_runtime = runtime;
		m_preserveWhiteSpace = preserveWhiteSpace;
	}

	/**
	 * Parses the input with the given handlers, which are this parser unless a subclass puts
	 * others in front of it.
	 *
	 * @param runtime the runtime
	 * @param contentHandler the handler of the content events
	 * @param lexicalHandler the handler of the lexical events
	 * @param inputSource the input
	 * @throws IOException when the input cannot be read
	 * @throws TLException when the input is not valid
	 */
	protected abstract void parse(QueryRuntime runtime, ContentHandler contentHandler,
			LexicalHandler lexicalHandler, InputSource inputSource) throws IOException, TLException;

	/**
	 * {@inheritDoc}
	 */
	public void parse(QueryRuntime runtime, CharArrayReference documentName, OutputSequence outputSequence,
			InputStream inputStream, PropertyAccessor properties, StreamingParserOptions options)
			throws IOException, TLException {
		m_documentURI = documentName;
		m_propertyAccessor = properties;
		m_outputSequence = outputSequence;
		m_target = filterOutputSequence(outputSequence);
		m_node = 0;
		m_level = 0;
		m_text.clear();
		m_namespaces.clear();
		InputSource source = new InputSource(inputStream);
		if (documentName != null) {
			source.setSystemId(documentName.toString());
		}
		m_target.storeDocument(documentName, properties);
		try {
			parse(runtime, this, this, source);
		} finally {
			m_target.endDocument();
		}
	}

	/**
	 * Lets a subclass put a sequence of its own in front of the destination.
	 *
	 * @param outputSequence the destination
	 * @return the sequence that receives the events; here the destination itself
	 */
	protected OutputSequence filterOutputSequence(OutputSequence outputSequence) {
		return outputSequence;
	}

	/**
	 * Sends the following events to the given sequence, without filtering it.
	 *
	 * @param outputSequence the sequence
	 */
	protected void target(OutputSequence outputSequence) {
		m_target = outputSequence;
	}

	/**
	 * @return the destination that the caller gave, before any filter
	 */
	protected OutputSequence getOutputSequence() {
		return m_outputSequence;
	}

	/**
	 * @return the properties of the document being parsed
	 */
	protected PropertyAccessor getPropertyAccessor() {
		return m_propertyAccessor;
	}

	/**
	 * @return the URI of the document being parsed
	 */
	protected CharArrayReference getDocumentURI() {
		return m_documentURI;
	}

	private void flushText() throws SAXException {
		if (m_text.length() == 0) {
			return;
		}
		try {
			if (m_inCData) {
				m_target.storeCData(++m_node, m_text, m_level, true);
			} else if (!isWhiteSpace(m_text)) {
				m_target.storeText(++m_node, m_text, m_level, true);
			} else if (m_preserveWhiteSpace) {
				m_target.storeWhiteSpace(++m_node, m_text, m_level, true);
			}
		} catch (TLException e) {
			throw new SAXException(e);
		} finally {
			m_text.clear();
		}
	}

	private static boolean isWhiteSpace(CharArrayReference text) {
		for (int i = 0; i < text.length(); i++) {
			if (!CharacterClasses.isWhitespace(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static CharArrayReference chars(String s) {
		return s == null ? null : new CharString(s);
	}

	/**
	 * Nothing to do: {@link #parse(QueryRuntime, CharArrayReference, OutputSequence, InputStream,
	 * PropertyAccessor, StreamingParserOptions)} stores the document.
	 */
	public void startDocument() {
	}

	/**
	 * Stores the text not yet stored.
	 */
	public void endDocument() throws SAXException {
		flushText();
	}

	/**
	 * Keeps the declaration for the next element.
	 */
	public void startPrefixMapping(String prefix, String uri) {
		m_namespaces.add(new String[] {prefix, uri});
	}

	/**
	 * Nothing to do: a declaration ends with its element.
	 */
	public void endPrefixMapping(String prefix) {
	}

	/**
	 * Stores the element, then its namespace declarations and attributes one level deeper.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		flushText();
		try {
			m_target.storeElement(++m_node, chars(qName), m_runtime.getNameTable().get(uri, name(localName, qName)),
					m_level, null, false);
			for (String[] namespace : m_namespaces) {
				m_target.storeNamespace(++m_node, chars(namespace[0]), chars(namespace[1]), m_level + 1, null, true);
			}
			m_namespaces.clear();
			for (int i = 0; i < attributes.getLength(); i++) {
				m_target.storeAttribute(++m_node, chars(attributes.getQName(i)),
						m_runtime.getNameTable().get(attributes.getURI(i),
								name(attributes.getLocalName(i), attributes.getQName(i))),
						chars(attributes.getValue(i)), m_level + 1, null, null, true);
			}
		} catch (TLException e) {
			throw new SAXException(e);
		}
		m_level++;
	}

	private static String name(String localName, String qName) {
		return localName == null || localName.isEmpty() ? qName : localName;
	}

	/**
	 * Closes the open element, if there is one.
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {
		flushText();
		if (m_level > 0) {
			m_level--;
		}
	}

	/**
	 * Gathers the text until the next other event.
	 */
	public void characters(char[] ch, int start, int length) {
		m_text.append(ch, start, length);
	}

	/**
	 * Gathers the white space with the text.
	 */
	public void ignorableWhitespace(char[] ch, int start, int length) {
		m_text.append(ch, start, length);
	}

	/**
	 * Stores the processing instruction.
	 */
	public void processingInstruction(String target, String data) throws SAXException {
		flushText();
		try {
			m_target.storePI(++m_node, chars(target), chars(data), m_level, m_documentURI, true);
		} catch (TLException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Not used.
	 */
	public void setDocumentLocator(Locator locator) {
	}

	/**
	 * Not used: skipped entities have no content.
	 */
	public void skippedEntity(String name) {
	}

	/**
	 * Stores the document type declaration.
	 */
	public void startDTD(String name, String publicId, String systemId) throws SAXException {
		flushText();
		m_inDTD = true;
		try {
			m_target.storeDocTypeDeclaration(++m_node, chars(name), chars(publicId), chars(systemId), null, true);
		} catch (TLException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Ends the document type declaration.
	 */
	public void endDTD() {
		m_inDTD = false;
	}

	/**
	 * Not used: entities are stored as their replacement text.
	 */
	public void startEntity(String name) {
	}

	/**
	 * Not used: entities are stored as their replacement text.
	 */
	public void endEntity(String name) {
	}

	/**
	 * Gathers the section's text apart from the text before it.
	 */
	public void startCDATA() throws SAXException {
		flushText();
		m_inCData = true;
	}

	/**
	 * Stores the section's text.
	 */
	public void endCDATA() throws SAXException {
		flushText();
		m_inCData = false;
	}

	/**
	 * Stores the comment, unless it is inside the document type declaration.
	 */
	public void comment(char[] ch, int start, int length) throws SAXException {
		if (m_inDTD) {
			return;
		}
		flushText();
		try {
			m_target.storeComment(++m_node, new CharString(ch, start, length), m_level, true);
		} catch (TLException e) {
			throw new SAXException(e);
		}
	}
}
