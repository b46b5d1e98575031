package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Finds the content type of an input, from its own properties or else from its first bytes, and
 * parses it with the engine's parser for that type. Its properties are those of the input, with
 * the content type found.
 */
public class CompositeParser implements Parser, PropertyAccessor {

	private static final int SNIFF_LENGTH = 512;

	private InputStream m_stream;
	private CharArrayReference m_documentURI;
	private CharArrayReference m_contentType;
	private PropertyAccessor m_properties;

	/**
	 * Reads the type of the next document of the input; a plain input holds one.
	 *
	 * @param runtime the runtime
	 * @param documentName the URI of the input
	 * @param inputStream the content
	 * @param properties the properties of the input
	 * @param options the options of the parse, or null
	 * @param first true for the first document of the input
	 * @return whether there is a document to parse with {@link #parseNext}
	 * @throws IOException when the content cannot be read
	 * @throws TLException when the properties cannot be read
	 */
	public boolean next(QueryRuntime runtime, CharArrayReference documentName, InputStream inputStream,
			PropertyAccessor properties, StreamingParserOptions options, boolean first)
			throws IOException, TLException {
		if (!first) {
			return false;
		}
		m_documentURI = documentName;
		m_properties = properties;
		m_stream = inputStream.markSupported() ? inputStream : new BufferedInputStream(inputStream);
		XSString declared = new XSString();
		properties.getProperty(declared, InputSequenceProperties.ORIGINAL_CONTENT_TYPE);
		m_contentType = !declared.isEmpty() && runtime.getXQueryEngine().getParserFactory(declared) != null
				? declared : sniff(m_stream);
		return true;
	}

	/**
	 * Parses the document found by {@link #next}.
	 *
	 * @param runtime the runtime
	 * @param documentName the URI of the input
	 * @param outputSequence where the events go
	 * @param inputStream the content, as given to {@link #next}
	 * @param properties the properties of the input
	 * @param options the options of the parse, or null
	 * @throws IOException when the content cannot be read
	 * @throws TLException when no parser reads the content type, or the content is not valid
	 */
	public void parseNext(QueryRuntime runtime, CharArrayReference documentName, OutputSequence outputSequence,
			InputStream inputStream, PropertyAccessor properties, StreamingParserOptions options)
			throws IOException, TLException {
		ParserFactory factory = runtime.getXQueryEngine().getParserFactory(m_contentType);
		if (factory == null) {
			throw new TLException("xq-parser-00001", "No parser reads " + m_contentType + " (" + m_documentURI + ").");
		}
		factory.newParser(runtime, m_documentURI, m_contentType)
				.parse(runtime, m_documentURI, outputSequence, m_stream, this, options);
	}

	/**
	 * Finds the input's content type and parses it.
	 */
	public void parse(QueryRuntime runtime, CharArrayReference documentName, OutputSequence outputSequence,
			InputStream inputStream, PropertyAccessor properties, StreamingParserOptions options)
			throws IOException, TLException {
		next(runtime, documentName, inputStream, properties, options, true);
		parseNext(runtime, documentName, outputSequence, inputStream, properties, options);
	}

	/**
	 * @return the URI of the document found by {@link #next}
	 */
	public CharArrayReference getDocumentURI() {
		return m_documentURI;
	}

	/**
	 * The content type found, or else the input's property.
	 */
	public void getProperty(TypedValue value, QName name) throws TLException {
		if (name == InputSequenceProperties.ORIGINAL_CONTENT_TYPE) {
			value.attach(m_contentType);
		} else {
			m_properties.getProperty(value, name);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Iterator<PropertyDefinition> getProperties() {
		return m_properties.getProperties();
	}

	private static CharArrayReference sniff(InputStream stream) throws IOException {
		byte[] head = new byte[SNIFF_LENGTH];
		stream.mark(SNIFF_LENGTH);
		int length = 0;
		for (int read = 0; read >= 0 && length < SNIFF_LENGTH; length += read) {
			read = stream.read(head, length, SNIFF_LENGTH - length);
			if (read < 0) {
				break;
			}
		}
		stream.reset();
		String text = new String(head, 0, length, "ISO-8859-1");
		if (text.startsWith("FWS") || text.startsWith("CWS")) {
			return new CharString("application/x-shockwave-flash");
		}
		String markup = text.replaceFirst("^(\u00ef\u00bb\u00bf)?\\s*", "").toLowerCase();
		if (markup.startsWith("<!doctype html") || markup.startsWith("<html")) {
			return ContentType.TEXT_HTML;
		}
		return markup.startsWith("<") ? ContentType.TEXT_XML : ContentType.BINARY;
	}
}
