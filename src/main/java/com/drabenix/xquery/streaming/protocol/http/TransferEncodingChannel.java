package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.xquery.streaming.protocol.http.encoding.EncodingChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * <code>TransferEncodingChannel</code> is base implementation for HTTP decoding channels.
 */
public abstract class TransferEncodingChannel implements EncodingChannel
{
  private byte[] m_bytes;
  private int m_offset;
  private int m_end;
  private ReadableByteChannel m_byteChannel;
    
  /**
   * Protected constructor.
   */
  protected TransferEncodingChannel() {}

  /**
   * Binds decoder to new data source.
   * 
   * @param bytes source buffer.
   * @param offset position of prefetched data in buffer. This data is used before
   *   data source.
   * @param length amount of prefetched bytes.
   * @param byteChannel source of rest of bytes.
   */
  public void bind(final byte[] bytes, final int offset, final int length, final ReadableByteChannel byteChannel)
  {
    m_bytes = bytes;
    m_offset = offset;
    m_end = offset + length;
    m_byteChannel = byteChannel;
  }

  /**
   * Reads from pre-buffer or source buffered IO. This routine reads prefetched source data if
   * there are any prefetched bytes, then reads from source if the buffer has space left.
   * 
   * @param buffer destination buffer.
   * 
   * @return number of bytes read or -1 if the end of stream is reached.
   * 
   * @throws IOException source I/O exception.
   */
  public int readRaw(final ByteBuffer buffer) throws IOException
  {
    int restored = 0;
    int total = 0;
    // Prefetched bytes are capped at the buffer's remaining space; the rest stay for the next
    // call.
    final int maxLength = buffer.remaining();
    if (m_offset < m_end)
    {
      restored = Math.min(maxLength, m_end - m_offset);
      buffer.put(m_bytes, m_offset, restored);
      m_offset += restored;
    }
    // Unlike TransferEncoding, the channel is read whenever space is left; its read may also add 0
    // bytes.
    if (restored < maxLength)
    {
      total = m_byteChannel.read(buffer);
    }
    // End of stream from the source is reported only when no prefetched bytes were copied in this
    // call.
    return (restored > 0) ? ((total > 0) ? restored + total : restored) : total;
  }

  /**
   * Returns whether this channel is open.
   * 
   * @return <tt>true</tt> if, and only if, this channel is open.
   */
  public boolean isOpen()
  {
    return m_byteChannel.isOpen();
  }

  /**
   * Closes source byte channel.
   * 
   * @throws IOException I/O error occured.
   */
  public void close() throws IOException
  {
    // bind must be called again before this object is read from.
    m_bytes = null;
    m_byteChannel.close();
  }
}
