/*
 * Gives each Journal method a do-nothing default so a subclass overrides only the callbacks it
 * needs: every link reads as having no journal entry and is included, the limit is never reached,
 * the document count is unbounded, and begin, end and the outcome callbacks do nothing.
 */
package com.drabenix.xquery.web.crawl;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.PropertyAccessor;

/**
 * Utility class for {@link Journal} implementations.
 */
public abstract class AbstractJournal implements Journal {

    /**
     * Marks that there is no cap on documents to index. getMaxDocumentsToIndex returns it here,
     * and DelegatingJournal returns it when it has no delegate.
     */
    public static final int UNBOUNDED = -1;

    @Override
    public void begin() throws TLException {
    }

    @Override
    public JournalEntry getEntry(CrawlerLink url) throws TLException {
        return JournalEntry.ABSENT;
    }

    @Override
    public boolean isLimitReached() {
        return false;
    }

    @Override
    public int getMaxDocumentsToIndex() {
        return UNBOUNDED;
    }

    @Override
    public boolean include(CrawlerLink link, PropertyAccessor properties, JournalEntry entry) throws TLException {
        return true;
    }

    @Override
    public void included(CrawlerLink link, PropertyAccessor properties, long start, long finish, long length) throws TLException {
    }

    @Override
    public void skipped(CrawlerLink link, String reason) throws TLException {
    }

    @Override
    public void error(CrawlerLink link, long start, long finish, Exception exception) throws TLException {
    }

    @Override
    public void end() throws TLException {
    }
}
