package com.drabenix.xquery.web.crawl;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.PropertyAccessor;

/**
 * Convenience {@linkplain Journal journal} that delegates calls by default to the {@code Journal} given at construction
 * time.
 */
public abstract class DelegatingJournal implements Journal {

	private Journal m_delegate;

	/**
	 * Constructs a {@link DelegatingJournal} with no delegate
	 */
	public DelegatingJournal() {
		this(null);
	}

	/**
	 * Constructs a {@link DelegatingJournal} with a delegate set to {@code delegate}
	 * 
	 * @param delegate
	 *            the delegate to be contained within this {@link DelegatingJournal}, or {@code null}
	 */
	public DelegatingJournal(Journal delegate) {
		m_delegate = delegate;
	}

	public void begin() throws TLException {
		if (m_delegate != null) {
			m_delegate.begin();
		}
	}

	public JournalEntry getEntry(CrawlerLink url) throws TLException {
		// Matches AbstractJournal: with no delegate, no URL has a prior record.
		return (m_delegate != null) ? m_delegate.getEntry(url) : JournalEntry.ABSENT;
	}

	@Override
	public boolean include(CrawlerLink url, PropertyAccessor properties, JournalEntry entry) throws TLException {
		// Unlike AbstractJournal, having no delegate means every link is excluded.
		return ((m_delegate != null) && m_delegate.include(url, properties, entry));
	}

	public boolean isLimitReached() {
		// Not forwarded: reports false whatever the delegate says.
		return false;
	}

	public int getMaxDocumentsToIndex() {
		// -1 is the same unbounded value as AbstractJournal.UNBOUNDED.
		return (m_delegate != null) ? m_delegate.getMaxDocumentsToIndex() : AbstractJournal.UNBOUNDED;
	}

	public void included(CrawlerLink url, PropertyAccessor properties, long start, long finish, long length) throws TLException {
		if (m_delegate != null) {
			m_delegate.included(url, properties, start, finish, length);
		}
	}

	public void skipped(CrawlerLink url, String diagnostic) throws TLException {
		if (m_delegate != null) {
			m_delegate.skipped(url, diagnostic);
		}
	}

	public void error(CrawlerLink url, long start, long finish, Exception exception) throws TLException {
		if (m_delegate != null) {
			m_delegate.error(url, start, finish, exception);
		}
	}

	public void end() throws TLException {
		if (m_delegate != null) {
			m_delegate.end();
		}
	}

	public final Journal getJournal() {
		return m_delegate;
	}

	/**
	 * Replaces the delegate. Later callbacks go only to the new one.
	 */
	public final void target(Journal delegate) {
		m_delegate = delegate;
	}
}
