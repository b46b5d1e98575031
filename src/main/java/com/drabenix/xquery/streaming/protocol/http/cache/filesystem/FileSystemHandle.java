package com.drabenix.xquery.streaming.protocol.http.cache.filesystem;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.io.IO;
import com.drabenix.util.io.RandomAccessOutputStream;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.protocol.file.RandomAccessFileStream;
import com.drabenix.xquery.streaming.protocol.http.cache.CacheHandle;
import com.drabenix.xquery.streaming.protocol.http.cache.CacheMetaData;
import com.drabenix.xquery.streaming.protocol.http.cache.CacheWriteable;
import com.drabenix.xquery.streaming.protocol.http.cache.StreamClosedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of the {@link CacheHandle} and {@link CacheWriteable} interfaces to support the concept of writing and reading cache data 
 * to and from the file system.
 */
class FileSystemHandle implements CacheHandle, CacheWriteable {
	
	/**
	 * The string representation of the URL this handle is effectively handling.
	 */
	private final String m_urlAsString;
	
	/**
	 * The lock file guarding concurrent access to {@link #m_file}.
	 */
	private final LockFile m_lock;
	
	/**
	 * The {@link File} from which we'll read data.
	 */
	private final File m_file;
	
	/**
	 * The {@link RandomAccessOutputStream} that we can write data to the file whenever the underlying {@link LockFile} is free.
	 */
	private RandomAccessOutputStream m_output;

	/**
	 * The metadata for this handle.
	 */
	private final CacheMetaData m_cacheMetaData;

	/**
	 * The boolean which determines whether or not this {@link FileSystemHandle} has been invalidated.
	 * Once a {@link FileSystemHandle} has been invalidated it is unusable as a {@link CacheHandle} and thus
	 * will throw exceptions on future modification.  
	 */
	private boolean m_isInvalidated;
	
	/**
	 * Creates a new {@link FileSystemHandle}, reading data from the given <code>file</code> with the given <code>expiry</code>.
	 * @param urlAsString the string representation of the {@link URL} that this {@link FileSystemHandle} points to.
	 * @param file the {@link File} from which we'll read data.
	 * @param expiry the amount of milliseconds this resource will be valid for.
	 */
	FileSystemHandle(String urlAsString, QueryRuntime runtime, File file, long expiry) throws IOException {
		assert urlAsString != null;
		assert file != null;
		m_urlAsString = urlAsString;		
		m_file = file;	
		m_cacheMetaData = new CacheMetaData(expiry, this);
		// Only the path is fixed here; the lock file itself is created on first use by
		// LockFile.ensure().
		m_lock = new LockFile(runtime, file.getAbsolutePath() + ".lock");
		m_isInvalidated = false;
	}

	/* ----------------------------------------------------------------
	 * 							Public Methods
	 * ---------------------------------------------------------------- */
	
	/**
	 * Whether or not this {@link FileSystemHandle} has expired.
	 * @return the return value from the inner {@link CacheMetaData#hasExpired()} method.
	 * @see  CacheMetaData#hasExpired()
	 */
	public boolean hasExpired() {
		return m_cacheMetaData.hasExpired();
	}

	/**
	 * @return a reference to the {@link CacheMetaData} for this {@link FileSystemHandle}.
	 */
	public CacheMetaData getMetaData() {
		return m_cacheMetaData;
	}
	
	/**
	 * Reads a {@link CacheMetaData} from the backend.
	 * @param metaData the {@link CacheMetaData} instance to read values into.
	 * @throws IOException if there is an error reading the metadata from the stream.
	 */
	public void read(CacheMetaData metaData) throws IOException {
		// A missing file or a directory leaves metaData unchanged and throws nothing.
		if (m_file.exists() && m_file.isFile()) {
			InputStream input = null;
			try {
				input = new FileInputStream(m_file);
				metaData.read(input);
			} finally {
				// ---- End of the day, close our streams ----
				IO.close(input);		
			}
		}
	}	
	
	/**
	 * Called by anyone who wants to begin writing data through this {@link CacheWriteable}.  It must be possible to 
	 * call this method multiple times, as when a {@link CacheHandle} is re-used, for whatever reason, it will be "closed" 
	 * once, that asynchronous writer will then call this method again before passing off the next chunks of data.
	 * @throws IOException if there is an error obtaining a stream to the writer.
	 */
	public void begin() throws IOException {
		// ---- Create the streams ----
		m_output = new RandomAccessOutputStream(m_file);
		// Data starts after the header space, which close() fills once the write ends.
		m_output.seek(CacheMetaData.size());
	}
	
	/**
	 * Writes a single reference on the wrapped stream.
	 * @param reference the reference to write.
	 * @param length the amount of bytes to write.
	 * @throws IOException if there was an error writing to the wrapped stream.
	 */
	public synchronized void write(ByteArrayReference reference, int length) throws IOException {
		// write() and invalidate() are both synchronized, so a write either finishes before
		// invalidation or throws after it.
		if (m_output == null || m_isInvalidated) {
			throw new StreamClosedException();
		}
		
		// ---- Ask output to write array ----
		m_output.write(reference.getArray(), reference.getOffset(), length);
	}

