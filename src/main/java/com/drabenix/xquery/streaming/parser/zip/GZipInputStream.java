package com.drabenix.xquery.streaming.parser.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * The uncompressed bytes of a gzip-compressed stream. The gzip header is read when the stream is
 * made.
 */
public class GZipInputStream extends GZIPInputStream {

	/**
	 * @param in the compressed bytes
	 * @throws IOException when the gzip header cannot be read
	 */
	public GZipInputStream(InputStream in) throws IOException {
		super(in);
	}
}
