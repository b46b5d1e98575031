package com.drabenix.util.io.text;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads text line by line. A line ends at a line feed, a carriage return, or a carriage return
 * followed by a line feed.
 */
public class LineReader {

	private final Reader m_in;

	private final char[] m_buffer = new char[4096];

	private int m_position;

	private int m_count;

	private boolean m_isAfterCarriageReturn;

	/**
	 * @param in the text to read
	 */
	public LineReader(Reader in) {
		m_in = in;
	}

	/**
	 * @return the next line without its line end, or null at the end of the text
	 * @throws IOException if reading fails
	 */
	public CharArrayReference readLine() throws IOException {
		UnsyncStringBuffer line = null;
		for (;;) {
			if (m_position == m_count) {
				m_position = 0;
				m_count = Math.max(m_in.read(m_buffer, 0, m_buffer.length), 0);
				if (m_count == 0) {
					return line;
				}
			}
			if (m_isAfterCarriageReturn) {
				m_isAfterCarriageReturn = false;
				if (m_buffer[m_position] == '\n') {
					m_position++;
					continue;
				}
			}
			if (line == null) {
				line = new UnsyncStringBuffer();
			}
			int start = m_position;
			while (m_position < m_count) {
				char c = m_buffer[m_position++];
				if (c == '\n' || c == '\r') {
					m_isAfterCarriageReturn = c == '\r';
					return line.append(m_buffer, start, m_position - 1 - start);
				}
			}
			line.append(m_buffer, start, m_position - start);
		}
	}
}
