package com.drabenix.xml.types;

import com.drabenix.util.CharString;

/**
 * The two xs:boolean values, as their lexical forms "true" and "false".
 */
public final class XSBoolean extends CharString {

	/**
	 * The value true.
	 */
	public static final XSBoolean TRUE = new XSBoolean("true");

	/**
	 * The value false.
	 */
	public static final XSBoolean FALSE = new XSBoolean("false");

	private XSBoolean(String lexical) {
		super(lexical);
	}
}
