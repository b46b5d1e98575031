package com.drabenix.util;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Objects;

/**
 * A growable, unsynchronized byte buffer. It is a {@link ByteBufferReference} over the bytes
 * appended so far, and an {@link OutputStream} that appends what is written to it.
 */
public class UnsyncByteBuffer extends OutputStream implements ByteBufferReference {

	private byte[] m_array;
	private int m_length;

	/**
	 * An empty buffer.
	 */
	public UnsyncByteBuffer() {
		this(16);
	}

	/**
	 * @param capacity the initial capacity
	 */
	public UnsyncByteBuffer(int capacity) {
		m_array = new byte[Math.max(capacity, 1)];
	}

	private void ensure(int extra) {
		int needed = m_length + extra;
		if (needed > m_array.length) {
			m_array = Arrays.copyOf(m_array, Math.max(needed, 2 * m_array.length));
		}
	}

	/**
	 * @param b the byte to add
	 * @return this buffer
	 */
	public UnsyncByteBuffer append(byte b) {
		ensure(1);
		m_array[m_length++] = b;
		return this;
	}

	/**
	 * @param bytes the array
	 * @param offset the index of the first byte to add
	 * @param length the number of bytes to add
	 * @return this buffer
	 */
	public UnsyncByteBuffer append(byte[] bytes, int offset, int length) {
		ensure(length);
		System.arraycopy(bytes, offset, m_array, m_length, length);
		m_length += length;
		return this;
	}

	/**
	 * Appends the low eight bits of {@code b}.
	 */
	public void write(int b) {
		append((byte) b);
	}

	/**
	 * Appends the bytes.
	 */
	public void write(byte[] bytes, int offset, int length) {
		append(bytes, offset, length);
	}

	/**
	 * Empties the buffer and keeps its capacity.
	 */
	public void clear() {
		m_length = 0;
	}

	/**
	 * @param length the new length; a longer one pads with zero bytes
	 */
	public void setLength(int length) {
		if (length > m_length) {
			ensure(length - m_length);
			Arrays.fill(m_array, m_length, length, (byte) 0);
		}
		m_length = Math.max(length, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public ByteArrayReference getSubSequence(int start, int end) {
		Objects.checkFromToIndex(start, end, m_length);
		return new ByteArraySequence(m_array, start, end - start);
	}

	/**
	 * The array is replaced when the buffer grows, so a view or sub-sequence taken before then
	 * keeps the old one.
	 */
	public byte[] getArray() {
		return m_array;
	}

	/**
	 * @return 0, as the bytes start the array
	 */
	public int getOffset() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getLength() {
		return m_length;
	}

	/**
	 * Nothing is lent to a buffer.
	 */
	public void release() {
	}
}
