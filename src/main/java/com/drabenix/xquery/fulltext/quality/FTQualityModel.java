package com.drabenix.xquery.fulltext.quality;

/**
 * How much the words of a document are worth to an index, told by where they stand.
 */
public final class FTQualityModel {

	private FTQualityModel() {
	}

	/**
	 * The kinds of text that words come from.
	 */
	public enum Type {

		/**
		 * Text of the document itself.
		 */
		RAW_TEXT,

		/**
		 * Text whose worth the model does not tell.
		 */
		UNKNOWN,

		/**
		 * The text of a hyperlink whose target is not assessed.
		 */
		LOCAL_LINK,

		/**
		 * The text of a hyperlink to a place in the same page.
		 */
		ANCHOR_LINK,

		/**
		 * The text of a hyperlink to a page, such as "news/today.html".
		 */
		PAGE_LINK,

		/**
		 * The text of a hyperlink to a section of a site, such as "news/sport".
		 */
		NAVIGATION_LINK,

		/**
		 * The text of a hyperlink to a site, such as "http://example.org/".
		 */
		SITE_LINK
	}
}
