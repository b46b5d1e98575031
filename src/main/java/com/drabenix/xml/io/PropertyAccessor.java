package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;

import java.util.Iterator;

/**
 * Gives the named properties of something, such as a document and where it was read from.
 */
public interface PropertyAccessor {

	/**
	 * Puts a property's value into {@code value}.
	 *
	 * @param value receives the value; whether an unknown property empties it is up to the
	 *        implementation
	 * @param name the property's name
	 * @throws TLException if the value cannot be had
	 */
	void getProperty(TypedValue value, QName name) throws TLException;

	/**
	 * @return the definitions of the properties this accessor knows
	 */
	Iterator<PropertyDefinition> getProperties();
}
