package com.drabenix.util.nio.channels;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * A {@link Readable} giving the characters of a byte channel in a given charset. Malformed or
 * unmappable input is replaced. A read gives 0 characters when the channel has no bytes yet.
 */
public class ReadableCharChannel implements Readable {

	private static final int BUFFER_SIZE = 8192;

	private final ReadableByteChannel m_channel;

	private final CharsetDecoder m_decoder;

	private final ByteBuffer m_bytes;

	private boolean m_isEndOfInput;

	private boolean m_isFlushed;

	/**
	 * @param channel the bytes
	 * @param charset the charset they are encoded in
	 */
	public ReadableCharChannel(ReadableByteChannel channel, Charset charset) {
		m_channel = channel;
		m_decoder = charset.newDecoder()
			.onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE);
		m_bytes = ByteBuffer.allocate(BUFFER_SIZE);
		m_bytes.flip();
	}

	/**
	 * Decodes the bytes at hand, reading more from the channel only while none could be decoded.
	 *
	 * @param target the buffer to fill
	 * @return the number of characters read, or -1 at the end of the channel
	 * @throws IOException if the channel fails
	 */
	@Override
	public int read(CharBuffer target) throws IOException {
		if (m_isFlushed) {
			return -1;
		}
		int start = target.position();
		while (target.hasRemaining()) {
			if (m_decoder.decode(m_bytes, target, m_isEndOfInput).isOverflow()) {
				break;
			}
			if (m_isEndOfInput) {
				m_isFlushed = m_decoder.flush(target).isUnderflow();
				break;
			}
			if (target.position() > start) {
				break;
			}
			m_bytes.compact();
			int count = m_channel.read(m_bytes);
			m_bytes.flip();
			if (count == 0) {
				break;
			}
			m_isEndOfInput = count < 0;
		}
		int count = target.position() - start;
		return count == 0 && m_isFlushed ? -1 : count;
	}
}
