package com.drabenix.util.xml;

import java.util.HashMap;
import java.util.Map;

/**
 * Interns {@link QName}s: each namespace and local name pair gets a single instance, numbered in
 * the order the names are first asked for. Safe for use by several threads.
 */
public class QNameTable {

	private final Map<String, QName> m_names = new HashMap<String, QName>();

	/**
	 * @param namespace the namespace URI; null or empty for none
	 * @param localName the local name
	 * @return the one name of this table with that namespace and local name
	 */
	public synchronized QName get(CharSequence namespace, CharSequence localName) {
		String uri = namespace == null || namespace.length() == 0 ? null : namespace.toString();
		String local = localName.toString();
		String key = uri == null ? local : "{" + uri + "}" + local;
		QName name = m_names.get(key);
		if (name == null) {
			name = new QName(uri, local, m_names.size());
			m_names.put(key, name);
		}
		return name;
	}
}
