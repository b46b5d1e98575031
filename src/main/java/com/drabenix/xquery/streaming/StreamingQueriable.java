package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.SingletonIterator;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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

	/**
	 * The document at the URI the descriptor was asked for.
	 */
	public InputSequence loadDocument(QueryRuntime runtime, LoadOptions options) {
		return new InputSequence(runtime, new SingletonIterator<CharArrayReference>(m_descriptor.getOriginatingURI()),
				options);
	}

	/**
	 * The documents of the collection, at the URIs of the streams the descriptor gives one after
	 * the other.
	 */
	public InputSequence loadCollection(QueryRuntime runtime, LoadOptions options) throws TLException {
		List<CharArrayReference> uris = new ArrayList<CharArrayReference>();
		for (InputStream stream = m_descriptor.getStream(runtime); stream != null; stream = m_descriptor.getStream(runtime)) {
			uris.add(m_descriptor.getDocumentURI().copy(true));
			m_descriptor.close(stream);
		}
		return new InputSequence(runtime, uris.iterator(), options);
	}
}
