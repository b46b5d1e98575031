/*
 * Turns each output-sequence callback into one line of text in a public list, so a test can
 * compare a reader's events with an expected list. Element, namespace, attribute, text, space and
 * comment lines start with the nesting level; document, end and typed-value lines have no level.
 * Only names and values are kept: ids, original markup, annotations and the last and empty flags
 * are dropped.
 */
package com.drabenix.xquery;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.types.TypedValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the events of an output sequence as lines of text, with the level first.
 */
public class EventRecorder extends AbstractOutputSequence {

	/**
	 * Lines are appended in call order. Nothing here clears the list, so a recorder passed to
	 * several reads holds all of their events.
	 */
	public final List<String> m_events = new ArrayList<String>();

	public void storeDocument(CharArrayReference uri, PropertyAccessor properties) {
		m_events.add("document " + uri);
	}

	public void endDocument() {
		m_events.add("end");
	}

	public void storeElement(int id, CharArrayReference original, QName name, int level,
			ElementAnnotation annotation, boolean empty) {
		m_events.add(level + " element " + name);
	}

	public void storeNamespace(int id, CharArrayReference prefix, CharArrayReference uri, int level,
			AttributeMarkup markup, boolean last) {
		m_events.add(level + " namespace " + prefix + "=" + uri);
	}

	public void storeAttribute(int id, CharArrayReference original, QName name, CharArrayReference value,
			int level, TypeAnnotation type, AttributeMarkup markup, boolean last) {
		m_events.add(level + " attribute " + name + "=" + value);
	}

	public void storeText(int id, CharArrayReference value, int level, boolean last) {
		m_events.add(level + " text " + value);
	}

	public void storeWhiteSpace(int id, CharArrayReference value, int level, boolean last) {
		// Only the level is kept for white space, so its exact characters never change the
		// expected lines.
		m_events.add(level + " space");
	}

	public void storeTypedValue(TypedValue value) {
		m_events.add("value " + value);
	}

	public void storeComment(int id, CharArrayReference value, int level, boolean last) {
		m_events.add(level + " comment " + value);
	}
}
