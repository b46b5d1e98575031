package com.drabenix.xquery.event.dataobjects.types;

/**
 * The part of the system an event comes from.
 */
public enum Origin {

	/**
	 * Web access: HTTP reads and crawls.
	 */
	WEB("web");

	private final String m_value;

	Origin(String value) {
		m_value = value;
	}

	/**
	 * @return the origin's name in events, such as "web"
	 */
	public String toString() {
		return m_value;
	}
}
