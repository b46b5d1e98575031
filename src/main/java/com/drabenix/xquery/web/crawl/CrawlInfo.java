/*
 * Holds crawl hints for one resource: a change frequency, a priority kept within 0 to 1, and a
 * last-modified time. The defaults are UNKNOWN, 0.5 and Long.MAX_VALUE, and both the constructor
 * and reset set them.
 */
package com.drabenix.xquery.web.crawl;

public class CrawlInfo {

    public static final double DEFAULT_PRIORITY = 0.5;

    public static enum ChangeFrequency {
        UNKNOWN, ALWAYS, HOURLY, DAILY, WEEKLY, MONTHLY, YEARLY, NEVER
    };

    private ChangeFrequency m_changeFrequency;

    private double m_priority;

    private long m_lastModified;

    public CrawlInfo() {
        m_changeFrequency = ChangeFrequency.UNKNOWN;
        m_priority = DEFAULT_PRIORITY;
        m_lastModified = Long.MAX_VALUE; // The year 292 million
    }

    // Copy constructor
    protected CrawlInfo(CrawlInfo that) {
        this.m_changeFrequency = that.m_changeFrequency;
        this.m_priority = that.m_priority;
        this.m_lastModified = that.m_lastModified;
    }

    public final ChangeFrequency getChangeFrequency() {
        return m_changeFrequency;
    }

    public final void setChangeFrequency(ChangeFrequency changeFrequency) {
        // Null maps to UNKNOWN, so the field is never null.
        m_changeFrequency = changeFrequency != null ? changeFrequency : ChangeFrequency.UNKNOWN;
    }

    public final double getPriority() {
        return m_priority;
    }

    public final void setPriority(double priority) {
        // Out-of-range values are clamped, not rejected: 1.7 becomes 1.0 and -0.2 becomes 0.0.
        m_priority = Math.max(0.0, Math.min(1.0, priority));
    }

    public final long getLastModified() {
        return m_lastModified;
    }

    public final void setLastModified(long lastModified) {
        m_lastModified = lastModified;
    }

    public final void reset() {
        m_changeFrequency = ChangeFrequency.UNKNOWN;
        m_priority = DEFAULT_PRIORITY;
        m_lastModified = Long.MAX_VALUE; // The year 292 million
    }

    public final CrawlInfo copy() {
        // Uses the protected copy constructor, so the result is a plain CrawlInfo even when called
        // on a subclass.
        return new CrawlInfo(this);
    }

}
