package com.drabenix.xquery.metadata;

import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyDefinition;

/**
 * The definition of a property that documents have, such as where they came from or when they
 * changed.
 */
public class DocumentPropertyDefinition extends PropertyDefinition {

	/**
	 * @param name the property's name
	 * @param typeId the type id of its values, as {@link com.drabenix.xml.types.TypedValue#getTypeId()}
	 */
	public DocumentPropertyDefinition(QName name, int typeId) {
		super(name, typeId);
	}
}
