/*
 * Answers a query runtime's calls for an engine alone. The log comes from the engine's internal
 * context, names come from the shared option name table, and no option or external object is ever
 * found. Errors are rethrown at once. Reading a URI finds the protocol handler of its scheme, asks
 * it for a stream descriptor and opens that descriptor's stream.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.StreamingUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * The runtime of an engine with no options set and no external objects.
 */
public class DefaultSystemContext implements QueryRuntime {

	private final XQueryEngine m_engine;

	/**
	 * @param engine the engine
	 */
	public DefaultSystemContext(XQueryEngine engine) {
		m_engine = engine;
	}

	/**
	 * {@inheritDoc}
	 */
	public XQueryEngine getXQueryEngine() {
		return m_engine;
	}

	/**
	 * {@inheritDoc}
	 */
	public Log getSystemLog() {
		return m_engine.getInternalContext().getLog();
	}

	/**
	 * {@inheritDoc}
	 */
	public QNameTable getNameTable() {
		return XQueryOptions.getNameTable();
	}

	/**
	 * @return null: no option is set here
	 */
	public CharArrayReference getOption(QName name) {
		return null;
	}

	/**
	 * @return null: no object is handed in here
	 */
	public Object getExternalObject(String key) throws TLException {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void error(TLException error) throws TLException {
		// Rethrowing means any reported error ends evaluation at once; nothing is collected for
		// later.
		throw error;
	}

	/**
	 * {@inheritDoc}
	 */
	public InputStream read(StreamDescriptor descriptor, Iterator<?> uris) throws IOException, TLException {
		// The descriptor is not used and only the first URI is read, so it must be a
		// CharArrayReference; an empty iterator gives null rather than an error.
		return uris.hasNext() ? read((CharArrayReference) uris.next()) : null;
	}

	/**
	 * {@inheritDoc}
	 */
	public InputStream read(CharArrayReference uri) throws IOException, TLException {
		StreamDescriptor descriptor =
				StreamingUtility.getProtocolHandler(this, URI.getProtocolFor(uri)).getStreamDescriptor(this, uri);
		InputStream stream = descriptor.getStream(this);
		// A missing stream becomes an error, so this method never returns null.
		if (stream == null) {
			throw QueryIOException.uriNotLoaded(null, uri.toString());
		}
		return stream;
	}
}
