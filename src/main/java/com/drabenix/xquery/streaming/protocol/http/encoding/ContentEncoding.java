package com.drabenix.xquery.streaming.protocol.http.encoding;

import java.io.IOException;
import java.io.InputStream;

/**
 * The ContentEncoding object handles the content-encoding tag in our HTTP
 * header.  The sole implementor of this class is currently the gzip
 * classes.
 *
 */
abstract class ContentEncoding extends Encoding
{
   public static final String NAME = "gzip";

   private Encoding m_encoding;
   protected ContentEncoding( final Encoding encoding )
   {
       m_encoding = encoding;
   }

    public int read() throws IOException
    {
        return getInputStream().read();
    }

    public int read( final byte[] buf, final int off, final int len ) throws IOException
    {
        return getInputStream().read( buf, off, len );
    }

    abstract protected InputStream getInputStream () throws IOException;

    public void bind( final byte[] buf, final int start, final int count,
                      final InputStream is )
    {
        m_encoding.bind( buf, start, count, is );
    }

   protected final Encoding getEncoding()
    {
        return m_encoding;
    }
}
