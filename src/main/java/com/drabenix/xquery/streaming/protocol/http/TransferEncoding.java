package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.xquery.streaming.protocol.http.encoding.Encoding;

import java.io.IOException;
import java.io.InputStream;

/**
 * <code>TransferEncoding</code> provides functionality of HTTP transfer encoding.
 * 
 * This implementation differs from regular <code>Encoding</code> by having possibility to
 * be recycled. After decoder is bound to new stream it can be used.
 * 
 * Prefetched bytes passed to <code>bind</code> are consumed before the source stream is read.
 */
public abstract class TransferEncoding extends Encoding
{
  private byte[] m_bytes;
  private int m_offset;
  private int m_end;
  private InputStream m_inputStream;
  private final byte[] m_oneByte = new byte[1];

  /**
   * Protected constructor.
   */
  protected TransferEncoding() {}

  /**
   * Implements read operation on stream by using implemented read(byte[]) method.
   * 
   * @return byte value represented as integer or -1 in case end of the stream is reached.
   * 
   * @throws IOException source stream I/O exception.
   */
  public int read() throws IOException
  {
    // Reads through the subclass's read(byte[]). The mask turns (byte)0xFF into 255 rather than
    // -1, so only end of stream yields -1.
    return (read(m_oneByte) > 0) ? m_oneByte[0] & 0xFF : -1;
  }
  
  /**
   * Binds decoder to new data source.
   * 
   * @param bytes source buffer.
   * @param offset position of prefetched data in buffer. This data is used before
   *   data source.
   * @param length amount of prefetched bytes.
   * @param inputStream source of rest of bytes.
   */
  public void bind(final byte[] bytes, final int offset, final int length, final InputStream inputStream)
  {
    m_bytes = bytes;
    m_offset = offset;
    // The end is exclusive. Rebinding discards any prefetched bytes not yet read.
    m_end = offset + length;
    m_inputStream = inputStream;
  }
  
  /**
   * Returns margin of error of requested length. When prefetched bytes cover the requested
   * length minus this margin, the source stream is not read. Implementations may return
   * a value above 0 to avoid extra reads from the source.
   * 
   * @return margin of error of requested length.
   */
  protected int getMarginOfError()
  {
    return 0;
  }
  
  /**
   * Reads from pre-buffer or source buffered IO. This routine reads prefetched source data if
   * there are any prefetched bytes, then reads from source if more bytes are needed.
   * 
   * @param buffer destination buffer (must not be null).
   * @param offset start offset in buffer (must not be negative).
   * @param length amount of bytes to read (must not be 0, zero length read is prohibited).
   * 
   * @return number of bytes read or -1 if the end of stream is reached.
   * 
   * @throws IOException source I/O exception.
   */
  protected int readRaw(final byte[] buffer, final int offset, final int length) throws IOException
  {
    int restored = 0;
    int total = 0;
    if (m_offset < m_end)
    {
      restored = Math.min(length, m_end - m_offset);
      System.arraycopy(m_bytes, m_offset, buffer, offset, restored);
      m_offset += restored;
    }
    // Reads the source when nothing was prefetched, or when the prefetch falls short of length by
    // more than the margin. Example: length 100, margin 8, 95 restored: no source read.
    if ((restored == 0) || (restored + getMarginOfError() < length))
    {
      total = m_inputStream.read(buffer, offset + restored, length - restored);
    }
    // A -1 or 0 from the source is hidden once prefetched bytes were copied; the source result is
    // returned only when nothing was restored.
    return (restored > 0) ? ((total > 0) ? restored + total : restored) : total;
  }
}
