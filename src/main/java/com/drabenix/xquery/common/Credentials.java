package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;

import java.util.HashMap;
import java.util.Map;

/**
 * The credentials a runtime hands to the HTTP readers (its external object "credentials"): per
 * host, at most one of each kind. Hosts are compared without case.
 */
public class Credentials {

	private final Map<String, Map<Class<?>, Object>> m_credentials = new HashMap<String, Map<Class<?>, Object>>();

	/**
	 * @param host the host
	 * @param credentials the Basic credentials for it, replacing any before
	 */
	public void put(CharArrayReference host, BasicCredentials credentials) {
		store(host, credentials);
	}

	/**
	 * @param host the host
	 * @param credentials the NTLM credentials for it, replacing any before
	 */
	public void put(CharArrayReference host, NTLMCredentials credentials) {
		store(host, credentials);
	}

	/**
	 * @param host the host
	 * @param kind the class of the credentials wanted
	 * @return the host's credentials of that class, or null
	 */
	public Object get(CharArrayReference host, Class<?> kind) {
		Map<Class<?>, Object> byKind = m_credentials.get(host.toString().toLowerCase());
		return byKind != null ? byKind.get(kind) : null;
	}

	/**
	 * @return whether no host has credentials
	 */
	public boolean isEmpty() {
		return m_credentials.isEmpty();
	}

	private void store(CharArrayReference host, Object credentials) {
		m_credentials.computeIfAbsent(host.toString().toLowerCase(), h -> new HashMap<Class<?>, Object>())
				.put(credentials.getClass(), credentials);
	}
}
