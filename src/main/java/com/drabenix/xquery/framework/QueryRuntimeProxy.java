/*
 * Wraps another runtime and forwards every call to it unchanged, returning its result and letting
 * its exceptions through. A subclass overrides a method to change that one answer while the rest
 * stay those of the wrapped runtime.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.streaming.StreamDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * A runtime that passes every call to another; subclasses override what they change.
 */
public class QueryRuntimeProxy implements QueryRuntime {

	/**
	 * Set once by the constructor and not checked, so a null runtime fails only when the first
	 * call is forwarded.
	 */
	private final QueryRuntime m_runtime;

	/**
	 * @param runtime the runtime that answers
	 */
	public QueryRuntimeProxy(QueryRuntime runtime) {
		m_runtime = runtime;
	}

	/**
	 * {@inheritDoc}
	 */
	public XQueryEngine getXQueryEngine() {
		return m_runtime.getXQueryEngine();
	}

	/**
	 * {@inheritDoc}
	 */
	public Log getSystemLog() {
		return m_runtime.getSystemLog();
	}

	/**
	 * {@inheritDoc}
	 */
	public QNameTable getNameTable() {
		return m_runtime.getNameTable();
	}

	/**
	 * {@inheritDoc}
	 */
	public CharArrayReference getOption(QName name) {
		return m_runtime.getOption(name);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getExternalObject(String key) throws TLException {
		return m_runtime.getExternalObject(key);
	}

	/**
	 * {@inheritDoc}
	 */
	public void error(TLException error) throws TLException {
		m_runtime.error(error);
	}

	/**
	 * {@inheritDoc}
	 */
	public InputStream read(StreamDescriptor descriptor, Iterator<?> uris) throws IOException, TLException {
		// The wrapped runtime answers with its own methods, so a subclass that overrides read(uri)
		// does not change the URIs read here; for DefaultSystemContext this call reaches its own
		// read(uri).
		return m_runtime.read(descriptor, uris);
	}

	/**
	 * {@inheritDoc}
	 */
	public InputStream read(CharArrayReference uri) throws IOException, TLException {
		return m_runtime.read(uri);
	}
}
