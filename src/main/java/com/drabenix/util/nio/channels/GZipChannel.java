package com.drabenix.util.nio.channels;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.zip.GZIPInputStream;

/**
 * A channel giving the uncompressed bytes of a gzip-compressed channel. The gzip header is read on
 * the first read.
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
			m_inflated = Channels.newChannel(new GZIPInputStream(Channels.newInputStream(m_source)));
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
