/*
 * Holds a proxy's protocol, host, port and optional authorization string, read from one of three
 * colon- or URL-based text forms. Fields that are not found stay null, and the port is 0 or
 * DEFAULT_PORT depending on the form. The host text is cached lazily for connection code that
 * needs it as a character reference.
 */
package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.SimpleIntParser;

public class Proxy {

	enum ProxyType {
		NONE,
		AUTOMATIC,
		SCRIPTED,
		STATIC,
		STATIC_PER_PROTOCOL
	}

	private String m_protocol;
	private String m_host;
	private CharArrayReference m_hostString;
	private int m_port;
	private String m_auth;

	/**
	 * Two colons are read as protocol:host:port, so http:proxy:8080 gives http, proxy and 8080.
	 * One colon is read as host:port. With none, the whole text is the host and the port is 80.
	 */
	Proxy( CharArrayReference proxy ) {
		int cidx = proxy.indexOf( ':' );
		int lcidx = proxy.indexOf( ':', cidx + 1 );
		if( lcidx > 0 ) {
			m_protocol = new String( proxy.getArray(), proxy.getOffset(), cidx );
			m_host = new String( proxy.getArray(), proxy.getOffset()+cidx+1, lcidx-cidx-1 );
			m_port = SimpleIntParser.parseInt( proxy.getArray(), proxy.getOffset()+lcidx+1, proxy.getLength()-lcidx-1 );
		} else if( cidx > 0 ) {
			m_host = new String( proxy.getArray(), proxy.getOffset(), cidx );
			m_port = SimpleIntParser.parseInt( proxy.getArray(), proxy.getOffset()+cidx+1, proxy.getLength()-cidx-1 );
		} else {
			m_host = new String( proxy.getArray(), proxy.getOffset(), proxy.getLength() );
			m_port = HTTPUrl.DEFAULT_PORT;
		}
	}

	/**
	 * Reads protocol:host:port:auth. For http:proxy:8080:user this gives http, proxy, 8080 and
	 * user. A leading colon leaves the protocol null, an empty host stays null, and everything
	 * after the third colon is auth.
	 */
	Proxy( String proxy ) {
		int cidx = proxy.indexOf( ':' );
		int lcidx = proxy.indexOf( ':', cidx+1 );
		int acidx = proxy.indexOf( ':', lcidx+1 );

		if( cidx != 0 ) {
			m_protocol = proxy.substring( 0, cidx );
		}

		if( lcidx - cidx > 1 ) {
			m_host = proxy.substring( cidx+1, lcidx );
		}

		if( acidx == -1 ) {
			m_port = SimpleIntParser.parseInt( proxy, lcidx+1, proxy.length()-lcidx-1 );
		} else if( acidx - lcidx > 1 ) {
			m_port = SimpleIntParser.parseInt( proxy, lcidx+1, acidx-lcidx-1 );
		}

		if( acidx != -1 && acidx < proxy.length() ) {
			m_auth = proxy.substring( acidx+1, proxy.length() );
		}
	}

	private Proxy( String protocol, String host, int port, String auth ) {
		m_protocol = protocol;
		m_host = host;
		m_port = port;
		m_auth = auth;
	}

	/**
	 * The output has the protocol:host:port form read by the constructors.
	 */
	public String toString() {
		return m_protocol + ":" + m_host + ":" + m_port;
	}

	public static Proxy fromURL( String url ) {
		// "http://proxy:8000/";
		Proxy result;
		if( url != null ) {
			int cidx, len, port;
			String protocol, host, auth;
			len = url.length();
			protocol = host = auth = null;
			port = HTTPUrl.DEFAULT_PORT;
			cidx = url.indexOf( ':' );
			if( cidx > 0 ) {
				protocol = url.substring( 0, cidx );
				if( url.charAt( ++cidx ) == '/' && url.charAt( ++cidx ) == '/' )  {
					int lcidx = url.indexOf( ':', ++cidx );
					int acidx = url.indexOf( '/', Math.max( cidx, lcidx ) );
					if( acidx < 0 ) {
						acidx = len;
					}
					if( lcidx > 0 ) {
						host = url.substring( cidx, lcidx );
						port = SimpleIntParser.parseInt( url, ++lcidx, acidx - lcidx );
					} else {
						host = url.substring( cidx, acidx );
					}
					if( acidx+1 < len ) {
						auth = url.substring( acidx+1 );
					}
				}
			}
			result = new Proxy( protocol, host, port, auth );
		} else {
			result = null;
		}
		return result;
	}

	public final String getProtocol() {
		return m_protocol;
	}

	public final String getHost() {
		return m_host;
	}

	/**
	 * Built once from the host and reused on later calls.
	 */
	public final CharArrayReference getHostString() {
		if( m_hostString == null ) {
			m_hostString = new CharString( getHost() );
		}
		return m_hostString;
	}

	public final int getPort() {
		return m_port;
	}

	public final boolean isAuthorized() {
		return m_auth != null;
	}

	public final void setAuthorization( String auth ) {
		m_auth = auth;
	}

	public final String getAuthorization() {
		return m_auth;
	}

}
