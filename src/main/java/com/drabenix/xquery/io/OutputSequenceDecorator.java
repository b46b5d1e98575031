package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;

/**
 * Passes every event on to a target sequence with its level raised by a depth delta, so that a
 * document can be stored inside another one.
 */
public class OutputSequenceDecorator extends DelegatingOutputSequence {

	/**
	 * The amount added to the level of every event.
	 */
	protected int m_depth;

	/**
	 * @param outputSequence the sequence that receives the events
	 * @param depthDelta the amount added to every level
	 */
	public OutputSequenceDecorator(OutputSequence outputSequence, int depthDelta) {
		super(outputSequence);
		m_depth = depthDelta;
	}

	/**
	 * @param outputSequence the sequence that receives the events from now on
	 */
	public void setOutputSequence(OutputSequence outputSequence) {
		target(outputSequence);
	}

	/**
	 * @param depthDelta the amount added to every level from now on
	 */
	public void setDepthDelta(int depthDelta) {
		m_depth = depthDelta;
	}

	/**
	 * @param outputSequence the sequence that receives the events from now on
	 * @param depthDelta the amount added to every level from now on
	 */
	public void target(OutputSequence outputSequence, int depthDelta) {
		target(outputSequence);
		m_depth = depthDelta;
	}

	/**
	 * Passes the event on with its level raised.
	 */
	public void storeNamespace(int id, CharArrayReference prefix, CharArrayReference uri, int level,
			AttributeMarkup markup, boolean last) throws TLException {
		super.storeNamespace(id, prefix, uri, level + m_depth, markup, last);
	}

	/**
	 * Passes the event on with its level raised.
	 */
	public void storeAttribute(int id, CharArrayReference original, QName name, CharArrayReference value, int level,
			TypeAnnotation type, AttributeMarkup markup, boolean last) throws TLException {
		super.storeAttribute(id, original, name, value, level + m_depth, type, markup, last);
	}

	/**
	 * Passes the event on with its level raised.
	 */
	public void storeBinary(int id, CharArrayReference uri, byte[] value, int offset, int length, int level,
			boolean last) throws TLException {
		super.storeBinary(id, uri, value, offset, length, level + m_depth, last);
	}

	/**
	 * Passes the event on with its level raised.
	 */
	public void storeCData(int id, CharArrayReference value, int level, boolean last) throws TLException {
		super.storeCData(id, value, level + m_depth, last);
	}

	/**
	 * Passes the event on with its level raised.
	 */
	public void storeComment(int id, CharArrayReference value, int level, boolean last) throws TLException {
		super.storeComment(id, value, level + m_depth, last);
	}

	/**
	 * Passes the event on with its level raised.
	 */
	public void storeElement(int id, CharArrayReference original, QName name, int level, ElementAnnotation annotation,
			boolean empty) throws TLException {
		super.storeElement(id, original, name, level + m_depth, annotation, empty);
	}

	/**
	 * Passes the event on with its level raised, and with the levels of the attributes raised when
	 * the target has them stored.
	 */
	public void storeElement(int id, CharArrayReference original, QName name, int level, ElementAnnotation annotation,
			Attributes attributes, boolean empty) throws TLException {
		int depth = m_depth;
		super.storeElement(id, original, name, level + depth, annotation, new Attributes() {
			public CharArrayReference getValue(QName attributeName) {
				return attributes.getValue(attributeName);
			}

			public void store(OutputSequence outputSequence, int elementId) throws TLException {
				attributes.store(new OutputSequenceDecorator(outputSequence, depth), elementId);
			}
		}, empty);
	}

	/**
	 * Passes the event on with its level raised.
	 */
	public void storePI(int id, CharArrayReference target, CharArrayReference data, int level, CharArrayReference uri,
			boolean last) throws TLException {
		super.storePI(id, target, data, level + m_depth, uri, last);
	}

	/**
	 * Passes the event on with its level raised.
	 */
	public void storeText(int id, CharArrayReference value, int level, boolean last) throws TLException {
		super.storeText(id, value, level + m_depth, last);
	}

	/**
	 * Passes the event on with its level raised.
	 */
	public void storeWhiteSpace(int id, CharArrayReference value, int level, boolean last) throws TLException {
		super.storeWhiteSpace(id, value, level + m_depth, last);
	}
}
