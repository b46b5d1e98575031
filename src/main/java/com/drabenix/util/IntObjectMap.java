package com.drabenix.util;

import java.util.HashMap;

/**
 * A map from int keys to objects. A missing key reads as null.
 *
 * @param <T> the value type
 */
public class IntObjectMap<T> {

	private final HashMap<Integer, T> m_map = new HashMap<Integer, T>();

	/**
	 * @param key the key
	 * @return the value for the key, or null if there is none
	 */
	public T get(int key) {
		return m_map.get(key);
	}

	/**
	 * Replaces any earlier value for the key.
	 *
	 * @param key the key
	 * @param value the value
	 */
	public void put(int key, T value) {
		m_map.put(key, value);
	}

	/**
	 * Copies every entry of another map into this one, replacing values for keys already present.
	 *
	 * @param other the map to copy
	 */
	public void putAll(IntObjectMap<T> other) {
		m_map.putAll(other.m_map);
	}

	/**
	 * @return the number of keys
	 */
	public int size() {
		return m_map.size();
	}

	/**
	 * Removes every entry.
	 */
	public void clear() {
		m_map.clear();
	}
}
