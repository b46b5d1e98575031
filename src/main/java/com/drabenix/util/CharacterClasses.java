package com.drabenix.util;

/**
 * Character classification and case mapping.
 */
public final class CharacterClasses {

	private CharacterClasses() {
	}

	/**
	 * @param c a character
	 * @return whether it is an ASCII letter
	 */
	public static boolean isAlpha(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	/**
	 * @param c a character
	 * @return whether it is one of '0' to '9'
	 */
	public static boolean isDecimalDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/**
	 * @param c a character
	 * @return whether it is XML white space: space, tab, carriage return or line feed
	 */
	public static boolean isWhitespace(char c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}

	/**
	 * @param c a character
	 * @return its lower-case form, or itself
	 */
	public static char toLowerCase(char c) {
		return Character.toLowerCase(c);
	}

	/**
	 * @param c a character
	 * @return its upper-case form, or itself
	 */
	public static char toUpperCase(char c) {
		return Character.toUpperCase(c);
	}
}
