/*
 * Wraps a byte channel in an AutoDetectionChannel driven by an HTMLCharsetDetector, which is
 * seeded with a suggested encoding, ISO-8859-1 when none is given.
 */
package com.drabenix.xquery.streaming.parser.html;

import com.drabenix.util.nio.channels.AutoDetectionChannel;

import java.nio.channels.ReadableByteChannel;

public class VariableEncodingChannel extends AutoDetectionChannel
{
    public VariableEncodingChannel(ReadableByteChannel inputChannel, String suggestedEncoding)
    {
        super(inputChannel, new HTMLCharsetDetector(suggestedEncoding));
    }

    public VariableEncodingChannel(ReadableByteChannel inputChannel)
    {
        this(inputChannel, "ISO-8859-1");
    }
}
