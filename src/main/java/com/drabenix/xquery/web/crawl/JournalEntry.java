/*
 * Holds what an earlier crawl recorded for a link: last-modified time, expiry, crawl time and
 * ETag. ABSENT has lastModified Long.MAX_VALUE, expires at 1 ms after the epoch so hasExpired() is
 * true, was crawled at 0 and has no ETag.
 */
package com.drabenix.xquery.web.crawl;

public final class JournalEntry {
	public static final JournalEntry ABSENT;
	
	static {
		ABSENT = new JournalEntry(Long.MAX_VALUE, 1, 0, null);
	}
	
	private long m_lastModified;
	private long m_lastCrawled;
	private long m_expiresAt;
	private String m_etag;
	
	public JournalEntry(long modified, long expires, long crawled, String etag) {
		m_lastModified = modified;
		m_lastCrawled = crawled;
		m_expiresAt = expires;
		m_etag = etag;
	}
	
	public final long getLastModified() {
		return m_lastModified;
	}
	
	public final long getLastCrawled() {
		return m_lastCrawled;
	}
	
	public final boolean hasExpired() {
		return m_expiresAt < System.currentTimeMillis();
	}
	
	public final long getExpiresAt() {
		return m_expiresAt;
	}
	
	public final String getETag() {
		return m_etag;
	}
}
