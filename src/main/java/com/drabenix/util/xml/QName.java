package com.drabenix.util.xml;

/**
 * An expanded XML name. Instances come from a {@link QNameTable}, which gives one instance per
 * namespace and local name, so names of one table are compared with {@code ==}.
 */
public final class QName {

	private final String m_namespace;
	private final String m_localName;
	private final int m_uniqueId;

	QName(String namespace, String localName, int uniqueId) {
		m_namespace = namespace;
		m_localName = localName;
		m_uniqueId = uniqueId;
	}

	/**
	 * @return the namespace URI, or null when the name has none
	 */
	public String getNamespace() {
		return m_namespace;
	}

	/**
	 * @return the number of this name in its table: 0 for the first name, then counting up
	 */
	public int getUniqueId() {
		return m_uniqueId;
	}

	/**
	 * @return the name as {namespace}local, or the local name alone when it has no namespace
	 */
	public String toString() {
		return m_namespace == null ? m_localName : "{" + m_namespace + "}" + m_localName;
	}
}
