package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xquery.streaming.StreamDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * The context in which documents are read and parsed: the engine, its log and names, the options
 * in force and the objects that the caller hands in.
 */
public interface QueryRuntime extends ParserContext {

	/**
	 * @return the engine this runtime belongs to
	 */
	XQueryEngine getXQueryEngine();

	/**
	 * @return the log of the engine
	 */
	Log getSystemLog();

	/**
	 * @return the table whose names the parsers and the options use
	 */
	QNameTable getNameTable();

	/**
	 * @param name the option, as made by {@link XQueryOptions}
	 * @return the option's value, or null when it is not set
	 */
	CharArrayReference getOption(QName name);

	/**
	 * @param key the name under which the caller handed the object in
	 * @return the object, or null when there is none
	 * @throws TLException when the object cannot be had
	 */
	Object getExternalObject(String key) throws TLException;

	/**
	 * Raises an error met while a document is read.
	 *
	 * @param error the error
	 * @throws TLException the error itself
	 */
	void error(TLException error) throws TLException;

	/**
	 * Opens the first of the given URIs through the protocol handler of its scheme.
	 *
	 * @param descriptor the descriptor of the resource that asks, or null
	 * @param uris the URIs, as CharArrayReferences
	 * @return the stream of the first URI, or null when it has none
	 * @throws IOException when the stream cannot be read
	 * @throws TLException when the URI cannot be resolved
	 */
	InputStream read(StreamDescriptor descriptor, Iterator<?> uris) throws IOException, TLException;
}
