package com.drabenix.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An {@link Iterator} without elements.
 *
 * @param <T> the element type
 */
public final class NullIterator<T> implements Iterator<T> {

	private static final NullIterator<Object> INSTANCE = new NullIterator<Object>();

	private NullIterator() {
	}

	/**
	 * @param <T> the element type
	 * @return the shared empty iterator
	 */
	@SuppressWarnings("unchecked")
	public static <T> NullIterator<T> getInstance() {
		return (NullIterator<T>) INSTANCE;
	}

	/**
	 * @return false
	 */
	public boolean hasNext() {
		return false;
	}

	/**
	 * Always throws {@link NoSuchElementException}.
	 */
	public T next() {
		throw new NoSuchElementException();
	}
}