	/**
	 * Closes all the associated streams with this {@link CacheWriteable}.  Note that it is imperative that this {@link CacheWriteable}
	 * remain usable after this call.
	 * This method simply sets the underlying streams to <code>null</code> so that a future call to {@link #write(ByteArrayReference, int)} will  
	 * throw an {@link IOException}.  
	 * 
	 * @param exception  this exception is the exception that was received while writing.  If this parameter is not <code>null</code> the 
	 *                   file will be deleted before the {@link CacheWriteable} closes.
	 */
	public void close(IOException exception) {
		if (exception == null && m_cacheMetaData != null) {
			try {
				if (m_output != null) {
					// The metadata header is written last, at offset 0, after all the data, and
					// only if the handle was not invalidated meanwhile.
					m_output.seek(0);
					if (m_isInvalidated == false) {
						m_cacheMetaData.write(m_output);
					}					
				}
			} catch (IOException e) {
				// A failed header write is treated like a failed data write, so the file is
				// deleted.
				exception = e;
			}
		}
		// ---- End of the day, close our streams ----
		IO.close(m_output);
		m_output = null;
		
		if (exception != null) {
			// ---- Something went wrong while writing, so delete the file ----
			boolean success = m_file.delete();
			assert success || m_isInvalidated : "Failed to delete cache file.";
		}
		
		// ---- Flush is complete, so release the mutex ----
		releaseWriteLock();
	}

	/**
	 * Returns the {@link URL} that this {@link FileSystemHandle} points to, as a string.
	 */
	public final String getURLAsString() {
		return m_urlAsString;
	}

	/**
	 * Deletes the cache file associated with this handle.  Any clients who have this handle open will not get the data they asked for, so
	 * it is expected that before now a write lock has been obtained for this handle.
	 * @return whether or not the file was deleted successfully.
	 */
	public boolean delete() {
		// The non-short-circuit & deletes the lock file even when there is no data file.
		return m_file.delete() & m_lock.delete();
	}
	
	/**
	 * Acquires a read lock on the underlying file for this FileHandle.  This implementation uses the {@link LockFile#acquireReadLock(long)}
	 * method to acquire a read lock on the backing {@link LockFile}.
	 * 
	 * @param timeout the amount of time in milliseconds to wait for the mutex before returning <code>false</code>.
	 * @return whether or not the read lock could be acquired and obtained by the caller.
	 */
	public boolean readLock(long timeout) {
		// A missing data file fails the read lock without creating or touching the lock file.
		return m_file.exists() && m_lock.acquireReadLock(timeout);
	}
	
	/**
	 * Releases the (previously obtained) read lock on the underlying file for this FileHandle.  This implementation simply calls 
	 * {@link LockFile#releaseReadLock()}.
	 */
	public void releaseReadLock() {
		m_lock.releaseReadLock();
	}
		
	/**
	 * Acquires a write lock on the underlying file for this FileHandle.  This implementation uses the {@link LockFile#acquireWriteLock(long)}
	 * method to acquire a write lock on the backing {@link LockFile}.
	 * 
	 * @param timeout the amount of time in milliseconds to wait for the mutex before returning <code>false</code>.
	 * @return whether or not the write lock could be acquired and obtained by the caller.
	 */
	public boolean writeLock(long timeout) {
		return m_lock.acquireWriteLock(timeout);
	}
	
	/**
	 * Releases the (previously obtained) write lock on the underlying file for this FileHandle.  This implementation simply calls 
	 * {@link LockFile#releaseWriteLock()}.
	 */
	public void releaseWriteLock() {
		m_lock.releaseWriteLock();
	}

	/**
	 * This {@link CacheHandle} has been invalidated, whether by {@link HTTPCache#clear(QueryRuntime)} or one of the
	 * associated methods.
	 * 
	 * <p>This implementation simply nukes whatever file data it has in order to avoid any future issues.
	 */
	public synchronized final void invalidate() {
		// The flag is set before the files are deleted, so a concurrent write fails instead of
		// recreating data.
		m_isInvalidated = true;
		if (m_file != null && m_file.exists()) {
			m_file.delete();			
		}
		if (m_lock != null && m_lock.exists()) {
			m_lock.delete();
		}
	}

	/**
	 * @param expires if not <code>null</code>, receives the last modification time of the cache file.
	 * @return the <code>InputStream</code> to this resource, already read locked.
	 */
	final InputStream getStream(XSDateTime expires) {
		RandomAccessFileStream stream = null;
		try {
			// ---- The read lock is already held; closing the stream releases it ----
			stream = new RandomAccessCacheStream(m_file, m_lock);
			// ---- If we haven't read metadata from this file in the past, we'd better read it now ----
			if (m_cacheMetaData.isPopulated() == false) {
				// Only the first read parses the header. In both branches the stream ends up
				// positioned after the header.
				m_cacheMetaData.read(stream);
			} else {
				// ---- Skip the first bytes which contain the metadata ----
				stream.seek(CacheMetaData.size());
			}
		} catch (IOException e) {
			if (stream != null) {
				IO.close(stream);
			}
			stream = null;
		}
		
		// ---- Expires has been requested for this read, so set it ----
		if (stream != null && expires != null) {
			// The time reported comes from the file's modification time, not from the metadata.
			expires.attach(m_file.lastModified());
		}
				
		return stream;
	}
	
	/**
	 * @param metaData the {@link CacheMetaData} that will replace the {@link CacheMetaData} contained in this {@link FileSystemHandle}.
	 * @throws IOException if there is an error updating the {@link CacheMetaData} in this {@link FileSystemHandle}.
	 */
	final void update(CacheMetaData metaData) throws IOException {
		RandomAccessOutputStream output = null;
		try {			
			output = new RandomAccessOutputStream(m_file);
			metaData.write(output);
			// ---- Update the internal representation ----
			m_cacheMetaData.copy(metaData);
		} finally {
			IO.close(output);
		}
	}
}
