package com.drabenix.validation;

import com.drabenix.xml.io.PropertySet;

/**
 * What an element event carries besides its name: the properties attached to the element.
 */
public class ElementAnnotation {

	private PropertySet m_propertySet;

	/**
	 * @return the element's properties, or null when it has none
	 */
	public PropertySet getPropertySet() {
		return m_propertySet;
	}

	/**
	 * @param propertySet the element's properties, or null for none
	 */
	public void setPropertySet(PropertySet propertySet) {
		m_propertySet = propertySet;
	}
}
