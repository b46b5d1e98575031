package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;

/**
 * A queriable resource read as a stream through its descriptor.
 */
public class StreamingQueriable implements Queriable {

	private final StreamDescriptor m_descriptor;

	/**
	 * @param runtime the runtime the resource is reached in
	 * @param descriptor the descriptor of the resource
	 */
	public StreamingQueriable(QueryRuntime runtime, StreamDescriptor descriptor) {
		m_descriptor = descriptor;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDocument(QueryRuntime runtime) throws TLException {
		return m_descriptor.isDocument(runtime);
	}
}
