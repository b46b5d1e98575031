package com.drabenix.xquery.fulltext;

/**
 * The rules of a language that split text into words.
 */
public interface FTLanguage {

	/**
	 * @param c a character
	 * @return whether the character belongs to a word; any other character ends the word
	 */
	boolean isWordCharacter(char c);
}
