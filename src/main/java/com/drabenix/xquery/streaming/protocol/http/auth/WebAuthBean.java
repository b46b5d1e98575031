/*
 * Holds the current user context: whether the user is an administrator and which scope lookups run
 * in, with a fixed default scope.
 */
package com.drabenix.xquery.streaming.protocol.http.auth;

import com.drabenix.util.Strings;

public class WebAuthBean {
	private boolean m_isAdminUser = false;
	private String m_currentScope = DEFAULT_SCOPE;
	private static final String DEFAULT_SCOPE = "yode";

	public final String getCurrentScope() {
		return m_currentScope;
	}
	public final boolean isAdminUser() {
		return m_isAdminUser;
	}
	public final void setCurrentScope(final String currentScope) {
		// An empty scope name falls back to DEFAULT_SCOPE, so the getter keeps returning a usable
		// scope.
		m_currentScope = Strings.lengthOf(currentScope) == 0 ? DEFAULT_SCOPE : currentScope;
	}
	public final void setAdminUser(final boolean isAdminUser) {
		m_isAdminUser = isAdminUser;
	}
}
