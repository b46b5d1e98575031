package com.drabenix.util.nio.charset;

import com.drabenix.util.ByteArrayReference;

/**
 * Base of the detectors that find the charset of a byte stream from its first bytes, given to
 * {@link #detect(ByteArrayReference, boolean)} one block after another.
 */
public abstract class AbstractCharsetDetector {

	/**
	 * The stages of a detection.
	 */
	public enum State {
		/** No byte examined yet. */
		INIT,
		/** More bytes are needed. */
		DETECTING,
		/** The charset is known. */
		COMPLETE
	}

	/**
	 * The stage reached, as returned by the last {@link #detectImpl(ByteArrayReference, boolean)}.
	 */
	protected State m_state = State.INIT;

	/**
	 * The charset found, or null while none is.
	 */
	protected String m_encoding;

	/**
	 * The bytes to decode in place of all the bytes examined, or null to decode all of them; set
	 * when leading bytes, such as a byte order mark, are not text.
	 */
	protected ByteArrayReference m_existingData;

	private final String m_suggestedEncoding;

	/**
	 * @param encoding the charset to use when none is found, or null
	 */
	protected AbstractCharsetDetector(String encoding) {
		m_encoding = encoding;
		m_suggestedEncoding = encoding;
	}

	/**
	 * Examines the next block of the stream.
	 *
	 * @param data the bytes following those examined before
	 * @param endOfData true if the stream has ended
	 * @return true once detection is complete; it is always complete at the end of the stream
	 */
	public final boolean detect(ByteArrayReference data, boolean endOfData) {
		if (m_state != State.COMPLETE) {
			State state = detectImpl(data, endOfData);
			m_state = state == null || endOfData ? State.COMPLETE : state;
		}
		return m_state == State.COMPLETE;
	}

	/**
	 * @return the charset found, else the one given to the constructor, which may be null
	 */
	public String getEncoding() {
		return m_encoding != null ? m_encoding : m_suggestedEncoding;
	}

	/**
	 * @return the bytes to decode in place of all those examined, or null to decode all of them
	 */
	public ByteArrayReference getExistingData() {
		return m_existingData;
	}

	/**
	 * Examines the next block of the stream; {@link #m_state} is the stage reached before it.
	 *
	 * @param data the bytes following those examined before, starting at offset 0
	 * @param endOfData true if the stream has ended
	 * @return the stage reached; null when nothing more can be found, which completes detection
	 */
	protected abstract State detectImpl(ByteArrayReference data, boolean endOfData);
}
