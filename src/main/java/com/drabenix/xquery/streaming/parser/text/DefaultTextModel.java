package com.drabenix.xquery.streaming.parser.text;

/**
 * Plain text whose paragraphs end at a blank line, or at every line break.
 */
public class DefaultTextModel implements TextModel {

	private final boolean m_blankLines;

	/**
	 * @param blankLines true when only a blank line ends a paragraph, false when every line break
	 *        does
	 */
	public DefaultTextModel(boolean blankLines) {
		m_blankLines = blankLines;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isParagraphBoundary(int lineBreaks) {
		return lineBreaks >= (m_blankLines ? 2 : 1);
	}
}
