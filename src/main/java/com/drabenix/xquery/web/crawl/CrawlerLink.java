package com.drabenix.xquery.web.crawl;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;
import com.drabenix.xquery.fulltext.quality.FTQualityModel;
import com.drabenix.xquery.internal.InternalExecutionContext;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.web.Hyperlink;

import java.io.PrintStream;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;

/**
 * The {@code CrawlerLink} class augments {@link Hyperlink} with features that are useful to the crawler.
 */
public class CrawlerLink extends Hyperlink {

    private URL m_url;

    /**
     * Integer representing the current crawl depth, where {@code DEPTH_UNLIMITED} signals unlimited depth
     */
    private int m_depth;

    /**
     * Integer representing the depth limit, where {@code DEPTH_UNLIMITED} signals unlimited depth
     */
    private int m_depthLimit;

    /**
     * The crawl type defines whether this URL is to be given new life ({@code NEW}) or if it is to be updated ({@code UPDATE})
     */
    private FTQualityModel.Type m_type;

    /**
     * Long that signifies the last modified date of this resource
     */
    private long m_lastModified;

    /**
     * The host-specific crawl information, e.g. crawl delay, for the url's host
     */
    private HostCrawlInfo m_hostCrawlInfo;

    private CrawlerLink m_origin;

    /**
     * The annotation assigned to this link
     */
    private CharArrayReference m_annotation;

    /**
     * The group ID associated with this link
     */
    private CharArrayReference m_groupId;

    public static final int DEPTH_UNLIMITED = -1;

    /**
     * Flag stating whether this CrawlerLink is an internal reference
     */
    private boolean m_internalReference;

    /**
     * Checked against the lower-cased protocol, so entries must be lower case.
     */
    private static final Set<String> IGNORABLE_PROTOCOLS = new HashSet<String>();

    static {
        IGNORABLE_PROTOCOLS.add("mailto");
        IGNORABLE_PROTOCOLS.add("javascript");
        IGNORABLE_PROTOCOLS.add("aim");
        IGNORABLE_PROTOCOLS.add("webcal");
        IGNORABLE_PROTOCOLS.add("mms");
        IGNORABLE_PROTOCOLS.add("tig");
        IGNORABLE_PROTOCOLS.add("tiginternal");
    }

    /**
     * Creates an empty {@link CrawlerLink}
     */
    CrawlerLink() {

    }

    /**
     * Creates a duplicate {@link CrawlerLink}
     * 
     * @param link
     *            the original {@link Hyperlink}
     * @param depth
     *            the depth of the current {@link Hyperlink}
     */
    CrawlerLink(Hyperlink link, int depth) {
        // Type, annotation and group id stay null. The depth limit starts unlimited.
        super(link);
        m_depth = depth;
        m_depthLimit = DEPTH_UNLIMITED;
    }

    /**
     * Creates a new {@link CrawlerLink} with supplied information
     * 
     * @param URL
     *            the {@link URL} for this {@link CrawlerLink}
     * @param title
     *            the title that was attached to the URL
     * @param depth
     *            the crawl depth for this {@link CrawlerLink}
     * @param crawlType
     *            the {@link FTQualityModel.Type} associated with this {@link CrawlerLink}
     * @param annotation
     *            the annotation associated with this URL
     * @param groupId
     *            the group id associated with this {@link CrawlerLink}
     */
    public CrawlerLink(URL URL, CharArrayReference title, int depth, FTQualityModel.Type crawlType,
            CharArrayReference annotation, CharArrayReference groupId) {
        super(title);
        m_url = URL;
        m_depth = depth;
        m_type = crawlType;
        m_annotation = annotation;
        m_depthLimit = DEPTH_UNLIMITED;
        m_groupId = groupId;
    }
    

