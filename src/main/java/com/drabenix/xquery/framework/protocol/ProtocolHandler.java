package com.drabenix.xquery.framework.protocol;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.streaming.StreamDescriptor;

import java.util.Iterator;

/**
 * Reaches the resources of one or more URL schemes.
 */
public abstract class ProtocolHandler {

	/**
	 * @return the schemes this handler serves
	 */
	public abstract Iterator<String> getProtocols();

	/**
	 * @param protocol a scheme
	 * @return whether this handler serves it, in any case
	 */
	public boolean handles(CharArrayReference protocol) {
		for (Iterator<String> i = getProtocols(); i.hasNext();) {
			if (protocol != null && protocol.toString().equalsIgnoreCase(i.next())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param runtime the runtime
	 * @param uri a URI of a served scheme
	 * @return the URI parsed
	 * @throws TLException when the URI is malformed
	 */
	public abstract URL getURL(QueryRuntime runtime, CharArrayReference uri) throws TLException;

	/**
	 * @param runtime the runtime
	 * @param uri a URI of a served scheme
	 * @return the resource as a queriable
	 * @throws TLException when the URI is malformed
	 */
	public abstract Queriable getQueriable(QueryRuntime runtime, CharArrayReference uri) throws TLException;

	/**
	 * @param runtime the runtime
	 * @param uri a URI of a served scheme
	 * @return the descriptor of the resource
	 * @throws TLException when the URI is malformed
	 */
	public abstract StreamDescriptor getStreamDescriptor(QueryRuntime runtime, CharArrayReference uri)
			throws TLException;

	/**
	 * @param runtime the runtime
	 * @param url a parsed URL of a served scheme
	 * @return the descriptor of the resource, made from the URL's text
	 * @throws TLException when the URL is malformed
	 */
	public StreamDescriptor getStreamDescriptor(QueryRuntime runtime, URL url) throws TLException {
		return getStreamDescriptor(runtime, url.asString());
	}
}
