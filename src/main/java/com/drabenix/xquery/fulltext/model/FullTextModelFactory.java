package com.drabenix.xquery.fulltext.model;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

/**
 * Makes the models of a kind of document. Each factory is a singleton, reached through the static
 * {@code getInstance()} of its class.
 */
public abstract class FullTextModelFactory {

	/**
	 * @param runtime the runtime
	 * @return a new model
	 * @throws TLException when the model cannot be made
	 */
	protected abstract FullTextModel generate(QueryRuntime runtime) throws TLException;

	/**
	 * @param runtime the runtime
	 * @return a new model, not yet initialized
	 * @throws TLException when the model cannot be made
	 */
	public final FullTextModel newModel(QueryRuntime runtime) throws TLException {
		return generate(runtime);
	}

	/**
	 * @param contentType the content type of a document, or the namespace of its root element
	 * @return whether the models read such documents; true here
	 */
	public boolean isCompatibleWith(CharArrayReference contentType) {
		return true;
	}
}
