package com.drabenix.util;

/**
 * A test that accepts or rejects values.
 *
 * @param <T> the type of the values tested
 */
public interface Filter<T> {

	/**
	 * @param value the value to test
	 * @return whether the value passes
	 */
	boolean accepts(T value);
}
