package com.drabenix.xquery.streaming.protocol.http.cache.filesystem;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.ByteBufferReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterConstants;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.buffer.ByteBufferAllocator;
import com.drabenix.util.cache.LRUCache;
import com.drabenix.util.log.Log;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.streaming.protocol.http.cache.AsynchronousCacheWriter;
import com.drabenix.xquery.streaming.protocol.http.cache.BaseCache;
import com.drabenix.xquery.streaming.protocol.http.cache.CacheMetaData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Implementation of {@link HTTPCache} that simply uses the file system to store cached resources.
 */
public class FileSystemHTTPCache extends BaseCache<FileSystemHandle> {

	/**
	 * The byte buffer allocator that will be used to allocate buffers to read data from URLs that have been cached in memory.
	 */
	private final ByteBufferAllocator m_allocator;

	/**
	 * The base directory for storing cached files.
	 */
	private final File m_base;
	
	/**
	 * The {@link AsynchronousCacheWriter} that handles writing out cache files.  This implementation supports multiple writes to the same
	 * cache file, so when an {@link InputStream} or channel asks to {@link #flush(FileSystemHandle, ByteBufferReference, int)}, 
	 * the reference is just added to a list ready to be encoded to disk.
	 */
	private final AsynchronousCacheWriter m_asyncWriter;

	/**
	 * A simple LRUCache to keep existing FileSystemHandles around.
	 */
	private final LRUCache<String, FileSystemHandle> m_cache;

	/**
	 * Creates a new {@link FileSystemHTTPCache} that persists cache pages to disk.
	 * @param engine the {@link XQueryEngine} from which to obtain any resources we need.
	 * @param base the base of the directory to place cached files in.  It is <strong>imperative</strong> that this be on a disk that is 
	 * large enough to support caching pages that are exceedingly large, so consider this in an application context before using this class.
	 * Further, this directory <strong>must</strong> already exist and be a valid directory, and is not created (even if specified) for you.
	 * @param defaultExpiry the default expiry (in milliseconds) to give to this {@link FileSystemHTTPCache}.
	 */
	public FileSystemHTTPCache(XQueryEngine engine, File base, long defaultExpiry) {
		super(defaultExpiry);
		assert base != null;
		// These checks run only with assertions enabled, and the directory is never created here.
		assert base.isDirectory() && base.exists() : "FileSystemHTTPCache presumes the base directory already exists.";
		
		// ---- Allocator of the buffers that carry responses to the writer ----
		m_allocator = new ByteBufferAllocator();
		m_base = base;
		
		// ---- Fire up a co-operative write thread ----
		m_asyncWriter =  new AsynchronousCacheWriter(engine);		
		// The LRU holds up to 1 << 18 = 262,144 handles.
		m_cache = new LRUCache<String, FileSystemHandle>(1 << 18);
	}

	/* ----------------------------------------------------------------
	 * 							Overridden Methods
	 * ---------------------------------------------------------------- */

