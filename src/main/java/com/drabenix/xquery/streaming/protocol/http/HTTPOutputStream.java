package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.util.CharArrayReference;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;

/**
 * Processes POST requests.
 */
public class HTTPOutputStream
	extends OutputStream {
	//
	// Fields
	//

	/** The underlying output stream. */
	private OutputStream m_outputStream;

	/** Buffer. */
	private final byte[] m_buffer;

	/** Number of bytes in buffer. */
	private int m_written;

	//
	// Methods
	//

	/**
	 * Constructor.
	 * @param socket The socket to write to.
	 * @param uri IRI for request.
	 * @param headerEnumeration The HTTP headers to write. May be null.
	 * @throws java.io.IOException If an I/O error.
	 */
	public HTTPOutputStream(final Socket socket, final CharArrayReference uri, final Iterator<Header> headerEnumeration)
		throws IOException {
		m_outputStream = socket.getOutputStream();
		m_buffer = new byte[4096];
		// The request line and headers are only buffered here. Nothing is sent until flush, close,
		// or a full buffer. They must fit in the 4096-byte buffer, since these writes never flush.
		writePost(uri);
		writeHeaders(headerEnumeration);
	}

	/** 
	 * Writes the specified byte to this output stream. The general 
	 * contract for <code>write</code> is that one byte is written 
	 * to the output stream. The byte to be written is the eight 
	 * low-order bits of the argument <code>c</code>. The 24 
	 * high-order bits of <code>c</code> are ignored. 
	 *
	 * @param      c   the <code>byte</code>.
	 * @exception  IOException  if an I/O error occurs. In particular, 
	 *             an <code>IOException</code> may be thrown if the 
	 *             output stream has been closed.
	 */
	public final void write(final int c)
		throws IOException {
		// Flushing before storing when full keeps the index inside the buffer.
		if (m_written == m_buffer.length)
			flush();
		m_buffer[m_written] = (byte) c;
		++m_written;
	}

	/** 
	 * Writes <code>len</code> bytes from the specified byte array 
	 * starting at offset <code>off</code> to this output stream. 
	 * The general contract for <code>write(b, off, len)</code> is that 
	 * some of the bytes in the array <code>b</code> are written to the 
	 * output stream in order; element <code>b[off]</code> is the first 
	 * byte written and <code>b[off+len-1]</code> is the last byte written 
	 * by this operation. 
	 *
	 * @param      b     the data.
	 * @param      off   the start offset in the data.
	 * @param      len   the number of bytes to write.
	 * @exception  IOException  if an I/O error occurs. In particular, 
	 *             an <code>IOException</code> is thrown if the output 
	 *             stream is closed.
	 */
	public final void write(final byte[] b, int off, int len)
		throws IOException {
		int balance = m_buffer.length - m_written;
		// Data that does not fit tops up the buffer, which is then flushed. A remainder larger
		// than the buffer is written straight through. With 4000 bytes buffered and len 10000, 96
		// are copied, 4096 are sent, and the other 9904 go out directly. With len 3000, 2904 end
		// up buffered.
		if (balance < len) {
			System.arraycopy(b, off, m_buffer, m_written, balance);
			off += balance;
			len -= balance;
			flush();

			if (len > m_buffer.length) {
				m_outputStream.write(b, off, len);
				len = 0;
			}
		}

		if (len > 0) {
			System.arraycopy(b, off, m_buffer, m_written, len);
			m_written += len;
		}
	}

	/** 
	 * Flushes this output stream and forces any buffered output bytes 
	 * to be written out.
	 *
	 * @exception  IOException  if an I/O error occurs.
	 */
	public void flush()
		throws IOException {
		// This hands the bytes to the socket stream only; it does not call flush on that stream.
		if (m_written > 0) {
			try {
				m_outputStream.write(m_buffer, 0, m_written);
			} finally {
				// Reset even when the write fails, so those bytes are dropped rather than sent
				// again.
				m_written = 0;
			}
		}
	}

	/** 
	 * Closes this output stream and releases any system resources
	 * associated with this stream. The general contract of 
	 * <code>close</code> is that it closes the output stream. A closed
	 * stream cannot perform output operations and cannot be reopened.
	 * <p>
	 * Any buffered output bytes are flushed first.
	 *
	 * @exception  IOException  if an I/O error occurs.
	 * @see     java.io.OutputStream#flush()
	 */
	public void close()
		throws IOException {
		try {
			flush();
		} finally {
			// This runs even if flushing fails. Closing a socket's output stream also closes the
			// socket.
			m_outputStream.close();
		}
	}

	//////////////////////////////////////////////////////////////
	//
	// Private
	//
	//////////////////////////////////////////////////////////////

	/**
	 * Writes a sequence.
	 * @param s The characters to write; each must fit in a byte.
	 */
	private void write(final CharSequence s) {
		int length = s.length();
		for (int i = 0; i < length; ++i) {
			assert (m_written < m_buffer.length);
			assert (s.charAt(i) < 256);
			// Each char is stored as its low byte, hence the limit below 256. The count is
			// advanced once, after the loop.
			m_buffer[m_written + i] = (byte) s.charAt(i);
		}
		m_written += length;
	}

	/**
	 * Writes a POST request.
	 * @param iri For the request.
	 */
	private void writePost(final CharArrayReference iri) {
		// No line terminator here: each header starts with CRLF, and writeHeaders ends with CRLF
		// CRLF.
		write("POST ");
		write(iri);
		write(" HTTP/1.1");
	}

	/**
	 * Writes the headers.
	 * @param headerIterator For getting/referring headers.
	 */
	private void writeHeaders(final Iterator<Header> headerIterator) {
		if (headerIterator != null)
			while (headerIterator.hasNext()) {
				Header header = headerIterator.next();
				m_buffer[m_written] = '\r';
				m_buffer[++m_written] = '\n';
				++m_written;
				write(header.getName());
				m_buffer[m_written] = ':';
				m_buffer[++m_written] = ' ';
				++m_written;
				write(header.getValue());
			}

		// Ends the last line and adds the blank line. With one header this yields "POST /x
		// HTTP/1.1\r\nHost: h\r\n\r\n".
		m_buffer[m_written] = '\r';
		m_buffer[++m_written] = '\n';
		m_buffer[++m_written] = '\r';
		m_buffer[++m_written] = '\n';
		++m_written;
	}
}
