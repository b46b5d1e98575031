package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;

/**
 * A resource that a query can read.
 */
public interface Queriable {

	/**
	 * @param runtime the runtime
	 * @return whether the resource is one document, not a collection
	 * @throws TLException when that cannot be found out
	 */
	boolean isDocument(QueryRuntime runtime) throws TLException;

	/**
	 * @param runtime the runtime the document is read with
	 * @param options how the document is loaded
	 * @return a sequence of the document, not yet started
	 * @throws TLException when the document cannot be reached
	 */
	InputSequence loadDocument(QueryRuntime runtime, LoadOptions options) throws TLException;

	/**
	 * @param runtime the runtime the documents are read with
	 * @param options how the documents are loaded
	 * @return a sequence of the collection's documents, not yet started
	 * @throws TLException when the collection cannot be listed
	 */
	InputSequence loadCollection(QueryRuntime runtime, LoadOptions options) throws TLException;
}
