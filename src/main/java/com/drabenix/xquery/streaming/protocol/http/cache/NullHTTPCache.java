package com.drabenix.xquery.streaming.protocol.http.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.NullIterator;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.streaming.protocol.http.CacheInputStream;
import com.drabenix.xquery.streaming.protocol.http.HTTPCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * An implementation of the {@link HTTPCache} interface that doesn't cache anything.  This is useful when it doesn't make sense to 
 * provide a real {@link HTTPCache} implementation, but the interface dictates that one must be provided.
 */
public class NullHTTPCache implements HTTPCache {

	/*
	 * The singleton instance of this class.
	 */
	private static final NullHTTPCache INSTANCE = new NullHTTPCache();
	
	/* ----------------------------------------------------------------
	 * 								Constructors
	 * ---------------------------------------------------------------- */
	
	/**
	 * Creates a new {@link NullHTTPCache}.  Clients should instead call the {@link #getInstance()} method to obtain a handle.
	 */
	private NullHTTPCache() {
	}
	
	/* ----------------------------------------------------------------
	 * 								Public Methods
	 * ---------------------------------------------------------------- */
	
	/**
	 * Whether or not this type of {@link HTTPCache} is enabled.
	 * @return always <code>false</code> for a {@link NullHTTPCache}.
	 */
	public boolean isEnabled() {
		// Callers should use this to skip caching work entirely.
		return false;
	}

	/**
	 * Set the enabled flag for the cache.
	 * @param enabled whether or not this {@link HTTPCache} is enabled.  This is a basically a no-op in this implementation
	 * because this type of {@link HTTPCache} is never enabled.
	 */
	public void enable(boolean enabled) {
		// The flag is ignored, so isEnabled() stays false after enable(true).
		return;
	}

	/**
	 * Gets an InputStream to the cached resource, if it exists.  Since nothing is ever cached here, this is always a miss.
	 *
	 * @param runtime A TransLib runtime environment. 
	 * @param url The URL of the resource to open a stream for.
	 * @param timeout How long in milliseconds to wait for the lock on the cached resource.
	 * @param expires  If the resource is present in the cache, and this is not <code>null</code>, the expiration abstime will be set to be 
	 * 				   the most recent point in time at which the resource is not expected to have changed. A value of -1 is returned if this 
	 * 				   cannot be determined.
	 * @return always <code>null</code>.
	 * 
	 * @throws IOException if there is an error obtaining the stream.
	 */
	public InputStream get(QueryRuntime runtime, URL url, long timeout, XSDateTime expires) throws IOException {
		// Callers always see a miss, so every request goes to the origin.
		return null;
	}
	
	/**
	 * Creates and returns a {@link CacheInputStream} which is an <code>InputStream</code> to an open stream to the new cache resource.
	 * If the resource cannot be allocated in this {@link HTTPCache}, the {@link HTTPCache} should return <code>null</code>.
	 * 
	 * <p>Note that any clients to this method should not close the given <code>InputStream</code> if this method succeeds.
	 * Attempting to close this {@link CacheInputStream} should instead be done whenever an attempt to read from it throws
	 * an <code>IOException</code>, or returns -1.
	 * 
	 * @param stream the stream to cache for URL <code>url</code>.
	 * @param url the URL of the resource to allocate in this {@link HTTPCache}.
	 * @return always <code>null</code>, since nothing can be allocated in this {@link HTTPCache}.
	 * 
	 * @throws IOException if there is an error creating the stream.
	 */
	public CacheInputStream cache(QueryRuntime runtime, URL url, InputStream stream) throws IOException {
		// A null result means "unable to allocate". The given stream is neither read nor closed
		// here, so the caller keeps using its original stream.
		return null;
	}
	
	/**
	 * Frees up any resources held by the {@link HTTPCache} instance.
	 * 
	 * @throws TLException if there is an error while shutting down.
	 */
	public void shutdown() throws TLException {
		// Nothing is released, so the shared instance is still usable by every holder after any
		// one of them calls shutdown().
		return;
	}

	/**
	 * Marks a resource in the cache for removal.  Like {@link #get(QueryRuntime, URL, long, XSDateTime)}, this is
	 * subject to mutex constraints and can fail if the mutex cannot be acquired.
	 * @param runtime a reference to the runtime environment.
	 * @param url the {@link URL} of the cached resource to expire.
	 * @param timeout how long in milliseconds to wait for the lock on the cached resource.
	 * @throws IOException if there is an error while expiring the resource.
	 */
	public void expire(QueryRuntime runtime, URL url, long timeout) throws IOException {
		return;
	}

	/**
	 * Clears this cache entirely.
	 * @param runtime the {@link QueryRuntime} from which to retrieve the log.
	 */
	public void clear(QueryRuntime runtime) {
		return;		
	}

	/**
	 * Lists all the {@link URL}s in this {@link HTTPCache}.  Again, this does not block to acquire a read lock on the {@link URL}s.  The
	 * objects in the {@link Iterator} will return {@link URL}s in the form of {@link CharArrayReference}.
	 * @return an {@link Iterator} over the {@link URL}s in this {@link HTTPCache}.
	 */
	public Iterator<CharArrayReference> list() {
		// The iterator is empty from the start, so hasNext() is false on the first call.
		return NullIterator.getInstance();
	}
	
	/**
	 * Updates the metadata associated with the given <code>url</code> in the {@link HTTPCache}.
	 * @param runtime a reference to the runtime environment.
	 * @param url the {@link URL} of the cached resource to update.
	 * @param metadata the {@link CacheMetaData} to update.
	 * @throws IOException if there is an error while updating the cache metadata.
	 */
	public void update(QueryRuntime runtime, URL url, CacheMetaData metadata) throws IOException {
		return;
	}

	/**
	 * Returns the instance of this {@link NullHTTPCache}.
	 * @return the static instance of this {@link NullHTTPCache}.
	 */
	public static NullHTTPCache getInstance() {
		// Every call returns the same instance, which the private constructor makes the only one.
		return INSTANCE;
	}
	
}
