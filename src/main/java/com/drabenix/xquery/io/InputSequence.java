package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.SingletonIterator;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.io.filter.CachedStorageState;
import com.drabenix.xquery.io.filter.Document;
import com.drabenix.xquery.io.filter.Node;
import com.drabenix.xquery.io.filter.NodeFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The documents read from a series of URIs, given one at a time. Moving to a document reads it
 * into memory, unless the runtime's {@link XQueryOptions#DEFER_DECOMPOSITION} option is on at that
 * moment: the document is then only named until its content or properties are asked for. A URI
 * that yields several documents gives them one after the other. As a {@link PropertyAccessor} the
 * sequence gives the properties of the current document.
 */
public class InputSequence implements PropertyAccessor {

	private static final int DOCUMENT_NODE = 1;
	private static final int CONTENT = 2;

	private final QueryRuntime m_runtime;
	private final Iterator<?> m_uris;
	private final CharArrayReference m_contentType;
	private final NodeFactory m_factory = new NodeFactory(false);
	private final CachedStorageState m_state;
	private final ArrayDeque<Entry> m_pending = new ArrayDeque<Entry>();

	private CharArrayReference m_base;
	private int m_parts = DOCUMENT_NODE | CONTENT;
	private int m_limit;
	private boolean m_stopOnError;
	private int m_metaId = -1;
	private int m_metaLevel = Integer.MIN_VALUE;

	private boolean m_open;
	private int m_count;
	private CharArrayReference m_source;
	private boolean m_read;
	private Entry m_current;

	/**
	 * @param runtime the runtime the documents are read with
	 * @param uris the URIs of the documents, as CharArrayReferences
	 * @param options how the documents are loaded
	 */
	public InputSequence(QueryRuntime runtime, Iterator<?> uris, LoadOptions options) {
		m_runtime = runtime;
		m_uris = uris;
		m_contentType = options.getContentType();
		m_state = new CachedStorageState(runtime);
	}

	/**
	 * Sets how the documents are read and given back. Without a call, URIs are read as they are,
	 * {@link #storeAll(OutputSequence, int)} gives whole documents, there is no limit and a document
	 * that cannot be read fails alone.
	 *
	 * @param baseURI the URI that relative URIs are resolved against, or "" for none
	 * @param parts what storeAll gives of a document: 1 for its document node (announced with its
	 *        URI and properties, then ended), 2 for its content, 3 for both
	 * @param limit the most documents given back, or 0 for no limit
	 * @param stopOnError whether a document that cannot be read ends the sequence
	 */
	public void create(String baseURI, int parts, int limit, boolean stopOnError) {
		m_base = baseURI.isEmpty() ? null : new CharString(baseURI);
		m_parts = parts;
		m_limit = limit;
		m_stopOnError = stopOnError;
	}

	/**
	 * Has {@link #storeAll(OutputSequence, int)} give each document's meta nodes: the XML
	 * declaration and the document type declaration read at its start. Documents read before the
	 * call keep the id they were read with.
	 *
	 * @param id the node id the declarations are given with
	 * @param level the largest depth delta of storeAll that gives them; a document stored deeper sits
	 *        inside another one and gets none
	 */
	public void includeMetaNode(int id, int level) {
		m_metaId = id;
		m_metaLevel = level;
	}

	/**
	 * Opens the sequence: {@link #next()} moves to its first document.
	 */
	public void start() {
		m_open = true;
	}

	/**
	 * Moves to the next document, giving back the one before.
	 *
	 * @return false when the sequence is not open, is at its limit or has no more documents
	 * @throws TLException when the document cannot be read; the sequence is then on it, with its
	 *         URI, and the next call moves past it
	 */
	public boolean next() throws TLException {
		release(m_current);
		m_current = null;
		if (!m_open || m_limit > 0 && m_count == m_limit) {
			return false;
		}
		if (m_pending.isEmpty()) {
			if (!m_uris.hasNext()) {
				return false;
			}
			m_source = (CharArrayReference) m_uris.next();
			m_read = false;
		}
		m_count++;
		if (!m_pending.isEmpty()) {
			m_current = m_pending.remove();
		} else if (!XQueryOptions.getBooleanOption(m_runtime, XQueryOptions.DEFER_DECOMPOSITION, false)) {
			read();
		}
		return true;
	}

