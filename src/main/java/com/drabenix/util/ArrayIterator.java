package com.drabenix.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An {@link Iterator} over the elements of an array, in order. A null array has no elements.
 *
 * @param <T> the element type
 */
public class ArrayIterator<T> implements Iterator<T> {

	private final T[] m_array;
	private int m_index;

	/**
	 * Shares the given array.
	 *
	 * @param array the elements, or null for none
	 */
	public ArrayIterator(T[] array) {
		m_array = array;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hasNext() {
		return m_array != null && m_index < m_array.length;
	}

	/**
	 * {@inheritDoc}
	 */
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return m_array[m_index++];
	}
}
