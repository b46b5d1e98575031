package com.drabenix.xquery.internal;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;
import com.drabenix.xquery.streaming.StreamingUtility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * What the engine's parts share: its log and its protocol handlers by scheme.
 */
public class InternalExecutionContext {

	private final Log m_log;
	private final Map<CharArrayReference, ProtocolHandler> m_protocolHandlers =
			new HashMap<CharArrayReference, ProtocolHandler>();

	/**
	 * @param log the engine's log
	 */
	public InternalExecutionContext(Log log) {
		m_log = log;
	}

	/**
	 * @return the engine's log
	 */
	public Log getLog() {
		return m_log;
	}

	/**
	 * Serves each scheme that the handler names with it.
	 *
	 * @param handler the handler
	 */
	public void register(ProtocolHandler handler) {
		for (Iterator<String> i = handler.getProtocols(); i.hasNext();) {
			m_protocolHandlers.put(new CharString(i.next().toLowerCase()), handler);
		}
	}

	/**
	 * @param protocol a scheme, in any case, or null for a relative URI
	 * @return its handler, or null when there is none
	 */
	public ProtocolHandler getProtocolHandler(CharArrayReference protocol) {
		return protocol == null ? null : m_protocolHandlers.get(new CharString(protocol.toString().toLowerCase()));
	}

	/**
	 * @param runtime the runtime
	 * @param uri an absolute URI
	 * @return the resource as a queriable, through the handler of its scheme
	 * @throws TLException when no handler serves the scheme or the URI is malformed
	 */
	public Queriable getQueriable(QueryRuntime runtime, CharArrayReference uri) throws TLException {
		return StreamingUtility.getProtocolHandler(runtime, URI.getProtocolFor(uri)).getQueriable(runtime, uri);
	}
}
