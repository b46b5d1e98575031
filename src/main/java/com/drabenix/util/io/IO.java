package com.drabenix.util.io;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream utilities.
 */
public final class IO {

	private IO() {
	}

	/**
	 * Closes the given stream, ignoring a null stream and any error in closing it.
	 *
	 * @param closeable the stream, or null
	 */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing more can be done with a stream that fails to close
			}
		}
	}

	/**
	 * Reads from the stream until the array is full or the stream ends.
	 *
	 * @param in the stream
	 * @param bytes the array to fill
	 * @param mustFill true to throw an {@link EOFException} if the stream ends before the array is full
	 * @return the number of bytes read
	 * @throws IOException if reading fails
	 */
	public static int readFully(InputStream in, byte[] bytes, boolean mustFill) throws IOException {
		int count = in.readNBytes(bytes, 0, bytes.length);
		if (mustFill && count < bytes.length) {
			throw new EOFException("Stream ended after " + count + " of " + bytes.length + " bytes");
		}
		return count;
	}
}
