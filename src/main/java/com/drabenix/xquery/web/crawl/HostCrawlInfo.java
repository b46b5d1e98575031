/*
 * Holds the crawl state for one host: its rate limiter, exclusion filter and group id. limit()
 * keeps the limit and passes it to the Rate. delay() and isDelayNeeded() synchronize on this
 * object, so threads that share a host consult the rate one at a time.
 */
package com.drabenix.xquery.web.crawl;

import com.drabenix.util.CharArrayReference;

class HostCrawlInfo {
	private final Rate m_rate;
	private RateLimit m_limit;
	private ExclusionFilter m_exclusion;
	private CharArrayReference m_groupId;
	
	
	public HostCrawlInfo() {
		m_rate = new Rate();
		m_exclusion = new ExclusionFilter();
	}
	
	public final RateLimit getLimit() {
		return m_limit;
	}
	
	public final void limit(RateLimit limit) {
		m_rate.limit(m_limit = limit);
	}
	
	public final synchronized void delay() {
		m_rate.delay();
	}
	
	public final synchronized boolean isDelayNeeded() {
		return m_rate.isDelayNeeded();
	}

	public final ExclusionFilter getExclusionFilter() {
		return m_exclusion;
	}
	
	public final void setGroupId(CharArrayReference groupId) {
		m_groupId = groupId;
	}
	
	public final CharArrayReference getGroupId() {
		return m_groupId;
	}
}
