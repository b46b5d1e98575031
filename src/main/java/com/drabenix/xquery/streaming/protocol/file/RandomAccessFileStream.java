package com.drabenix.xquery.streaming.protocol.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * An {@link InputStream} over a file opened for reading, whose position can be moved with
 * {@link #seek(long)}.
 */
public class RandomAccessFileStream extends InputStream {

	private final RandomAccessFile m_file;

	/**
	 * @param file the file
	 * @throws FileNotFoundException if the file cannot be opened
	 */
	public RandomAccessFileStream(File file) throws FileNotFoundException {
		m_file = new RandomAccessFile(file, "r");
	}

	/**
	 * Moves the position of the next read.
	 *
	 * @param position the offset from the start of the file
	 * @throws IOException if seeking fails
	 */
	public void seek(long position) throws IOException {
		m_file.seek(position);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int read() throws IOException {
		return m_file.read();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int read(byte[] bytes, int offset, int length) throws IOException {
		return m_file.read(bytes, offset, length);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws IOException {
		m_file.close();
	}
}
