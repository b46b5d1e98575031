package com.drabenix.xquery.web.crawl;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * FIFO crawl queue that accepts each link at most once. The inherited LinkedList mutators throw,
 * so every insertion goes through enqueue and stays recorded in m_unique.
 */
public class DistinctList extends LinkedList<CrawlerLink> implements CrawlerQueue {
	private final Set<CrawlerLink> m_unique;
	
	public DistinctList() {
		m_unique = new HashSet<CrawlerLink>(); 
	}
	
	public final void addLast(CrawlerLink uri) {
		throw new UnsupportedOperationException();
	}
	
	public final void addFirst(CrawlerLink uri) {
		throw new UnsupportedOperationException();		
	}
	
	public final CrawlerLink removeLast() {
		throw new UnsupportedOperationException();		
	}
	
	public final boolean add(CrawlerLink uri) {
		throw new UnsupportedOperationException();		
	}
	
	public final boolean remove(Object uri) {
		throw new UnsupportedOperationException();		
	}
	
	public final boolean enqueue(CrawlerLink uri) {
		boolean added;
		
		// A link seen before is refused with false, whether it was enqueued or only inhibited.
		// Dequeuing does not forget it, so it is accepted again only after clear().
		if (!(added = !m_unique.contains(uri))) {
			return added;
		}
		
		m_unique.add(uri);
		
		super.addLast(uri);
		
		return added;
	}
	

	public boolean enqueue(CrawlerLink uri, boolean force) {
		return enqueue(uri);
	}
	
	public final CrawlerLink dequeue(long timeout) {
		// Null when the queue is empty, as with peek.
		return super.pollFirst();
	}
		
	public final CrawlerLink peek(long timeout) {
		return super.peek();
	}
	
	/**
	 * Marks a link as seen without queuing it, so later enqueue calls for it return false.
	 */
	public final void inhibit(CrawlerLink uri) {
		m_unique.add(uri);
	}
	
	/**
	 * Empties the queue and forgets the links seen, so each can be enqueued again.
	 */
	public final void clear() {
		m_unique.clear();
		super.clear();
	}
	
	public final void end() { }
}
