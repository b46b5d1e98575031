/*
 * Connection parameters for going through a proxy. Host and port come from the proxy; protocol,
 * base URL and network address come from the target URL. The request resource is the target's full
 * URL string rather than its path. The wrapped URL is released with this object.
 */
package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.Credentials;
import com.drabenix.xquery.common.URL;

import java.net.InetAddress;
import java.net.UnknownHostException;

class ProxyConnect implements ConnectParameters {
	
	private final Proxy m_proxy;
	private final URL m_url;

	ProxyConnect( Proxy proxy, URL url ) {
		m_proxy = proxy;
		m_url = url;
	}
	
	public String getProtocol() {
		return m_url.getProtocol();
	}

	public String getProtocolPrefix() {
		return m_url.getProtocolPrefix();
	}

	public CharArrayReference getHost() {
		return m_proxy.getHostString();
	}

        public CharArrayReference getBase() {
            return m_url.getBase();
        }

	/**
	 * Resolves the target URL's address, not the proxy's.
	 */
	public InetAddress getInetAddress() throws UnknownHostException {
		return m_url.getInetAddress();
	}
	
	public final int getInetAddress32() throws UnknownHostException {
		return m_url.getInetAddress32();
	}

	/**
	 * Returns a copy of the target URL alone, without the proxy.
	 */
	public URL copy() {
		return m_url.copy();
	}

	public void release() {
		m_url.release();
	}

	public int getPort() {
		return m_proxy.getPort();
	}

	public CharArrayReference getResource() {
		return m_url.asString();
	}

	public CharArrayReference getURI() {
		return getResource();
	}

	public Browser getBrowser() {
		return null;
	}

	public CharArrayReference getBaseURL() {
		return m_url.getBase();
	}

	public CharArrayReference asString() {
		return m_url.asString();
	}

	/**
	 * Returns the given credentials unchanged and caches nothing.
	 */
	public Credentials associateCredentials( QueryRuntime queryRuntime, Credentials outer ) {
		return outer;
	}

}
