package com.drabenix.xquery.io.filter;

import com.drabenix.xquery.QueryRuntime;

/**
 * What {@link Node}s need while they are stored: the runtime, to which the errors met on the way
 * go.
 */
public class CachedStorageState {

	private final QueryRuntime m_runtime;

	/**
	 * @param runtime the runtime the nodes are stored for
	 */
	public CachedStorageState(QueryRuntime runtime) {
		m_runtime = runtime;
	}

	QueryRuntime getRuntime() {
		return m_runtime;
	}
}
