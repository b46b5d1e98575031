package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.streaming.protocol.http.cache.CacheMetaData;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * A store of HTTP responses, raw as the server sent them, by URL.
 */
public interface HTTPCache {

	/**
	 * @return whether the cache stores and serves responses
	 */
	boolean isEnabled();

	/**
	 * @param enabled whether the cache stores and serves responses from now on
	 */
	void enable(boolean enabled);

	/**
	 * @param runtime the runtime
	 * @param url the URL asked for
	 * @param timeout how long, in milliseconds, to wait for the entry's lock
	 * @param lastCached set to the time the entry was stored, on a hit
	 * @return the stored response, or null on a miss
	 * @throws IOException when the entry cannot be read
	 */
	InputStream get(QueryRuntime runtime, URL url, long timeout, XSDateTime lastCached) throws IOException;

	/**
	 * @param runtime the runtime
	 * @param url the URL whose response the stream carries
	 * @param stream the response as it comes from the server
	 * @return a stream that reads the response through and stores what it reads, or null when the
	 *         entry cannot be made
	 * @throws IOException when the entry cannot be made
	 */
	CacheInputStream cache(QueryRuntime runtime, URL url, InputStream stream) throws IOException;

	/**
	 * Frees what the cache holds open.
	 *
	 * @throws TLException when the cache cannot shut down
	 */
	void shutdown() throws TLException;

	/**
	 * @param runtime the runtime
	 * @param url the URL whose entry is dropped
	 * @param timeout how long, in milliseconds, to wait for the entry's lock
	 * @throws IOException when the entry cannot be dropped
	 */
	void expire(QueryRuntime runtime, URL url, long timeout) throws IOException;

	/**
	 * Drops every entry.
	 *
	 * @param runtime the runtime
	 */
	void clear(QueryRuntime runtime);

	/**
	 * @return the URLs of the entries
	 */
	Iterator<CharArrayReference> list();

	/**
	 * @param runtime the runtime
	 * @param url the URL of the entry
	 * @param metadata the entry's new metadata
	 * @throws IOException when the entry cannot be written
	 */
	void update(QueryRuntime runtime, URL url, CacheMetaData metadata) throws IOException;
}
