package com.drabenix.util;

import java.util.ArrayList;
import java.util.EmptyStackException;

/**
 * A last-in first-out stack. Indexes given to {@link #peek(int)} and {@link #replace(int, Object)}
 * count from the top: 0 is the top element.
 *
 * @param <T> the element type
 */
public class Stack<T> {

	private final ArrayList<T> m_elements = new ArrayList<T>();

	/**
	 * @param element the element to put on top
	 */
	public void push(T element) {
		m_elements.add(element);
	}

	/**
	 * @return the top element, removed
	 * @throws EmptyStackException if the stack is empty
	 */
	public T pop() {
		if (m_elements.isEmpty()) {
			throw new EmptyStackException();
		}
		return m_elements.remove(m_elements.size() - 1);
	}

	/**
	 * @return the top element, or null if the stack is empty
	 */
	public T peek() {
		return peek(0);
	}

	/**
	 * @param index the position from the top, 0 for the top
	 * @return the element at that position, or null if there is none
	 */
	public T peek(int index) {
		int position = m_elements.size() - 1 - index;
		return index >= 0 && position >= 0 ? m_elements.get(position) : null;
	}

	/**
	 * @param index the position from the top, 0 for the top
	 * @param element the element to put at that position
	 * @throws IndexOutOfBoundsException if there is no element at that position
	 */
	public void replace(int index, T element) {
		m_elements.set(m_elements.size() - 1 - index, element);
	}

	/**
	 * @param count the number of top elements to remove; at most {@link #size()}
	 */
	public void deleteLast(int count) {
		int size = m_elements.size();
		m_elements.subList(size - count, size).clear();
	}

	/**
	 * @return the number of elements
	 */
	public int size() {
		return m_elements.size();
	}

	/**
	 * @return whether the stack has no elements
	 */
	public boolean isEmpty() {
		return m_elements.isEmpty();
	}

	/**
	 * Removes every element.
	 */
	public void clear() {
		m_elements.clear();
	}
}
