package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.AbstractUrl;
import com.drabenix.xquery.common.URL;

import java.util.Iterator;

/**
 * The settings of the client that HTTP requests present: its user agent, its cookies and its
 * proxy. The proxy is the deployment property "browser.proxy", a URL such as
 * "http://proxy:3128/" whose path, when there is one, is sent as Proxy-Authorization.
 */
public class Browser {

	private static final String PROXY = "browser.proxy";

	private static final String CONTENT_ENCODING_IN_RSS = "browser.content-encoding-in-rss";

	private static final Browser INSTANCE = new Browser();

	private final CookieSupport m_cookieSupport = NoCookieSupport.getInstance();

	private Browser() {
	}

	/**
	 * @param runtime the runtime
	 * @return the browser that the runtime's requests present
	 */
	public static Browser getInstance(QueryRuntime runtime) {
		return INSTANCE;
	}

	/**
	 * @param runtime the runtime
	 * @param parameters the URL asked for
	 * @return the browser's own cookies for it
	 */
	public Iterator<Cookie> getCookies(QueryRuntime runtime, ConnectParameters parameters) {
		return m_cookieSupport.getCookies(runtime, parameters);
	}

	/**
	 * @param url the URL asked for
	 * @return the proxy of the deployment, or null to connect directly
	 * @throws TLException when the proxy cannot be found out
	 */
	public Proxy getProxy(URL url) throws TLException {
		String proxy = XQueryEngine.getDeploymentProperties().getProperty(PROXY);
		return proxy != null ? Proxy.fromURL(proxy) : NoProxySupport.getInstance().getProxy(url);
	}

	/**
	 * @return whether the content:encoded element of an RSS item is read as its content, as the
	 *         deployment property "browser.content-encoding-in-rss" says; false when it is not set
	 */
	public boolean isContentEncodingInRSS() {
		return Boolean.parseBoolean(XQueryEngine.getDeploymentProperties().getProperty(CONTENT_ENCODING_IN_RSS));
	}

	/**
	 * @param runtime the runtime
	 * @return the runtime's user agent option, else the default user agent
	 */
	public CharArrayReference getUserAgent(QueryRuntime runtime) {
		CharArrayReference userAgent = runtime.getOption(HTTPEngine.USER_AGENT);
		return userAgent != null ? userAgent : AbstractUrl.DEFAULT_USER_AGENT;
	}
}
