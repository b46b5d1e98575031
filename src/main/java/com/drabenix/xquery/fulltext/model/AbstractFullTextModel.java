package com.drabenix.xquery.fulltext.model;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTConsumer;
import com.drabenix.xquery.semantic.SemanticModel;

/**
 * A base of models that keeps the consumer and takes the events that most models leave alone.
 */
public abstract class AbstractFullTextModel implements FullTextModel {

	/**
	 * The consumer given to {@link #initialize(QueryRuntime, FTConsumer)}.
	 */
	protected FTConsumer m_ftConsumer;

	/**
	 * Keeps the consumer.
	 */
	public void initialize(QueryRuntime runtime, FTConsumer consumer) {
		m_ftConsumer = consumer;
	}

	/**
	 * @return false
	 */
	public boolean isMoreDataRequired() {
		return false;
	}

	/**
	 * @return false
	 */
	public boolean hasQualityInformation() {
		return false;
	}

	/**
	 * Does nothing: the model tells no quality apart.
	 */
	public void usingQualityInformation() {
	}

	/**
	 * @return whether this model is of that class
	 */
	public boolean isCompatibleWith(Class<? extends SemanticModel> modelClass) {
		return modelClass.isInstance(this);
	}

	/**
	 * Does nothing.
	 */
	public void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException {
	}

	/**
	 * Does nothing.
	 */
	public void identify(CharArrayReference uri, PropertyAccessor properties) throws TLException {
	}

	/**
	 * Does nothing.
	 */
	public void storeAttribute(int id, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
			TypeAnnotation type, AttributeMarkup markup, boolean last) throws TLException {
	}
}
