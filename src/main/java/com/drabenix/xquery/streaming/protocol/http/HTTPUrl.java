package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.AbstractUrl;
import com.drabenix.xquery.common.Credentials;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.streaming.protocol.http.auth.WebAuthManager;

import java.net.MalformedURLException;

public class HTTPUrl extends AbstractUrl implements ConnectParameters {

	public static final String HTTP_PROTOCOL_PREFIX = "http://";
	public static final int DEFAULT_PORT = 80;

	private CharArrayReference m_url;
	private CharArrayReference m_host;
	private int m_port;
	private CharArrayReference m_resource;
	private CharArrayReference m_hash;
	private CharArrayReference m_baseURL;
	private Credentials m_credentials;

	private static final CharArrayReference ROOT = new CharString( "/" );
	
	/**
	 * Copies an unreleased URL part by part. m_credentials is left null, so the copy looks up its
	 * own credentials on first use.
	 */
	public HTTPUrl( HTTPUrl url ) {
		super( url );
		m_url = url.m_url.copy( false );
		m_host = url.m_host.copy( false );
		m_resource = url.m_resource.copy( false );
		m_hash = url.m_hash != null ? url.m_hash.copy( false ) : null;
		m_port = url.m_port;
		m_baseURL = url.m_baseURL.copy( false );
	}

	public HTTPUrl( CharArrayReference url ) throws MalformedURLException {

		assert( url != null );
		
		m_url = url = escape( url.copy( true ) );

		int length = url.length();
		int base, port, slash, query, hash;

		int prefixLength = url.indexOf( ':' );

		// Only a colon followed by two slashes is accepted; any other input goes to the error
		// branch.
		if(    prefixLength >= 0 &&
				length > prefixLength+2 &&
				url.charAt( prefixLength+1 ) == '/' &&
				url.charAt( prefixLength+2 ) == '/' ) {

			slash = url.indexOf( '/', getProtocolPrefixLength() );
			port = url.indexOf( ':', getProtocolPrefixLength() );
			query = url.indexOf( '?' );
			hash = url.indexOf( '#' );
			
			// A colon that comes after a '?', '/' or '#' belongs to the query, path or fragment,
			// so it is not taken as the port separator.
			if( port > 0 ) {
				if( query > 0 && query < port ) port = -1;
				else if( slash > 0 && slash < port ) port = -1;
				else if( hash > 0 && hash < port ) port = -1;
			}
			
			// base becomes the end of the authority: the earliest of '?', '/' and '#', or the full
			// length when none of them occurs.
			base = length;
			
			if( query > 0 ) base = query;
			
			if(    slash > 0 && slash < base ) base = slash;
			if(    hash  > 0 && hash < base  ) base = hash;
			
			if( port > 0 ) {

				m_host = url.getSubSequence( getProtocolPrefixLength(), port );

				try {
					m_port = SimpleIntParser.parseInt( url, port+1, base-port-1 );
				} catch( NumberFormatException nfe ) {
					malformedURL( url, port+1, base );
				}

			} else {

				m_host = url.getSubSequence( getProtocolPrefixLength(), base );
				m_port = getDefaultPort();

			}

			int baseEnd = length;
			int end = length;
			// A '?' or '/' after the '#' is part of the fragment and is cleared. end drops the
			// fragment from the resource, and baseEnd also drops the query.
			if( hash > 0 ) {
				if( query > hash ) query = -1;
				if( slash > hash ) slash = -1;
				baseEnd = hash;
				end = hash;
			}

			if( query > 0 )  {
				if( slash > query ) slash = -1;
				baseEnd = query;
			}

			if( base < end ) {
				m_resource = escapeResource( m_url, base, end, query );
			} else {
				m_resource = ROOT;
			}

			if( hash > 0 ) {
				m_hash = m_url.getSubSequence( hash+1, length );
			} else {
				m_hash = null;
			}			
			
			// the base URL ends after the last '/' of the resource path
			if( baseEnd > base ) {
				while( baseEnd > base && m_url.charAt( baseEnd - 1 ) != '/' ) --baseEnd;
			}
			
			m_baseURL = m_url.getSubSequence( 0, baseEnd );
			
		} else {
			malformedURL( m_url, 0,  Math.min( length, getProtocolPrefixLength() ) );
		}
	}
	
