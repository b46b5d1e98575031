package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.error.TLException;
import com.drabenix.xquery.common.URL;

/**
 * The proxy through which a browser reaches URLs.
 */
public interface ProxySupport {

	/**
	 * @param url the URL asked for
	 * @return the proxy to reach it through, or null to connect directly
	 * @throws TLException when the proxy cannot be found out
	 */
	Proxy getProxy(URL url) throws TLException;
}
