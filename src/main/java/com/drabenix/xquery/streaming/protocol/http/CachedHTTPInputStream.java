package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URL;

import java.io.IOException;
import java.io.InputStream;

/**
 * An HTTP response that comes from an HTTP cache or goes into one. A stored response is read as
 * the server sent it, status line and headers included. A response being stored is read through
 * the cache's stream, which hears its headers; it is kept only when it is a whole 2xx response.
 */
public class CachedHTTPInputStream extends HTTPInputStream {

	private final CacheInputStream m_cacheStream;
	private boolean m_isExhausted;
	private boolean m_isClosed;

	/**
	 * @param runtime the runtime
	 * @param cache the cache
	 * @param url the URL asked for
	 * @param stream the stored response, or the response from the server
	 * @param headerListener the listener of the response's headers
	 * @param cookies the cookies the request carried
	 * @param isFaultTolerant whether a malformed response is read as it comes
	 * @param store whether the response comes from the server and is to be stored
	 * @throws IOException when the response cannot be read or is not a success
	 */
	public CachedHTTPInputStream(QueryRuntime runtime, HTTPCache cache, URL url, InputStream stream,
			HeaderListener headerListener, Cookies cookies, boolean isFaultTolerant, boolean store) throws IOException {
		this(runtime, store ? cache.cache(runtime, url, stream) : null, stream, headerListener, cookies,
				isFaultTolerant);
	}

	private CachedHTTPInputStream(QueryRuntime runtime, CacheInputStream cacheStream, InputStream stream,
			HeaderListener headerListener, Cookies cookies, boolean isFaultTolerant) throws IOException {
		super(runtime, cacheStream != null ? cacheStream : stream, headerListener, cookies, isFaultTolerant, false);
		m_cacheStream = cacheStream;
		try {
			header(headerListener);
		} catch (IOException e) {
			invalidate();
			throw e;
		}
		if (getResponseCode() / 100 != 2 && getResponseCode() != 0) {
			invalidate();
		}
	}

	/**
	 * Stores nothing of a response that was not read to its end. A second close does nothing.
	 */
	public void close() throws IOException {
		if (!m_isClosed) {
			m_isClosed = true;
			if (!m_isExhausted) {
				invalidate();
			}
			super.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void beginHeaderProcessing(HeaderListener listener) {
		super.beginHeaderProcessing(listener);
		if (m_cacheStream != null) {
			m_cacheStream.begin();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void onHeaderProperty(HeaderListener listener, Header header) {
		super.onHeaderProperty(listener, header);
		if (m_cacheStream != null) {
			m_cacheStream.onHeaderProperty(header);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void endHeaderProcessing(HeaderListener listener) {
		super.endHeaderProcessing(listener);
		if (m_cacheStream != null) {
			m_cacheStream.end();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void markExhausted() {
		m_isExhausted = true;
	}

	private void invalidate() {
		if (m_cacheStream != null && !m_cacheStream.isInvalidated()) {
			m_cacheStream.invalidate();
		}
	}
}
