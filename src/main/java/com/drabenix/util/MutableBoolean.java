package com.drabenix.util;

/**
 * A boolean that can be changed, for passing a result back through a parameter.
 */
public class MutableBoolean {

	private boolean m_value;

	/**
	 * @param value the initial value
	 */
	public MutableBoolean(boolean value) {
		m_value = value;
	}

	/**
	 * @return the value
	 */
	public boolean getBooleanValue() {
		return m_value;
	}

	/**
	 * @param value the new value
	 */
	public void setBooleanValue(boolean value) {
		m_value = value;
	}
}
