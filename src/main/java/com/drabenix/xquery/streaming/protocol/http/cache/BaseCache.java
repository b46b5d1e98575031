package com.drabenix.xquery.streaming.protocol.http.cache;

import com.drabenix.util.ByteBufferReference;
import com.drabenix.util.buffer.ByteBufferAllocator;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.streaming.protocol.http.CacheInputStream;
import com.drabenix.xquery.streaming.protocol.http.HTTPCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Semi-abstract base class to help implement {@link HTTPCache} with
 * pluggable {@link CacheHandle implementations} and a valid lock
 * for synchronous access.
 * 
 */
public abstract class BaseCache<Handle extends CacheHandle> implements HTTPCache
{
	/** The default expiry value. */
	private final long m_defaultExpiry;

	/** Used to selectively disable the cache. */
	private boolean m_isEnabled;

	/** Used to synchronized access among threads. */
	private final Object m_lock;

	
	/**
	 * Constructs the BaseCache.
	 *
	 * @param defaultExpiry The default expiry.
	 */
	protected BaseCache(long defaultExpiry)
	{
		m_defaultExpiry = defaultExpiry;
		m_isEnabled = true;
		m_lock = new Object();
	}

	
	/**
	 * {@inheritDoc}
	 */
	public boolean isEnabled()
	{
		synchronized(m_lock)
		{
			return m_isEnabled;
		}
	}


	/**
	 * {@inheritDoc}
	 */
	public void enable(boolean isEnabled)
	{
		synchronized(m_lock)
		{
			m_isEnabled = isEnabled;
		}
	}

	
	/**
	 * {@inheritDoc}
	 */
	public final InputStream get(QueryRuntime runtime, URL url, long timeout,
			XSDateTime expires)
		throws IOException
	{
		// A disabled cache always misses and returns null without consulting the implementation.
		return isEnabled() ? getImpl(runtime, url, timeout, expires) : null;
	}
	

	/**
	 * {@inheritDoc}
	 */
	public final CacheInputStream cache(QueryRuntime runtime, URL url,
			InputStream stream)
		throws IOException
	{
		// When disabled, the stream is still wrapped but with a null handle. Reads then pass
		// through, and nothing is buffered or stored.
		Handle handle = isEnabled() ? newHandle(runtime, url, true) : null;
		return new BaseCacheStream<Handle>(this, handle, stream, m_defaultExpiry);
	}
	

	/**
	 * Deletes all of the items in the {@link HTTPCache cache}.
	 */
	public final void clear(QueryRuntime runtime)
	{
		// Disable the cache so any other requests for cache items will miss.
		
		boolean wasEnabled;
		// The lock is not held while clearImpl runs, so other threads are not blocked. isEnabled()
		// reports false until the previous state is restored.
		synchronized(m_lock)
		{
			wasEnabled = m_isEnabled;
			m_isEnabled = false;
		}
		clearImpl(runtime);
		synchronized(m_lock)
		{
			// Restores the earlier state rather than forcing true, so clearing a disabled cache
			// leaves it disabled.
			m_isEnabled = wasEnabled;
		}

	}

	/**
	 * Exposes the buffer allocator for implementations.
	 *
	 * @return the buffer allocator for implementations.
	 */
	public abstract ByteBufferAllocator getAllocator();


	/**
	 * Exposes the default expiry.
	 *
	 * @return the default expiry.
	 */
	protected final long getDefaultExpiry()
	{
		return m_defaultExpiry;
	}


	/**
	 * Creates a new handle for the given url.
	 *
	 * @param runtime The query runtime.
	 * @param url The url.
	 * @param create Whether or not this is a create operation.
	 *
	 * @return entry to use for reading, or null.
	 */
	protected abstract Handle newHandle(QueryRuntime runtime, URL url, boolean create)
		throws IOException;


	/**
	 * Implemented by subclasses to flush the buffer for this cache.
	 * 
	 * @param reference The buffer reference for this cache.
	 * @param contentLength The length of the buffer.
	 */
	protected abstract void flush(Handle handle, ByteBufferReference reference, int contentLength);


	/**
	 * Releases the given handle.
	 * 
	 * @param writing Whether or not the handle was held for writing.
	 */
	protected abstract void release(Handle handle, boolean writing);


	/**
	 * Invalidates the given handle.
	 */
	protected abstract void invalidate(Handle handle);


	/**
	 * Used by get() to perform the type-specific behavior.
	 * 
	 * @param runtime The runtime.
	 * @param url The url of the item to retrieve.
	 * @param timeout How long in milliseconds to wait for the lock on the item.
	 * @param expires Set to the time the item was stored, on a hit, if not null.
	 *
	 * @return The contents of a document, or null.
	 *
	 * @throws IOException if an I/O exception occurs.
	 */
	protected abstract InputStream getImpl(QueryRuntime runtime, URL url, long timeout,
		XSDateTime expires)
 		throws IOException;
	

	/**
	 * Used by clear() to perform the type-specific behavior. The cache is
	 * guaranteed to be disabled during this method. 
	 */
	protected abstract void clearImpl(QueryRuntime runtime);	

}
