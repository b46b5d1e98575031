/*
 * Turns a sitemap document into hyperlink events for the full-text consumer, one per url or
 * sitemap entry. storeElement opens an entry, resetting the shared Hyperlink and recording its
 * depth, then notes which child element is current. storeText fills the hyperlink's URL and crawl
 * info from that child's complete text. checkDepth, called first by the store methods, closes the
 * child and emits the hyperlink when a later node arrives at the entry's depth or shallower.
 * Nothing is tracked unless the consumer is interested in hyperlinks.
 */
package com.drabenix.xquery.fulltext.model;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTConsumer;
import com.drabenix.xquery.web.Hyperlink;
import com.drabenix.xquery.web.WebConcepts;
import com.drabenix.xquery.web.crawl.CrawlInfo;

/**  Full-Text model class for web sitemaps.
 *
 *
 */
public class SitemapModel extends AbstractFullTextModel
{
    /** URI for sitemaps. */
    public static final String NAMESPACE = "http://www.sitemaps.org/schemas/sitemap/0.9";

    /** Query runtime. */
    private QueryRuntime m_queryRuntime;

    // <sitemap>
    private QName m_sitemap;

    // <loc>
    private QName m_loc;

    // <lastmod>
    private QName m_lastmod;

    // <url>
    private QName m_url;

    // <changefreq>
    private QName m_changefreq;

    // <priority>
    private QName m_priority;

    /**
     * Collects incomplete text chunks until the complete chunk arrives, so a value split across
     * several calls is parsed whole.
     */
    private final UnsyncStringBuffer m_buffer;

    private final Hyperlink m_hyperlink;

    private boolean m_isHyperlinkOfInterest;

    /**
     * Child element of the open entry whose text is being read, or null outside such a child.
     */
    private QName m_current;

    private final XSDateTime m_dateTime;

    private final XSDate m_date;

    private final XSDouble m_double;

    /**
     * Depth of the open url or sitemap entry, or -1 when none is open.
     */
    private int m_depth;

    /**
     * Constructor.
     */
    SitemapModel()
    {
        // These objects are allocated once and reused for every entry, so each is reset or
        // reattached before use rather than recreated.
        m_buffer = new UnsyncStringBuffer();
        m_hyperlink = new Hyperlink();
        m_dateTime = new XSDateTime();
        m_date = new XSDate();
        m_double = new XSDouble();
    }

    /**
     * {@inheritDoc}
     */
    public void refresh()
    {
        m_depth = -1;
    }

