package com.drabenix.xml.parser;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

import java.io.IOException;
import java.io.InputStream;

/**
 * What a parser needs from its surroundings: the means to open further documents by URI.
 */
public interface ParserContext {

	/**
	 * Opens a document.
	 *
	 * @param uri the document's URI
	 * @return the document's bytes; the caller closes the stream
	 * @throws IOException if the document cannot be read
	 * @throws TLException if the URI cannot be resolved
	 */
	InputStream read(CharArrayReference uri) throws IOException, TLException;
}
