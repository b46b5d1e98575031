package com.drabenix.util;

/**
 * A growable, unsynchronized {@link CharArrayReference}; every {@code append} returns this buffer.
 */
public class UnsyncStringBuffer extends CharString {

	/**
	 * An empty buffer.
	 */
	public UnsyncStringBuffer() {
		this(16);
	}

	/**
	 * @param capacity the initial capacity
	 */
	public UnsyncStringBuffer(int capacity) {
		super(new char[Math.max(capacity, 1)], 0, 0);
	}

	/**
	 * @param s the initial characters
	 */
	public UnsyncStringBuffer(String s) {
		this(s.length() + 16);
		append(s);
	}

	private void ensure(int extra) {
		int needed = m_length + extra;
		if (needed > m_array.length) {
			char[] array = new char[Math.max(needed, 2 * m_array.length)];
			System.arraycopy(m_array, 0, array, 0, m_length);
			m_array = array;
		}
	}

	/**
	 * @param c the character to add
	 * @return this buffer
	 */
	public UnsyncStringBuffer append(char c) {
		ensure(1);
		m_array[m_length++] = c;
		return this;
	}

	/**
	 * @param chars the array
	 * @param offset the index of the first character to add
	 * @param length the number of characters to add
	 * @return this buffer
	 */
	public UnsyncStringBuffer append(char[] chars, int offset, int length) {
		ensure(length);
		System.arraycopy(chars, offset, m_array, m_length, length);
		m_length += length;
		return this;
	}

	/**
	 * @param ref the characters to add
	 * @param offset the index in {@code ref} of the first character to add
	 * @param length the number of characters to add
	 * @return this buffer
	 */
	public UnsyncStringBuffer append(CharArrayReference ref, int offset, int length) {
		return append(ref.getArray(), ref.getOffset() + offset, length);
	}

	/**
	 * @param ref the characters to add
	 * @return this buffer
	 */
	public UnsyncStringBuffer append(CharArrayReference ref) {
		return append(ref.getArray(), ref.getOffset(), ref.getLength());
	}

	/**
	 * @param s the characters to add; null adds "null"
	 * @return this buffer
	 */
	public UnsyncStringBuffer append(String s) {
		String text = String.valueOf(s);
		ensure(text.length());
		text.getChars(0, text.length(), m_array, m_length);
		m_length += text.length();
		return this;
	}

	/**
	 * @param value the number to add in decimal
	 * @return this buffer
	 */
	public UnsyncStringBuffer append(long value) {
		return append(Long.toString(value));
	}

	/**
	 * @param o the object whose {@code toString()} to add
	 * @return this buffer
	 */
	public UnsyncStringBuffer append(Object o) {
		return append(String.valueOf(o));
	}

	/**
	 * Adds each byte as the character of the same code (ASCII, or ISO-8859-1 above 127).
	 *
	 * @param bytes the array
	 * @param offset the index of the first byte to add
	 * @param length the number of bytes to add
	 * @return this buffer
	 */
	public UnsyncStringBuffer appendAsASCIIChars(byte[] bytes, int offset, int length) {
		ensure(length);
		for (int i = 0; i < length; i++) {
			m_array[m_length++] = (char) (bytes[offset + i] & 0xff);
		}
		return this;
	}

	/**
	 * Empties the buffer and keeps its capacity.
	 */
	public void clear() {
		m_length = 0;
	}

	/**
	 * @param count the number of characters to remove from the end
	 */
	public void deleteLast(int count) {
		m_length -= Math.min(count, m_length);
	}

	/**
	 * @param length the new length; a longer one pads with NUL characters
	 */
	public void setLength(int length) {
		if (length > m_length) {
			ensure(length - m_length);
			java.util.Arrays.fill(m_array, m_length, length, '\0');
		}
		m_length = length;
	}

	/**
	 * @param prefix the prefix
	 * @return whether this buffer starts with it
	 */
	public boolean startsWith(CharArrayReference prefix) {
		return prefix.length() <= m_length && Strings.equals(getSubSequence(0, prefix.length()), prefix);
	}

	/**
	 * @param start the first index
	 * @return the characters from {@code start} to the end
	 */
	public String substring(int start) {
		return new String(m_array, m_offset + start, m_length - start);
	}
}
