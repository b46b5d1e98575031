package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;
import com.drabenix.xquery.io.QueryIOException;

/**
 * Helpers for reading resources as streams.
 */
public final class StreamingUtility {

	private StreamingUtility() {
	}

	/**
	 * @param runtime the runtime
	 * @param protocol a URL scheme
	 * @return the engine's protocol handler for the scheme
	 * @throws TLException when the engine has none
	 */
	public static ProtocolHandler getProtocolHandler(QueryRuntime runtime, CharArrayReference protocol)
			throws TLException {
		ProtocolHandler handler = runtime.getXQueryEngine().getInternalContext().getProtocolHandler(protocol);
		if (handler == null) {
			throw QueryIOException.malformedUri(null, String.valueOf(protocol));
		}
		return handler;
	}
}
