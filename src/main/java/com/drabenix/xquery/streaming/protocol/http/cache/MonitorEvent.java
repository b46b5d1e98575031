package com.drabenix.xquery.streaming.protocol.http.cache;

import com.drabenix.xquery.common.URL;

/**
 * Data associated with a cache event.
 * 
 */
public class MonitorEvent
{
	/** The type of the cache event. */
	private final Type m_type;
	
	/** The url. */
	private final URL m_url;
	

	/**
	 * Constructs the cache event.
	 *
	 * @param type The type.
	 * @param url The url.
	 */
	public MonitorEvent(Type type, URL url)
	{
		// Both fields are final and set only here, so an event never changes after construction.
		m_type = type;
		m_url = url;
	}
	

	/**
	 * Indicates the type of the cache event.
	 *
	 * @return the type of the cache event.
	 */
	public final Type getType()
	{
		return m_type;
	}
	
	
	/**
	 * Exposes the url of the cache event.
	 *
	 * @return the url of the cache event.
	 */
	public final URL getURL()
	{
		return m_url;
	}


	/**
	 * Enum for type of event.
	 */
	public static enum Type
	{
		HIT,
		MISS,
		CACHE,
		INVALIDATION
	}

}
