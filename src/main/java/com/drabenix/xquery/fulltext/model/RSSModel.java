package com.drabenix.xquery.fulltext.model;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTConsumer;
import com.drabenix.xquery.fulltext.quality.FTQualityModel;
import com.drabenix.xquery.semantic.Concepts;
import com.drabenix.xquery.semantic.SemanticInfo;
import com.drabenix.xquery.streaming.protocol.http.Browser;
import com.drabenix.xquery.web.Hyperlink;
import com.drabenix.xquery.web.WebConcepts;

/** Full-Text model class for RSS content.
 */
public class RSSModel extends AbstractXMLModel
{
    /** URI for feedburner ("rss.cnn.com/rss/cnn_living.rss") */
    public static final String FEEDBURNER_URI = "rss.cnn.com/rss/cnn_living.rss";

    /** URI for iTunes. */
    public static final String ITUNES_URI = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    /** Query runtime. */
    private QueryRuntime m_queryRuntime;

    // <item>
    private QName m_item;

    // <title>
    private QName m_title;

    // "rel" attribute.
    private QName m_rel;

    // <itunes:author>
    private QName m_itunesAuthor;

    private QName m_pubDate;

    /** The depth [relative to the containing element] of the &lt;item&gt;
     * element.
     */
    private int m_depthOfItem;

    /** The depth [relative to the containing element] of the &lt;description&gt;
     * element.
     */
    private int m_depthOfDescription;

    /** The node depth [relative to the containing portable representation]. */
    private int m_depthOfText;

    /** True if the current element is of interest.<br/>
     * The short summary of the feature is that <br/>
     *   a "title" element interests the consumer if <br/>
     *   its depth-of-containing-element > -1 .
     */
    private boolean m_include;

    /** String buffer. */
    private UnsyncStringBuffer m_buffer;

    /** Bitvector. */
    private final BitVector m_content;

    /** Bitvector. */
    private final BitVector m_links;

    /** Flag to include the text of the current title or content element. */
    private boolean m_includeElementText;

    /** Chained full-text model used to process the &lt;description&gt;
     * content. */
    private final HTMLModel m_htmlModel;

    /** The delegate model to be used. */
    private FullTextModel m_delegate;

    /** True if hyperlink title content is of interest. */
    private boolean m_isHyperlinkTitleOfInterest;

    /** True if title content is of interest. */
    private boolean m_isTitleOfInterest;

    /** True if hyperlink URI content is of interest. */
    private boolean m_isHyperlinkURIOfInterest;

    /** True if hyperlink content is of interest. */
    private boolean m_isHyperlinkOfInterest;

    /** True if  hyperlink beginning is of interest. */
    private boolean m_isHyperLinkBeginOfInterest;

    /** Buffered hyperlink. */
    private Hyperlink m_hyperlink;

    /** If TRUE, the consumer is collecting hyperlink title characters.<br/>
     * If FALSE, the consumer is collecting URI characters for the <br/>
     * hyperlink.<br/>
     * If null, the consumer should not collect.<br/>
     */
    private Boolean m_inHyperlink;

    /** Semantic information that this model is "interesting" in feeding
     * to the semantic FT consumer.
     */
    private SemanticInfo m_semanticInfo;

    /** Constructor. */
    public RSSModel()
    {
        // One chained HTML model is reused for every description. storeElement refreshes it before
        // each use.
        m_htmlModel = new HTMLModel("http://www.w3.org/1999/xhtml");

        // Both bit vectors are indexed by QName unique id and are filled in buildParaElements.
        m_content = new BitVector();
        m_links   = new BitVector();
    }

