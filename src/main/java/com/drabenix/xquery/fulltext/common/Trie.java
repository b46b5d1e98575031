package com.drabenix.xquery.fulltext.common;

import com.drabenix.xquery.fulltext.FTComparator;

import java.util.HashMap;
import java.util.Map;

/**
 * A set of words matched character by character: a {@link State} follows the characters given to
 * it and accepts when they spell a whole word of the set, characters being alike as the comparator
 * folds them.
 */
public class Trie {

	private final FTComparator m_comparator;
	private final Node m_root = new Node();
	private int m_words;

	/**
	 * @param comparator tells which characters are alike
	 */
	public Trie(FTComparator comparator) {
		m_comparator = comparator;
	}

	/**
	 * Adds a word; a word added again keeps its first index.
	 *
	 * @param word the word
	 */
	public void add(CharSequence word) {
		Node node = m_root;
		for (int i = 0; i < word.length(); i++) {
			char c = m_comparator.fold(word.charAt(i));
			Node next = node.m_next.get(c);
			if (next == null) {
				next = new Node();
				node.m_next.put(c, next);
			}
			node = next;
		}
		if (node.m_index < 0) {
			node.m_index = m_words++;
		}
	}

	/**
	 * Ends the adding of words. The trie matches as soon as words are added, so there is nothing to
	 * prepare and the flags change nothing.
	 *
	 * @param first a flag of the callers
	 * @param second a flag of the callers
	 */
	public void build(boolean first, boolean second) {
	}

	/**
	 * @return a state at the start of the words
	 */
	public State newState() {
		State state = new State();
		state.reset();
		return state;
	}

	/**
	 * @param text the characters to follow
	 * @param state the state to move on
	 * @return the state, moved on by every character of the text
	 */
	public State match(CharSequence text, State state) {
		return match(text, 0, text.length(), state);
	}

	/**
	 * @param text the characters
	 * @param start the index of the first character to follow
	 * @param end the index past the last character to follow
	 * @param state the state to move on
	 * @return the state, moved on by the characters from start to end
	 */
	public State match(CharSequence text, int start, int end, State state) {
		for (int i = start; i < end && state.m_node != null; i++) {
			state.m_node = state.m_node.m_next.get(m_comparator.fold(text.charAt(i)));
		}
		return state;
	}

	private static final class Node {

		private final Map<Character, Node> m_next = new HashMap<Character, Node>();
		private int m_index = -1;
	}

	/**
	 * Where the characters followed so far lead in a trie.
	 */
	public final class State {

		private Node m_node;

		private State() {
		}

		/**
		 * Goes back to the start of the words.
		 */
		public void reset() {
			m_node = m_root;
		}

		/**
		 * @return whether the characters followed since the start spell a whole word
		 */
		public boolean isAccepting() {
			return m_node != null && m_node.m_index >= 0;
		}

		/**
		 * @return the index of the word spelled, counting the words in the order first added, or -1
		 */
		public int getIndex() {
			return m_node != null ? m_node.m_index : -1;
		}
	}
}
