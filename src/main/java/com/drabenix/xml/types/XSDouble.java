package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.parser.ParserContext;

import java.util.regex.Pattern;

/**
 * An xs:double value.
 */
public class XSDouble implements TypedValue {

	private static final int TYPE_ID = 22;
	private static final Pattern LEXICAL = Pattern.compile("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([Ee][+-]?[0-9]+)?");

	private double m_value;
	private boolean m_isEmpty = true;

	/**
	 * Reads a decimal or scientific number, INF, -INF or NaN, ignoring surrounding white space.
	 */
	public void attach(CharArrayReference lexical) {
		String text = lexical.toString().trim();
		m_isEmpty = false;
		if (text.equals("INF") || text.equals("+INF")) {
			m_value = Double.POSITIVE_INFINITY;
		} else if (text.equals("-INF")) {
			m_value = Double.NEGATIVE_INFINITY;
		} else if (text.equals("NaN")) {
			m_value = Double.NaN;
		} else if (LEXICAL.matcher(text).matches()) {
			m_value = Double.parseDouble(text);
		} else {
			m_isEmpty = true;
		}
	}

	/**
	 * @return the value; meaningful only when {@link #validate(ParserContext)} is true
	 */
	public double getDoubleValue() {
		return m_value;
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
	 * @return 22
	 */
	public int getTypeId() {
		return TYPE_ID;
	}

	/**
	 * @return the value's lexical form (INF, -INF and NaN for the special values), or "" when empty
	 */
	public String toString() {
		if (m_isEmpty) {
			return "";
		}
		if (Double.isInfinite(m_value)) {
			return m_value > 0 ? "INF" : "-INF";
		}
		return Double.toString(m_value);
	}
}
