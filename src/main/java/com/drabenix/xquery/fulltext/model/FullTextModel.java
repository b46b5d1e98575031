package com.drabenix.xquery.fulltext.model;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTConsumer;
import com.drabenix.xquery.semantic.SemanticModel;

/**
 * Reads the events of a kind of document, as an {@link com.drabenix.xml.io.OutputSequence} gives
 * them, and hands its text, boundaries and meaning to a consumer. A model is initialized, then
 * refreshed before each document.
 */
public interface FullTextModel extends SemanticModel {

	/**
	 * @param runtime the runtime whose name table gives the names of the events
	 * @param consumer the consumer of what the model finds
	 */
	void initialize(QueryRuntime runtime, FTConsumer consumer);

	/**
	 * Forgets the previous document.
	 */
	void refresh();

	/**
	 * @return whether the model holds something that later events complete
	 */
	boolean isMoreDataRequired();

	/**
	 * @return whether the model can tell the quality of text apart
	 */
	boolean hasQualityInformation();

	/**
	 * Asks the model to tell the quality of text apart.
	 */
	void usingQualityInformation();

	/**
	 * @param uri the document's URI, or null
	 * @param properties the document's properties
	 * @throws TLException when the event cannot be taken
	 */
	void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException;

	/**
	 * @param uri the source's URI, or null
	 * @param properties the source's properties
	 * @throws TLException when the event cannot be taken
	 */
	void identify(CharArrayReference uri, PropertyAccessor properties) throws TLException;

	/**
	 * @param id the node id
	 * @param prefix the name as written, or null
	 * @param name the element's name
	 * @param depth the depth
	 * @param annotation the element's annotation, or null
	 * @param empty whether the element has no content
	 * @throws TLException when the event cannot be taken
	 */
	void storeElement(int id, CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation,
			boolean empty) throws TLException;

	/**
	 * @param id the node id
	 * @param prefix the name as written, or null
	 * @param name the attribute's name
	 * @param value a chunk of the value
	 * @param depth the depth
	 * @param type the value's type, or null
	 * @param markup how the attribute was written, or null
	 * @param last whether this is the last chunk
	 * @throws TLException when the event cannot be taken
	 */
	void storeAttribute(int id, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
			TypeAnnotation type, AttributeMarkup markup, boolean last) throws TLException;

	/**
	 * @param id the node id
	 * @param text a chunk of the text
	 * @param depth the depth
	 * @param last whether this is the last chunk
	 * @throws TLException when the event cannot be taken
	 */
	void storeText(int id, CharArrayReference text, int depth, boolean last) throws TLException;

	/**
	 * @param id the node id
	 * @param text a chunk of the section's text
	 * @param depth the depth
	 * @param last whether this is the last chunk
	 * @throws TLException when the event cannot be taken
	 */
	void storeCData(int id, CharArrayReference text, int depth, boolean last) throws TLException;

	/**
	 * @param id the node id
	 * @param text a chunk of the comment's text
	 * @param depth the depth
	 * @param last whether this is the last chunk
	 * @throws TLException when the event cannot be taken
	 */
	void storeComment(int id, CharArrayReference text, int depth, boolean last) throws TLException;

	/**
	 * @param id the node id
	 * @param target the instruction's target
	 * @param data a chunk of the instruction's data
	 * @param depth the depth
	 * @param uri the URI the instruction comes from, or null
	 * @param last whether this is the last chunk
	 * @throws TLException when the event cannot be taken
	 */
	void storePI(int id, CharArrayReference target, CharArrayReference data, int depth, CharArrayReference uri,
			boolean last) throws TLException;
}
