package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.util.CharArrayReference;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cookies of one exchange, by name: a later cookie of a name replaces the earlier.
 */
public class Cookies {

	private final Map<String, Cookie> m_cookies = new LinkedHashMap<String, Cookie>();

	/**
	 * @param cookie a cookie
	 */
	public void add(Cookie cookie) {
		m_cookies.put(cookie.getName(), cookie);
	}

	/**
	 * @param setCookies values of Set-Cookie headers
	 */
	public void add(Iterator<CharArrayReference> setCookies) {
		while (setCookies.hasNext()) {
			add(new Cookie(setCookies.next()));
		}
	}

	/**
	 * @param cookies cookies, or null
	 * @param parameters the URL asked for
	 */
	public void addAll(Cookies cookies, ConnectParameters parameters) {
		if (cookies != null) {
			for (Cookie cookie : cookies.m_cookies.values()) {
				if (cookie.appliesTo(parameters)) {
					add(cookie);
				}
			}
		}
	}

	/**
	 * Keeps these cookies in the manager, as cookies of the URL's host.
	 *
	 * @param manager the manager
	 * @param parameters the URL whose response set the cookies
	 */
	public void addAll(CookieManager manager, ConnectParameters parameters) {
		manager.add(this, parameters);
	}

	/**
	 * Writes a Cookie header of the cookies that apply to the URL, after a CRLF that ends the
	 * header before it; nothing when none applies.
	 *
	 * @param out the request being written
	 * @param parameters the URL asked for
	 */
	public void print(PrintWriter out, ConnectParameters parameters) {
		String separator = "\r\nCookie: ";
		for (Cookie cookie : m_cookies.values()) {
			if (cookie.appliesTo(parameters)) {
				out.print(separator);
				out.print(cookie);
				separator = "; ";
			}
		}
	}

	/**
	 * @param setCookies values of Set-Cookie headers
	 * @return whether one of them adds a cookie or changes the value of one
	 */
	public boolean isAugmenting(Iterator<CharArrayReference> setCookies) {
		while (setCookies.hasNext()) {
			Cookie cookie = new Cookie(setCookies.next());
			Cookie held = m_cookies.get(cookie.getName());
			if (held == null || !held.getValue().equals(cookie.getValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the cookies as a Cookie header carries them
	 */
	public String toString() {
		return String.join("; ", m_cookies.values().stream().map(Cookie::toString).toArray(String[]::new));
	}

	final Iterable<Cookie> cookies() {
		return m_cookies.values();
	}
}
