package com.drabenix.xml.parser.io;

/**
 * The byte order marks that may start a text, each with the encoding it announces.
 */
public enum ByteOrderMark {

	/** EF BB BF. */
	UTF_8("UTF-8", 3),

	/** FE FF. */
	UTF_16BE("UTF-16BE", 2),

	/** FF FE. */
	UTF_16LE("UTF-16LE", 2),

	/** 00 00 FE FF. */
	UTF_32BE("UTF-32BE", 4),

	/** FF FE 00 00. */
	UTF_32LE("UTF-32LE", 4);

	private final String m_encoding;

	private final int m_length;

	private ByteOrderMark(String encoding, int length) {
		m_encoding = encoding;
		m_length = length;
	}

	/**
	 * @return the name of the encoding of the text after the mark
	 */
	public String getEncoding() {
		return m_encoding;
	}

	/**
	 * @return the number of bytes of the mark
	 */
	public int getLength() {
		return m_length;
	}
}