	/**
	 * Closes the sequence and gives back the documents it holds.
	 */
	public void end() {
		release(m_current);
		m_current = null;
		for (Entry entry : m_pending) {
			release(entry);
		}
		m_pending.clear();
		m_open = false;
	}

	/**
	 * @param uri receives the URI of the current document, or, before it is read or when it has
	 *        none, the URI it is read from; emptied when there is no document
	 */
	public void getDocumentURI(TypedValue uri) {
		CharArrayReference documentURI = getDocumentURI();
		if (documentURI == null) {
			uri.makeEmpty();
		} else {
			uri.attach(documentURI);
		}
	}

	/**
	 * @return whether the current document has no content, reading it if needed
	 * @throws TLException when the document cannot be read
	 */
	public boolean isEmpty() throws TLException {
		readIfDeferred();
		return m_current == null || m_current.m_first == null;
	}

	/**
	 * Gives the current document to a sequence, reading it if needed.
	 *
	 * @param outputSequence the sequence
	 * @param depth the amount added to the level of every node
	 * @throws TLException when the document cannot be read or the sequence fails
	 */
	public void storeAll(OutputSequence outputSequence, int depth) throws TLException {
		readIfDeferred();
		if (m_current == null) {
			return;
		}
		OutputSequence target = new OutputSequenceDecorator(outputSequence, depth);
		boolean documentNode = (m_parts & DOCUMENT_NODE) != 0;
		if (documentNode) {
			target.storeDocument(getDocumentURI(), m_current.m_properties);
		}
		if (depth <= m_metaLevel) {
			m_current.m_document.storeDecls(m_runtime, target);
		}
		if ((m_parts & CONTENT) != 0) {
			for (Node node = m_current.m_first; node != null; node = node.next()) {
				node.store(m_state, target);
			}
		}
		if (documentNode) {
			target.endDocument();
		}
	}

	/**
	 * Gives a property of the current document, reading it if needed; empties the value when
	 * there is no document.
	 */
	public void getProperty(TypedValue value, QName name) throws TLException {
		readIfDeferred();
		if (m_current == null) {
			value.makeEmpty();
		} else {
			m_current.m_properties.getProperty(value, name);
		}
	}

	/**
	 * @return the definitions of the current document's properties; none before it is read
	 */
	public Iterator<PropertyDefinition> getProperties() {
		return m_current == null ? Collections.<PropertyDefinition>emptyIterator()
				: m_current.m_properties.getProperties();
	}

	private CharArrayReference getDocumentURI() {
		CharArrayReference uri = m_current == null ? null : m_current.m_document.getDocumentURI();
		return uri == null ? m_source : uri;
	}

	private void readIfDeferred() throws TLException {
		if (m_source != null && !m_read) {
			read();
		}
	}

	private void read() throws TLException {
		m_read = true;
		Recorder recorder = new Recorder();
		try {
			InputUtility.read(m_runtime, m_base, new SingletonIterator<CharArrayReference>(m_source), m_contentType,
					recorder);
		} catch (TLException e) {
			for (Entry entry : recorder.m_entries) {
				release(entry);
			}
			if (m_stopOnError) {
				m_open = false;
			}
			throw e;
		}
		if (!recorder.m_entries.isEmpty()) {
			m_current = recorder.m_entries.remove(0);
			m_pending.addAll(recorder.m_entries);
		}
	}

	private static void release(Entry entry) {
		if (entry != null) {
			entry.m_document.release();
			for (Node node = entry.m_first; node != null; node = node.next()) {
				node.release();
			}
		}
	}

	/**
	 * A document as read: its document node, its properties and the chain of its other nodes.
	 */
	private static final class Entry {

		private final Document m_document;
		private final PropertyAccessor m_properties;
		private Node m_first;
		private Node m_last;

		Entry(Document document, PropertyAccessor properties) {
			m_document = document;
			m_properties = properties;
		}

		void append(Node node) {
			if (m_first == null) {
				m_first = node;
			} else {
				m_last.setNext(node);
			}
			m_last = node;
		}
	}

	/**
	 * Keeps the events of a read as entries, one per document; events that come before any
	 * document get one without a URI.
	 */
	private final class Recorder implements OutputSequence {

