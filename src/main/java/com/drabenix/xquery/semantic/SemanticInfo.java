package com.drabenix.xquery.semantic;

import java.util.HashMap;
import java.util.Map;

/**
 * A kind of meaning that a model finds in a document, such as its title, and hands to its consumer
 * with a value. Each kind has one instance, so kinds are compared with {@code ==}.
 */
public final class SemanticInfo {

	private static final Map<String, SemanticInfo> INSTANCES = new HashMap<String, SemanticInfo>();

	private final String m_localName;

	private SemanticInfo(String localName) {
		m_localName = localName;
	}

	/**
	 * @param namespace the namespace of the kind's name
	 * @param localName the local name of the kind's name
	 * @param description what the kind means
	 * @param valueClass the class of the values handed on with the kind
	 * @return the one instance of the kind with that name
	 */
	public static synchronized SemanticInfo getInstance(String namespace, String localName, String description,
			Class<?> valueClass) {
		String key = "{" + namespace + "}" + localName;
		SemanticInfo info = INSTANCES.get(key);
		if (info == null) {
			info = new SemanticInfo(localName);
			INSTANCES.put(key, info);
		}
		return info;
	}

	/**
	 * @return the local name of the kind
	 */
	public String toString() {
		return m_localName;
	}
}
