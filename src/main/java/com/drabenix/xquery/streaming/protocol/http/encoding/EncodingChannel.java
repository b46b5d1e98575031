package com.drabenix.xquery.streaming.protocol.http.encoding;

import java.nio.channels.ReadableByteChannel;

/**
 * The Encoding object handles both the transfer encoding and the content
 * encoding tags for our HTTP header.
 *
 */
public interface EncodingChannel extends ReadableByteChannel
{
   void bind(
       byte[] buf, int start, int count,
       ReadableByteChannel is );
}
