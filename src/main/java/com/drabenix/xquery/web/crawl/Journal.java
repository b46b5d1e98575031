/*
 * Records crawl outcomes between begin() and end(). getEntry() supplies the previous record of a
 * link and include() decides whether to index it. included(), skipped() and error() log each
 * result, and the limit methods cap how many documents are indexed.
 */
package com.drabenix.xquery.web.crawl;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.PropertyAccessor;

public interface Journal {
	public void begin() throws TLException;
		
	public JournalEntry getEntry(CrawlerLink link) throws TLException;
	
	public boolean include(CrawlerLink link, PropertyAccessor response, JournalEntry previousEntry) throws TLException;
	
	public boolean isLimitReached();
	
	public int getMaxDocumentsToIndex();
	
	public void included(CrawlerLink link, PropertyAccessor response, long crawled, long time, long size) throws TLException;
	
	public void skipped(CrawlerLink link, String message) throws TLException;
	
	public void error(CrawlerLink link, long crawled, long time, Exception e) throws TLException;
	
	public void end() throws TLException;
}
