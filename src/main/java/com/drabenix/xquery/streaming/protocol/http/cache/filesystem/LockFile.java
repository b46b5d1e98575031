package com.drabenix.xquery.streaming.protocol.http.cache.filesystem;

import com.drabenix.util.io.IO;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.io.NativeWriter;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.QueryRuntime;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A {@link File} subclass that also implements lock functionality, allowing multiple clients in different processes to 
 * access the file in a concurrent manner.
 * <br><br>
 * The implementation is pretty simple:  A byte at offset 0 is set to 0x02 when a write is requested, 0x01 while writing and 0x00 when
 * the write is complete.
 * Bytes 1-3 are a counter of the number of readers, and Bytes 4-11 are a long containing a timestamp identifying when the lock was 
 * last changed (if a writer has held the lock for too long, readers give up instead of waiting for it).
 * Initially all bytes are zero, indicating no writes and zero readers.
 */
class LockFile extends File {
	
	private final Log m_log;

	/**
	 * The layout is byte 0 for the write state, bytes 1-3 for the reader count, and bytes 4-11 for
	 * the timestamp.
	 */
	private final byte[] m_bytes = new byte[12];

	private RandomAccessFile m_ras;

	private int m_write;

	private int m_readers;

	private long m_timestamp;
	
	private static final int NO_WRITE = 0;	
	
	private static final int ACTIVE_WRITE = 1;
	
	private static final int REQUEST_WRITE = 2;
	
	// ---- One hour timeout ----
	private static final long WRITE_TIMEOUT = 60 * 60 * 1000;

	/**
	 * Held by the one thread of this process that has a lock state open, from its read to its write; a lock on the
	 * file keeps other processes out meanwhile.
	 */
	private static final ReentrantLock STATE = new ReentrantLock();

	LockFile(QueryRuntime runtime, String path) {
		super(path);
		m_log = runtime.getSystemLog();
	}

	/**
	 * Requests the write lock and waits for all readers to leave.
	 * @param timeout the amount of time in milliseconds to wait for the readers.
	 * @return whether or not the write lock was acquired.
	 */
	final synchronized boolean acquireWriteLock(long timeout) {
		boolean success = false;
		long time = System.currentTimeMillis();
		
		try {
			// ---- Read first ----			
			read(true);
			// If any write is active or requested, this returns false at once without waiting.
			if (m_write == NO_WRITE) {
				// ---- Write the request bit first ----
				m_ras.seek(0);
				// The request is recorded first, so new readers see a non-zero state and wait
				// while existing readers drain.
				m_ras.write(REQUEST_WRITE);
				m_ras.seek(4);
				NativeWriter.writeLong(System.currentTimeMillis(), m_bytes, 4);
				m_ras.write(m_bytes, 4, 8);				
				closeState();
				
				// ---- Now try until we get our write lock ----
				for (;;) {
					read(true);
					try {
						if (m_readers == 0) {
							success = true;
							m_ras.seek(0);
							m_ras.write(ACTIVE_WRITE);
							m_ras.seek(4);
							NativeWriter.writeLong(System.currentTimeMillis(), m_bytes, 4);
							m_ras.write(m_bytes, 4, 8);			
						}
					} finally {
						closeState();
					}
					if (success) {
						break;
					}
					try {
						// wait(50) releases this object's monitor, so a release in this process
						// can wake the loop early. Changes from other processes are seen only by
						// polling.
						wait(50);
					} catch (InterruptedException e) {
						break;
					}
					if (System.currentTimeMillis() - time > timeout) {
						break;
					}
				}
				if (success == false) {
					releaseWriteLock();
				}
			}
		} catch (IOException e) {
			if (m_log.isLoggingEnabledForError()) {
				m_log.error("Error acquiring write lock : " + getPath(), e);
			}
			success = false;
		} finally {
			closeState();
		}

		return success;
	}

	/**
	 * Clears the write flag and wakes up any waiting threads.
	 */
	final synchronized void releaseWriteLock() {
		// ---- Write 0 to byte 0 ----
		try {
			// Mode "rws" writes through to storage on every write, so other processes read the
			// current state. Only byte 0 is rewritten.
			ensure();
			read(true);
			m_ras.seek(0);
			m_ras.write(NO_WRITE);
			notifyAll();
		} catch (IOException e) {
			if (m_log.isLoggingEnabledForError()) {
				m_log.error("Error releasing write lock : " + getPath(), e);
			}
		} finally {
			closeState();
		}
	}

