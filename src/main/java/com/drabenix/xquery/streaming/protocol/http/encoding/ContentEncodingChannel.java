package com.drabenix.xquery.streaming.protocol.http.encoding;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * The ContentEncoding object handles the content-encoding tag in our HTTP
 * header.  The sole implementor of this class is currently the gzip
 * classes.
 *
 */
abstract class ContentEncodingChannel implements EncodingChannel
{
   public static final String NAME = "gzip";

   private EncodingChannel m_encoding;
   protected ContentEncodingChannel( final EncodingChannel encoding )
   {
       m_encoding = encoding;
   }


    public int read( final ByteBuffer dst ) throws IOException
    {
        return getReadableByteChannel().read( dst );
    }

    abstract protected ReadableByteChannel getReadableByteChannel () throws IOException;

    public void bind( final byte[] buf, final int start, final int count,
                      final ReadableByteChannel is )
    {
        m_encoding.bind( buf, start, count, is );
    }

   protected final EncodingChannel getEncoding()
    {
        return m_encoding;
    }
}
