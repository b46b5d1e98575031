package com.drabenix.util.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * An {@link OutputStream} over a file opened for reading and writing, so that existing content is
 * kept and any part of it can be overwritten after a {@link #seek(long)}.
 */
public class RandomAccessOutputStream extends OutputStream {

	private final RandomAccessFile m_file;

	/**
	 * Opens the file, creating it if it does not exist; existing content is not truncated.
	 *
	 * @param file the file
	 * @throws FileNotFoundException if the file cannot be opened or created
	 */
	public RandomAccessOutputStream(File file) throws FileNotFoundException {
		m_file = new RandomAccessFile(file, "rw");
	}

	/**
	 * Moves the position of the next write.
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
	public void write(int b) throws IOException {
		m_file.write(b);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void write(byte[] bytes, int offset, int length) throws IOException {
		m_file.write(bytes, offset, length);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws IOException {
		m_file.close();
	}
}
