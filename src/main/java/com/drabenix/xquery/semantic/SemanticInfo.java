package com.drabenix.xquery.semantic;

import java.util.HashMap;
import java.util.Map;

/**
 * A kind of information that a model finds in content, such as a hyperlink's title. There is one instance
 * per namespace and local name, so kinds are compared with ==.
 */
public final class SemanticInfo {

	private static final Map<String, SemanticInfo> s_instances = new HashMap<String, SemanticInfo>();

	private SemanticInfo() {
	}

	/**
	 * @param namespace the namespace of the kind
	 * @param localName its local name
	 * @param description what it is
	 * @param type the class of the information it carries
	 * @return the one instance of the kind
	 */
	public static synchronized SemanticInfo getInstance(String namespace, String localName, String description,
			Class<?> type) {
		return s_instances.computeIfAbsent("{" + namespace + "}" + localName, key -> new SemanticInfo());
	}
}
