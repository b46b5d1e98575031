package com.drabenix.util.io;

import com.drabenix.util.CharArrayReference;

import java.io.Reader;

/**
 * A {@link Reader} over the characters of a {@link CharArrayReference}. The reference is read as it
 * is at each read, so a buffer may be refilled and read again after {@link #reset()}.
 */
public class CharArrayReader extends Reader {

	private CharArrayReference m_reference;

	private int m_position;

	/**
	 * A reader over nothing until {@link #target(CharArrayReference)} is called.
	 */
	public CharArrayReader() {
		this(CharArrayReference.NULL_REFERENCE);
	}

	/**
	 * @param reference the characters to read
	 */
	public CharArrayReader(CharArrayReference reference) {
		m_reference = reference;
	}

	/**
	 * Reads the given characters from their start.
	 *
	 * @param reference the characters to read
	 */
	public void target(CharArrayReference reference) {
		m_reference = reference;
		m_position = 0;
	}

	/**
	 * Rewinds to the first character.
	 */
	@Override
	public void reset() {
		m_position = 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int read(char[] buffer, int offset, int length) {
		int count = Math.min(length, m_reference.getLength() - m_position);
		if (count <= 0) {
			return length == 0 ? 0 : -1;
		}
		System.arraycopy(m_reference.getArray(), m_reference.getOffset() + m_position, buffer, offset, count);
		m_position += count;
		return count;
	}

	/**
	 * Nothing is held open.
	 */
	@Override
	public void close() {
	}
}
