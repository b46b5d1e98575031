package com.drabenix.xquery.web.crawl;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.PropertyAccessor;

/**
 * A journal that synchronizes every call to its delegate.
 */
public class SynchronizedJournal
    extends DelegatingJournal
{
    /**
     * @param delegate
     */
    public SynchronizedJournal(
        Journal delegate )
    {
        // Synchronized methods lock this wrapper, so only calls made through it are serialized
        // against each other.
        super(delegate);
    }


    /**
     * Begins a journal sequence.
     */
    public synchronized void begin()
        throws TLException
    {
        // Only each single call is atomic. Calls from other threads may run between begin() and
        // end().
        super.begin();
    }


    /**
     * @param link
     * @return the entry for the crawl for the link that matches this URL
     */
    public synchronized JournalEntry getEntry(
        CrawlerLink link )
        throws TLException
    {
        return super.getEntry(link);
    }


    /**
     * Determines whether or not the specified link should be included.
     *
     * @param link
     * @param accessor
     * @param entry
     */
    public synchronized boolean include(
        CrawlerLink link,
        PropertyAccessor accessor,
        JournalEntry entry )
        throws TLException
    {
        // include() and the later included() or skipped() for the same link are separate locked
        // calls, not one atomic step.
        return super.include(link, accessor, entry);
    }


    /**
     * Indicates an inclusion to the journal.
     *
     * @param link
     * @param accessor
     * @param start
     */
    public synchronized void included(
        CrawlerLink link,
        PropertyAccessor accessor,
        long start,
        long finish,
        long length )
        throws TLException
    {
        super.included(
            link,
            accessor,
            start,
            finish,
            length );
    }


    /**
     * Indicates a skipped link to the journal.
     *
     * @param link
     * @param reason
     */
    public synchronized void skipped(
        CrawlerLink link,
        String reason )
        throws TLException
    {
        super.skipped(link, reason);
    }


    /**
     * Indicates an error to the journal.
     *
     * @param link
     * @param start
     * @param finish
     * @param t
     */
    public synchronized void error(
        CrawlerLink link,
        long start,
        long finish,
        Exception t )
        throws TLException
    {
        super.error(link, start, finish, t);
    }


    /**
     * Marks the end of a journal sequence.
     */
    public synchronized void end()
        throws TLException
    {
        super.end();
    }
}
