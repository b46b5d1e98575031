package com.drabenix.xquery.streaming.protocol.http.encoding;

import java.io.InputStream;

/**
 * The Encoding object handles both the transfer encoding and the content
 * encoding tags for our HTTP header.
 *
 */
public abstract class Encoding extends InputStream
{
    abstract public void bind(
        final byte[] buf, final int start, final int count,
        final InputStream is );
}
