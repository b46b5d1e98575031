/*
 * Singleton listener whose callbacks do nothing, for callers that must pass a listener.
 */
package com.drabenix.xquery.streaming.protocol.http;

public final class NullHeaderListener implements HeaderListener {

	private static final NullHeaderListener INSTANCE = new NullHeaderListener();
	
	private NullHeaderListener() {
		super();
	}
	
	public final void begin() { }
	public void onResponseCode( int code ) { }
	public final void onHeaderProperty( Header header ) { }
	public final void end() { }
	
	public static NullHeaderListener getInstance() {
		return INSTANCE;
	}
	
}
