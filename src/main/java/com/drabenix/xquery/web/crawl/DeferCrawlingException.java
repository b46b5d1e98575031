package com.drabenix.xquery.web.crawl;

import java.util.Date;

/**
 * Used to tell the crawler when to resume crawling, as {@code m_instant}
 * milliseconds since epoch
 */
public class DeferCrawlingException extends RuntimeException {

    private final long m_instant;

    /**
     * Constructs a {@link DeferCrawlingException}
     * 
     * @param instant
     *            the time to resume indexing as milliseconds since epoch time
     */
    public DeferCrawlingException(long instant) {
        // The instant is in milliseconds since the epoch, as used by System.currentTimeMillis.
        m_instant = instant;
    }

    @Override
    public String getMessage() {
        // Date.toString formats the instant in the JVM's default time zone.
        return "Indexing deferred until " + new Date(m_instant) + ".";
    }

    /**
     * Returns the time to resume indexing
     */
    public final long getInstant() {
        return m_instant;
    }
}