    /** {@inheritDoc } */
    public void initialize (QueryRuntime queryRuntime, FTConsumer ftConsumer)
    {
        // buildParaElements returns early for the same runtime, so names and bit sets are resolved
        // once per runtime.
        buildParaElements(queryRuntime);

        super.initialize(queryRuntime, ftConsumer);

        // The chained model feeds the same consumer, so description content reaches it directly.
        m_htmlModel.initialize(queryRuntime, ftConsumer);

        m_isHyperlinkTitleOfInterest = ftConsumer.isOfInterest(Concepts.HYPERLINK_TITLE);
        m_isTitleOfInterest          = ftConsumer.isOfInterest(Concepts.TITLE);
        m_isHyperlinkURIOfInterest   = ftConsumer.isOfInterest(Concepts.HYPERLINK_URI);
        m_isHyperlinkOfInterest      = ftConsumer.isOfInterest(WebConcepts.HYPERLINK);
        m_isHyperLinkBeginOfInterest = ftConsumer.isOfInterest(WebConcepts.HYPERLINK_BEGIN);

        // A Hyperlink exists only when HYPERLINK events are wanted, and it is kept across
        // initializations. m_inHyperlink is set non-null only in that case, which guards every use
        // of m_hyperlink.
        m_hyperlink = m_isHyperlinkOfInterest && m_hyperlink == null ? new Hyperlink()
            : m_hyperlink;
    }

