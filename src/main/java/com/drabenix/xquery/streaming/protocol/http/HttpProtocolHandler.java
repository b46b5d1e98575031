/*
 * Singleton handler that maps the http, feed, itpc and itms schemes onto HTTPUrl parsing and HTTP
 * stream descriptors. Parse failures are rethrown as QueryIOException naming the URI.
 */
package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.StreamingQueriable;

import java.net.MalformedURLException;
import java.util.Iterator;

public class HttpProtocolHandler extends ProtocolHandler {

	private static final HttpProtocolHandler INSTANCE = new HttpProtocolHandler();
	
	private HttpProtocolHandler() {
	}
	
	public final Iterator<String> getProtocols() {		
        return new ArrayIterator(new String[] { "http", "feed", "itpc", "itms" });
    }
	
	public URL getURL(QueryRuntime queryRuntime, CharArrayReference uri) throws TLException {
		try {
			return new HTTPUrl( uri );
		} catch( MalformedURLException e ) {
			throw QueryIOException.malformedUri( e, uri.toString() );
		}
	}

	/**
	 * The URL is parsed before the descriptor is built, so a malformed URI fails here.
	 */
	public Queriable getQueriable(QueryRuntime queryRuntime, CharArrayReference uri) throws TLException {
		HTTPUrl url;
		try {
			url = new HTTPUrl( uri );
		} catch( MalformedURLException e ) {
			throw QueryIOException.malformedUri( e, uri.toString() );
		}
		return new StreamingQueriable( queryRuntime, new HTTPStreamDescriptor( url ) );		
	}

	/**
	 * Passes the raw URI on without parsing it first.
	 */
	public StreamDescriptor getStreamDescriptor(QueryRuntime runtime, CharArrayReference uri) throws TLException {
		return new HTTPStreamDescriptor( uri );
	}

	public StreamDescriptor getStreamDescriptor(QueryRuntime runtime, URL url) throws TLException {
		// The assert runs only when assertions are enabled. Otherwise a URL that is not an HTTPUrl
		// fails at the cast.
		assert( url instanceof HTTPUrl );
		return new HTTPStreamDescriptor( (HTTPUrl) url );
	}

	public static HttpProtocolHandler getInstance() {
		return INSTANCE;
	}

}
