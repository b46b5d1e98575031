package com.drabenix.xquery.semantic;

import com.drabenix.util.CharArrayReference;

/**
 * The kinds of meaning that every full-text model may find in a document.
 */
public interface Concepts {

	/**
	 * The title of a document, or of an item of a feed; the value is its text.
	 */
	SemanticInfo TITLE = SemanticInfo.getInstance("http://www.vendor.example/namespaces/tig", "title",
			"The title of a document.", CharArrayReference.class);

	/**
	 * The author of an item of a feed; the value is the author's name.
	 */
	SemanticInfo AUTHOR = SemanticInfo.getInstance("http://www.vendor.example/namespaces/tig", "author",
			"The author of a document.", CharArrayReference.class);

	/**
	 * The start of the title of a hyperlink; it has no value.
	 */
	SemanticInfo HYPERLINK_TITLE = SemanticInfo.getInstance("http://www.vendor.example/namespaces/tig",
			"hyperlink-title", "The start of the title of a hyperlink.", Void.class);

	/**
	 * The start of the URI of a hyperlink; it has no value.
	 */
	SemanticInfo HYPERLINK_URI = SemanticInfo.getInstance("http://www.vendor.example/namespaces/tig",
			"hyperlink-uri", "The start of the URI of a hyperlink.", Void.class);
}
