package com.drabenix.xquery.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.ContentType;

/**
 * How documents are loaded into an {@link InputSequence}. Instances do not change: each setting
 * gives a new instance.
 */
public final class LoadOptions {

	/**
	 * The options that find the content type of each document from the document itself.
	 */
	public static final LoadOptions DEFAULT = new LoadOptions(ContentType.AUTO);

	private final CharArrayReference m_contentType;

	private LoadOptions(CharArrayReference contentType) {
		m_contentType = contentType;
	}

	/**
	 * @param contentType the content type to parse documents as, or {@link ContentType#AUTO} to find
	 *        it from each document
	 * @return these options with that content type
	 */
	public LoadOptions forContentType(CharArrayReference contentType) {
		return new LoadOptions(contentType);
	}

	CharArrayReference getContentType() {
		return m_contentType;
	}
}
