package com.drabenix.xquery.web.crawl;

/**
 * Convenience {@linkplain CrawlerQueue crawler queue} that delegates calls by default to the {@code CrawlerQueue} given at
 * construction time.
 */
public abstract class DelegatingCrawlerQueue implements CrawlerQueue {

	private CrawlerQueue m_delegate;

	/**
	 * Constructs a {@link DelegatingCrawlerQueue} with no delegate
	 */
	public DelegatingCrawlerQueue() {
		// Without a delegate the queue accepts nothing. It reports empty and size 0, and dequeue
		// or peek return null at once without waiting.
		this(null);
	}

	/**
	 * Constructs a {@link DelegatingCrawlerQueue} with a delegate set to {@code delegate}
	 * 
	 * @param delegate
	 *            the delegate to be contained within this {@link DelegatingCrawlerQueue}, or {@code null}
	 */
	public DelegatingCrawlerQueue(CrawlerQueue delegate) {
		m_delegate = delegate;
	}

	public boolean enqueue(CrawlerLink link) {
		return ((m_delegate != null) && m_delegate.enqueue(link));
	}

	public boolean enqueue(CrawlerLink link, boolean force) {
		return ((m_delegate != null) && m_delegate.enqueue(link, force));
	}

	public CrawlerLink dequeue(long timeout) throws InterruptedException {
		return (m_delegate != null) ? m_delegate.dequeue(timeout) : null;
	}

	public CrawlerLink peek(long timeout) throws InterruptedException {
		return (m_delegate != null) ? m_delegate.peek(timeout) : null;
	}

	public void clear() {
		if (m_delegate != null) {
			m_delegate.clear();
		}
	}

	public boolean isEmpty() {
		return ((m_delegate == null) || m_delegate.isEmpty());
	}

	public int size() {
		return (m_delegate != null) ? m_delegate.size() : 0;
	}

	public void inhibit(CrawlerLink link) {
		if (m_delegate != null) {
			m_delegate.inhibit(link);
		}
	}

	public void end() {
		if (m_delegate != null) {
			m_delegate.end();
		}
	}

	public final CrawlerQueue getDelegate() {
		return m_delegate;
	}

	/**
	 * Replaces the delegate. Links held by the previous delegate are not moved over.
	 */
	public final void target(CrawlerQueue delegate) {
		m_delegate = delegate;
	}
}
