package com.drabenix.util;

import java.io.UnsupportedEncodingException;
import java.util.Objects;

/**
 * Bytes held in a range of a byte array, the byte analogue of {@link CharArrayReference}.
 */
public interface ByteArrayReference {

	/**
	 * The empty reference.
	 */
	ByteArrayReference NULL_REFERENCE = new ByteArraySequence();

	/**
	 * @return the array that holds the bytes; they start at {@link #getOffset()}
	 */
	byte[] getArray();

	/**
	 * @return the index of the first byte in {@link #getArray()}
	 */
	int getOffset();

	/**
	 * @return the number of bytes
	 */
	int getLength();

	/**
	 * @param index the index of the byte, from 0 to {@link #getLength()} (exclusive)
	 * @return the byte
	 */
	default byte byteAt(int index) {
		return getArray()[getOffset() + Objects.checkIndex(index, getLength())];
	}

	/**
	 * @param charsetName the name of the encoding of the bytes
	 * @return the decoded text
	 * @throws UnsupportedEncodingException if the encoding is not supported
	 */
	default String toString(String charsetName) throws UnsupportedEncodingException {
		return new String(getArray(), getOffset(), getLength(), charsetName);
	}

	/**
	 * Gives the bytes back to whoever lent them; calling it again is harmless.
	 */
	void release();
}
