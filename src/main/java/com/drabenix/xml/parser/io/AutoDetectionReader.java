package com.drabenix.xml.parser.io;

import com.drabenix.util.ByteArrayReference;

/**
 * Detection of the encoding of a byte stream from its first bytes.
 */
public final class AutoDetectionReader {

	private AutoDetectionReader() {
	}

	/**
	 * @param data the first bytes of a stream
	 * @return the byte order mark they start with, or null if none
	 */
	public static ByteOrderMark getEncodingForByteOrderMark(ByteArrayReference data) {
		byte[] array = data.getArray();
		int offset = data.getOffset();
		int length = data.getLength();
		int b0 = byteAt(array, offset, length, 0);
		int b1 = byteAt(array, offset, length, 1);
		int b2 = byteAt(array, offset, length, 2);
		int b3 = byteAt(array, offset, length, 3);
		if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
			return ByteOrderMark.UTF_8;
		}
		if (b0 == 0x00 && b1 == 0x00 && b2 == 0xFE && b3 == 0xFF) {
			return ByteOrderMark.UTF_32BE;
		}
		if (b0 == 0xFF && b1 == 0xFE) {
			return b2 == 0x00 && b3 == 0x00 ? ByteOrderMark.UTF_32LE : ByteOrderMark.UTF_16LE;
		}
		if (b0 == 0xFE && b1 == 0xFF) {
			return ByteOrderMark.UTF_16BE;
		}
		return null;
	}

	private static int byteAt(byte[] array, int offset, int length, int index) {
		return index < length ? array[offset + index] & 0xFF : -1;
	}
}
