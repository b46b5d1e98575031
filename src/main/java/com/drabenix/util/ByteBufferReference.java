package com.drabenix.util;

import java.nio.ByteBuffer;

/**
 * A {@link ByteArrayReference} used as a buffer: its length can be set, and sub-sequences share
 * its array.
 */
public interface ByteBufferReference extends ByteArrayReference {

	/**
	 * A view over the array: position at the first byte, limit past the last, capacity the
	 * whole array. Bytes put through the view land in {@link #getArray()}.
	 *
	 * @return the view
	 */
	default ByteBuffer asByteBuffer() {
		return ByteBuffer.wrap(getArray(), getOffset(), getLength());
	}

	/**
	 * Returns the bytes from {@code start} to {@code end} (exclusive) sharing this array. The
	 * sub-sequence stays valid until it is released itself, even if this reference is released
	 * first.
	 *
	 * @param start the first index
	 * @param end the index past the last
	 * @return a reference over the same array
	 */
	ByteArrayReference getSubSequence(int start, int end);

	/**
	 * @param length the new number of bytes
	 */
	void setLength(int length);
}
