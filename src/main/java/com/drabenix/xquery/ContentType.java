package com.drabenix.xquery;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;

/**
 * The content types that the engine's parsers tell apart.
 */
public final class ContentType {

	/**
	 * Not a content type: asks for the type to be found from the resource or its content.
	 */
	public static final CharArrayReference AUTO = new CharString("auto");

	/**
	 * Content that no parser reads.
	 */
	public static final CharArrayReference BINARY = new CharString("application/octet-stream");

	/**
	 * XML.
	 */
	public static final CharArrayReference TEXT_XML = new CharString("text/xml");

	/**
	 * HTML.
	 */
	public static final CharArrayReference TEXT_HTML = new CharString("text/html");

	/**
	 * XHTML.
	 */
	public static final CharArrayReference APPLICATION_XHTML = new CharString("application/xhtml+xml");

	/**
	 * An RSS feed.
	 */
	public static final CharArrayReference APPLICATION_RSS_XML = new CharString("application/rss+xml");

	private static final String[][] EXTENSIONS = {
		{"xml", "text/xml"},
		{"html", "text/html"},
		{"htm", "text/html"},
		{"xhtml", "application/xhtml+xml"},
		{"rss", "application/rss+xml"},
		{"atom", "application/atom+xml"},
		{"swf", "application/x-shockwave-flash"}
	};

	private ContentType() {
	}

	/**
	 * @param extension a file name extension, without the dot
	 * @return the content type of files with that extension, or null when it is not known
	 */
	public static CharArrayReference getContentType(CharArrayReference extension) {
		for (String[] entry : EXTENSIONS) {
			if (Strings.equalsIgnoreCase(extension, entry[0])) {
				return new CharString(entry[1]);
			}
		}
		return null;
	}
}
