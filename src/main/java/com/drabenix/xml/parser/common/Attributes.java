package com.drabenix.xml.parser.common;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;

/**
 * The attributes of an element, given with its start by
 * {@link OutputSequence#storeElement(int, CharArrayReference, QName, int,
 * com.drabenix.validation.ElementAnnotation, Attributes, boolean)}; valid only during that call.
 */
public interface Attributes {

	/**
	 * @param name an attribute's name, from the same name table as the element's
	 * @return the attribute's value, or null when the element has no such attribute
	 */
	CharArrayReference getValue(QName name);

	/**
	 * Passes the attributes on as storeAttribute events, one complete value each.
	 *
	 * @param outputSequence the sequence that receives the events
	 * @param id the node id of the element that owns the attributes
	 * @throws TLException if the sequence fails
	 */
	void store(OutputSequence outputSequence, int id) throws TLException;
}
