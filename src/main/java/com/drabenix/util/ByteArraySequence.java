package com.drabenix.util;

/**
 * A {@link ByteArrayReference} over a range of a byte array that it shares and does not own.
 */
public class ByteArraySequence implements ByteArrayReference {

	private byte[] m_array;
	private int m_offset;
	private int m_length;

	/**
	 * An empty sequence.
	 */
	public ByteArraySequence() {
		this(new byte[0]);
	}

	/**
	 * @param array the whole array
	 */
	public ByteArraySequence(byte[] array) {
		this(array, 0, array.length);
	}

	/**
	 * @param array the array
	 * @param offset the index of the first byte
	 * @param length the number of bytes
	 */
	public ByteArraySequence(byte[] array, int offset, int length) {
		retarget(array, offset, length);
	}

	/**
	 * Makes this sequence cover another range.
	 *
	 * @param array the array
	 * @param offset the index of the first byte
	 * @param length the number of bytes
	 */
	public void retarget(byte[] array, int offset, int length) {
		m_array = array;
		m_offset = offset;
		m_length = length;
	}

	/**
	 * {@inheritDoc}
	 */
	public byte[] getArray() {
		return m_array;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getOffset() {
		return m_offset;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getLength() {
		return m_length;
	}

	/**
	 * Nothing is lent to a plain sequence.
	 */
	public void release() {
	}
}
