package com.drabenix.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A growable array of elements of one class, kept in fixed-size chunks so that growing never
 * copies the elements.
 *
 * @param <T> the element type
 */
public class ChunkArray<T> {

	private static final int CHUNK_BITS = 6;
	private static final int CHUNK_SIZE = 1 << CHUNK_BITS;

	private final Class<T> m_type;
	private T[][] m_chunks;
	private int m_size;

	/**
	 * @param type the class of the elements
	 */
	@SuppressWarnings("unchecked")
	public ChunkArray(Class<T> type) {
		m_type = type;
		m_chunks = (T[][]) Array.newInstance(type, 0, 0);
	}

	/**
	 * @param element the element to add after the last one
	 */
	@SuppressWarnings("unchecked")
	public void add(T element) {
		int chunk = m_size >>> CHUNK_BITS;
		if (chunk == m_chunks.length) {
			m_chunks = Arrays.copyOf(m_chunks, Math.max(4, chunk * 2));
		}
		if (m_chunks[chunk] == null) {
			m_chunks[chunk] = (T[]) Array.newInstance(m_type, CHUNK_SIZE);
		}
		m_chunks[chunk][m_size & (CHUNK_SIZE - 1)] = element;
		m_size++;
	}

	/**
	 * @param index the index
	 * @return the element at the index, or null if the index is outside the array
	 */
	public T get(int index) {
		return index >= 0 && index < m_size ? m_chunks[index >>> CHUNK_BITS][index & (CHUNK_SIZE - 1)] : null;
	}

	/**
	 * @param index the index of an element already added
	 * @param element the element to put there, or null
	 * @throws IndexOutOfBoundsException if the index is outside the array
	 */
	public void set(int index, T element) {
		if (index < 0 || index >= m_size) {
			throw new IndexOutOfBoundsException(index);
		}
		m_chunks[index >>> CHUNK_BITS][index & (CHUNK_SIZE - 1)] = element;
	}

	/**
	 * Removes every element.
	 */
	public void clear() {
		for (T[] chunk : m_chunks) {
			if (chunk != null) {
				Arrays.fill(chunk, null);
			}
		}
		m_size = 0;
	}

	/**
	 * @return an iterator over the elements, in index order
	 */
	public Iterator<T> iterator() {
		return new Iterator<T>() {

			private int m_index;

			/**
			 * {@inheritDoc}
			 */
			public boolean hasNext() {
				return m_index < m_size;
			}

			/**
			 * {@inheritDoc}
			 */
			public T next() {
				if (m_index >= m_size) {
					throw new NoSuchElementException();
				}
				return get(m_index++);
			}
		};
	}
}