    /**
     * Creates a new {@link CrawlerLink} with supplied information
     * 
     * @param URL
     *            the text of the URL for this {@link CrawlerLink}
     * @param depth
     *            the crawl depth for this {@link CrawlerLink}
     * @param crawlType
     *            the {@link FTQualityModel.Type} associated with this {@link CrawlerLink}
     * @param annotation
     *            the annotation associated with this URL
     * @param groupId
     *            the group id associated with this {@link CrawlerLink}
     * @param internalReference
     *            flag stating whether this CrawlerLink is an internal reference
     */
    public CrawlerLink(CharArrayReference URL, int depth, FTQualityModel.Type crawlType, CharArrayReference annotation, CharArrayReference groupId,
            boolean internalReference) {
        // m_url stays null here. realize() resolves it later, unless this is an internal
        // reference.
        super(URL);
        m_depth = depth;
        m_type = crawlType;
        m_annotation = annotation;
        m_depthLimit = DEPTH_UNLIMITED;
        m_internalReference = internalReference;
        m_groupId = groupId;
    }

    /**
     * Gets the {@link URL} with this {@link CrawlerLink}
     * 
     * @return the {@link URL} associated with this {@link CrawlerLink}
     */
    public final URL getParsedURL() {
        return m_url;
    }

    /**
     * Sets the {@link URL} to be included in this {@link CrawlerLink}
     * 
     * @param URL
     *            the {@link URL} to be included
     */

    public final void setURL(URL URL) {
        // The text form is prefixed with the group id while m_url keeps the unprefixed URL. For
        // that reason setGroupId must be called before this to affect the prefix.
        setURL(Crawler.prefixWebUrl(URL.asString(), m_groupId));
        m_url = URL;
    }

    public final void setGroupId(CharArrayReference groupId) {
        // Stores the result of copy(true) rather than the argument itself. Null clears the group
        // id.
        m_groupId = groupId != null ? groupId.copy(true) : null;
    }

    public final CharArrayReference getGroupId() {
        return m_groupId;
    }

    /**
     * Sets the {@link URL} associated with this {@link CrawlerLink}
     * 
     * @param runtime
     *            the relevant {@link QueryRuntime}
     * @param URL
     *            the text of this URL
     * @param location
     *            the base URL of the containing page which is used to resolve relative hyperlinks
     * @return {@code true} if a protocol handler could be found, or {@code false} if this link can be safely ignored (because it is something like a
     *         {@code mailto:} link)
     * @throws TLException
     *             if the syntax exception was caused by anything except an ignorable protocol
     */
    public final boolean setURL(QueryRuntime runtime, CharArrayReference URL, CharArrayReference location) throws TLException {
        InternalExecutionContext engine = runtime.getXQueryEngine().getInternalContext();
        // A relative URL is resolved against the containing page's location.
        final URI absoluteURI = new URI(runtime, location, URL);
        CharArrayReference protocol = absoluteURI.getProtocol();
        ProtocolHandler handler = engine.getProtocolHandler(protocol);
        if (handler != null) {
            setURL(handler.getURL(runtime, absoluteURI.getURI()));
            return true;
        } else if (protocol == null) //can't resolve a URL without a protocol
        {
            return false;
        } else if (IGNORABLE_PROTOCOLS.contains(protocol.toString().toLowerCase())) {
            return false;
        } else {
            // A protocol that is neither handled nor ignorable is reported as a malformed URI.
            throw QueryIOException.malformedUri(new MalformedURLException(), URL.toString());
        }
    }

    /**
     * Returns the current crawl depth of this {@link CrawlerLink} (measured in clicks)
     * 
     * @return an integer representing the current crawl depth of this {@link CrawlerLink}
     */
    public final int getCrawlDepth() {
        return m_depth;
    }

    public final int getCrawlDepthLimit() {
        return m_depthLimit;
    }

    public final void setCrawlDepthLimit(int depthLimit) {
        m_depthLimit = depthLimit;
    }

    /**
     * Returns the {@link FTQualityModel.Type} associated with this {@link CrawlerLink} of either {@code NEW} or {@code UPDATE}
     * 
     * @return the {@link FTQualityModel.Type} that represents if this CrawlerLink is NEW or UPDATE
     */
    public final FTQualityModel.Type getType() {
        return m_type;
    }

