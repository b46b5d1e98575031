package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;

import java.util.Arrays;

/**
 * Builds {@link Node}s from the events of an {@link OutputSequence}: each save method takes an
 * event and {@link #generate()} gives the node that holds it. Every node but a document may carry
 * an identity, given to the sequence ahead of its event when it is stored. The id a node is stored
 * with is its event's id unless the save names another.
 */
public class NodeFactory {

	private static final CharArrayReference[] NONE = {};

	private final boolean m_shared;
	private Node m_node;

	/**
	 * @param shared whether the saved values may stay in the arrays they come in, for callers whose
	 *        values do not change while the nodes live; otherwise each value is copied
	 */
	public NodeFactory(boolean shared) {
		m_shared = shared;
	}

	/**
	 * @return the node of the last event saved, or null when none was saved since the last call
	 */
	public Node generate() {
		Node node = m_node;
		m_node = null;
		return node;
	}

	/**
	 * Saves a document node; {@link #generate()} gives it as a {@link Document}.
	 *
	 * @param id the node id, given to the document's declarations
	 * @param storeId the id to store the node with instead, or -1
	 * @param uri the document's URI, or null
	 */
	public void saveDocument(int id, int storeId, CharArrayReference uri) {
		m_node = new Document(nodeId(id, storeId), copy(uri, m_shared), m_shared);
	}

	/**
	 * Saves a storeNamespace event, without its markup.
	 *
	 * @param uniqueId the node's identity, or null
	 * @param id the node id
	 * @param storeId the id to store the node with instead, or -1
	 * @param prefix the prefix, or null
	 * @param uri the namespace URI
	 * @param level the level
	 * @param last whether this is the last chunk
	 */
	public void saveNamespace(UniqueId uniqueId, int id, int storeId, CharArrayReference prefix,
			CharArrayReference uri, int level, boolean last) {
		int nodeId = nodeId(id, storeId);
		CharArrayReference prefixCopy = copy(prefix, m_shared);
		CharArrayReference uriCopy = copy(uri, m_shared);
		save(uniqueId, outputSequence -> outputSequence.storeNamespace(nodeId, prefixCopy, uriCopy, level, null, last),
				prefixCopy, uriCopy);
	}

	/**
	 * Saves a storeAttribute event, without its markup.
	 *
	 * @param uniqueId the node's identity, or null
	 * @param id the node id
	 * @param storeId the id to store the node with instead, or -1
	 * @param original the name as written in the source, or null
	 * @param name the attribute's name
	 * @param value a chunk of the value
	 * @param level the level
	 * @param type the value's type, or null
	 * @param last whether this is the last chunk of the value
	 */
	public void saveAttribute(UniqueId uniqueId, int id, int storeId, CharArrayReference original, QName name,
			CharArrayReference value, int level, TypeAnnotation type, boolean last) {
		int nodeId = nodeId(id, storeId);
		CharArrayReference originalCopy = copy(original, m_shared);
		CharArrayReference valueCopy = copy(value, m_shared);
		save(uniqueId, outputSequence -> outputSequence.storeAttribute(nodeId, originalCopy, name, valueCopy, level,
				type, null, last), originalCopy, valueCopy);
	}

	/**
	 * Saves a storeBinary event.
	 *
	 * @param uniqueId the node's identity, or null
	 * @param id the node id
	 * @param storeId the id to store the node with instead, or -1
	 * @param uri the URI the data comes from, or null
	 * @param value the array holding a chunk of the data
	 * @param offset the index of the chunk's first byte
	 * @param length the number of bytes in the chunk
	 * @param level the level
	 * @param last whether this is the last chunk
	 */
	public void saveBinary(UniqueId uniqueId, int id, int storeId, CharArrayReference uri, byte[] value, int offset,
			int length, int level, boolean last) {
		int nodeId = nodeId(id, storeId);
		CharArrayReference uriCopy = copy(uri, m_shared);
		byte[] bytes = m_shared ? value : Arrays.copyOfRange(value, offset, offset + length);
		int start = m_shared ? offset : 0;
		save(uniqueId, outputSequence -> outputSequence.storeBinary(nodeId, uriCopy, bytes, start, length, level, last),
				uriCopy);
	}

	/**
	 * Saves a storeCData event.
	 *
	 * @param uniqueId the node's identity, or null
	 * @param id the node id
	 * @param storeId the id to store the node with instead, or -1
	 * @param value a chunk of the section's text
	 * @param level the level
	 * @param last whether this is the last chunk
	 */
	public void saveCDATASection(UniqueId uniqueId, int id, int storeId, CharArrayReference value, int level,
			boolean last) {
		int nodeId = nodeId(id, storeId);
		CharArrayReference valueCopy = copy(value, m_shared);
		save(uniqueId, outputSequence -> outputSequence.storeCData(nodeId, valueCopy, level, last), valueCopy);
	}