    /**
     * {@inheritDoc}
     */
    public void initialize (QueryRuntime queryRuntime, FTConsumer ftConsumer)
    {
        super.initialize(queryRuntime, ftConsumer);

        m_isHyperlinkOfInterest = ftConsumer.isOfInterest(WebConcepts.HYPERLINK);

        // Names are looked up only when the runtime changes and hyperlinks are of interest;
        // otherwise the earlier names are kept, and storeElement ignores elements anyway.
        if (m_queryRuntime != queryRuntime && m_isHyperlinkOfInterest)
        {
            m_queryRuntime = queryRuntime;

            QNameTable qnt = queryRuntime.getNameTable();

            m_sitemap = qnt.get(SitemapModel.NAMESPACE, "sitemap");
            m_loc = qnt.get(SitemapModel.NAMESPACE, "loc");
            m_lastmod = qnt.get(SitemapModel.NAMESPACE, "lastmod");
            m_url = qnt.get(SitemapModel.NAMESPACE, "url");
            m_changefreq = qnt.get(SitemapModel.NAMESPACE, "changefreq");
            m_priority = qnt.get(SitemapModel.NAMESPACE, "priority");
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isMoreDataRequired()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void storeElement
    (
        int index,
        CharArrayReference prefix,
        QName current,
        int depth,
        ElementAnnotation annotation,
        boolean empty
    )
        throws TLException
    {
        // Runs before the reset below so the previous entry's hyperlink is emitted before a new
        // url or sitemap element clears it.
        checkDepth(depth);

        if (m_isHyperlinkOfInterest)
            if (current == m_sitemap || current == m_url)
            {
                // Starting a new entry discards any URL or crawl info left from the previous one.
                m_hyperlink.reset();
                m_depth = depth;
            }
            else
            if (m_depth > 0)
                m_current = current;
    }

    /**
     * {@inheritDoc}
     */
    public void storeComment(int index, CharArrayReference text, int depth, boolean complete)
        throws TLException
    {
        checkDepth(depth);
    }

    /**
     * {@inheritDoc}
     */
    public void storePI
    (
        int index,
        CharArrayReference target,
        CharArrayReference data,
        int depth,
        CharArrayReference uri,
        boolean complete
    )
        throws TLException
    {
        checkDepth(depth);
    }

    /**
     * {@inheritDoc}
     */
    public void storeCData(int index, CharArrayReference text, int depth, boolean complete)
        throws TLException
    {
        // CDATA is handled exactly as text, so a loc or priority value wrapped in CDATA is read
        // the same way.
        storeText(index, text, depth, complete);
    }

    /**
     * {@inheritDoc}
     */
    public void storeText(int index, CharArrayReference text, int depth, boolean complete)
        throws TLException
    {
        checkDepth(depth);

        // Only complete text is used; earlier chunks are held in m_buffer and prepended.
        if (m_isHyperlinkOfInterest  && m_current != null && !complete)
            m_buffer.append(text);

        if (m_isHyperlinkOfInterest  && m_current != null && complete)
        {
            // Joins the buffered chunks with the final one before the value is interpreted.
            if (m_buffer.length() > 0) text = m_buffer.append(text);

            if (m_current == m_loc)
                m_hyperlink.setURL(text.copy(true));
            else
            if (m_current == m_lastmod)
            {
                // Either date or dateTime in this case.
                boolean date = text.indexOf('T') < 0;

                // A value without a 'T' separator is parsed as xs:date, otherwise as xs:dateTime;
                // if validation fails, last-modified is simply left unset.
                if (date)
                    m_date.attach(text);
                else
                    m_dateTime.attach(text);

                if ((date ? m_date : m_dateTime).validate(m_queryRuntime))
                {
                    m_hyperlink.getCrawlInfo().setLastModified(date ? m_date.getDate() : m_dateTime.getDateTime());
                }
            }
            else
            if (m_current == m_changefreq)
            {
                // Uppercasing maps a value such as "weekly" to the name "WEEKLY" for valueOf; a
                // word with no matching constant throws IllegalArgumentException, which is logged
                // and leaves the frequency unset.
                String changeFreqStr = text.toString().toUpperCase();

                try
                {
                    m_hyperlink.getCrawlInfo().setChangeFrequency(CrawlInfo.ChangeFrequency.valueOf(changeFreqStr));
                }
                catch (IllegalArgumentException e)
                {
                    Log log = m_queryRuntime.getSystemLog();
                    if (log.isLoggingEnabledForError())
                        log.error("Unrecognized change frequency in sitemap.", e);
                }
            }
            else
            if (m_current == m_priority)
            {
                m_double.attach(text);

                // An invalid number is logged and leaves the priority unset rather than failing
                // the document.
                if (m_double.validate(m_queryRuntime))
                    m_hyperlink.getCrawlInfo().setPriority(m_double.getDoubleValue());
                else
                {
                    Log log = m_queryRuntime.getSystemLog();
                    if (log.isLoggingEnabledForError())
                        log.error("Invalid priority [" + text + "]in sitemap.");
                }
            }

            // Clears the buffer after each complete value, whichever child it belonged to, so
            // chunks never carry into the next value.
            m_buffer.clear();
        }
    }

    /**
     * Emits the buffered hyperlink once the depth returns to that of the
     * enclosing &lt;url&gt; or &lt;sitemap&gt; element.
     * @param depth Depth (relative to containing node)
     * @throws TLException [Normal Error]
     */
    private void checkDepth(int depth) throws TLException
    {
        // A node at the depth of the entry's children or shallower ends the child that m_current
        // names.
        if (depth <= m_depth + 1)
            m_current = null;

        // Example: with a url at depth 1, its loc at 2 and the loc text at 3, a following child at
        // 2 only clears m_current, while the next url at 1 emits the finished hyperlink and resets
        // m_depth. The last entry is emitted only when some later node reaches its depth or
        // shallower.
        if (depth <= m_depth)
        {
            m_ftConsumer.onSemanticInfo(WebConcepts.HYPERLINK, m_hyperlink);
            m_depth = -1;
        }
    }
}