    /**
     * Returns the last modified date of this {@link CrawlerLink}
     * 
     * @return the last modified date of this {@link CrawlerLink}
     */
    public final long getLastModified() {
        return m_lastModified;
    }

    /**
     * Sets the last modified date for this {@link CrawlerLink}
     * 
     * @param modified
     *            the last modified date to be associated with this {@link CrawlerLink}
     */
    public final void setLastModified(long modified) {
        m_lastModified = modified;
    }

    /**
     * Returns the annotation associated with this {@link CrawlerLink}, or {@code null} if none exists
     * 
     * @return annotation associated with this {@link CrawlerLink}, or {@code null} if none exists
     */
    public final CharArrayReference getAnnotation() {
        return m_annotation;
    }

    /**
     * Sets the annotation for this {@link CrawlerLink}
     * 
     * @param annotation
     *            the annotation to be associated with this {@link CrawlerLink}
     */
    public final void setAnnotation(CharArrayReference annotation) {
        // Stores the result of copy(true) rather than the argument itself. Null clears the
        // annotation.
        m_annotation = annotation != null ? annotation.copy(true) : null;
    }

    /**
     * Sets the host crawl info for this {@link CrawlerLink}
     * 
     * @param crawlInfo
     *            the host crawl info to be associated with this {@link CrawlerLink}
     */
    public final void associate(HostCrawlInfo crawlInfo) {
        m_hostCrawlInfo = crawlInfo;
    }

    /**
     * Waits until the throttling interval for this {@link CrawlerLink} and its host is met
     */
    public final void delay() {
        // With no HostCrawlInfo associated, this returns at once without waiting.
        if (m_hostCrawlInfo != null) {
            m_hostCrawlInfo.delay();
        }
    }

    /**
     * Returns whether there is a throttled delay still needed for this {@link CrawlerLink} and its host (will return false if this {@link CrawlerLink}
     * has not been associated with a {@link HostCrawlInfo})
     * 
     * @return <code>true</code> if the throttled delay for this {@link CrawlerLink} and it's host is still necessary.
     *         <code>false</code> if this {@link CrawlerLink} is not associated with a {@link HostCrawlInfo}.
     */
    public final boolean isDelayNeeded() {
        return (m_hostCrawlInfo != null) && m_hostCrawlInfo.isDelayNeeded();
    }

    /**
     * Returns the flag on this {@link CrawlerLink} stating whether the link is an internal reference
     * 
     * @return the flag on this {@link CrawlerLink} stating whether the link is an internal reference
     */
    public boolean isInternalReference() {
        return m_internalReference;
    }

    /**
     * Returns null when the link should be dropped because of a missing or ignorable protocol.
     * Links already parsed, and internal references, are returned unchanged.
     */
    final CrawlerLink realize(QueryRuntime runtime, CharArrayReference location) throws TLException {
        if ((m_url == null) && !m_internalReference) {
            if (!setURL(runtime, Crawler.removeWebProtocol(getURLNoAnchor()), location)) {
                return null;
            }
        }
        return this;
    }

    final void setOrigin(CrawlerLink origin) {
        m_origin = origin;
    }

    final CrawlerLink getOrigin() {
        return m_origin;
    }

    final void trace(PrintStream out) {
        // Integer.MAX_VALUE leaves the walk bounded only by the end of the origin chain.
        trace(out, Integer.MAX_VALUE);
    }

    /**
     * Prints this link, then up to maxGenerations ancestors along the origin chain. For example,
     * maxGenerations 2 prints at most two "... from" lines.
     */
    final void trace(PrintStream out, int maxGenerations) {
        out.print(this);
        out.print(", title [");
        out.print(getTitle());
        out.println(']');
        CrawlerLink link = m_origin;
        for (int generation = 0; (link != null) && (generation < maxGenerations); ++generation, link = link.m_origin) {
            out.print("  ... from ");
            out.println(link);
        }
    }
}
