package com.drabenix.xquery;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * The short names by which parser factories name the kinds of content they read.
 */
public final class ContentTypeSimpleName {

	/**
	 * HTML and XHTML.
	 */
	public static final CharArrayReference HTML = new CharString("html");

	/**
	 * Shockwave Flash.
	 */
	public static final CharArrayReference SWF = new CharString("swf");

	private ContentTypeSimpleName() {
	}
}
