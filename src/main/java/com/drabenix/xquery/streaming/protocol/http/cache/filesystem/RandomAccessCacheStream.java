package com.drabenix.xquery.streaming.protocol.http.cache.filesystem;

import com.drabenix.xquery.streaming.protocol.file.RandomAccessFileStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class is an extension of {@link RandomAccessFileStream} which will release a reader lock when it is closed.  This lets the 
 * {@link RandomAccessCacheStream} track readers to a cached {@link File} in a transparent and efficient matter.
 */
class RandomAccessCacheStream extends RandomAccessFileStream {
	
	/**
	 * The {@link LockFile} whose read lock we'll release when this {@link RandomAccessCacheStream} is closed, or
	 * <code>null</code> once it is released.
	 */
	private LockFile m_lockFile;

	/**
	 * Creates a new {@link RandomAccessCacheStream} on the given <code>file</code> and will release a read lock on the given 
	 * <code>lockFile</code> when this {@link RandomAccessCacheStream} is closed.
	 * @param file the File that this {@link RandomAccessCacheStream} will attempt to read.
	 * @param lockFile the lock file to release a read lock on when this {@link RandomAccessCacheStream} is closed.
	 * @throws FileNotFoundException if the file cannot be found.
	 */
	RandomAccessCacheStream(File file, LockFile lockFile) throws FileNotFoundException {
		// The caller must already hold the read lock, since this constructor never acquires it. If
		// opening the file fails, nothing is released here.
		super(file);
		m_lockFile = lockFile;
	}

	/**
	 * Closes this <code>InputStream</code> and releases any system resources associated
	 * with the stream.   This implementation ensures that the lock protecting this stream
	 * will be released whether or not an {@link IOException} is thrown.
	 * 
	 * @throws IOException if the stream could not be closed.
	 */
	@Override
	public void close() throws IOException {		
		try {
			// The read lock is released even if closing the file throws.
			super.close();		
		} finally {
			// ---- Release our read lock on the protected file ----
			if (m_lockFile != null)
				m_lockFile.releaseReadLock();
			m_lockFile = null;
		}
	}
	
}
