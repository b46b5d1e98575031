package com.drabenix.util.io;

import java.io.IOException;
import java.nio.CharBuffer;

/**
 * A {@link Readable} that reads another one in large blocks.
 */
public class BufferedReadable implements Readable {

	private static final int BUFFER_SIZE = 8192;

	private final Readable m_source;

	private final CharBuffer m_buffer;

	/**
	 * @param source the readable to read from
	 */
	public BufferedReadable(Readable source) {
		m_source = source;
		m_buffer = CharBuffer.allocate(BUFFER_SIZE);
		m_buffer.flip();
	}

	/**
	 * Gives buffered characters, reading one more block from the source when none are left.
	 *
	 * @param target the buffer to fill
	 * @return the number of characters given, 0 if the source has none yet, or -1 at its end
	 * @throws IOException if the source fails
	 */
	@Override
	public int read(CharBuffer target) throws IOException {
		if (!m_buffer.hasRemaining()) {
			m_buffer.clear();
			int count = m_source.read(m_buffer);
			m_buffer.flip();
			if (count <= 0) {
				return count;
			}
		}
		int count = Math.min(m_buffer.remaining(), target.remaining());
		int limit = m_buffer.limit();
		m_buffer.limit(m_buffer.position() + count);
		target.put(m_buffer);
		m_buffer.limit(limit);
		return count;
	}
}
