package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.streaming.ParserFactory;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.StreamingUtility;
import com.drabenix.xquery.streaming.parser.AutoParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

/**
 * Reads documents by URI through the engine's protocol handlers and parsers.
 */
public final class InputUtility {

	/**
	 * The code of the error raised when a document is not found.
	 */
	public static final String PATH_NOT_FOUND_EXCEPTION = "xq-dynamic-40404";

	private InputUtility() {
	}

	/**
	 * Parses each document into the output sequence.
	 *
	 * @param runtime the runtime
	 * @param base the URI that relative URIs are resolved against, or null
	 * @param uris the URIs of the documents, as CharArrayReferences
	 * @param contentType the content type of the documents, or {@link ContentType#AUTO} to find it
	 * @param outputSequence where the events go
	 * @throws TLException when a document cannot be read or parsed
	 */
	public static void read(QueryRuntime runtime, CharArrayReference base, Iterator<?> uris,
			CharArrayReference contentType, OutputSequence outputSequence) throws TLException {
		while (uris.hasNext()) {
			CharArrayReference uri = (CharArrayReference) uris.next();
			if (base != null) {
				uri = new URI(runtime, base, uri).getURI();
			}
			StreamDescriptor descriptor =
					StreamingUtility.getProtocolHandler(runtime, URI.getProtocolFor(uri)).getStreamDescriptor(runtime, uri);
			InputStream stream = descriptor.getStream(runtime);
			if (stream == null) {
				throw QueryIOException.uriNotLoaded(null, uri.toString());
			}
			try {
				ParserFactory factory = contentType == ContentType.AUTO ? AutoParserFactory.getInstance()
						: runtime.getXQueryEngine().getParserFactory(contentType);
				if (factory == null) {
					throw new TLException("xq-parser-00001", "No parser reads " + contentType + " (" + uri + ").");
				}
				factory.newParser(runtime, descriptor.getDocumentURI(), contentType)
						.parse(runtime, descriptor.getDocumentURI(), outputSequence, stream, descriptor, null);
			} catch (IOException e) {
				throw QueryIOException.streamError(e);
			} finally {
				descriptor.close(stream);
			}
		}
	}

	/**
	 * @param runtime the runtime
	 * @param uri the URI of a document
	 * @param charset the name of the document's character set
	 * @return a reader of the document's characters
	 * @throws TLException when the document cannot be read
	 */
	public static Reader read(QueryRuntime runtime, CharArrayReference uri, String charset) throws TLException {
		try {
			return new InputStreamReader(runtime.read(uri), charset);
		} catch (UnsupportedEncodingException e) {
			throw QueryIOException.streamError(e);
		} catch (IOException e) {
			throw QueryIOException.streamError(e);
		}
	}
}
