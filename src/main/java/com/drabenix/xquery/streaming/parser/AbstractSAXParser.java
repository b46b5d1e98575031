package com.drabenix.xquery.streaming.parser;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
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
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the parsers built on a SAX parser: it receives the SAX events and stores them in the
 * output sequence, giving each node an id and its depth. Attributes without a namespace get none,
 * and names come from the runtime's name table. An end tag with no open element is ignored. Besides whole
 * documents, it parses fragments nested in other data, and data that comes in chunks.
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
	private boolean m_isNested;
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
		parseSource(runtime, documentName, outputSequence, new InputSource(inputStream), properties);
	}

	/**
	 * Parses the characters as {@link #parse(QueryRuntime, CharArrayReference, OutputSequence, InputStream,
	 * PropertyAccessor, StreamingParserOptions)} parses bytes.
	 *
	 * @param runtime the runtime
	 * @param documentName the URI of the document, or null
	 * @param outputSequence where the events go
	 * @param reader the content
	 * @param properties the properties of the document
	 * @param options the options of this parse, or null
	 * @throws IOException when the content cannot be read
	 * @throws TLException when the content is not valid for the parser
	 */
	public void parse(QueryRuntime runtime, CharArrayReference documentName, OutputSequence outputSequence,
			Reader reader, PropertyAccessor properties, StreamingParserOptions options)
			throws IOException, TLException {
		parseSource(runtime, documentName, outputSequence, new InputSource(reader), properties);
	}

	/**
	 * Parses a document or, when the data is modeled as nested, a fragment: its content is then stored
	 * without a document, and the sequence is told after the parse that the data is complete.
	 */
	private void parseSource(QueryRuntime runtime, CharArrayReference documentName, OutputSequence outputSequence,
			InputSource source, PropertyAccessor properties) throws IOException, TLException {
		m_documentURI = documentName;
		m_propertyAccessor = properties;
		m_outputSequence = outputSequence;
		m_target = filterOutputSequence(outputSequence);
		reset();
		if (documentName != null) {
			source.setSystemId(documentName.toString());
		}
		m_isNested = isModelingNestedData();
		try {
			parse(runtime, this, this, source);
		} finally {
			if (m_isNested) {
				m_target.setComplete();
			}
		}
	}

	/**
	 * Starts a parse of data that comes in chunks, each given to {@link #parse(OutputSequence,
	 * ByteArrayReference)}; such data is nested in other data, so it has no document.
	 *
	 * @param runtime the runtime
	 * @param path the URI of the data, or null
	 * @param properties the properties of the data
	 * @param options the options of this parse, or null
	 * @throws IOException when the parser cannot start
	 * @throws TLException when the parser cannot start
	 */
	public void begin(QueryRuntime runtime, CharArrayReference path, PropertyAccessor properties,
			StreamingParserOptions options) throws IOException, TLException {
		m_documentURI = path;
		m_propertyAccessor = properties;
		m_isNested = true;
		reset();
		beginImpl(runtime, this, this, path, properties, options);
	}

	/**
	 * Parses the next chunk into the sequence, then tells it that the data is complete.
	 *
	 * @param outputSequence where the events go
	 * @param bytes the chunk
	 * @throws IOException when the chunk cannot be read
	 * @throws TLException when the chunk is not valid for the parser
	 */
	public void parse(OutputSequence outputSequence, ByteArrayReference bytes) throws IOException, TLException {
		m_outputSequence = outputSequence;
		m_target = filterOutputSequence(outputSequence);
		parseImpl(this, bytes);
		storeText();
		m_target.setComplete();
	}

	/**
	 * Sends the events that end a chunked parse to the sequence; a subclass ends its parser after this.
	 *
	 * @param outputSequence where the events go
	 * @throws IOException when the rest of the data cannot be read
	 * @throws TLException when the rest of the data is not valid for the parser
	 */
	public void end(OutputSequence outputSequence) throws IOException, TLException {
		m_outputSequence = outputSequence;
		m_target = filterOutputSequence(outputSequence);
	}

	/**
	 * Starts the parser for a chunked parse; a parser that has no chunked parse does not support it.
	 *
	 * @param runtime the runtime
	 * @param contentHandler the handler of the content events
	 * @param lexicalHandler the handler of the lexical events
	 * @param path the URI of the data, or null
	 * @param properties the properties of the data
	 * @param options the options of this parse, or null
	 * @throws IOException when the parser cannot start
	 * @throws TLException when the parser cannot start
	 */
	protected void beginImpl(QueryRuntime runtime, ContentHandler contentHandler, LexicalHandler lexicalHandler,
			CharArrayReference path, PropertyAccessor properties, StreamingParserOptions options)
			throws IOException, TLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Parses a chunk; a parser that has no chunked parse does not support it.
	 *
	 * @param contentHandler the handler of the content events
	 * @param bytes the chunk
	 * @throws IOException when the chunk cannot be read
	 * @throws TLException when the chunk is not valid for the parser
	 */
	protected void parseImpl(ContentHandler contentHandler, ByteArrayReference bytes) throws IOException, TLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * @return whether the data is a fragment nested in other data, so that it has no document; read at the
	 * start of each parse
	 */
	protected boolean isModelingNestedData() {
		return false;
	}

	private void reset() {
		m_node = 0;
		m_level = 0;
		m_text.clear();
		m_namespaces.clear();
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

	/**
	 * Stores the text not yet stored.
	 *
	 * @throws SAXException when the sequence cannot store it
	 */
	protected void flushText() throws SAXException {
		try {
			storeText();
		} catch (TLException e) {
			throw new SAXException(e);
		}
	}

	private void storeText() throws TLException {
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
	 * Stores the document, unless the data is a fragment.
	 */
	public void startDocument() throws SAXException {
		try {
			if (!m_isNested) {
				m_target.storeDocument(m_documentURI, m_propertyAccessor);
			}
		} catch (TLException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Stores the text not yet stored and ends the document, unless the data is a fragment. A parse
	 * that stops before its end, as one that a redirect replaces, ends no document.
	 */
	public void endDocument() throws SAXException {
		flushText();
		try {
			if (!m_isNested) {
				m_target.endDocument();
			}
		} catch (TLException e) {
			throw new SAXException(e);
		}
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
	 * Stores the white space that the parser found ignorable, which it reports only when asked to.
	 */
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		flushText();
		try {
			m_target.storeWhiteSpace(++m_node, new CharString(ch, start, length), m_level, true);
		} catch (TLException e) {
			throw new SAXException(e);
		}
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
