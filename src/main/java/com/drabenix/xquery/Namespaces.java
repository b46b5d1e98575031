package com.drabenix.xquery;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * Namespace URIs the engine's parsers use.
 */
public final class Namespaces {

	/**
	 * The XHTML namespace, in which HTML documents are parsed.
	 */
	public static final CharArrayReference XHTML_URI = new CharString("http://www.w3.org/1999/xhtml");

	private Namespaces() {
	}
}
