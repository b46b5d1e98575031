package com.drabenix.xquery.web.crawl;

/**
 * Interface that defines methods for inserting and removing from the crawler queue, as well as some queue inspection methods.
 */
public interface CrawlerQueue {

    /**
     * Enqueue the given URL for crawling, if its host is not the subject of an inhibition arising from an earlier throttle exception
     * 
     * @param link
     *            the {@link CrawlerLink} to be enqueued
     * @return {@code true} if the {@link CrawlerLink} has been enqueued or {@code false} if it is inhibited
     */
    boolean enqueue(CrawlerLink link);

    /**
     * Enqueue the given URL for crawling
     * 
     * @param link
     *            the {@link CrawlerLink} to be enqueued
     * @param force
     *            {@code true} to override the inhibition with a warning or {@code false} if it is simply inhibited
     * @return {@code true} if the {@link CrawlerLink} has been enqueued or {@code false} if it is inhibited
     */
    boolean enqueue(CrawlerLink link, boolean force);

    /**
     * Returns the next URL to be crawled, or {@code null} if the queue is being shutdown or the given timeout period has elapsed
     * 
     * @param timeout
     *            a long representing the maximum number of milliseconds spent waiting for the {@link CrawlerLink}
     * @return the current {@link CrawlerLink} in the queue or {@code null}
     * @throws InterruptedException
     *             any thread has interrupted the current thread
     */
    CrawlerLink dequeue(long timeout) throws InterruptedException;

    /**
     * Returns the next URL to be crawled without removing it from the queue, or {@code null} if the queue is being shutdown or the given timeout period has
     * elapsed
     * 
     * @param timeout
     *            a long representing the maximum number of milliseconds spent waiting for the {@link CrawlerLink}
     * @return the current {@link CrawlerLink} in the queue or {@code null}
     * @throws InterruptedException
     *             any thread has interrupted the current thread
     */
    CrawlerLink peek(long timeout) throws InterruptedException;

    /**
     * Clears the queue and intrahost inhibition structure
     */
    void clear();

    /**
     * Returns whether the queue is currently empty
     * 
     * @return <code>true</code> if the queue is empty.
     */
    boolean isEmpty();

    /**
     * Returns the size of the queue
     * 
     * @return an int representing the current size of the queue
     */
    int size();

    /**
     * Inhibits the host of the given URL from further crawling; is called in response to a {@link ThrottleException}
     * 
     * @param link
     *            the {@link CrawlerLink} to be inhibited
     */
    void inhibit(CrawlerLink link);

    /**
     * This method is invoked when the crawling has ended either successfully or otherwise.
     */
    void end();
}
