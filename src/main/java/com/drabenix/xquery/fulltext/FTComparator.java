package com.drabenix.xquery.fulltext;

/**
 * Tells which characters of words are alike when words are matched.
 */
public interface FTComparator {

	/**
	 * Matches letters whatever their case.
	 */
	FTComparator DEFAULT = new FTComparator() {

		public char fold(char c) {
			return Character.toLowerCase(c);
		}
	};

	/**
	 * @param c a character
	 * @return the character that stands for it and for every character alike
	 */
	char fold(char c);
}
