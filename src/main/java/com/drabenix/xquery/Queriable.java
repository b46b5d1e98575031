package com.drabenix.xquery;

import com.drabenix.error.TLException;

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
}
