package com.drabenix.xml.io;

import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;

import java.util.Collections;
import java.util.Iterator;

/**
 * The {@link PropertyAccessor} without properties.
 */
public final class NullPropertyAccessor implements PropertyAccessor {

	private static final NullPropertyAccessor INSTANCE = new NullPropertyAccessor();

	private NullPropertyAccessor() {
	}

	/**
	 * @return the single instance
	 */
	public static NullPropertyAccessor getInstance() {
		return INSTANCE;
	}

	/**
	 * Empties the value: there is no property.
	 */
	public void getProperty(TypedValue value, QName name) {
		value.makeEmpty();
	}

	/**
	 * @return an empty iterator
	 */
	public Iterator<PropertyDefinition> getProperties() {
		return Collections.emptyIterator();
	}
}
