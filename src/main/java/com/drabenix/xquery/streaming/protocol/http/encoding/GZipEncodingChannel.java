/*
 * Gunzips a channel body through a GZipChannel over the wrapped EncodingChannel, which is built at
 * the first read and then reused.
 */
package com.drabenix.xquery.streaming.protocol.http.encoding;

import com.drabenix.util.nio.channels.GZipChannel;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

public class GZipEncodingChannel extends ContentEncodingChannel
{
    public static final String NAME = "gzip";

    public GZipEncodingChannel( final EncodingChannel encoding )
    {
        super( encoding );
    }

    protected ReadableByteChannel getReadableByteChannel() throws IOException
    {
        return m_channel == null ?
            m_channel = new GZipChannel( getEncoding() ) :
            m_channel;
    }

    public boolean isOpen()
    {
        // Until a read has built the channel, openness is taken from the wrapped channel.
        return m_channel == null ?
            getEncoding().isOpen() :
            m_channel.isOpen();
    }

    public void close() throws IOException
    {
        // If no read has built the channel yet, close does nothing, not even to the wrapped
        // channel.
        if( m_channel != null )
        {
            m_channel.close();
        }
    }

    private GZipChannel m_channel;
}
