package com.drabenix.util.io;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.CharArrayReference;

import java.util.Base64;

/**
 * Reads data written in Base64.
 */
public final class Base64Decoder {

	private Base64Decoder() {
	}

	/**
	 * Decodes Base64 text; characters outside the Base64 alphabet, such as line breaks, are skipped.
	 *
	 * @param text the Base64 text
	 * @return the bytes, in an array of their own starting at index 0, or null if the text is not Base64
	 */
	public static ByteArrayReference decode(CharArrayReference text) {
		try {
			byte[] bytes = Base64.getMimeDecoder().decode(text.toString());
			return new ByteArraySequence(bytes, 0, bytes.length);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
