package com.drabenix.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An {@link Iterator} over a single element.
 *
 * @param <T> the element type
 */
public class SingletonIterator<T> implements Iterator<T> {

	private final T m_element;
	private boolean m_done;

	/**
	 * @param element the only element
	 */
	public SingletonIterator(T element) {
		m_element = element;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hasNext() {
		return !m_done;
	}

	/**
	 * {@inheritDoc}
	 */
	public T next() {
		if (m_done) {
			throw new NoSuchElementException();
		}
		m_done = true;
		return m_element;
	}
}
