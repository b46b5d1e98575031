package com.drabenix.util;

import java.util.BitSet;

/**
 * A set of small non-negative ints, such as {@code QName} unique ids, one bit each.
 */
public class BitVector {

	private final BitSet m_bits = new BitSet();

	/**
	 * @param index the bit to turn on
	 */
	public void set(int index) {
		m_bits.set(index);
	}

	/**
	 * @param index the bit to read
	 * @return whether the bit is on
	 */
	public boolean test(int index) {
		return m_bits.get(index);
	}
}
