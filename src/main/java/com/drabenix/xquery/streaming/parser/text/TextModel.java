package com.drabenix.xquery.streaming.parser.text;

/**
 * How plain text, whose lines are kept as written, falls into paragraphs.
 */
public interface TextModel {

	/**
	 * @param lineBreaks a number of line breaks in a row, with only white space between them
	 * @return whether they end a paragraph
	 */
	boolean isParagraphBoundary(int lineBreaks);
}
