/*
 * Holds one lexed token: a symbol id from ECMASymbols, left and right ints, an optional text
 * value, and a parse state that starts at -1.
 */
package com.obbetec.ecmascript;

import com.drabenix.util.CharArrayReference;

public class ECMAToken {
	int m_id;
    int m_parseState;
	int m_left;
	int m_right;
	/**
	 * Null for tokens built with the three-argument constructor; getLiteral then falls back to the
	 * id tables.
	 */
	CharArrayReference m_value;
	private ECMATokenType m_type;
	
	public ECMAToken(int id, int left, int right) {
		this.m_id = id;
		this.m_left = left;
		this.m_right = right;
		this.m_parseState = -1;
	}
	public ECMAToken(int id, int left, int right, CharArrayReference value) {
		this.m_id = id;
		this.m_left = left;
		this.m_right = right;
		this.m_parseState = -1;
		this.m_value = value;
	}
	public int getId() {
		return m_id;
	}
	public void setId(int id) {
		this.m_id = id;
	}
	
	public ECMATokenType getType(){
		return m_type;
	}
	public int getParseState() {
		return m_parseState;
	}
	public void setParseState(int parseState) {
		this.m_parseState = parseState;
	}
	public int getLeft() {
		return m_left;
	}
	public void setLeft(int left) {
		this.m_left = left;
	}
	public int getRight() {
		return m_right;
	}
	public void setRight(int right) {
		this.m_right = right;
	}

	/**
	 * The token's own value is preferred. Otherwise Keyword, ReservedKeyword and Punctuator are
	 * tried in turn, and their id ranges do not overlap. For example, id 96 with no value gives
	 * "+", while ids 0, 1 and 139 give null.
	 */
	public String getLiteral() {
		String literal = null;
		if (m_value != null) {
			literal = m_value.toString();
		}
		if (literal == null) {
			literal = Keyword.getValue(m_id);
			if (literal == null) {
				literal = ReservedKeyword.getValue(m_id);
			}
			if (literal == null) {
				literal = Punctuator.getValue(m_id);
			}
		}
		return literal;
	}

	
}
