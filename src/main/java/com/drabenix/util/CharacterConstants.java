package com.drabenix.util;

/**
 * Character constants.
 */
public final class CharacterConstants {

	/**
	 * The hexadecimal digits, in lower case, indexed by their value.
	 */
	public static final char[] HEX_CHARACTERS = "0123456789abcdef".toCharArray();

	private CharacterConstants() {
	}
}
