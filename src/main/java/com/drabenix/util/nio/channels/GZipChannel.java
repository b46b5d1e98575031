package com.drabenix.util.nio.channels;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.zip.GZIPInputStream;

/**
 * A channel giving the uncompressed bytes of a gzip-compressed channel. The gzip header is read on
 * the first read; compressed bytes that a non-blocking channel has not received yet are waited for.
 */
public class GZipChannel implements ReadableByteChannel {

	private final ReadableByteChannel m_source;

	private ReadableByteChannel m_inflated;

	/**
	 * @param source the compressed bytes
	 */
	public GZipChannel(ReadableByteChannel source) {
		m_source = source;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int read(ByteBuffer target) throws IOException {
		if (m_inflated == null) {
			m_inflated = Channels.newChannel(new GZIPInputStream(new InputStream() {
				public int read() throws IOException {
					byte[] b = new byte[1];
					return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
				}

				public int read(byte[] b, int off, int len) throws IOException {
					ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
					int count;
					while ((count = m_source.read(buffer)) == 0 && len > 0) {
						Thread.onSpinWait();
					}
					return count;
				}
			}));
		}
		return m_inflated.read(target);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOpen() {
		return m_source.isOpen();
	}

	/**
	 * Closes this channel and the compressed one.
	 */
	@Override
	public void close() throws IOException {
		if (m_inflated != null) {
			m_inflated.close();
		}
		m_source.close();
	}
}
