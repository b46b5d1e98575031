package com.drabenix.xquery.fulltext.model;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTConsumer;

import java.util.HashSet;
import java.util.Set;

/**
 * Full-Text model class for handling pages from blogspot.com.<br/>
 * <br/>
 * Suppress processing events associated with content in the following<br/>
 * &lt;div&gt; <br/>
 *  elements:<br/>
 *  "header-outer"<br/>
 *  "footer-outer"<br/>
 *  "left-sidebar-wrapper"<br/>
 *  "sidebar-wrapper"<br/>
 *  "crosscol-wrapper"<br/>
 *  "footer-wrapper"<br/>
 *  "header-wrapper"<br/>
 *  "sidebar-right-1"<br/>
 */
public class BlogSpotModel extends HTMLModel
{
    /** &lt;div&gt; QName */
    private QName m_div;

    /** [@] id qname  */
    private QName m_id;

    /** Depth at which the ignored &lt;div&gt; element ends. While it is
     * greater than zero, content will not be fed to the consumer.
     * The value will be set to -1 when no element is being ignored.
     */
    private int m_ignoredDivDepth = -1;

    /** True if the current element is a &lt;div&gt; element. False otherwise. */
    private boolean m_inDiv;

    /** String buffer. */
    private UnsyncStringBuffer m_buffer;

//_______________________________________________________static

    /** &lt;div&gt; [@] id values to be ignored. */
    private static final Set<CharArrayReference> IGNORED =
        new HashSet<CharArrayReference>();

    static
    {
        // Each entry must equal the whole id value; a partial match does not count.
        IGNORED.add(new CharString("header-outer"));
        IGNORED.add(new CharString("footer-outer"));

        IGNORED.add(new CharString("left-sidebar-wrapper"));
        IGNORED.add(new CharString("sidebar-wrapper"));
        IGNORED.add(new CharString("crosscol-wrapper"));
        IGNORED.add(new CharString("footer-wrapper"));
        IGNORED.add(new CharString("header-wrapper"));
        IGNORED.add(new CharString("sidebar-right-1"));
    }

    /** Constructor.
     */
    public BlogSpotModel(String nameSpaceURI)
    {
        super(nameSpaceURI);
    }

    /**
     * {@inheritDoc}
     */
    public void initialize (QueryRuntime queryRuntime, FTConsumer ftConsumer)
    {
        // QNames are looked up only on the first call, while m_div is still null; later calls
        // reuse them.
        super.initialize(queryRuntime, ftConsumer);

        if (m_div == null)
        {
            QNameTable qnt = queryRuntime.getNameTable();

            m_div = qnt.get("http://www.w3.org/1999/xhtml", "div");
            m_id  = qnt.get(null, "id");
        }
    }

    /**
     * {@inheritDoc}
     */
    protected boolean testIgnored(QName current, int depth)
    {
        // Content is dropped when the superclass ignores it or while a matched div is open at a
        // depth greater than zero. A div matched at depth 0 is not suppressed by this test.
        return super.testIgnored(current, depth) || m_ignoredDivDepth > 0;
    }

    /**
     * {@inheritDoc}
     */
    protected void checkDepth(int depth, int node) throws TLException
    {
        super.checkDepth(depth, node);

        // Any node at the matched div's depth or shallower (a sibling or an ancestor) ends
        // suppression. Virtual elements being introduced do not end it.
        if (depth <= m_ignoredDivDepth && ! isIntroducingVirtualElement())
            m_ignoredDivDepth = -1;
    }

    /**
     * {@inheritDoc}
     */
    public void storeElement
    (
        int                 id,
        CharArrayReference  prefix,
        QName               current,
        int                 depth,
        ElementAnnotation   annotation,
        boolean             empty
    )
        throws TLException
    {
        // Attributes arrive after their element, so this flag tells storeAttribute whether the
        // owner is a div.
        super.storeElement(id, prefix, current, depth, annotation, empty);

        m_inDiv = current == m_div;
    }

    /**
     * {@inheritDoc}
     */
    public void storeAttribute
    (
        int                 id,
        CharArrayReference  prefix,
        QName               current,
        CharArrayReference  value,
        int                 depth,
        TypeAnnotation      annotation,
        AttributeMarkup     attributeMarkup,
        boolean             complete
    )
        throws TLException
    {
        super.storeAttribute
        (id, prefix, current, value, depth, annotation, attributeMarkup, complete);

        // Only the id of a div is checked, and only when nothing is already suppressed. An id on a
        // div nested inside an ignored div therefore leaves the outer depth unchanged.
        if (m_inDiv && m_ignoredDivDepth < 0 && current == m_id)
        {
            if (complete)
            {
                // If the value came in several chunks, earlier chunks sit in m_buffer. The final
                // chunk is appended, and the whole value is tested against IGNORED. A single-chunk
                // value is tested directly, without buffering.
                boolean buffered = m_buffer != null && m_buffer.length() > 0;

                if (buffered) value = m_buffer.append(value);

                // The attribute sits one level below its element, so depth - 1 is the div's own
                // depth. For example, an id at depth 3 records a div depth of 2.
                if (IGNORED.contains(value))
                {
                    m_ignoredDivDepth = depth - 1;
                    markIgnored(depth - 1);
                }

                // Cleared only after it was used, so the next split value starts empty.
                if (buffered) m_buffer.clear();
            }
            else
            {
                // A partial value is buffered until the chunk marked complete arrives.
                if (m_buffer == null) m_buffer = new UnsyncStringBuffer();
                m_buffer.append(value);
            }
        }
    }
}
