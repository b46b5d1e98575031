package com.drabenix.util.io;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Writes data in Base64, on a single line.
 */
public final class Base64Encoder {

	private Base64Encoder() {
	}

	/**
	 * Writes the bytes in Base64.
	 *
	 * @param out the writer
	 * @param data the bytes
	 */
	public static void encode(PrintWriter out, ByteArrayReference data) {
		byte[] bytes = new byte[data.getLength()];
		System.arraycopy(data.getArray(), data.getOffset(), bytes, 0, bytes.length);
		out.print(Base64.getEncoder().encodeToString(bytes));
	}

	/**
	 * Writes the UTF-8 bytes of the text in Base64.
	 *
	 * @param out the writer
	 * @param text the text
	 */
	public static void encode(PrintWriter out, CharArrayReference text) {
		out.print(Base64.getEncoder().encodeToString(text.toString().getBytes(StandardCharsets.UTF_8)));
	}
}
