package com.drabenix.xquery.web.crawl;

/**
 * A crawler queue that synchronizes every call to its delegate.
 */
public class SynchronizedCrawlerQueue
    extends DelegatingCrawlerQueue
{
    /**
     * @param delegate
     */
    public SynchronizedCrawlerQueue(
        CrawlerQueue delegate )
    {
        // Every method locks this wrapper, not the delegate, so only calls made through it are
        // serialized against each other.
        super(delegate);
    }


    /**
     * Adds a link to the queue.
     *
     * @param link
     */
    public boolean enqueue(
        CrawlerLink link )
    {
        synchronized( this )
        {
            return super.enqueue(link);
        }
    }


    /**
     * Adds a link to the queue.
     *
     * @param link
     * @param force
     * @return the result of the delegate
     */
    public boolean enqueue(
        CrawlerLink link,
        boolean force )
    {
        synchronized( this )
        {
            return super.enqueue(link, force);
        }
    }


    /**
     * Removes a link from the queue.
     *
     * @param millis
     */
    public CrawlerLink dequeue(
        long millis )
        throws InterruptedException
    {
        synchronized( this )
        {
            // The lock is held while the delegate waits up to millis, so every other call on this
            // queue blocks until this one returns.
            return super.dequeue(millis);
        }
    }


    /**
     * Peeks the link at the head of this queue.
     *
     * @param millis
     */
    public CrawlerLink peek(
        long millis )
        throws InterruptedException
    {
        synchronized( this )
        {
            return super.peek(millis);
        }
    }


    /**
     * Clears the queue.
     */
    public void clear()
    {
        synchronized( this )
        {
            super.clear();
        }
    }


    /**
     * @return true if this queue is empty
     */
    public boolean isEmpty()
    {
        synchronized( this )
        {
            // The answer can be stale once the lock is released. Callers that must check and act
            // together can lock the queue itself, since every method uses this same monitor.
            return super.isEmpty();
        }
    }


    /**
     * @return the size of the queue, as a snapshot
     */
    public int size()
    {
        synchronized( this )
        {
            return super.size();
        }
    }


    /**
     * @param link
     */
    public void inhibit(
        CrawlerLink link )
    {
        synchronized( this )
        {
            super.inhibit(link);
        }
    }


    /**
     * Ends the queue.
     */
    public void end()
    {
        synchronized( this )
        {
            super.end();
        }
    }
}
