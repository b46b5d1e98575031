package com.drabenix.xquery.streaming.protocol.http;

import java.util.HashMap;
import java.util.Map;

/**
 * The cookies that sites set, kept across requests. A caller hands it to the HTTP readers as the
 * runtime's external object "cookie-manager".
 */
public class CookieManager {

	private final Map<String, Cookies> m_sites = new HashMap<String, Cookies>();

	/**
	 * @param parameters the URL asked for
	 * @return the kept cookies that go with a request for it: those its host set, and those that
	 *         other hosts set for a domain it is in
	 */
	public synchronized Cookies cookiesFor(ConnectParameters parameters) {
		Cookies cookies = new Cookies();
		String host = parameters.getHost().toString().toLowerCase();
		for (Map.Entry<String, Cookies> site : m_sites.entrySet()) {
			for (Cookie cookie : site.getValue().cookies()) {
				if ((cookie.hasDomain() || site.getKey().equals(host)) && cookie.appliesTo(parameters)) {
					cookies.add(cookie);
				}
			}
		}
		return cookies;
	}

	synchronized void add(Cookies cookies, ConnectParameters parameters) {
		m_sites.computeIfAbsent(parameters.getHost().toString().toLowerCase(), host -> new Cookies())
				.addAll(cookies, parameters);
	}
}
