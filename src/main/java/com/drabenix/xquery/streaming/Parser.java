package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns the content of one document into events of an output sequence.
 */
public interface Parser {

	/**
	 * @param runtime the runtime
	 * @param documentName the URI of the document
	 * @param outputSequence where the events go
	 * @param inputStream the content
	 * @param properties the properties of the document
	 * @param options the options of this parse, or null
	 * @throws IOException when the content cannot be read
	 * @throws TLException when the content is not valid for the parser
	 */
	void parse(QueryRuntime runtime, CharArrayReference documentName, OutputSequence outputSequence,
			InputStream inputStream, PropertyAccessor properties, StreamingParserOptions options)
			throws IOException, TLException;
}
