/*
 * Listener that records the last reported response code and copies each header into a map keyed by
 * name.
 */
package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.util.CharArrayReference;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HeaderInfo
	implements HeaderListener {

	/**
	 * Reports OK until onResponseCode is called.
	 */
	private int m_code = HTTPInputStream.OK;
	private final Map<CharArrayReference, CharArrayReference> m_headers = new HashMap<CharArrayReference, CharArrayReference>();

	public void begin() { }

	public void onResponseCode( int code ) {
            m_code = code;
	}

	public void onHeaderProperty( Header header ) {
            // Name and value are copied before storing. A repeated header name keeps only the last
            // value.
            m_headers.put( header.getName().copy( true ), header.getValue().copy( true ) );
	}

	public void end() { }

	public final int getResponseCode() { return m_code; }
	public final Set<Map.Entry<CharArrayReference,CharArrayReference>> getHeaders() { return m_headers.entrySet(); }

}
