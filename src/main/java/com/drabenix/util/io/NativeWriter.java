package com.drabenix.util.io;

/**
 * Writes numbers into byte arrays. The static methods write little-endian, the order
 * {@link NativeReader} reads; an instance writes in the byte order it was obtained for.
 */
public final class NativeWriter {

	private static final NativeWriter LITTLE_ENDIAN = new NativeWriter(true);

	private static final NativeWriter BIG_ENDIAN = new NativeWriter(false);

	private final boolean m_isLittleEndian;

	private NativeWriter(boolean isLittleEndian) {
		m_isLittleEndian = isLittleEndian;
	}

	/**
	 * @param isLittleEndian true for a writer of little-endian numbers, false for big-endian
	 * @return the writer for that byte order
	 */
	public static NativeWriter getInstance(boolean isLittleEndian) {
		return isLittleEndian ? LITTLE_ENDIAN : BIG_ENDIAN;
	}

	/**
	 * Writes a short in this writer's byte order.
	 *
	 * @param value the value
	 * @param bytes the array
	 * @param offset the index of the first byte
	 */
	public void implWriteShort(short value, byte[] bytes, int offset) {
		if (m_isLittleEndian) {
			writeShort(value, bytes, offset);
		} else {
			bytes[offset] = (byte) (value >> 8);
			bytes[offset + 1] = (byte) value;
		}
	}

	/**
	 * Writes the low two bytes of the value, little-endian.
	 *
	 * @param value the value
	 * @param bytes the array
	 * @param offset the index of the first byte
	 */
	public static void writeShort(int value, byte[] bytes, int offset) {
		bytes[offset] = (byte) value;
		bytes[offset + 1] = (byte) (value >> 8);
	}

	/**
	 * Writes four bytes, little-endian.
	 *
	 * @param value the value
	 * @param bytes the array
	 * @param offset the index of the first byte
	 */
	public static void writeInt(int value, byte[] bytes, int offset) {
		writeShort(value, bytes, offset);
		writeShort(value >> 16, bytes, offset + 2);
	}

	/**
	 * Writes eight bytes, little-endian.
	 *
	 * @param value the value
	 * @param bytes the array
	 * @param offset the index of the first byte
	 */
	public static void writeLong(long value, byte[] bytes, int offset) {
		writeInt((int) value, bytes, offset);
		writeInt((int) (value >> 32), bytes, offset + 4);
	}
}
