package com.drabenix.util.nio.channels;

import com.drabenix.util.ByteArrayReference;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;

/**
 * A channel over bytes that are handed to it chunk by chunk. A read gives 0 when every chunk given
 * so far has been read, and -1 once the last chunk has been read.
 */
public class ChunkedByteChannel implements ReadableByteChannel {

	private byte[] m_bytes = new byte[0];

	private int m_start;

	private int m_end;

	private boolean m_isComplete;

	private boolean m_isOpen = true;

	/**
	 * Adds a copy of the bytes after those not read yet.
	 *
	 * @param chunk the bytes; they may be changed once this returns
	 * @param isLast true if no chunk follows
	 */
	public void addChunk(ByteArrayReference chunk, boolean isLast) {
		int length = chunk.getLength();
		if (length > 0) {
			int pending = m_end - m_start;
			if (m_end + length > m_bytes.length) {
				byte[] bytes = pending + length > m_bytes.length
					? new byte[Math.max(pending + length, 2 * m_bytes.length)]
					: m_bytes;
				System.arraycopy(m_bytes, m_start, bytes, 0, pending);
				m_bytes = bytes;
				m_start = 0;
				m_end = pending;
			}
			System.arraycopy(chunk.getArray(), chunk.getOffset(), m_bytes, m_end, length);
			m_end += length;
		}
		m_isComplete |= isLast;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int read(ByteBuffer target) throws IOException {
		if (!m_isOpen) {
			throw new ClosedChannelException();
		}
		if (m_start == m_end) {
			return m_isComplete ? -1 : 0;
		}
		int count = Math.min(target.remaining(), m_end - m_start);
		target.put(m_bytes, m_start, count);
		m_start += count;
		return count;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOpen() {
		return m_isOpen;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		m_isOpen = false;
	}
}
