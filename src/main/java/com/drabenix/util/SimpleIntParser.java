package com.drabenix.util;

import java.util.function.IntUnaryOperator;

/**
 * Parses non-negative decimal numbers: surrounding white space is skipped, and a range that holds
 * anything else, nothing, or a number too large for the type throws a NumberFormatException. A range
 * that runs past the text is cut at its end.
 */
public final class SimpleIntParser {

	private SimpleIntParser() {
	}

	/**
	 * @param text the text
	 * @return its number
	 * @throws NumberFormatException when the text holds no number
	 */
	public static int parseInt(CharSequence text) {
		return parseInt(text, 0, text.length());
	}

	/**
	 * @param text the text
	 * @param offset the index of the first character
	 * @param length the number of characters
	 * @return the number in the range
	 * @throws NumberFormatException when the range holds no number
	 */
	public static int parseInt(CharSequence text, int offset, int length) {
		return (int) parse(text::charAt, text.length(), offset, length, Integer.MAX_VALUE);
	}

	/**
	 * @param chars the array
	 * @param offset the index of the first character
	 * @param length the number of characters
	 * @return the number in the range
	 * @throws NumberFormatException when the range holds no number
	 */
	public static int parseInt(char[] chars, int offset, int length) {
		return (int) parse(i -> chars[i], chars.length, offset, length, Integer.MAX_VALUE);
	}

	/**
	 * @param bytes the array of ASCII characters
	 * @param offset the index of the first byte
	 * @param length the number of bytes
	 * @return the number in the range
	 * @throws NumberFormatException when the range holds no number
	 */
	public static int parseInt(byte[] bytes, int offset, int length) {
		return (int) parse(i -> bytes[i] & 0xff, bytes.length, offset, length, Integer.MAX_VALUE);
	}

	/**
	 * @param text the text
	 * @param offset the index of the first character
	 * @param length the number of characters
	 * @return the number in the range
	 * @throws NumberFormatException when the range holds no number
	 */
	public static long parseLong(CharSequence text, int offset, int length) {
		return parse(text::charAt, text.length(), offset, length, Long.MAX_VALUE);
	}

	private static long parse(IntUnaryOperator charAt, int size, int offset, int length, long max) {
		int start = Math.max(offset, 0);
		int end = (int) Math.min((long) offset + length, size);
		while (start < end && CharacterClasses.isWhitespace((char) charAt.applyAsInt(start))) {
			start++;
		}
		while (end > start && CharacterClasses.isWhitespace((char) charAt.applyAsInt(end - 1))) {
			end--;
		}
		if (start >= end) {
			throw new NumberFormatException("no digits");
		}
		long value = 0;
		for (int i = start; i < end; i++) {
			char c = (char) charAt.applyAsInt(i);
			int digit = c - '0';
			if (!CharacterClasses.isDecimalDigit(c) || value > (max - digit) / 10) {
				throw new NumberFormatException("not a number at index " + i);
			}
			value = 10 * value + digit;
		}
		return value;
	}
}