	/**
	 * {@inheritDoc}
	 */
	@Override	
	public void expire(QueryRuntime runtime, URL url, long timeout) throws IOException {
		FileSystemHandle handle = newHandle(runtime, url, false);
		if (handle != null && handle.writeLock(timeout)) {
			// ---- Simply remove this from the cache so that the next request will create a new handle ----
			m_cache.remove(url.toString());
			handle.delete();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(QueryRuntime runtime, URL url, CacheMetaData metaData) throws IOException {
		FileSystemHandle handle = newHandle(runtime, url, false);
		if (handle != null) {
			handle.update(metaData);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void shutdown() throws TLException {
		// ---- Shut down writer ----
		m_asyncWriter.shutdown();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterator<CharArrayReference> list() {
		return new Iterator<CharArrayReference>() {
			
			private final UnsyncStringBuffer m_buffer = new UnsyncStringBuffer();
			private final Stack<Iterator<File>> m_stack = new Stack<Iterator<File>>();
			private Iterator<File> m_current = new ArrayIterator<File>(m_base.listFiles());
			private File m_file = null;
			// ---- The file most recently returned by next(), for remove() ----
			private File m_last = null;

			/**
			 * {@inheritDoc}
			 */
			public boolean hasNext() {
				// ---- Loop through everything to find files ----
				while (m_file == null) {
					if (m_current.hasNext()) {
						m_file = m_current.next();
						if (m_file.isDirectory()) {
							m_stack.push(m_current);
							// The current iterator is pushed before descending, so the remaining
							// siblings resume after the pop.
							m_current = new ArrayIterator<File>(m_file.listFiles());
							m_file = null;
						} else if (m_file.getName().endsWith(".lock")) {
							// ---- Skip any lock files, they aren't real!! ----
							m_file = null;
						}
					} else if (m_stack.isEmpty()) {
						break;
					} else {
						// ---- Pop the stack to continue iterating ----
						m_current = m_stack.pop();
					}
				}
				
				// Calling hasNext() again without next() does not advance, because m_file is
				// already set.
				return m_file != null;
			}

			/**
			 * {@inheritDoc}
			 */
			public CharArrayReference next() {
				if (hasNext()) {
					m_buffer.clear();
					try {
						// The name is the URL encoded once, so one decoding gives it back with its
						// own escapes. For example, the name "a%2520b" becomes "a%20b".
						URI.decode(m_buffer, m_file.getName()); 
					} catch (MalformedURLException e) {
						// ---- Undecodable names are returned as far as they could be decoded ----
					}
					m_last = m_file;
					m_file = null;
					// The same buffer is returned every time and is cleared by the next call, so
					// copy it before calling next() again.
					return m_buffer;
				} else {
					throw new NoSuchElementException();
				}
			}

			/**
			 * {@inheritDoc}
			 */
			public void remove() {
				if (m_last != null) {
					// Only the data file is deleted; its ".lock" companion stays on disk.
					m_last.delete();
					m_last = null;
				}
			}			
		};
	}

	/* ----------------------------------------------------------------
	 * 					 	Protected Methods
	 * ---------------------------------------------------------------- */

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected InputStream getImpl(QueryRuntime runtime, URL url, long timeout, XSDateTime expires) throws IOException {
		FileSystemHandle handle = newHandle(runtime, url, false);
		if (handle != null && handle.hasExpired()) {
			handle.read(handle.getMetaData());
		}
		// Expiry is checked before locking, so an expired entry never takes the read lock. On
		// success the read lock is held and passes to the stream returned by getStream().
		if (handle == null || handle.hasExpired() || handle.readLock(timeout) == false) {
			// ---- Expired or error on read lock ----
			return null;
		} else {
			return handle.getStream(expires);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ByteBufferAllocator getAllocator() {
		return m_allocator;
	}
	
	/**
	 * Creates a new {@link FileSystemHandle}.
	 * @param runtime a reference to the runtime environment.
	 * @param url the {@link URL} for which to create a {@link FileSystemHandle}.
	 * @param forWrite whether or not the handle will be used for writing.
	 * @return a working {@link FileSystemHandle} for the given {@link URL} <code>url</code>, or <code>null</code> if the client should
	 * abandon writing.
	 */
	@Override
	protected FileSystemHandle newHandle(QueryRuntime runtime, URL url, boolean forWrite) throws IOException {
		String key = url.toString();
		FileSystemHandle handle = m_cache.get(key);
		// ---- Have a FileSystemHandle in the cache? ----
		if (handle == null) {
			// ---- No it's not in the cache, go get one ----
			File file = makeFile(url);
			if (file != null) {
				// A handle is cached even for a read of a URL with no file on disk yet. Both the
				// LRU and makeFile key on url.toString().
				m_cache.put(key, handle = new FileSystemHandle(key, runtime, file, getDefaultExpiry()));
			} else {
				Log log = runtime.getSystemLog();
				if (log.isLoggingEnabledForError()) {
					log.error("Failed to create cache file for " + url + ".");
				}
			}
		}
		
		// ---- Could the write lock be acquired? ----
		if (handle != null && forWrite && handle.writeLock(10000) == false) {
			handle = null;
		}

		return handle;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void flush(FileSystemHandle handle, ByteBufferReference reference, int length) {
		// ---- Asynchronously encode to disk ----
		m_asyncWriter.enqueue(handle, reference, length);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void release(FileSystemHandle handle, boolean writing) {
		if (writing) {
			// ---- Something was written to the cache, so release write lock ----
			m_asyncWriter.end(handle);
		} else {
			handle.releaseReadLock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void invalidate(FileSystemHandle handle) {
		handle.invalidate();
		// Removing the handle from the LRU makes the next newHandle() create a new handle. The
		// invalidated one throws StreamClosedException on any further write.
		m_cache.remove(handle.getURLAsString());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void clearImpl(QueryRuntime runtime) {
		// The LRU is cleared first, so handles still held elsewhere are no longer reachable by new
		// requests.
		m_cache.clear();		
		File[] files = m_base.listFiles();
		for (File file : files) {
			delete(file);
		}
	}
	
	/**
	 * Deletes a file (or directory!) from disk.
	 * @param file the file to delete.
	 */
	private static void delete(File file) {
		if (file.isDirectory()) {
			// ---- Recursively delete ----
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					delete(f);
				}
			}
		}
		file.delete();
	}
	
	/**
	 * Creates a new {@link File} for the given {@link URL}, under the base directory.
	 * @param url the {@link URL} for which to make a {@link File}.
	 * @return a {@link File} to cache <code>url</code> on disk, or <code>null</code> if unable to create the file.
	 */
	private File makeFile(URL url) {
		String key = url.toString();
		int code = key.hashCode();
		// The entry is bucketed by the low 16 bits of the URL's hashCode, giving at most 65,536
		// subdirectories. The mask also keeps negative hash codes in range 0 to 65535. For
		// example, hash 0x12345678 gives directory "22136" (0x5678).
		File file = new File(m_base, String.valueOf(code & 0xFFFF));
		
		// ---- Does this directory exist? ----
		if (file.exists() || file.mkdirs()) {
			String filename = "";
			try {
				// URLEncoder turns '/' into "%2F", so the encoded URL never creates
				// subdirectories.
				filename = URLEncoder.encode(key, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// ---- This should never happen, because UTF-8 is a valid character encoding ----
				assert false : "UTF-8 is always supported.";
			}
			
			// ---- Is this file name too long to put in the file system? ----
			if (filename.length() > 250) {
				filename = md5(filename);
			}
			
			return new File(file, filename);
		}
		
		return null;
	}
	
	/**
	 * Computes the MD-5 digest of the given string's UTF-16 characters.
	 * @param string the string to digest.
	 * @return the digest as a hex string.
	 */
	private static String md5(String string) {
		// ---- Simple MD-5 implementation, complete with bit-twiddling ----
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// ---- This should never happen, because MD-5 is a valid algorithm for all vendors ----
			assert false : "MD-5 must be supported.";
		}
		int length = string.length();
		for (int i = 0; i < length; i++) {
			char c = string.charAt(i);
			// Each char is fed as two bytes, high byte first.
			digest.update((byte)(c >> 8));
			digest.update((byte)(c & 0xff));
		}
		
		// ---- Convert to hex ----
		byte[] data = digest.digest();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			byte b = data[i];
			// Masking avoids sign extension, so each index is in 0 to 15. Sixteen digest bytes
			// give 32 characters.
			builder.append(CharacterConstants.HEX_CHARACTERS[(b & 0xf0) >> 4]);
			builder.append(CharacterConstants.HEX_CHARACTERS[b & 0x0f]); 
		}

		// ---- And finally, the MD-5 string ----
		return builder.toString();
	}

}