    /** {@inheritDoc } */
    public void refresh()
    {
        super.refresh();
        // -1 means "not inside"; the depth >= 0 tests in storeElement rely on it.
        m_depthOfText = m_depthOfItem = m_depthOfDescription = -1;
        m_include = false;
        m_delegate = null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isMoreDataRequired()
    {
        // Only the HTML delegate can ask for more data, and only while a description is open.
        return m_delegate != null && m_delegate.isMoreDataRequired();
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasQualityInformation()
    {
        return true;
    }

    /** {@inheritDoc } */
    public void storeElement
    (
        int                 id,
        CharArrayReference  prefix,
        QName               current,
        int                 depth,
        ElementAnnotation   elementAnnotation,
        boolean             empty
    )
        throws TLException
    {
        // Semantic info applies only to the text of the element just opened.
        m_semanticInfo = null;

        super.storeElement(id, prefix, current, depth, elementAnnotation, empty);

        // While a description is open, every element goes to the HTML model. Item, title and link
        // matching is suspended until checkDepth clears the delegate.
        if (m_delegate != null)
            m_delegate.storeElement(id, prefix, current, depth, elementAnnotation, empty);
        else
        {
            m_inHyperlink = null;

            // An item interests a consumer when its depth
            // is 0 or greater. The same applies to title/media:description
            // elements...their depth [relative to the container node]
            // should be > -1 to interest a consumer.

            if (current == m_item)
            {
                // Recorded so checkDepth can end the item when a node at this depth or shallower
                // arrives.
                m_depthOfItem = depth;
                m_ftConsumer.markParagraphBoundary(true, null);

                if (m_isHyperlinkOfInterest) m_hyperlink.reset();

                m_includeElementText = false;
            }
            else
            if (current == m_title)
            {
                // A title counts inside an item or when it is the top element (depth 0).
                m_include = m_depthOfItem >= 0 || depth == 0;

                if (m_include)
                {
                    m_ftConsumer.markParagraphBoundary(true, null);

                    if (m_isHyperlinkOfInterest) m_inHyperlink = Boolean.TRUE;

                    m_includeElementText = true;
                }

                // The title event is sent for every title, included or not.
                if (m_isHyperlinkTitleOfInterest)
                    m_ftConsumer.onSemanticInfo(Concepts.HYPERLINK_TITLE, null);

                if (m_isTitleOfInterest) m_semanticInfo = Concepts.TITLE;
            }
            else
            if (current == m_itunesAuthor)
            {
                m_semanticInfo = Concepts.AUTHOR;
                m_includeElementText = true;
            }
            else
            if (m_links.test(current.getUniqueId()))
            {
                // A link element (link, origLink, commentRss or commentRSS) starts the URI part of
                // a hyperlink. Its text is collected as the URL and is not fed as content.
                if (m_isHyperlinkURIOfInterest)
                    m_ftConsumer.onSemanticInfo(Concepts.HYPERLINK_URI, null);

                if (m_isHyperLinkBeginOfInterest)
                    m_ftConsumer.onSemanticInfo(WebConcepts.HYPERLINK_BEGIN, null);

                if (m_isHyperlinkOfInterest) m_inHyperlink = Boolean.FALSE;

                m_includeElementText = false;
            }
            else
            {
                // Description, or content:encoded when enabled, counts only inside an item or at
                // the top.
                boolean content = (m_depthOfItem >= 0 || depth == 0) &&
                                                    m_content.test(current.getUniqueId());

                if (content)
                {
                    // checkDepth uses this depth to stop delegating once the description closes.
                    m_depthOfDescription = depth;
                    m_delegate = m_htmlModel;
                    // Clears state left from the previous description before the delegate takes
                    // over.
                    m_htmlModel.refresh();

                    m_ftConsumer.markParagraphBoundary(true, null);

                    m_includeElementText = true;
                }
                else
                m_includeElementText = false;

                // OR keeps a title's inclusion for the rest of the item; only checkDepth and
                // refresh clear it.
                m_include |= content;
            }
        }
    }

    /** {@inheritDoc } */
    public void storeAttribute
    (
        int                 id,
        CharArrayReference  prefix,
        QName               current,
        CharArrayReference  value,
        int                 depth,
        TypeAnnotation      attributeAnnotation,
        AttributeMarkup     attributeMarkup,
        boolean             complete
    )
            throws TLException
    {
        super.storeAttribute
        (id, prefix, current, value, depth, attributeAnnotation, attributeMarkup, complete);

        // The rel attribute is read only on link elements, that is, while m_inHyperlink is FALSE.
        // Split values are buffered until complete, as in storeText.
        if ( m_inHyperlink != null && ! m_inHyperlink)
            if (current == m_rel)
            {
                if (complete)
                {
                    boolean buffered = m_buffer != null && m_buffer.length() > 0;

                    // The rel tokens are parsed into the hyperlink's robots policy.
                    m_hyperlink.getRobotsPolicy().parseMetaContent(buffered ? m_buffer.append(value) : value, false);

                    if (buffered) m_buffer.clear();
                }
                else
                {
                    if (m_buffer == null) m_buffer = new UnsyncStringBuffer();
                    m_buffer.append(value);
                }
            }

        // Attributes are always forwarded to an active delegate as well.
        if (m_delegate != null)
            m_delegate.storeAttribute
            (id, prefix, current, value, depth, attributeAnnotation, attributeMarkup, complete);
    }

    /** {@inheritDoc } */
    public void storeComment (int id, CharArrayReference commentText, int depth, boolean complete)
        throws TLException
    {
        super.storeComment(id, commentText, depth, complete);

        if (m_delegate != null)
            m_delegate.storeComment(id, commentText, depth, complete);
    }

    /** {@inheritDoc } */
    public void storePI
    (
        int                 id,
        CharArrayReference  target,
        CharArrayReference  data,
        int                 depth,
        CharArrayReference  uri,
        boolean             complete
    )
        throws TLException
    {
        super.storePI(id, target, data, depth, uri, complete);

        if (m_delegate != null)
            m_delegate.storePI(id, target, data, depth, uri, complete);
    }

    /** {@inheritDoc } */
    public void storeCData (int id, CharArrayReference text, int depth, boolean complete)
        throws TLException
    {
        super.storeCData(id, text, depth, complete);

        // CDATA outside a description goes straight to process, where m_include still decides
        // whether it reaches the consumer.
        if (m_delegate != null)
            m_delegate.storeCData(id, text, depth, complete);
        else
            process(text, complete);
    }

    /** {@inheritDoc } */
    public void storeText (int id, CharArrayReference value, int depth, boolean complete)
        throws TLException
    {
        super.storeText(id, value, depth, complete);

        // Hyperlink text goes on to delegation and plain text too, where the title's text is
        // indexed and a link's text, never included, is not. Plain text is
        // processed only when deeper than the item's children. With an item at depth 1 and a title
        // at 2, title text at 3 passes (3 > 2), while text directly in the item at 2 does not.
        // Outside an item (-1), any text with depth > 0 passes.
        if (m_inHyperlink != null)
        {
            if (m_inHyperlink)
                m_hyperlink.appendToTitle(value);
            else
                m_hyperlink.appendToLink(value);

            // A hyperlink is emitted once a complete chunk arrives and both URL and title are set.
            // It is resolved before hasURL is checked, then reset for the next pair.
            if (complete && m_hyperlink.getURL() != null && m_hyperlink.getTitle() != null)
            {
                resolve(m_hyperlink);
                if (m_hyperlink.hasURL())
                    m_ftConsumer.onSemanticInfo(WebConcepts.HYPERLINK, m_hyperlink);

                m_hyperlink.reset();
            }
        }
        if (m_delegate != null)
            m_delegate.storeText(id, value, depth, complete);
        else
        if (depth > m_depthOfItem + 1 && m_includeElementText)
            process(value, complete);
    }

    /**
     * {@inheritDoc}
     */
    protected void checkDepth(int depth)
    {
        // A node at a recorded depth or shallower closes that description or item.
        super.checkDepth(depth);

        if (m_depthOfDescription >= depth)
        {
            m_depthOfDescription = -1;
            m_delegate = null;
        }

        if (m_depthOfItem >= depth)
        {
            m_depthOfItem = -1;
            m_include = false;

            m_inHyperlink = null;
        }

        if (m_depthOfText >= depth) m_include = false;

        // A node at the depth of the item's children ends the title or link whose text the
        // hyperlink takes.
        if (m_depthOfItem + 1 >= depth) m_inHyperlink = null;
    }

    /**
     * Builds the paragraph element list.
     * @param queryRuntime Query runtime
     */
    private void buildParaElements(QueryRuntime queryRuntime)
    {
        // Same runtime means the same name table, so the QNames and bits already set still hold.
        if (m_queryRuntime == queryRuntime) return;

        m_queryRuntime = queryRuntime;

        QNameTable qnt = queryRuntime.getNameTable();

        m_item  = qnt.get(null, "item");
        m_title = qnt.get(null, "title");
        m_rel   = qnt.get(null, "rel");

        m_pubDate = qnt.get(null, "pubDate");

        m_links.set(qnt.get(null, "link").getUniqueId());
        m_links.set(qnt.get(FEEDBURNER_URI, "origLink").getUniqueId());

        m_links.set(qnt.get("http://wellformedweb.org/CommentAPI/", "commentRss").getUniqueId());
        m_links.set(qnt.get("http://wellformedweb.org/CommentAPI/", "commentRSS").getUniqueId());

        m_content.set(qnt.get(null, "description").getUniqueId());

        // When enabled by the browser, the content:encoded element is
        // treated as content just like the description element.

        if (Browser.getInstance(queryRuntime).isContentEncodingInRSS())
        {
            // content:encoded is treated as content only when the browser setting enables it.
            m_content.set(qnt.get("http://purl.org/rss/1.0/modules/content/", "encoded").getUniqueId());
        }

        // Podcast-related elements

        m_itunesAuthor = qnt.get(ITUNES_URI, "author");
    }

    /**
     * Process the supplied text. Only update characters whose depth > m_depthOfItem
     * @param text      supplied text
     * @param endOfText TRUE if this is the last portable rep sent for this word
     * @throws TLException [Normal processing].
     */
     private void process(CharArrayReference text, boolean endOfText) throws TLException
     {
         // m_include gates raw text to the consumer. Semantic info is reported independently of
         // it.
         if (m_include)
             m_ftConsumer.assign(text, FTQualityModel.Type.RAW_TEXT);

         if (m_semanticInfo != null)
         {
             if (m_buffer == null) m_buffer = new UnsyncStringBuffer();

             m_buffer.append(text);

             // The semantic value is reported only when the text ends.
             if (endOfText)
             {
                 m_ftConsumer.onSemanticInfo(m_semanticInfo, m_buffer);
                 m_buffer.clear();
             }
         }

         if (endOfText)
         {
             // Boundaries after each finished text keep words from adjacent elements from merging.
             m_ftConsumer.markWordBoundary();
             m_ftConsumer.markSentenceBoundary();
         }
     }
}
