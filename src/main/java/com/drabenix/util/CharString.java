package com.drabenix.util;

/**
 * A {@link CharArrayReference} over a fixed range of a char array.
 */
public class CharString implements CharArrayReference {

	protected char[] m_array;
	protected int m_offset;
	protected int m_length;

	/**
	 * @param s the characters
	 */
	public CharString(String s) {
		this(s.toCharArray(), 0, s.length());
	}

	/**
	 * Shares the given array.
	 *
	 * @param array the array
	 * @param offset the index of the first character
	 * @param length the number of characters
	 */
	public CharString(char[] array, int offset, int length) {
		m_array = array;
		m_offset = offset;
		m_length = length;
	}

	/**
	 * {@inheritDoc}
	 */
	public char[] getArray() {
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
	 * {@inheritDoc}
	 */
	public int length() {
		return m_length;
	}

	/**
	 * {@inheritDoc}
	 */
	public char charAt(int index) {
		if (index < 0 || index >= m_length) {
			throw new StringIndexOutOfBoundsException(index);
		}
		return m_array[m_offset + index];
	}

	/**
	 * {@inheritDoc}
	 */
	public CharSequence subSequence(int start, int end) {
		return getSubSequence(start, end);
	}

	/**
	 * {@inheritDoc}
	 */
	public CharArrayReference getSubSequence(int start, int end) {
		if (start < 0 || end > m_length || start > end) {
			throw new StringIndexOutOfBoundsException("[" + start + ", " + end + ") of " + m_length);
		}
		return new CharString(m_array, m_offset + start, end - start);
	}

	/**
	 * {@inheritDoc}
	 */
	public int indexOf(char c) {
		return indexOf(c, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public int indexOf(char c, int from) {
		for (int i = Math.max(from, 0); i < m_length; i++) {
			if (m_array[m_offset + i] == c) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * {@inheritDoc}
	 */
	public CharArrayReference copy(boolean detach) {
		if (!detach) {
			return new CharString(m_array, m_offset, m_length);
		}
		char[] array = new char[m_length];
		System.arraycopy(m_array, m_offset, array, 0, m_length);
		return new CharString(array, 0, m_length);
	}

	/**
	 * Nothing is lent to a plain CharString.
	 */
	public void release() {
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object o) {
		return (o instanceof CharArrayReference || o instanceof String) && Strings.equals(this, (CharSequence) o);
	}

	/**
	 * {@inheritDoc}
	 */
	public int hashCode() {
		return Strings.hashCode(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		return new String(m_array, m_offset, m_length);
	}
}