		private final List<Entry> m_entries = new ArrayList<Entry>();
		private Entry m_entry;
		private UniqueId m_uniqueId;

		public void storeDocument(CharArrayReference uri) {
			storeDocument(uri, NullPropertyAccessor.getInstance());
		}

		public void storeDocument(CharArrayReference uri, PropertyAccessor properties) {
			m_factory.saveDocument(m_metaId, -1, uri);
			m_entry = new Entry((Document) m_factory.generate(), properties);
			m_entries.add(m_entry);
		}

		public void identify(CharArrayReference uri, PropertyAccessor properties) {
			storeDocument(uri, properties);
		}

		public void identifyNode(UniqueId uniqueId) {
			m_uniqueId = uniqueId;
		}

		public void endDocument() {
			m_entry = null;
		}

		public void setComplete() {
		}

		public boolean isActive() {
			return true;
		}

		public void storeNamespace(int id, CharArrayReference prefix, CharArrayReference uri, int level,
				AttributeMarkup markup, boolean last) {
			m_factory.saveNamespace(takeUniqueId(), id, -1, prefix, uri, level, last);
			append(m_factory.generate());
		}

		public void storeAttribute(int id, CharArrayReference original, QName name, CharArrayReference value,
				int level, TypeAnnotation type, AttributeMarkup markup, boolean last) {
			m_factory.saveAttribute(takeUniqueId(), id, -1, original, name, value, level, type, last);
			append(m_factory.generate());
		}

		public void storeBinary(int id, CharArrayReference uri, byte[] value, int offset, int length, int level,
				boolean last) {
			m_factory.saveBinary(takeUniqueId(), id, -1, uri, value, offset, length, level, last);
			append(m_factory.generate());
		}

		public void storeCData(int id, CharArrayReference value, int level, boolean last) {
			m_factory.saveCDATASection(takeUniqueId(), id, -1, value, level, last);
			append(m_factory.generate());
		}

		public void storeComment(int id, CharArrayReference value, int level, boolean last) {
			m_factory.saveComment(takeUniqueId(), id, -1, value, level, last);
			append(m_factory.generate());
		}

		public void storeElement(int id, CharArrayReference original, QName name, int level,
				ElementAnnotation annotation, boolean empty) {
			m_factory.saveElement(takeUniqueId(), id, -1, original, name, level, annotation, empty);
			append(m_factory.generate());
		}

		public void storeElement(int id, CharArrayReference original, QName name, int level,
				ElementAnnotation annotation, Attributes attributes, boolean empty) throws TLException {
			storeElement(id, original, name, level, annotation, empty);
			attributes.store(this, id);
		}

		public void storePI(int id, CharArrayReference target, CharArrayReference data, int level,
				CharArrayReference uri, boolean last) {
			m_factory.saveProcessingInstruction(takeUniqueId(), id, -1, target, data, level, last);
			append(m_factory.generate());
		}

		public void storeText(int id, CharArrayReference value, int level, boolean last) {
			m_factory.saveText(takeUniqueId(), id, -1, value, null, level, last);
			append(m_factory.generate());
		}

		public void storeWhiteSpace(int id, CharArrayReference value, int level, boolean last) {
			m_factory.saveWhiteSpace(takeUniqueId(), id, -1, value, level, last);
			append(m_factory.generate());
		}

		public void storeXMLDeclaration(int id, CharArrayReference version, CharArrayReference encoding,
				CharArrayReference standalone, CharArrayReference uri) {
			entry().m_document.setXMLDeclaration(version, encoding, standalone, uri);
		}

		public void storeDocTypeDeclaration(int id, CharArrayReference name, CharArrayReference publicId,
				CharArrayReference systemId, DocTypeMarkup markup, boolean last) {
			entry().m_document.setDocTypeDeclaration(name, publicId, systemId, markup);
		}

		public void storeTypedValue(TypedValue value) {
			m_factory.saveText(takeUniqueId(), -1, -1, null, value, 0, true);
			append(m_factory.generate());
		}

		private Entry entry() {
			if (m_entry == null) {
				storeDocument(null);
			}
			return m_entry;
		}

		private void append(Node node) {
			entry().append(node);
		}

		private UniqueId takeUniqueId() {
			UniqueId uniqueId = m_uniqueId;
			m_uniqueId = null;
			return uniqueId;
		}
	}
}