	public HTTPUrl( String url ) throws MalformedURLException {
		this( new CharString( url ) );		
	}

	public String toString() {
		return m_url.toString();
	}

	public final CharArrayReference getHost() {
		return m_host;
	}

        public final CharArrayReference getBase() {
            return m_baseURL;
        }

	public String getProtocol() {
		return "http";
	}

	public String getProtocolPrefix() {
		return HTTP_PROTOCOL_PREFIX;
	}

	public URL copy() {
		return new HTTPUrl( this );
	}

	/**
	 * Each part is released once and then nulled, so a second call only resets the port.
	 */
	public void release() {
		if( m_url != null ) { 
			m_url.release();
			m_url = null;
		}
		if( m_host != null ) {
			m_host.release();
			m_host = null;
		}
		if( m_resource != null ) {
			m_resource.release();
			m_resource = null;
		}
		if( m_hash != null ) {
			m_hash.release();
			m_hash = null;
		}
                if( m_baseURL != null ) {
                    m_baseURL.release();
                    m_baseURL = null;
                }
		m_port = 0;
	}

	public CharArrayReference asString() {
		return m_url;
	}

	public final CharArrayReference getResource() {
		return m_resource;
	}

	public final CharArrayReference getHash() {
		return m_hash;
	}

	public final int getPort() {
		return m_port;
	}
	
	public final CharArrayReference getURI() {
		return m_url;
	}

	public CharArrayReference getUserAgent() {
		return DEFAULT_USER_AGENT;
	}

        public CharArrayReference getBaseURL() {
            return m_baseURL;
        }

	public Browser getBrowser() { return null; }

	/**
	 * The first non-null result is cached, and later calls return it and ignore their arguments. A
	 * null result is looked up again on the next call.
	 */
	public Credentials associateCredentials( QueryRuntime queryRuntime, Credentials inherited ) {
		if( m_credentials == null ) {
			m_credentials = WebAuthManager.associateInheritedCredentials( queryRuntime, inherited, m_baseURL );
		}
		return m_credentials;
	}

	/**
	 * Hook applied to a copy of the raw input before parsing; here it returns that copy unchanged.
	 */
	protected CharArrayReference escape( CharArrayReference url ) {
		return url;
	}

	protected void malformedURL( CharArrayReference url, int start, int end ) throws MalformedURLException {
		UnsyncStringBuffer sb = new UnsyncStringBuffer( url.length() + 8 ); 

		sb.append( url, 0, start );
		sb.append( ">>> " );
		sb.append( url, start, end - start );
		sb.append( " <<<" );
		sb.append( url, end, url.length() - end );

		throw new MalformedURLException( sb.toString() );
	}

	protected final int getProtocolLength() {
		return getProtocol().length();
	}

	protected int getProtocolPrefixLength() {
		return getProtocolPrefix().length();
	}

	protected int getDefaultPort() {
		return DEFAULT_PORT;
	}

	private static CharArrayReference escapeResource( CharArrayReference url, int base, int end, int query ) {
		UnsyncStringBuffer escaped = null;
		int offset = base;
		try { 
			if( query >= 0 ) {
				for( int j = query+1; j < end; ++j ) {
					if( url.charAt( j ) == ':' ) {
						if( escaped == null ) {
							escaped = new UnsyncStringBuffer( end - base + 2);
							if( url.charAt( offset ) != '/' ) {
								escaped.append( '/' );
							}
						}
						escaped.append( url, offset, j-offset ).append( "%3A" );
						offset = j+1;
					}
				}
			}
		} catch( ArrayIndexOutOfBoundsException e ) {
			System.out.println( "HTTPUrl.escape():" + "url=" + url.toString() + " caused AIOOB. start=" + base + " end=" + end + " query=" + query );
			escaped = null;
		}
		if( escaped != null ) {
			escaped.append( url, offset, end - offset );
			return escaped;
		} else if( url.length() > base && url.charAt( base ) != '/' ) {
			return new UnsyncStringBuffer( "/" ).append( url, base, end - base );
		} else {
			return url.getSubSequence( base, end );
		}
	}
}
