package com.drabenix.xml.io;

import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Named properties with their values; a property added under a name already present hides the
 * earlier one.
 */
public class PropertySet implements PropertyAccessor {

	private final List<Property> m_properties = new ArrayList<Property>();

	/**
	 * @param property the first property
	 */
	public PropertySet(Property property) {
		m_properties.add(property);
	}

	/**
	 * @param name the property's name
	 * @param value its value, kept as given
	 */
	public void add(QName name, TypedValue value) {
		m_properties.add(new Property(name, value));
	}

	/**
	 * Attaches the value of the property last added under the name, and empties the value when
	 * there is none.
	 */
	public void getProperty(TypedValue value, QName name) {
		for (int i = m_properties.size() - 1; i >= 0; i--) {
			if (m_properties.get(i).getName() == name) {
				m_properties.get(i).getProperty(value, name);
				return;
			}
		}
		value.makeEmpty();
	}

	/**
	 * @return the definitions of the properties, each once
	 */
	public Iterator<PropertyDefinition> getProperties() {
		Set<PropertyDefinition> definitions = new LinkedHashSet<PropertyDefinition>();
		for (Property property : m_properties) {
			definitions.add(property.getProperties().next());
		}
		return definitions.iterator();
	}
}
