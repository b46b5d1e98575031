package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.parser.ParserContext;

/**
 * An xs:string value, held in a buffer of its own.
 */
public class XSString extends UnsyncStringBuffer implements TypedValue {

	private static final int TYPE_ID = 48;

	/**
	 * An empty string.
	 */
	public XSString() {
	}

	/**
	 * @param value the characters, copied
	 */
	public XSString(CharSequence value) {
		super(value.toString());
	}

	/**
	 * Copies the characters.
	 */
	public void attach(CharArrayReference lexical) {
		if (lexical != this) {
			clear();
			append(lexical);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void makeEmpty() {
		clear();
	}

	/**
	 * @return true: every string is valid
	 */
	public boolean validate(ParserContext runtime) {
		return true;
	}

	/**
	 * @return 48
	 */
	public int getTypeId() {
		return TYPE_ID;
	}
}
