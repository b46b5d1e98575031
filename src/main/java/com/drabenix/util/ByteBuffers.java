package com.drabenix.util;

import java.nio.ByteBuffer;

/**
 * {@link ByteBuffer} utilities.
 */
public final class ByteBuffers {

	private ByteBuffers() {
	}

	/**
	 * Moves as many bytes as both allow from the remaining bytes of {@code src} into the room left
	 * in {@code dst}, advancing the position of each.
	 *
	 * @param src the buffer to read from
	 * @param dst the buffer to write to
	 */
	public static void fill(ByteBuffer src, ByteBuffer dst) {
		int count = Math.min(src.remaining(), dst.remaining());
		dst.put(dst.position(), src, src.position(), count);
		src.position(src.position() + count);
		dst.position(dst.position() + count);
	}
}
