package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.util.CharArrayReference;

/**
 * A cookie as a Set-Cookie header gives it: its name and value, and the domain and path it is
 * sent to.
 */
public class Cookie {

	private final String m_name;
	private final String m_value;
	private String m_domain;
	private String m_path;

	/**
	 * @param setCookie the value of a Set-Cookie header, such as "id=7; Path=/; Domain=example.org"
	 */
	public Cookie(CharArrayReference setCookie) {
		String[] parts = setCookie.toString().split(";");
		int equals = parts[0].indexOf('=');
		m_name = (equals < 0 ? parts[0] : parts[0].substring(0, equals)).trim();
		m_value = equals < 0 ? "" : parts[0].substring(equals + 1).trim();
		for (int i = 1; i < parts.length; i++) {
			String[] attribute = parts[i].split("=", 2);
			String name = attribute[0].trim();
			String value = attribute.length > 1 ? attribute[1].trim() : "";
			if (name.equalsIgnoreCase("Domain") && value.length() > 0) {
				m_domain = (value.charAt(0) == '.' ? value.substring(1) : value).toLowerCase();
			} else if (name.equalsIgnoreCase("Path") && value.startsWith("/")) {
				m_path = value;
			}
		}
	}

	/**
	 * @param parameters the URL asked for
	 * @return whether the cookie is sent with a request for it: its host is in the cookie's
	 *         domain, and its path below the cookie's path
	 */
	public boolean appliesTo(ConnectParameters parameters) {
		String host = parameters.getHost().toString().toLowerCase();
		return (m_domain == null || host.equals(m_domain) || host.endsWith('.' + m_domain))
				&& (m_path == null || parameters.getResource().toString().startsWith(m_path));
	}

	/**
	 * @return the cookie as a Cookie header carries it, "name=value"
	 */
	public String toString() {
		return m_name + '=' + m_value;
	}

	final String getName() {
		return m_name;
	}

	final String getValue() {
		return m_value;
	}

	final boolean hasDomain() {
		return m_domain != null;
	}
}
