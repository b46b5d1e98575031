package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.xquery.streaming.StreamDescriptor;

import java.io.IOException;

/**
 * In HTTP streaming protocol layer <code>StreamRedirectException</code> is used
 * to break communication sequence in case of redirect to another node of 
 * streaming service cloud.
 */
public class StreamRedirectException extends IOException
{
	/**
	 * This is returned unchanged by getStreamDescriptor, whatever value the thrower passed.
	 */
	private final StreamDescriptor m_redirect;
	
	/**
	 * Constructor that creates redirect exception.
	 * 
	 * @param redirect redirect identification.
	 */
	public StreamRedirectException(final StreamDescriptor redirect)
	{
		// The message is fixed; the redirect target travels only in the descriptor.
		super("Stream redirected");
		m_redirect = redirect;
	}
	
	/**
	 * Returns stream descriptor from redirect response.
	 * 
	 * @return stream descriptor.
	 */
	public final StreamDescriptor getStreamDescriptor()
	{
		return m_redirect;
	}
}
