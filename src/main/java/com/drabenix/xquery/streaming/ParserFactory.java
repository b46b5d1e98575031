package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

/**
 * Makes the parsers of a content type.
 */
public interface ParserFactory {

	/**
	 * @param runtime the runtime
	 * @param inputName the URI of the input
	 * @param contentType its content type
	 * @return a parser for the input
	 * @throws TLException when no parser can be made
	 */
	Parser newParser(QueryRuntime runtime, CharArrayReference inputName, CharArrayReference contentType)
			throws TLException;
}
