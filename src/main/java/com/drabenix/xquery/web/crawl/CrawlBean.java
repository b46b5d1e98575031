package com.drabenix.xquery.web.crawl;

import com.drabenix.util.CharArrayReference;

/**
 * Used to model a crawl URL, group ID, annotations, and depth
 */
public class CrawlBean {

    private CharArrayReference m_URL;

    private int m_depth;

    private CharArrayReference m_annotation;

    private CharArrayReference m_groupId;

    /**
     * Creates an empty CrawlBean
     */
    public CrawlBean() {
        // Depth stays -1 until setDepth is called. URL, annotation and group id stay null.
        m_depth = CrawlerLink.DEPTH_UNLIMITED;
    }

    /**
     * Creates a CrawlBean with the depth set to the specified {@code depth}
     * 
     * @param depth
     *            the depth to be assigned to this CrawlBean
     */
    public CrawlBean(int depth) {
        // The value is stored as given, with no range check.
        m_depth = depth;
    }

    /**
     * Returns the URL associated with this CrawlBean
     * 
     * @return the URL associated with this CrawlBean
     */
    public CharArrayReference getURL() {
        return m_URL;
    }

    /**
     * Sets the URL to be associated with this CrawlBean
     * 
     * @param URL
     *            the URL to be set to this CrawlBean
     */
    public void setURL(CharArrayReference URL) {
        // Stores the caller's reference as given, so later changes through that reference show up
        // here.
        m_URL = URL;
    }

    /**
     * Returns the crawl depth associated with this CrawlBean
     * 
     * @return an int representing the depth associated with this CrawlBean
     */
    public int getDepth() {
        return m_depth;
    }

    /**
     * Sets the crawl depth to be associated with this CrawlBean
     * 
     * @param depth
     *            an int representing the depth to crawl
     */
    public void setDepth(int depth) {
        m_depth = depth;
    }

    /**
     * Returns the annotation associated with this CrawlBean
     * 
     * @return the annotation associated with this CrawlBean
     */
    public CharArrayReference getAnnotation() {
        return m_annotation;
    }

    /**
     * Sets the annotation to be associated with this CrawlBean
     * 
     * @param annotation
     *            the annotation to be added
     */
    public void setAnnotation(CharArrayReference annotation) {
        // Stores the caller's reference as given, unlike CrawlerLink.setAnnotation.
        m_annotation = annotation;
    }

    /**
     * Returns the group ID associated with this CrawlBean
     * 
     * @return the group ID associated with this CrawlBean
     */
    public CharArrayReference getGroupID() {
        return m_groupId;
    }

    /**
     * Sets the group ID to be associated with this CrawlBean
     * 
     * @param id
     *            the group ID to be added
     */
    public void setGroupId(CharArrayReference id) {
        // Stores the caller's reference as given, unlike CrawlerLink.setGroupId.
        m_groupId = id;
    }
}