	/**
	 * Saves a storeComment event.
	 *
	 * @param uniqueId the node's identity, or null
	 * @param id the node id
	 * @param storeId the id to store the node with instead, or -1
	 * @param value a chunk of the comment's text
	 * @param level the level
	 * @param last whether this is the last chunk
	 */
	public void saveComment(UniqueId uniqueId, int id, int storeId, CharArrayReference value, int level,
			boolean last) {
		int nodeId = nodeId(id, storeId);
		CharArrayReference valueCopy = copy(value, m_shared);
		save(uniqueId, outputSequence -> outputSequence.storeComment(nodeId, valueCopy, level, last), valueCopy);
	}

	/**
	 * Saves a storeElement event; attributes are saved as events of their own.
	 *
	 * @param uniqueId the node's identity, or null
	 * @param id the node id
	 * @param storeId the id to store the node with instead, or -1
	 * @param original the name as written in the source, or null
	 * @param name the element's name
	 * @param level the level
	 * @param annotation the element's annotation, or null
	 * @param empty whether the element has no content
	 */
	public void saveElement(UniqueId uniqueId, int id, int storeId, CharArrayReference original, QName name,
			int level, ElementAnnotation annotation, boolean empty) {
		int nodeId = nodeId(id, storeId);
		CharArrayReference originalCopy = copy(original, m_shared);
		save(uniqueId, outputSequence -> outputSequence.storeElement(nodeId, originalCopy, name, level, annotation,
				empty), originalCopy);
	}

	/**
	 * Saves a storePI event, without the URI it came from.
	 *
	 * @param uniqueId the node's identity, or null
	 * @param id the node id
	 * @param storeId the id to store the node with instead, or -1
	 * @param target the instruction's target
	 * @param data a chunk of the instruction's data
	 * @param level the level
	 * @param last whether this is the last chunk
	 */
	public void saveProcessingInstruction(UniqueId uniqueId, int id, int storeId, CharArrayReference target,
			CharArrayReference data, int level, boolean last) {
		int nodeId = nodeId(id, storeId);
		CharArrayReference targetCopy = copy(target, m_shared);
		CharArrayReference dataCopy = copy(data, m_shared);
		save(uniqueId, outputSequence -> outputSequence.storePI(nodeId, targetCopy, dataCopy, level, null, last),
				targetCopy, dataCopy);
	}

	/**
	 * Saves a storeText event, or a storeTypedValue event when a typed value is given.
	 *
	 * @param uniqueId the node's identity, or null
	 * @param id the node id
	 * @param storeId the id to store the node with instead, or -1
	 * @param value a chunk of the text; not used with a typed value
	 * @param typedValue the value to store in place of the text, kept as given, or null
	 * @param level the level
	 * @param last whether this is the last chunk
	 */
	public void saveText(UniqueId uniqueId, int id, int storeId, CharArrayReference value, TypedValue typedValue,
			int level, boolean last) {
		if (typedValue != null) {
			save(uniqueId, outputSequence -> outputSequence.storeTypedValue(typedValue));
			return;
		}
		int nodeId = nodeId(id, storeId);
		CharArrayReference valueCopy = copy(value, m_shared);
		save(uniqueId, outputSequence -> outputSequence.storeText(nodeId, valueCopy, level, last), valueCopy);
	}

	/**
	 * Saves a storeWhiteSpace event.
	 *
	 * @param uniqueId the node's identity, or null
	 * @param id the node id
	 * @param storeId the id to store the node with instead, or -1
	 * @param value a chunk of white space
	 * @param level the level
	 * @param last whether this is the last chunk
	 */
	public void saveWhiteSpace(UniqueId uniqueId, int id, int storeId, CharArrayReference value, int level,
			boolean last) {
		int nodeId = nodeId(id, storeId);
		CharArrayReference valueCopy = copy(value, m_shared);
		save(uniqueId, outputSequence -> outputSequence.storeWhiteSpace(nodeId, valueCopy, level, last), valueCopy);
	}

	static CharArrayReference copy(CharArrayReference value, boolean shared) {
		return value == null || shared ? value : value.copy(true);
	}

	private static int nodeId(int id, int storeId) {
		return storeId < 0 ? id : storeId;
	}

	private void save(UniqueId uniqueId, Event event, CharArrayReference... copies) {
		m_node = new EventNode(uniqueId, event, m_shared ? NONE : copies);
	}

	/**
	 * The call that gives a saved event to a sequence.
	 */
	private interface Event {

		void store(OutputSequence outputSequence) throws TLException;
	}

	/**
	 * The node of any event but a document.
	 */
	private static final class EventNode extends Node {

		private final UniqueId m_uniqueId;
		private final Event m_event;
		private final CharArrayReference[] m_copies;

		EventNode(UniqueId uniqueId, Event event, CharArrayReference[] copies) {
			m_uniqueId = uniqueId;
			m_event = event;
			m_copies = copies;
		}

		public void store(CachedStorageState state, OutputSequence outputSequence) throws TLException {
			try {
				if (m_uniqueId != null) {
					outputSequence.identifyNode(m_uniqueId);
				}
				m_event.store(outputSequence);
			} catch (TLException e) {
				state.getRuntime().error(e);
			}
		}

		public void release() {
			for (CharArrayReference copy : m_copies) {
				if (copy != null) {
					copy.release();
				}
			}
		}
	}
}
