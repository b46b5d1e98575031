package com.drabenix.xml.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;

import java.util.Collections;
import java.util.Iterator;

/**
 * A single named property with its value; as a {@link PropertyAccessor} it knows that one property.
 */
public class Property implements PropertyAccessor {

	private final QName m_name;
	private final TypedValue m_value;

	/**
	 * @param name the property's name
	 * @param value its value, kept as given
	 */
	public Property(QName name, TypedValue value) {
		m_name = name;
		m_value = value;
	}

	QName getName() {
		return m_name;
	}

	/**
	 * Attaches this property's value when the name is this property's, and empties the value
	 * otherwise.
	 */
	public void getProperty(TypedValue value, QName name) {
		if (name != m_name) {
			value.makeEmpty();
		} else if (m_value instanceof CharArrayReference) {
			value.attach((CharArrayReference) m_value);
		} else {
			value.attach(new CharString(m_value.toString()));
		}
	}

	/**
	 * @return the definition of this property
	 */
	public Iterator<PropertyDefinition> getProperties() {
		return Collections.singleton(new PropertyDefinition(m_name, m_value.getTypeId())).iterator();
	}
}
