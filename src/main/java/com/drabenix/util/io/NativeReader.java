package com.drabenix.util.io;

/**
 * Reads numbers from byte arrays in little-endian order, the order {@link NativeWriter} writes.
 */
public final class NativeReader {

	private NativeReader() {
	}

	/**
	 * @param bytes the array
	 * @param offset the index of the first byte
	 * @return the two bytes as a short
	 */
	public static short readShort(byte[] bytes, int offset) {
		return (short) ((bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8);
	}

	/**
	 * @param bytes the array
	 * @param offset the index of the first byte
	 * @return the four bytes as an int
	 */
	public static int readInt(byte[] bytes, int offset) {
		return (bytes[offset] & 0xFF)
			| (bytes[offset + 1] & 0xFF) << 8
			| (bytes[offset + 2] & 0xFF) << 16
			| (bytes[offset + 3] & 0xFF) << 24;
	}

	/**
	 * @param bytes the array
	 * @param offset the index of the first byte
	 * @return the eight bytes as a long
	 */
	public static long readLong(byte[] bytes, int offset) {
		return (readInt(bytes, offset) & 0xFFFFFFFFL) | (long) readInt(bytes, offset + 4) << 32;
	}
}
