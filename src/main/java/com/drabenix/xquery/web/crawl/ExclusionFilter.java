/*
 * Decides whether a crawler link may be fetched by matching its resource against exclusion
 * patterns, and lets inclusion patterns override an exclusion. disallow() and allow() register
 * patterns, skip empty and duplicate ones, and choose a wildcard or a plain filter for each.
 * accepts() applies the patterns and explain() reports the first exclusion that matched. The
 * inclusion list and its set are created only on the first allow().
 */
package com.drabenix.xquery.web.crawl;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ExclusionFilter implements Filter<CrawlerLink> {
	private final List<LinkFilter> m_exclusions;
	/**
	 * Null until the first allow(), so accepts() and clear() check it before use.
	 */
	private List<Filter<CharArrayReference>> m_inclusions;
	/**
	 * Pattern texts already added, so a repeated disallow() of the same text adds no second
	 * filter.
	 */
	private final Set<CharArrayReference> m_originalExcl;
	private Set<CharArrayReference> m_originalIncl;
		
	public ExclusionFilter() {
		m_originalExcl = new HashSet<CharArrayReference>();
		m_exclusions = new ArrayList<LinkFilter>();
	}
	
	public boolean accepts(CrawlerLink link) {
		if (link == null) {
			return false;
		}

		// Internal references are accepted before any pattern is checked.
		if (link.isInternalReference()) {
			return true;
		}
	
		if (link.getParsedURL() == null) {
			return false;
		}
		
		CharArrayReference resource = link.getParsedURL().getResource();
		
		boolean accepted = true;
		
		// The first exclusion that matches rejects the link. Inclusions are consulted only after a
		// rejection, and any inclusion that matches restores acceptance.
		for (int i = 0, size = m_exclusions.size(); i < size; i++) {
			if (m_exclusions.get(i).accepts(resource)) {
				accepted = false;
				
				break;
			}
		}

		if (!accepted && m_inclusions != null) {
			for (int i = 0, size = m_inclusions.size(); i < size; i++) {
				if (m_inclusions.get(i).accepts(resource)) {
					return true;
				}
			}
		}
		
		return accepted;
	}
	
	final void allow(CharArrayReference include, int line) {
		if (m_inclusions == null) {
			m_inclusions = new ArrayList<Filter<CharArrayReference>>();
			m_originalIncl = new HashSet<CharArrayReference>();
		}
		
		// Empty patterns are ignored, and so are patterns already allowed.
		if (include.length() <= 0 || m_originalIncl.contains(include)) {
			return;
		}

		m_originalIncl.add(include.copy(true));
		
		m_inclusions.add(isWildcard(include) ?
				new WildcardPrefixFilter(include, line) :
					new PrefixFilter(include, line));
	}
	
	final void disallow(CharArrayReference exclude, int line) {
		if (exclude.length() <= 0 || m_originalExcl.contains(exclude)) {
			return;
		}
				
		m_originalExcl.add(exclude.copy(true));
				
		m_exclusions.add(isWildcard(exclude) ? 
				new WildcardPrefixFilter(exclude, line) : 
					new PrefixFilter(exclude, line));
	}
	
	final void clear() {
		m_exclusions.clear();
		m_originalExcl.clear();
		
		if (m_inclusions != null) {
			m_inclusions.clear();
			m_originalIncl.clear();
		}
	}
	
	/**
	 * Consults exclusions only, so it can give a reason for a link that an inclusion lets through.
	 * It returns the empty string when no exclusion matches or the URL is unparsed.
	 */
	final String explain(CrawlerLink link) {
		String explanation = "";
		
		if (link == null || link.getParsedURL() == null) {
			return explanation;
		}
		
		CharArrayReference resource = link.getParsedURL().getResource();
		
		for (int i = 0, size = m_exclusions.size(); i < size; i++) {
			if (m_exclusions.get(i).accepts(resource)) {
				return m_exclusions.get(i).explain();
			}
		}
		
		return explanation;
	}
	
	/**
	 * For example "/tmp*" and "/page$" count as wildcards, but "/tmp" does not.
	 */
	private static boolean isWildcard(CharArrayReference url) {
		if (url.indexOf('*') >= 0) {
			return true;
		}
		
		return url.length() > 0 && url.charAt(url.length() - 1) == '$'; 
	}
}
