package com.drabenix.util;

/**
 * Two values kept together, such as a name and its value.
 *
 * @param <F> the type of the first value
 * @param <S> the type of the second value
 */
public class Pair<F, S> {

	private final F m_first;
	private final S m_second;

	/**
	 * @param first the first value
	 * @param second the second value
	 */
	public Pair(F first, S second) {
		m_first = first;
		m_second = second;
	}
}