	/**
	 * Waits for any writer to finish and then registers one more reader.
	 * @param timeout the amount of time in milliseconds to wait for a writer.
	 * @return whether or not the read lock was acquired.
	 */
	final synchronized boolean acquireReadLock(long timeout) {
		boolean success = false;
		long time = System.currentTimeMillis();
		
		try {					
			// ---- Read first ----			
			read(true);
			if (m_write != NO_WRITE) {
				// ---- Writer has been working for too long! ----
				if (System.currentTimeMillis() - m_timestamp > WRITE_TIMEOUT) {
					return false;
				}
				
				for (;;) {
					closeState();
					try {
						wait(50);
					} catch (InterruptedException e) {
						break;
					}
					if (System.currentTimeMillis() - time > timeout) {
						break;
					}
					read(true);
					if (m_write == NO_WRITE) {
						break;
					}
				}	
			}
			
			// A null m_ras means the loop closed the file and exited on timeout or interrupt.
			if (m_ras == null || m_write != NO_WRITE) {
				// ---- If we've still not got it, or couldn't open the file ----
				success = false;
			} else {
				// ---- We've got read access, so update counter (but still hold the lock) ----
				success = true;
				m_readers++;
				m_bytes[0] = NO_WRITE;
				// The count is stored in 24 bits, high byte first. For example, 300 readers are
				// written as 0x00, 0x01, 0x2C.
				m_bytes[1] = (byte)((m_readers >> 16) & 0xFF);
				m_bytes[2] = (byte)((m_readers >> 8) & 0xFF);
				m_bytes[3] = (byte)(m_readers & 0xFF);
				NativeWriter.writeLong(System.currentTimeMillis(), m_bytes, 4);
				m_ras.seek(0);
				m_ras.write(m_bytes);
			}
		} catch (IOException e) {
			if (m_log.isLoggingEnabledForError()) {
				m_log.error("Error acquiring read lock : " + getPath(), e);
			}
			return success;
		} finally {
			closeState();
		}
		
		return success;
	}

	/**
	 * Unregisters one reader and wakes up any waiting threads.
	 */
	final synchronized void releaseReadLock() {			
		try {					
			read(true);
			// ---- Decrease the reader count on the lock ----
			m_readers--;
			
			// ---- Write the new count back to disk ----
			m_bytes[1] = (byte)((m_readers >> 16) & 0xFF);
			m_bytes[2] = (byte)((m_readers >> 8) & 0xFF);
			m_bytes[3] = (byte)(m_readers & 0xFF);
			m_ras.seek(1);
			// Only the count bytes change; the state byte and timestamp are left as they were.
			m_ras.write(m_bytes, 1, 3);
			notifyAll();
		} catch (IOException e) {
			if (m_log.isLoggingEnabledForError()) {
				m_log.error("Error releasing read lock : " + getPath(), e);
			}			
		} finally {
			closeState();
		}
	}

	/**
	 * Creates the lock file, filled with zeroes, if it doesn't exist yet.
	 * @throws IOException if the lock file could not be created.
	 */
	private void ensure() throws IOException {
		if (exists() == false) {
			// ---- Create the file with an empty lock state ----
			RandomAccessFile fs = null;
			try {
				File parent = getParentFile();
				// createNewFile() returns false if another creator won, in which case the existing
				// contents are kept.
				if ((parent.exists() || parent.mkdirs()) && createNewFile()) {
					fs = new RandomAccessFile(this, "rws");
					Arrays.fill(m_bytes, (byte) 0);
					fs.write(m_bytes);
				}
			} catch (IOException io) {
				if (m_log.isLoggingEnabledForError()) {
					m_log.error("Failed to create lock file : " + getPath(), io);
				}
				throw io;
			} finally {
				IO.close(fs);
			}
		}
	}
	
	/**
	 * Reads the lock state from disk.
	 * @param lock whether or not to keep the file open in {@link #m_ras} afterwards, with the state locked against
	 * other threads and processes until {@link #closeState()}.
	 */
	private void read(boolean lock) throws IOException {
		// Every caller must close and null m_ras before reading again.
		assert m_ras == null : "Someone still has the file open!";
		
		// ---- Ensure that the lock file exists ----
		ensure();
		
		// ---- Read bytes for read lock ----
		m_ras = new RandomAccessFile(this, "rws");
		
		try {
			if (lock) {
				STATE.lock();
				m_ras.getChannel().lock();
			}
			int read = m_ras.read(m_bytes);
			assert read == m_bytes.length : "We assume we'll always get the 4 bytes we're owed.";
			m_write = m_bytes[0]; 
			m_readers = (((m_bytes[1] & 0xFF) << 16) | ((m_bytes[2] & 0xFF) << 8) | (m_bytes[3] & 0xFF));
			m_timestamp = NativeReader.readLong(m_bytes, 4);
		} finally {
			if (lock == false) {
				IO.close(m_ras);
				m_ras = null;
			}
		}
	}

	/**
	 * Closes the lock state that {@link #read(boolean) read(true)} left open, which lets other threads and processes
	 * read and change it.
	 */
	private void closeState() {
		if (m_ras != null) {
			IO.close(m_ras);
			m_ras = null;
			STATE.unlock();
		}
	}
}
