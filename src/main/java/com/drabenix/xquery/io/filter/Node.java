package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;

/**
 * An event of an {@link OutputSequence} held for later, as a {@link NodeFactory} saved it. Nodes
 * are linked into a chain in the order their events are to be stored.
 */
public abstract class Node {

	private Node m_next;

	/**
	 * @return the node that follows this one, or null; still given after {@link #release()}
	 */
	public Node next() {
		return m_next;
	}

	/**
	 * @param next the node that follows this one, or null
	 */
	public void setNext(Node next) {
		m_next = next;
	}

	/**
	 * Gives the node's event, as it was saved, to a sequence. An error the sequence raises goes to
	 * the runtime of the state, which raises it again or lets the storing go on.
	 *
	 * @param state the state of the storing
	 * @param outputSequence the sequence
	 * @throws TLException when the runtime raises the sequence's error
	 */
	public abstract void store(CachedStorageState state, OutputSequence outputSequence) throws TLException;

	/**
	 * Gives back the values the node holds; the node is not stored after this. The link to the
	 * next node stays.
	 */
	public abstract void release();
}
