package com.drabenix.xquery.streaming.protocol.http.encoding;

import com.drabenix.xquery.streaming.protocol.http.TransferEncoding;

/**
 * The empty transfer encoding is a singleton transfer encoding implementation
 * that is in fact empty; every read reports the end of the stream.
 *
 */
public class EmptyEncoding  extends TransferEncoding
{
   public int read( byte[] buf, int off, int len )
   {
      return -1;
   }

   public static EmptyEncoding getInstance()
   {
      return INSTANCE;
   }

   private EmptyEncoding() {} // No instancing...

   private static final EmptyEncoding INSTANCE = new EmptyEncoding();
}
