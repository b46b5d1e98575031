/*
 * Holds a scope, an optional source name and a URL as one key, and compares and hashes all three
 * by their contents.
 */
package com.drabenix.xquery.streaming.protocol.http.auth;

import com.drabenix.util.CharArrayReference;

import java.util.Objects;

/**
 * A URL within a scope (a database), and the source it was stored for; equal by content.
 */
final class ScopeURL {

	private final String m_scope;
	private final String m_name;
	private final CharArrayReference m_url;

	/**
	 * Leaves the name null, so this key equals only other keys that were also made without a name.
	 */
	ScopeURL(String scope, CharArrayReference url) {
		this(scope, null, url);
	}

	ScopeURL(String scope, String name, CharArrayReference url) {
		m_scope = scope;
		m_name = name;
		m_url = url;
	}

	String getScope() {
		return m_scope;
	}

	CharArrayReference getUrl() {
		return m_url;
	}

	/**
	 * Compares the URL by its text through String.valueOf, so separate references with the same
	 * characters are equal; Objects.equals lets the scope and name be null.
	 */
	public boolean equals(Object o) {
		return o instanceof ScopeURL && Objects.equals(m_scope, ((ScopeURL) o).m_scope)
				&& Objects.equals(m_name, ((ScopeURL) o).m_name)
				&& String.valueOf(m_url).equals(String.valueOf(((ScopeURL) o).m_url));
	}

	/**
	 * Hashes the same three values as equals, with the URL as text, so equal keys always share a
	 * hash.
	 */
	public int hashCode() {
		return Objects.hash(m_scope, m_name, String.valueOf(m_url));
	}
}
