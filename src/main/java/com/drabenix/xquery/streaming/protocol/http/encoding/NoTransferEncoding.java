/*
 * Passes every read to readRaw with the same arguments, adding no framing or limit.
 */
package com.drabenix.xquery.streaming.protocol.http.encoding;

import com.drabenix.xquery.streaming.protocol.http.TransferEncoding;

import java.io.IOException;

public class NoTransferEncoding extends TransferEncoding
{
    public int read( final byte[] buf, final int off, final int len )
       throws IOException
    {
       return readRaw( buf, off, len );
    }
}
