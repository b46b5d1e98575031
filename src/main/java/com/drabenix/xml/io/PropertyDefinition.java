package com.drabenix.xml.io;

import com.drabenix.util.xml.QName;

/**
 * The name and value type of a property. Two definitions are equal when both match.
 */
public class PropertyDefinition {

	private final QName m_name;
	private final int m_typeId;

	/**
	 * @param name the property's name
	 * @param typeId the type id of its values, as {@link com.drabenix.xml.types.TypedValue#getTypeId()}
	 */
	public PropertyDefinition(QName name, int typeId) {
		m_name = name;
		m_typeId = typeId;
	}

	/**
	 * @return the property's name
	 */
	public QName getName() {
		return m_name;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object o) {
		return o instanceof PropertyDefinition && ((PropertyDefinition) o).m_name == m_name
				&& ((PropertyDefinition) o).m_typeId == m_typeId;
	}

	/**
	 * {@inheritDoc}
	 */
	public int hashCode() {
		return 31 * m_name.hashCode() + m_typeId;
	}
}
