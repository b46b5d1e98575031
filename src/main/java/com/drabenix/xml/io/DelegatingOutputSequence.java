package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;

/**
 * An {@link OutputSequence} that passes every event on to a target sequence, as a base for
 * sequences that change or watch a few of them.
 */
public class DelegatingOutputSequence implements OutputSequence {

	private OutputSequence m_target;

	/**
	 * @param target the sequence that receives the events
	 */
	public DelegatingOutputSequence(OutputSequence target) {
		m_target = target;
	}

	/**
	 * @param target the sequence that receives the events from now on
	 */
	public void target(OutputSequence target) {
		m_target = target;
	}

	/**
	 * @return the sequence that receives the events
	 */
	public OutputSequence getOutputSequence() {
		return m_target;
	}

	/**
	 * Passes the event on to the target.
	 */
	public void storeDocument(CharArrayReference uri) throws TLException {
		m_target.storeDocument(uri);
	}

	/**
	 * Passes the event on to the target.
	 */
	public void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException {
		m_target.storeDocument(uri, properties);
	}

	/**
	 * Passes the event on to the target.
	 */
	public void identify(CharArrayReference uri, PropertyAccessor properties) throws TLException {
		m_target.identify(uri, properties);
	}

	/**
	 * Passes the event on to the target.
	 */
	public void identifyNode(UniqueId uniqueId) throws TLException {
		m_target.identifyNode(uniqueId);
	}

	/**
	 * Passes the event on to the target.
	 */
	public void endDocument() throws TLException {
		m_target.endDocument();
	}

	/**
	 * Passes the event on to the target.
	 */
	public void setComplete() throws TLException {
		m_target.setComplete();
	}

	/**
	 * @return whether the target is active
	 */
	public boolean isActive() {
		return m_target.isActive();
	}

	/**
	 * Passes the event on to the target.
	 */
	public void storeNamespace(int id, CharArrayReference prefix, CharArrayReference uri, int level,
			AttributeMarkup markup, boolean last) throws TLException {
		m_target.storeNamespace(id, prefix, uri, level, markup, last);
	}

	/**
	 * Passes the event on to the target.
	 */
	public void storeAttribute(int id, CharArrayReference original, QName name, CharArrayReference value, int level,
			TypeAnnotation type, AttributeMarkup markup, boolean last) throws TLException {
		m_target.storeAttribute(id, original, name, value, level, type, markup, last);
	}

	/**
	 * Passes the event on to the target.
	 */
	public void storeBinary(int id, CharArrayReference uri, byte[] value, int offset, int length, int level,
			boolean last) throws TLException {
		m_target.storeBinary(id, uri, value, offset, length, level, last);
	}

	/**
	 * Passes the event on to the target.
	 */
	public void storeCData(int id, CharArrayReference value, int level, boolean last) throws TLException {
		m_target.storeCData(id, value, level, last);
	}

	/**
	 * Passes the event on to the target.
	 */
	public void storeComment(int id, CharArrayReference value, int level, boolean last) throws TLException {
		m_target.storeComment(id, value, level, last);
	}

	/**
	 * Passes the event on to the target.
	 */
	public void storeElement(int id, CharArrayReference original, QName name, int level, ElementAnnotation annotation,
			boolean empty) throws TLException {
		m_target.storeElement(id, original, name, level, annotation, empty);
	}

	/**
	 * Passes the event on to the target.
	 */
	public void storeElement(int id, CharArrayReference original, QName name, int level, ElementAnnotation annotation,
			Attributes attributes, boolean empty) throws TLException {
		m_target.storeElement(id, original, name, level, annotation, attributes, empty);
	}

	/**
	 * Passes the event on to the target.
	 */
	public void storePI(int id, CharArrayReference target, CharArrayReference data, int level, CharArrayReference uri,
			boolean last) throws TLException {
		m_target.storePI(id, target, data, level, uri, last);
	}

	/**
	 * Passes the event on to the target.
	 */
	public void storeText(int id, CharArrayReference value, int level, boolean last) throws TLException {
		m_target.storeText(id, value, level, last);
	}

	/**
	 * Passes the event on to the target.
	 */
	public void storeWhiteSpace(int id, CharArrayReference value, int level, boolean last) throws TLException {
		m_target.storeWhiteSpace(id, value, level, last);
	}

	/**
	 * Passes the event on to the target.
	 */
	public void storeXMLDeclaration(int id, CharArrayReference version, CharArrayReference encoding,
			CharArrayReference standalone, CharArrayReference uri) throws TLException {
		m_target.storeXMLDeclaration(id, version, encoding, standalone, uri);
	}

	/**
	 * Passes the event on to the target.
	 */
	public void storeDocTypeDeclaration(int id, CharArrayReference name, CharArrayReference publicId,
			CharArrayReference systemId, DocTypeMarkup markup, boolean last) throws TLException {
		m_target.storeDocTypeDeclaration(id, name, publicId, systemId, markup, last);
	}

	/**
	 * Passes the event on to the target.
	 */
	public void storeTypedValue(TypedValue value) throws TLException {
		m_target.storeTypedValue(value);
	}
}
