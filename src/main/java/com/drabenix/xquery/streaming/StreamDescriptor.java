package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URL;

import java.io.InputStream;

/**
 * One resource that a protocol handler reaches, with its properties.
 */
public interface StreamDescriptor extends PropertyAccessor {

	/**
	 * @param runtime the runtime
	 * @return whether the resource is a document
	 * @throws TLException when that cannot be found out
	 */
	boolean isDocument(QueryRuntime runtime) throws TLException;

	/**
	 * @param runtime the runtime
	 * @return whether the resource is a collection of documents
	 * @throws TLException when that cannot be found out
	 */
	boolean isCollection(QueryRuntime runtime) throws TLException;

	/**
	 * @return the URI that was asked for
	 */
	CharArrayReference getOriginatingURI();

	/**
	 * @return the URI of the document read, after redirects
	 */
	CharArrayReference getDocumentURI();

	/**
	 * @return the URL of the document read, or null when it has none
	 */
	URL getDocumentURL();

	/**
	 * @param runtime the runtime
	 * @return the content, or null when there is none
	 * @throws TLException when it cannot be read
	 */
	InputStream getStream(QueryRuntime runtime) throws TLException;

	/**
	 * @param runtime the runtime
	 * @param lastModified the time of the copy the caller has, or 0
	 * @param tag the tag of the copy the caller has, or null
	 * @return the content, or null when the caller's copy is current or there is none
	 * @throws TLException when it cannot be read
	 */
	InputStream getStream(QueryRuntime runtime, long lastModified, CharArrayReference tag) throws TLException;

	/**
	 * @param runtime the runtime
	 * @return whether the resource exists
	 * @throws TLException when that cannot be found out
	 */
	DocumentStatus exists(QueryRuntime runtime) throws TLException;

	/**
	 * @param stream a stream that this descriptor gave
	 */
	void close(InputStream stream);

	/**
	 * @param runtime the runtime
	 * @param trackExactTimestamp whether the new descriptor keeps exact times
	 * @return a new descriptor of the same resource, not yet read
	 * @throws TLException when it cannot be made
	 */
	StreamDescriptor newInstance(QueryRuntime runtime, boolean trackExactTimestamp) throws TLException;

	/**
	 * @return whether the stream can be read from any position
	 */
	boolean isRandomAccessCapable();
}
