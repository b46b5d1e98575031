package com.drabenix.util.nio.channels;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.nio.charset.AbstractCharsetDetector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

/**
 * A {@link Readable} over a byte channel whose charset is found by a detector. The bytes the
 * detector examines are kept and decoded first, so none is lost. Without a charset from the
 * detector, ISO-8859-1 is used. A read gives 0 characters when the channel has no bytes yet.
 */
public class AutoDetectionChannel implements Readable {

	private static final int BLOCK_SIZE = 4096;

	private static final String DEFAULT_ENCODING = "ISO-8859-1";

	private final ReadableByteChannel m_channel;

	private final AbstractCharsetDetector m_detector;

	private final ByteArrayOutputStream m_examined = new ByteArrayOutputStream();

	private ReadableCharChannel m_decoder;

	/**
	 * @param channel the bytes
	 * @param detector the detector of their charset
	 */
	public AutoDetectionChannel(ReadableByteChannel channel, AbstractCharsetDetector detector) {
		m_channel = channel;
		m_detector = detector;
	}

	/**
	 * Reads bytes until the charset is found, then decodes.
	 *
	 * @param target the buffer to fill
	 * @return the number of characters read, or -1 at the end of the channel
	 * @throws IOException if the channel fails
	 * @throws UnsupportedEncodingException if the charset found is not supported
	 */
	@Override
	public int read(CharBuffer target) throws IOException {
		if (m_decoder == null) {
			if (!detect()) {
				return 0;
			}
			m_decoder = new ReadableCharChannel(new ReplayChannel(getDataToDecode(), m_channel), getCharset());
		}
		return m_decoder.read(target);
	}

	private boolean detect() throws IOException {
		for (;;) {
			byte[] block = new byte[BLOCK_SIZE];
			int count = m_channel.read(ByteBuffer.wrap(block));
			if (count == 0) {
				return false;
			}
			if (count < 0) {
				return m_detector.detect(ByteArrayReference.NULL_REFERENCE, true);
			}
			m_examined.write(block, 0, count);
			if (m_detector.detect(new ByteArraySequence(block, 0, count), false)) {
				return true;
			}
		}
	}

	private ByteBuffer getDataToDecode() {
		ByteArrayReference existing = m_detector.getExistingData();
		return existing == null
			? ByteBuffer.wrap(m_examined.toByteArray())
			: ByteBuffer.wrap(existing.getArray(), existing.getOffset(), existing.getLength());
	}

	private Charset getCharset() throws UnsupportedEncodingException {
		String encoding = m_detector.getEncoding();
		if (encoding == null) {
			encoding = DEFAULT_ENCODING;
		}
		try {
			return Charset.forName(encoding);
		} catch (IllegalArgumentException e) {
			throw new UnsupportedEncodingException(encoding);
		}
	}

	/**
	 * Gives the kept bytes, then those of the channel.
	 */
	private static final class ReplayChannel implements ReadableByteChannel {

		private final ByteBuffer m_kept;

		private final ReadableByteChannel m_channel;

		ReplayChannel(ByteBuffer kept, ReadableByteChannel channel) {
			m_kept = kept;
			m_channel = channel;
		}

		@Override
		public int read(ByteBuffer target) throws IOException {
			if (!m_kept.hasRemaining()) {
				return m_channel.read(target);
			}
			int count = Math.min(m_kept.remaining(), target.remaining());
			target.put(m_kept.array(), m_kept.position(), count);
			m_kept.position(m_kept.position() + count);
			return count;
		}

		@Override
		public boolean isOpen() {
			return m_channel.isOpen();
		}

		@Override
		public void close() throws IOException {
			m_channel.close();
		}
	}
}
