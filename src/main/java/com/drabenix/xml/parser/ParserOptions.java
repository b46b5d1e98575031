package com.drabenix.xml.parser;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

/**
 * Names and values of the runtime options that parsers read.
 */
public final class ParserOptions {

	private static final String NAMESPACE = "http://www.rainingdata.com/TigerLogic/namespaces/tig";

	/**
	 * The option naming the set of entities a parser knows without a declaration: by default only
	 * the five of XML.
	 */
	public static final QName BUILT_IN_ENTITIES = new QNameTable().get(NAMESPACE, "built-in-entities");

	/**
	 * The value of {@link #BUILT_IN_ENTITIES} for the entities of HTML, such as {@code &nbsp;}.
	 */
	public static final CharArrayReference HTML = new CharString("html");

	private ParserOptions() {
	}
}
