package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.parser.ParserContext;

import java.math.BigInteger;
import java.util.regex.Pattern;

/**
 * An xs:integer value within the range of a long.
 */
public class XSInteger implements TypedValue {

	private static final int TYPE_ID = 24;
	private static final Pattern LEXICAL = Pattern.compile("[+-]?[0-9]+");

	private long m_value;
	private boolean m_isEmpty = true;

	/**
	 * @param value the value to hold
	 */
	public void attachInteger(long value) {
		m_value = value;
		m_isEmpty = false;
	}

	/**
	 * Reads an optionally signed decimal number, ignoring surrounding white space; one outside the
	 * range of a long leaves the value empty.
	 */
	public void attach(CharArrayReference lexical) {
		String text = lexical.toString().trim();
		m_isEmpty = true;
		if (LEXICAL.matcher(text).matches()) {
			BigInteger value = new BigInteger(text);
			if (value.bitLength() < Long.SIZE) {
				attachInteger(value.longValue());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void makeEmpty() {
		m_isEmpty = true;
	}

	/**
	 * @return whether a value is held
	 */
	public boolean validate(ParserContext runtime) {
		return !m_isEmpty;
	}

	/**
	 * @return 24
	 */
	public int getTypeId() {
		return TYPE_ID;
	}

	/**
	 * @return the value in decimal, or "" when empty
	 */
	public String toString() {
		return m_isEmpty ? "" : Long.toString(m_value);
	}
}
