package com.drabenix.util.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe map of bounded size that drops its least recently used entry when full.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class LRUCache<K, V> {

	private final LinkedHashMap<K, V> m_map;

	/**
	 * @param capacity the most entries kept
	 */
	public LRUCache(final int capacity) {
		m_map = new LinkedHashMap<K, V>(16, 0.75f, true) {

			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > capacity;
			}
		};
	}

	/**
	 * Marks the entry as most recently used.
	 *
	 * @param key the key
	 * @return the value for the key, or null if there is none
	 */
	public synchronized V get(K key) {
		return m_map.get(key);
	}

	/**
	 * Adds or replaces the entry, dropping the least recently used one when over capacity.
	 *
	 * @param key the key
	 * @param value the value
	 */
	public synchronized void put(K key, V value) {
		m_map.put(key, value);
	}

	/**
	 * @param key the key whose entry to remove
	 */
	public synchronized void remove(K key) {
		m_map.remove(key);
	}

	/**
	 * Removes every entry.
	 */
	public synchronized void clear() {
		m_map.clear();
	}
}
