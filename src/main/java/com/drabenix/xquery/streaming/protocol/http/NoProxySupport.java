/*
 * Singleton proxy support that never supplies a proxy for any URL.
 */
package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.error.TLException;
import com.drabenix.xquery.common.URL;

public class NoProxySupport implements ProxySupport {
	
	private static final NoProxySupport INSTANCE = new NoProxySupport();
	
	private NoProxySupport() {
	}
	
	public Proxy getProxy( URL url ) throws TLException {
		return null;
	}
	
	public static NoProxySupport getInstance() {
		return INSTANCE;
	}
	
}
