/*
 * IOException that carries a redirect's status code, target and cookies.
 */
package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.NullIterator;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class ObjectMovedException extends IOException {

	private final int m_code;
	private final CharArrayReference m_redirect;
	private final List<CharArrayReference> m_cookies;

	public ObjectMovedException( int code, CharArrayReference redirect, List<CharArrayReference> cookies ) {
		super( "Object moved: " + redirect );
		m_code = code;
		m_redirect = redirect;
		m_cookies = cookies;
	}
	
	public final CharArrayReference getRedirect() {
		return m_redirect;
	}

	/**
	 * A null cookie list yields the shared empty iterator.
	 */
	public final Iterator<CharArrayReference> getCookies() {
		if( m_cookies == null ) {
			return NullIterator.getInstance();
		} else {
			return m_cookies.iterator();
		}
	}
	
	/**
	 * OBJECT_MOVED and TEMPORARY_REDIRECT count as temporary; every other code is treated as
	 * permanent.
	 */
	public final boolean isTemporary() {
		return m_code == HTTPInputStream.OBJECT_MOVED || m_code == HTTPInputStream.TEMPORARY_REDIRECT;
	}
	
}
