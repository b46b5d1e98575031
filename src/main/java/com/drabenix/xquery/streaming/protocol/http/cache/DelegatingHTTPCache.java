package com.drabenix.xquery.streaming.protocol.http.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.streaming.protocol.http.CacheInputStream;
import com.drabenix.xquery.streaming.protocol.http.HTTPCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Delegates all calls into an HTTPCache implementation.
 * 
 */
public class DelegatingHTTPCache implements HTTPCache
{
	/** Delegate used by calls. */
	private HTTPCache m_httpCache;

	
	/**
	 * Constructs the DelegatingHTTPCache instance using a {@link NullHTTPCache}
	 * instance by default.
	 */
	public DelegatingHTTPCache()
	{
		// Starts with NullHTTPCache's shared instance until target() replaces it.
		this(NullHTTPCache.getInstance());
	}
	

	/**
	 * Constructs the DelegatingHTTPCache instance using the given {@link HTTPCache}
	 * instance as the default.
	 *
	 * @param httpCache The HTTPCache instance to use by default.
	 */
	public DelegatingHTTPCache(HTTPCache httpCache)
	{
		m_httpCache = httpCache;
	}
	
	
	/** {@inheritDoc} */
	public boolean isEnabled()
	{
		return m_httpCache.isEnabled();
	}

	
	/** {@inheritDoc} */
	public void enable(boolean isEnabled)
	{
		m_httpCache.enable(isEnabled);
	}

	
	/** {@inheritDoc} */
	public InputStream get(QueryRuntime runtime, URL url, long timeout,
			XSDateTime expires)
		throws IOException
	{
		return m_httpCache.get(runtime, url, timeout, expires);
	}
	

	/** {@inheritDoc} */
	public CacheInputStream cache(QueryRuntime runtime, URL url, InputStream stream)
		throws IOException
	{
		return m_httpCache.cache(runtime, url, stream);
	}

	
	/** {@inheritDoc} */
	public void expire(QueryRuntime runtime, URL url, long timeout) throws IOException
	{
		m_httpCache.expire(runtime, url, timeout);
	}
	

	/** {@inheritDoc} */
	public void clear(QueryRuntime runtime)
	{
		m_httpCache.clear(runtime);
	}


	/**
	 * {@inheritDoc}
	 */
	public void update(QueryRuntime runtime, URL url, CacheMetaData cacheMetaData)
			throws IOException
	{
		m_httpCache.update(runtime, url, cacheMetaData);
	}

	/** {@inheritDoc} */
	public void shutdown() throws TLException 
	{
		m_httpCache.shutdown();
	}
	

	/** {@inheritDoc} */
	public Iterator<CharArrayReference> list()
	{
		return m_httpCache.list();
	}
	

	/**
	 * Returns the target of this delegating cache.
	 * 
	 * @return the target of this delegating cache.
	 */
	public HTTPCache getDelegate()
  {
  	return m_httpCache;
  }


	/**
	 * Redirects to the given cache target for this delegating cache.
	 * 
	 * @param httpCache The target cache.
	 */
	public final void target(HTTPCache httpCache)
  {
		// Every later call goes to the new target. Streams already returned by the old target stay
		// bound to it.
		m_httpCache = httpCache;
  }

}
