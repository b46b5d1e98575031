package com.drabenix.xquery.semantic;

import com.drabenix.util.CharArrayReference;

/**
 * The kinds of information that models of web content share.
 */
public interface Concepts {

	/**
	 * The text of a hyperlink.
	 */
	SemanticInfo HYPERLINK_TITLE = SemanticInfo.getInstance("http://www.vendor.example/namespaces/tig", "hyperlink-title",
			"The text of a hyperlink.", CharArrayReference.class);

	/**
	 * The URI that a hyperlink names.
	 */
	SemanticInfo HYPERLINK_URI = SemanticInfo.getInstance("http://www.vendor.example/namespaces/tig", "hyperlink-uri",
			"The URI of a hyperlink.", CharArrayReference.class);
}
