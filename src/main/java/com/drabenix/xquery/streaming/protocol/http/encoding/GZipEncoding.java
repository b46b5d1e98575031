/*
 * Gunzips a content-encoded body by passing reads to a GZipInputStream, which is built on the
 * wrapped Encoding at the first getInputStream call and then reused.
 */
package com.drabenix.xquery.streaming.protocol.http.encoding;

import com.drabenix.xquery.streaming.parser.zip.GZipInputStream;

import java.io.IOException;
import java.io.InputStream;

public class GZipEncoding extends ContentEncoding
{
   public static final String NAME = "gzip";

   public GZipEncoding( final Encoding encoding )
   {
       super( encoding );
   }
   protected InputStream getInputStream() throws IOException
   {
       return m_inputStream == null ?
          m_inputStream = new GZipInputStream( getEncoding() ) :
          m_inputStream;
   }

   private GZipInputStream m_inputStream;
}
