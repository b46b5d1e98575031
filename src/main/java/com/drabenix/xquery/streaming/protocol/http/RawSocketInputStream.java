/*
 * Wraps a socket's input stream so that closing the stream also closes the socket, and any later
 * read, skip or query acts as end of stream. If the constructor cannot get the stream, it closes
 * the socket before rethrowing. On close, the stream goes to IO.close first, then the socket is
 * closed.
 */
package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.util.io.IO;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class RawSocketInputStream extends InputStream
{
	private Socket m_socket;
	private InputStream m_inputStream;
	
	public RawSocketInputStream(Socket socket) throws IOException
	{
		m_socket = socket;
		try
		{
			m_inputStream = socket.getInputStream();
		}
		catch (IOException ex)
		{
			try
			{
				m_socket.close();
			}
			catch (IOException ignored)
			{
			}
			finally
			{
				m_socket = null;
			}
			throw ex;
		}
	}
	
	public int read() throws IOException
	{
		// Once close has nulled the stream, reads return -1 instead of throwing, and skip and
		// available return 0.
		return (m_inputStream != null) ? m_inputStream.read() : -1;
	}
	
	public int read(byte[] buffer) throws IOException
	{
		return (m_inputStream != null) ? m_inputStream.read(buffer) : -1;
	}
	
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		return (m_inputStream != null) ? m_inputStream.read(buffer, offset, length) : -1;
	}
	
	public long skip(long value) throws IOException
	{
		return (m_inputStream != null) ? m_inputStream.skip(value) : 0;
	}
	
	public int available() throws IOException
	{
		return (m_inputStream != null) ? m_inputStream.available() : 0;
	}
	
	public void close() throws IOException
	{
		IO.close(m_inputStream);
		try
		{
			if (m_socket != null)
			{
				m_socket.close();
			}
		}
		finally
		{
			// Clearing in finally means that even if the socket close throws, a second close skips
			// the socket.
			m_inputStream = null;
			m_socket = null;
		}
	}
	
	public void mark(int readlimit)
	{
		if (m_inputStream != null)
		{
			m_inputStream.mark(readlimit);
		}
	}
	
	public void reset() throws IOException
	{
		if (m_inputStream != null)
		{
			m_inputStream.reset();
		}
	}
	
	public boolean markSupported()
	{
		return m_inputStream != null && m_inputStream.markSupported();
	}
}
