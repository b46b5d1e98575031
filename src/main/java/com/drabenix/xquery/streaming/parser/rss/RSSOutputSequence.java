package com.drabenix.xquery.streaming.parser.rss;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.CharArrayReader;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xml.io.Property;
import com.drabenix.xml.io.PropertySet;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.OutputSequenceDecorator;
import com.drabenix.xquery.streaming.parser.html.HTMLParser;

import java.io.IOException;

/**
 * An OutputSequence decorator class that passes the content of RSS description and
 * content:encoded elements on as parsed markup.
 *
 * This is realized by parsing descriptions as HTML.
 */
public class RSSOutputSequence extends DelegatingOutputSequence
{
    private final QueryRuntime m_queryRuntime;
    private final QName m_description;
    private final QName m_contentEncoding;

    private final UnsyncStringBuffer m_buffer;
    private final HTMLParser m_htmlParser;
    private final CharArrayReader m_reader;
    private final OutputSequenceDecorator m_skewDepth;
    private boolean m_isAccumulating;
    private boolean m_hasGenericMIMEType;

    private static final String DESCRIPTION = "description";
    private static final String TRAILER = "</description>";
    private static final XSString MIME_TYPE = new XSString(ContentType.APPLICATION_RSS_XML);

    /**
     * Creates an RSS OutputSequence.
     *
     * @param queryRuntime <code>QueryRuntime</code> instance.
     * @param mimeType Used to determine whether the MIME type is generic, in which case the
     * RSS content type is attached to the root element.
     */
    public RSSOutputSequence(QueryRuntime queryRuntime, XSString mimeType)
    {
        // The delegate starts as the null sequence. process() always sends parsed output to
        // whatever getOutputSequence() returns at that moment.
        super(NullOutputSequence.getInstance());
        m_queryRuntime = queryRuntime;
        m_buffer = new UnsyncStringBuffer();
        m_reader = new CharArrayReader();
        m_skewDepth = new OutputSequenceDecorator(NullOutputSequence.getInstance(),4);
        m_htmlParser = new HTMLParser(m_queryRuntime);
        // Only an empty MIME type or text/xml counts as generic. For any other type,
        // checkGenericContentType leaves annotations untouched.
        m_hasGenericMIMEType =
            mimeType.isEmpty() || mimeType.equals(ContentType.TEXT_XML);

        QNameTable qnt = m_queryRuntime.getNameTable();
        m_description = qnt.get(null, DESCRIPTION);
        m_contentEncoding = qnt.get("http://purl.org/rss/1.0/modules/content/", "encoded");
    }

    @Override
    public void storeElement(int id, CharArrayReference original, QName qname, int level,
        ElementAnnotation annotation, boolean empty) throws TLException
    {
        annotation = checkGenericContentType(level, annotation);

        // Every element start resets the flag, so only text that directly follows a description or
        // content:encoded start is buffered. QNames are compared by reference, so qname must come
        // from the same name table used in the constructor.
        m_isAccumulating = (qname == m_description || qname == m_contentEncoding);
        super.storeElement(id, original, qname, level, annotation, empty);
    }

    @Override
    public void storeElement(int id, CharArrayReference original, QName qname, int level,
        ElementAnnotation annotation, Attributes attributes, boolean empty)
        throws TLException
    {
        annotation = checkGenericContentType(level, annotation);

        m_isAccumulating = (qname == m_description || qname == m_contentEncoding);
        super.storeElement(id, original, qname, level, annotation, attributes, empty);
    }

    @Override
    public void storeText(int id, CharArrayReference data, int level, boolean last)
        throws TLException
    {
        if (m_isAccumulating) {
            // Text before the last chunk is kept in the buffer. The last chunk is appended to it, and
            // the whole buffer is parsed at once.
            if (last) {
                process(m_buffer.append(data), level);
                m_buffer.clear();
            } else m_buffer.append(data);
        } else super.storeText(id, data, level, last);
    }

    @Override
    public void storeCData(int id, CharArrayReference data, int level, boolean last)
        throws TLException
    {
        if (m_isAccumulating) {

            if (last) {
                // Unlike plain text, CDATA content has the closing description tag appended before
                // it is parsed.
                process(m_buffer.append(data).append(TRAILER), level);
                m_buffer.clear();
            } else m_buffer.append(data);

        } else super.storeCData(id, data, level, last);
    }

    private void process(CharArrayReference data, int level) throws TLException
    {
        m_reader.target(data);

        // Create wrapper elements that the parser requires...
        m_htmlParser.pushElement("html");
        m_htmlParser.pushElement("body");
        // Parser output goes through m_skewDepth to the current delegate, with level as its depth
        // delta. The one decorator is reused for every call.
        m_skewDepth.setOutputSequence(getOutputSequence());
        m_skewDepth.setDepthDelta(level);
        try {
            m_htmlParser.parse(m_queryRuntime, null, m_skewDepth, m_reader,
                NullPropertyAccessor.getInstance(), null);
        } catch (IOException x) {

            assert false :
                "Should never be thrown because we're dealing with an internal stream that " +
                "can't throw them.";

        } finally {
            // Clearing this in finally means text after a failed parse is passed straight through
            // rather than buffered again.
            m_isAccumulating = false;
        }
    }

    private ElementAnnotation checkGenericContentType(int level, ElementAnnotation annotation)
    {
        // Only elements stored with level 0 are tagged, and only when the MIME type was generic.
        if (level == 0 && m_hasGenericMIMEType) {

            // A missing annotation is created here, so callers must store the returned value
            // rather than the one they passed in.
            if (annotation == null) annotation = new ElementAnnotation();

            PropertySet ps = annotation.getPropertySet();
            if (ps == null) {

                annotation.setPropertySet(new PropertySet(
                    new Property(InputSequenceProperties.ORIGINAL_CONTENT_TYPE, MIME_TYPE)));

            } else ps.add(InputSequenceProperties.ORIGINAL_CONTENT_TYPE, MIME_TYPE);
        }

        return annotation;
    }
}
