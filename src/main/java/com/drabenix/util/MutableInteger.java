package com.drabenix.util;

/**
 * An int that can be changed, for passing a result back through a parameter.
 */
public class MutableInteger {

	private int m_value;

	/**
	 * @param value the initial value
	 */
	public MutableInteger(int value) {
		m_value = value;
	}

	/**
	 * @return the value
	 */
	public int getValue() {
		return m_value;
	}

	/**
	 * @param value the new value
	 */
	public void setValue(int value) {
		m_value = value;
	}
}
