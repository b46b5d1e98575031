package com.drabenix.xquery.web.crawl;

/**
 * Indicates that a page should be skipped.  This exception carries the
 * reason for skipping.
 */
public class SkipPageException extends RuntimeException
{
    /**
     * @param reason
     */
    public SkipPageException(
        String reason )
    {
        // It is unchecked, so it can leave page handling without throws clauses.
        super(reason);
    }
}
