package com.drabenix.xquery.fulltext.language;

import com.drabenix.xquery.fulltext.FTLanguage;

/**
 * English: words are runs of letters and digits.
 */
public final class English implements FTLanguage {

	private static final English INSTANCE = new English();

	private English() {
	}

	/**
	 * @return the one instance
	 */
	public static English getInstance() {
		return INSTANCE;
	}

	/**
	 * @return whether the character is a letter or a digit
	 */
	public boolean isWordCharacter(char c) {
		return Character.isLetterOrDigit(c);
	}
}
