package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.parser.ParserContext;

/**
 * An atomic value of an XML Schema type, reusable: it is set from a lexical form or emptied any
 * number of times. {@code toString()} gives its lexical form, "" when empty.
 */
public interface TypedValue {

	/**
	 * Sets the value from its lexical form; a form invalid for the type leaves the value empty.
	 *
	 * @param lexical the lexical form; copied, so it may change after the call
	 */
	void attach(CharArrayReference lexical);

	/**
	 * Leaves the value without content.
	 */
	void makeEmpty();

	/**
	 * @param runtime the runtime the value is used in
	 * @return whether the value holds a valid value of its type
	 */
	boolean validate(ParserContext runtime);

	/**
	 * @return the id of the value's type: 15 for xs:dateTime, 16 xs:date, 22 xs:double,
	 *         24 xs:integer, 48 xs:string
	 */
	int getTypeId();
}
