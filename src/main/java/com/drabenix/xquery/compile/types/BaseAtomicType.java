package com.drabenix.xquery.compile.types;

/**
 * The type ids of the atomic types, as {@link com.drabenix.xml.types.TypedValue#getTypeId()} gives
 * them.
 */
public final class BaseAtomicType {

	/**
	 * xs:dateTime.
	 */
	public static final int XS_DATE_TIME = 15;

	/**
	 * xs:string.
	 */
	public static final int XS_STRING = 48;

	private BaseAtomicType() {
	}
}
