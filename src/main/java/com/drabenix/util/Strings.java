package com.drabenix.util;

/**
 * Text utilities over {@link CharArrayReference}s and other character sequences.
 */
public final class Strings {

	private Strings() {
	}

	/**
	 * @param a a sequence, or null
	 * @param b a sequence, or null
	 * @return whether both are null or hold the same characters
	 */
	public static boolean equals(CharSequence a, CharSequence b) {
		if (a == null || b == null) {
			return a == b;
		}
		int length = a.length();
		if (length != b.length()) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (a.charAt(i) != b.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The hash of a String with the same characters, so it is the same from run to run.
	 *
	 * @param ref the reference
	 * @return its hash
	 */
	public static int hashCode(CharArrayReference ref) {
		char[] array = ref.getArray();
		int hash = 0;
		for (int i = ref.getOffset(), end = i + ref.getLength(); i < end; i++) {
			hash = 31 * hash + array[i];
		}
		return hash;
	}

	/**
	 * @param a a sequence, or null
	 * @param b a sequence, or null
	 * @return whether both are null or hold the same characters, ignoring case
	 */
	public static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.length() == b.length() && regionMatches(true, a, 0, b);
	}

	/**
	 * @param text the text
	 * @param offset the index of the first character to compare
	 * @param length the number of characters to compare
	 * @param other the characters to compare with
	 * @return whether that range of the text holds the same characters as {@code other},
	 *         ignoring case; false if the range runs past the text
	 */
	public static boolean equalsIgnoreCase(CharSequence text, int offset, int length, CharSequence other) {
		return other != null && length == other.length() && regionMatches(true, text, offset, other);
	}

	/**
	 * @param text the text
	 * @param start the index of the first character to compare
	 * @param end the index past the last character to compare
	 * @param other the characters to compare with
	 * @return whether that range of the text holds the same characters as {@code other}; false if
	 *         the range runs past the text
	 */
	public static boolean equalsSubsequence(CharSequence text, int start, int end, CharSequence other) {
		return other != null && end - start == other.length() && regionMatches(false, text, start, other);
	}

	/**
	 * @param text the text
	 * @param start the index of the first character to compare
	 * @param end the index past the last character to compare
	 * @param other the characters to compare with
	 * @return whether that range of the text holds the same characters as {@code other}, ignoring
	 *         case; false if the range runs past the text
	 */
	public static boolean equalsSubsequenceIgnoreCase(CharSequence text, int start, int end, CharSequence other) {
		return other != null && end - start == other.length() && regionMatches(true, text, start, other);
	}

	/**
	 * @param text the text, or null
	 * @param prefix the prefix, or null
	 * @return whether the text starts with the prefix; false if either is null
	 */
	public static boolean startsWith(CharSequence text, CharSequence prefix) {
		return regionMatches(false, text, 0, prefix);
	}

	/**
	 * @param text the text, or null
	 * @param prefix the prefix, or null
	 * @return whether the text starts with the prefix, ignoring case; false if either is null
	 */
	public static boolean startsWithIgnoreCase(CharSequence text, CharSequence prefix) {
		return regionMatches(true, text, 0, prefix);
	}

	/**
	 * @param text the text, or null
	 * @param suffix the suffix, or null
	 * @return whether the text ends with the suffix; false if either is null
	 */
	public static boolean endsWith(CharSequence text, CharSequence suffix) {
		return text != null && suffix != null && regionMatches(false, text, text.length() - suffix.length(), suffix);
	}

	/**
	 * @param text the text
	 * @param s the characters to look for
	 * @return whether the text contains them, ignoring case
	 */
	public static boolean containsIgnoreCase(CharSequence text, CharSequence s) {
		for (int i = 0, last = text.length() - s.length(); i <= last; i++) {
			if (regionMatches(true, text, i, s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param text the text
	 * @param s the characters to look for
	 * @return the index of their first occurrence, or -1
	 */
	public static int indexOf(CharSequence text, CharSequence s) {
		return indexOf(text, 0, s);
	}

	/**
	 * @param text the text
	 * @param from the index to start at
	 * @param s the characters to look for
	 * @return the index of their first occurrence at or after {@code from}, or -1
	 */
	public static int indexOf(CharSequence text, int from, CharSequence s) {
		for (int i = Math.max(from, 0), last = text.length() - s.length(); i <= last; i++) {
			if (regionMatches(false, text, i, s)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @param text the text
	 * @param c the character to look for
	 * @return the index of its last occurrence, or -1
	 */
	public static int lastIndexOf(CharSequence text, char c) {
		int i = text.length() - 1;
		while (i >= 0 && text.charAt(i) != c) {
			i--;
		}
		return i;
	}

	/**
	 * @param text a sequence, or null
	 * @return its length, 0 for null
	 */
	public static int lengthOf(CharSequence text) {
		return text == null ? 0 : text.length();
	}

	/**
	 * @param ref the text
	 * @return the text without white space at either end, sharing its array
	 */
	public static CharArrayReference trim(CharArrayReference ref) {
		int start = 0;
		int end = ref.length();
		while (end > start && CharacterClasses.isWhitespace(ref.charAt(end - 1))) {
			end--;
		}
		while (start < end && CharacterClasses.isWhitespace(ref.charAt(start))) {
			start++;
		}
		return ref.getSubSequence(start, end);
	}

	/**
	 * @param ref the text
	 * @return a new text without white space at either end, and each run of white space inside
	 *         replaced by one space
	 */
	public static CharArrayReference normalize(CharArrayReference ref) {
		UnsyncStringBuffer buffer = new UnsyncStringBuffer(ref.length());
		boolean space = false;
		for (int i = 0, length = ref.length(); i < length; i++) {
			char c = ref.charAt(i);
			if (CharacterClasses.isWhitespace(c)) {
				space = buffer.length() > 0;
			} else {
				if (space) {
					buffer.append(' ');
					space = false;
				}
				buffer.append(c);
			}
		}
		return buffer;
	}

	/**
	 * @param ref the text
	 * @return a new text with each character in lower case
	 */
	public static CharArrayReference toLowerCase(CharArrayReference ref) {
		char[] array = new char[ref.length()];
		for (int i = 0; i < array.length; i++) {
			array[i] = CharacterClasses.toLowerCase(ref.charAt(i));
		}
		return new CharString(array, 0, array.length);
	}

	/**
	 * Compares a URL read back from storage that keeps one byte per character with the URL it
	 * was stored from.
	 *
	 * @param stored the URL as read back, one character per stored byte
	 * @param url the URL
	 * @return whether each stored character is the low byte of the URL's character
	 */
	public static boolean urlEquals(CharSequence stored, CharSequence url) {
		int length = stored.length();
		if (length != url.length()) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (stored.charAt(i) != (url.charAt(i) & 0xff)) {
				return false;
			}
		}
		return true;
	}

	private static boolean regionMatches(boolean ignoreCase, CharSequence text, int start, CharSequence other) {
		if (text == null || other == null || start < 0 || start > text.length() - other.length()) {
			return false;
		}
		for (int i = 0, length = other.length(); i < length; i++) {
			char a = text.charAt(start + i);
			char b = other.charAt(i);
			if (a != b && (!ignoreCase || (CharacterClasses.toUpperCase(a) != CharacterClasses.toUpperCase(b)
					&& CharacterClasses.toLowerCase(a) != CharacterClasses.toLowerCase(b)))) {
				return false;
			}
		}
		return true;
	}
}
