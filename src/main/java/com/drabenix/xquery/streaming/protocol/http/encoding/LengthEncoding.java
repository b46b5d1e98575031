/*
 * Reads a body whose byte count is fixed by a text value. The constructor trims and parses that
 * value into m_length, and each read caps its request at what remains and counts it down.
 */
package com.drabenix.xquery.streaming.protocol.http.encoding;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.Strings;
import com.drabenix.xquery.streaming.protocol.http.TransferEncoding;

import java.io.IOException;
import java.io.StreamCorruptedException;

public class LengthEncoding extends TransferEncoding
{
   public LengthEncoding( final CharArrayReference length )
      throws StreamCorruptedException
   {
      try
      {
         m_length = SimpleIntParser.parseInt(
            Strings.trim( length ) );
      }
      catch( final NumberFormatException nfe )
      {
         // Text that does not parse is reported as stream corruption, carrying that text.
         throw new StreamCorruptedException( length.toString() );
      }
   }

   public int read( final byte[] buf, final int off, int len )
      throws IOException
   {
      // When the count has run down, or was zero or negative from the start, the body is over.
      if( m_length <= 0 )
      {
         return -1;
      }
      final int count =
          readRaw( buf, off, Math.min( len, m_length ) );
      // Only positive counts are subtracted, so a -1 from readRaw passes through unchanged.
      if( count > 0 )
      {
         m_length -= count;
      }
      return count;
   }

   private int m_length;
}
