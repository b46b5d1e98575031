package com.drabenix.xquery.streaming.protocol.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * A response read through on its way into an HTTP cache. It hears the response's headers; once
 * invalidated, nothing of the response is stored.
 */
public abstract class CacheInputStream extends InputStream implements HeaderListener {

	private final InputStream m_stream;
	private boolean m_isInvalidated;

	/**
	 * @param stream the response as it comes from the server
	 */
	protected CacheInputStream(InputStream stream) {
		m_stream = stream;
	}

	/**
	 * {@inheritDoc}
	 */
	public int read() throws IOException {
		return m_stream.read();
	}

	/**
	 * {@inheritDoc}
	 */
	public int read(byte[] b) throws IOException {
		return m_stream.read(b);
	}

	/**
	 * {@inheritDoc}
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		return m_stream.read(b, off, len);
	}

	/**
	 * {@inheritDoc}
	 */
	public void close() throws IOException {
		m_stream.close();
	}

	/**
	 * {@inheritDoc}
	 */
	public void onResponseCode(int code) {
	}

	/**
	 * Keeps the response out of the cache.
	 */
	public final void invalidate() {
		m_isInvalidated = true;
		invalidateImpl();
	}

	/**
	 * @return whether the response is kept out of the cache
	 */
	public final boolean isInvalidated() {
		return m_isInvalidated;
	}

	/**
	 * Drops what is stored of the response.
	 */
	protected abstract void invalidateImpl();
}
