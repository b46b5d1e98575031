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
 * Receives documents, or single values, as a stream of events. Each node event carries a node id,
 * distinct per node, and a level: 0 for the root element, 1 for its attributes and children, and
 * so on. There is no end-element event: a node ends where an event at its level or above arrives.
 * A value may come in several chunks, and a {@code last} flag marks the final one (for an element,
 * that it is empty). Values passed in are only valid during the call: copy them to keep them.
 */
public interface OutputSequence {

	/**
	 * Announces the document that follows, without properties.
	 *
	 * @param uri the document's URI, or null
	 * @throws TLException if the document cannot be taken
	 */
	void storeDocument(CharArrayReference uri) throws TLException;

	/**
	 * Announces the document that follows.
	 *
	 * @param uri the document's URI, or null
	 * @param properties the document's properties
	 * @throws TLException if the document cannot be taken
	 */
	void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException;

	/**
	 * Names the source of the events that follow, without a document node of its own.
	 *
	 * @param uri the source's URI, or null
	 * @param properties the source's properties
	 * @throws TLException if the source cannot be taken
	 */
	void identify(CharArrayReference uri, PropertyAccessor properties) throws TLException;

	/**
	 * Gives the identity of the node that follows.
	 *
	 * @param uniqueId the node's identity
	 * @throws TLException if it cannot be taken
	 */
	void identifyNode(UniqueId uniqueId) throws TLException;

	/**
	 * Ends the current document.
	 *
	 * @throws TLException if the document cannot be completed
	 */
	void endDocument() throws TLException;

	/**
	 * Says that no more events come for now, so whatever is held back can be passed on.
	 *
	 * @throws TLException if the held events cannot be passed on
	 */
	void setComplete() throws TLException;

	/**
	 * @return whether this sequence still makes use of the events it receives
	 */
	boolean isActive();

	/**
	 * @param id the node id
	 * @param prefix the prefix, or null for the default namespace
	 * @param uri the namespace URI
	 * @param level the level
	 * @param markup how the declaration was written, or null
	 * @param last whether this is the last chunk
	 * @throws TLException if the event cannot be taken
	 */
	void storeNamespace(int id, CharArrayReference prefix, CharArrayReference uri, int level,
			AttributeMarkup markup, boolean last) throws TLException;

	/**
	 * @param id the node id
	 * @param original the name as written in the source, or null
	 * @param name the attribute's name
	 * @param value a chunk of the value
	 * @param level the level
	 * @param type the value's type, or null
	 * @param markup how the attribute was written, or null
	 * @param last whether this is the last chunk of the value
	 * @throws TLException if the event cannot be taken
	 */
	void storeAttribute(int id, CharArrayReference original, QName name, CharArrayReference value, int level,
			TypeAnnotation type, AttributeMarkup markup, boolean last) throws TLException;

	/**
	 * @param id the node id
	 * @param uri the URI the data comes from, or null
	 * @param value the array holding a chunk of the data
	 * @param offset the index of the chunk's first byte
	 * @param length the number of bytes in the chunk
	 * @param level the level
	 * @param last whether this is the last chunk
	 * @throws TLException if the event cannot be taken
	 */
	void storeBinary(int id, CharArrayReference uri, byte[] value, int offset, int length, int level,
			boolean last) throws TLException;

	/**
	 * @param id the node id
	 * @param value a chunk of the section's text
	 * @param level the level
	 * @param last whether this is the last chunk
	 * @throws TLException if the event cannot be taken
	 */
	void storeCData(int id, CharArrayReference value, int level, boolean last) throws TLException;

	/**
	 * @param id the node id
	 * @param value a chunk of the comment's text
	 * @param level the level
	 * @param last whether this is the last chunk
	 * @throws TLException if the event cannot be taken
	 */
	void storeComment(int id, CharArrayReference value, int level, boolean last) throws TLException;

	/**
	 * Starts an element whose attributes, if any, come as separate events.
	 *
	 * @param id the node id
	 * @param original the name as written in the source, or null
	 * @param name the element's name
	 * @param level the level
	 * @param annotation the element's annotation, or null
	 * @param empty whether the element has no content
	 * @throws TLException if the event cannot be taken
	 */
	void storeElement(int id, CharArrayReference original, QName name, int level, ElementAnnotation annotation,
			boolean empty) throws TLException;

	/**
	 * Starts an element and gives its attributes at once.
	 *
	 * @param id the node id
	 * @param original the name as written in the source, or null
	 * @param name the element's name
	 * @param level the level
	 * @param annotation the element's annotation, or null
	 * @param attributes the element's attributes
	 * @param empty whether the element has no content
	 * @throws TLException if the event cannot be taken
	 */
	void storeElement(int id, CharArrayReference original, QName name, int level, ElementAnnotation annotation,
			Attributes attributes, boolean empty) throws TLException;

	/**
	 * @param id the node id
	 * @param target the instruction's target
	 * @param data a chunk of the instruction's data
	 * @param level the level
	 * @param uri the URI the instruction comes from, or null
	 * @param last whether this is the last chunk
	 * @throws TLException if the event cannot be taken
	 */
	void storePI(int id, CharArrayReference target, CharArrayReference data, int level, CharArrayReference uri,
			boolean last) throws TLException;

	/**
	 * @param id the node id
	 * @param value a chunk of the text
	 * @param level the level
	 * @param last whether this is the last chunk
	 * @throws TLException if the event cannot be taken
	 */
	void storeText(int id, CharArrayReference value, int level, boolean last) throws TLException;

	/**
	 * @param id the node id
	 * @param value a chunk of white space that is not significant
	 * @param level the level
	 * @param last whether this is the last chunk
	 * @throws TLException if the event cannot be taken
	 */
	void storeWhiteSpace(int id, CharArrayReference value, int level, boolean last) throws TLException;

	/**
	 * @param id the node id
	 * @param version the declared version
	 * @param encoding the declared encoding, or null
	 * @param standalone the declared standalone value, or null
	 * @param uri the document's URI, or null
	 * @throws TLException if the event cannot be taken
	 */
	void storeXMLDeclaration(int id, CharArrayReference version, CharArrayReference encoding,
			CharArrayReference standalone, CharArrayReference uri) throws TLException;

	/**
	 * @param id the node id
	 * @param name the name of the root element
	 * @param publicId the public identifier, or null
	 * @param systemId the system identifier, or null
	 * @param markup how the declaration was written, or null
	 * @param last whether this is the last chunk
	 * @throws TLException if the event cannot be taken
	 */
	void storeDocTypeDeclaration(int id, CharArrayReference name, CharArrayReference publicId,
			CharArrayReference systemId, DocTypeMarkup markup, boolean last) throws TLException;

	/**
	 * Gives an atomic value, such as an item of a query's result.
	 *
	 * @param value the value
	 * @throws TLException if the value cannot be taken
	 */
	void storeTypedValue(TypedValue value) throws TLException;
}
