/*
 * Reads a fixed-size channel body. The constructor parses the length text without trimming it, and
 * read narrows dst's limit so the underlying read cannot pass the bytes left.
 */
package com.drabenix.xquery.streaming.protocol.http.encoding;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.xquery.streaming.protocol.http.TransferEncodingChannel;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;

public class LengthEncodingChannel extends TransferEncodingChannel
{
    public LengthEncodingChannel( final CharArrayReference length )
        throws StreamCorruptedException
    {
        try
        {
            m_length = SimpleIntParser.parseInt( length );
        }
        catch( final NumberFormatException nfe )
        {
            throw new StreamCorruptedException( length.toString() );
        }
    }

    public int read( final ByteBuffer dst ) throws IOException
    {
        // Starts at -1 so that a used-up length reports end of stream.
        int result = -1;

        if( m_length > 0 )
        {
            final int limit = dst.limit();
            // Example: with 100 bytes of room and 30 left, the limit is set 30 past the position;
            // the old limit is restored after the read.
            dst.limit( dst.position() + Math.min( dst.remaining(), m_length ) );
            final int count = readRaw( dst );
            dst.limit( limit );
            if( count > 0 )
            {
                m_length -= count;
            }
            result = count;
        }
        return result;
    }

    private int m_length;
}
