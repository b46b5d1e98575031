/*
 * Singleton cookie support that finds no cookies, either for a connection or in a file.
 */
package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.util.NullIterator;
import com.drabenix.xquery.QueryRuntime;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class NoCookieSupport implements CookieSupport {

	private static final NoCookieSupport INSTANCE = new NoCookieSupport();
	
	private NoCookieSupport() {
	}
	
	/**
	 * Returns the shared empty iterator; the arguments are never read.
	 */
	public Iterator<Cookie> getCookies( QueryRuntime qRuntime, ConnectParameters params ) {
		return NullIterator.getInstance();
	}

	public Iterator<Cookie> parse( File file ) throws IOException {
		return NullIterator.getInstance();
	}
	
	public static NoCookieSupport getInstance() {
		return INSTANCE;
	}
	
}
