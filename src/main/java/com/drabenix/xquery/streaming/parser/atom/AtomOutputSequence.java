/*
 * Rewrites an event stream from an Atom feed so that the text of a content element whose type is
 * "html" is run through an HTMLParser and comes out as markup events instead of text. Element
 * events decide whether the current element is the Atom content element and whether its type
 * attribute is "html". Text and CDATA events are then either passed straight to the delegate or
 * collected in a shared buffer. When the last chunk of collected text arrives, process parses it
 * into the current delegate, with depths shifted by the content element's level. Level-0 elements
 * are also tagged with an Atom original content type when the stream's declared type was empty or
 * text/xml.
 */
package com.drabenix.xquery.streaming.parser.atom;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.CharArrayReader;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xml.io.Property;
import com.drabenix.xml.io.PropertySet;
import com.drabenix.xml.parser.ParserOptions;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.MutableQueryRuntime;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.OutputSequenceDecorator;
import com.drabenix.xquery.streaming.parser.html.HTMLParser;

import java.io.IOException;

/**
 * An <code>AtomOutputSequence</code> captures atom element events in order to
 * determine if the content is HTML, HTML content is then passed to an <code>HTMLParser</code>
 * to produce proper markup events.
 */
public class AtomOutputSequence extends DelegatingOutputSequence {
    private final QueryRuntime m_queryRuntime;
    private final QName m_content;
    private final QName m_type;
    private final UnsyncStringBuffer m_buffer;
    private final HTMLParser m_htmlParser;
    private final CharArrayReader m_reader;
    private final OutputSequenceDecorator m_skewDepth;
    private boolean m_isAccumulating;
    private boolean m_isHTML;
    private boolean m_hasGenericMIMEType;

    private static final String TRAILER = "</content>";
    private static final String HTML = "html";
    private static final XSString MIME_TYPE = new XSString("application/atom+xml");

    /**
     * Construct an atom element output sequence.
     *
     * @param queryRuntime
     * @param contentType
     */
    public AtomOutputSequence(QueryRuntime queryRuntime, XSString contentType) {
        // The delegate starts as a null sequence; process reads whichever delegate is current when
        // it runs.
        super(NullOutputSequence.getInstance());
        QNameTable nameTable = queryRuntime.getNameTable();
        new MutableQueryRuntime(queryRuntime).setOption(ParserOptions.BUILT_IN_ENTITIES, ParserOptions.HTML);
        m_queryRuntime = queryRuntime;
    	m_buffer = new UnsyncStringBuffer();
        m_type = nameTable.get(null, "type");
        m_content = nameTable.get("http://www.w3.org/2005/Atom", "content");
        m_reader = new CharArrayReader();
        // The depth delta given here is replaced by the element level on every call to process.
        m_skewDepth = new OutputSequenceDecorator(NullOutputSequence.getInstance(), 1);
        m_htmlParser = new HTMLParser(queryRuntime);
        // Computed once per instance, so every level-0 element in the stream gets the same
        // treatment.
        m_hasGenericMIMEType = contentType.isEmpty() || contentType.equals(ContentType.TEXT_XML);
    }

    @Override
    public void storeElement(int sequenceID, CharArrayReference original, QName name, int level, ElementAnnotation elementAnnotation, boolean empty) throws TLException {
    	elementAnnotation = checkGenericContentType(level, elementAnnotation);
        // Compared by identity with the QName fetched from the runtime's name table in the
        // constructor. Any other element clears accumulation.
        m_isAccumulating = name == m_content;
        // This overload receives no attribute set, so the HTML flag is cleared here and can only
        // be set again by storeAttribute.
        m_isHTML = false;
        super.storeElement(sequenceID, original, name, level, elementAnnotation, empty);
    }

    @Override
    public void storeElement(int sequenceID, CharArrayReference original, QName name, int level, ElementAnnotation elementAnnotation, Attributes attributes, boolean empty) throws TLException {
    	elementAnnotation = checkGenericContentType(level, elementAnnotation);
        m_isAccumulating = name == m_content;
        // The type attribute may also arrive later through storeAttribute, which can override this
        // result.
        m_isHTML = hasTextHTMLAttribute(attributes);
        super.storeElement(sequenceID, original, name, level, elementAnnotation, attributes, empty);
    }

    public void storeAttribute(int sequenceID, CharArrayReference original, QName name, CharArrayReference value, int level, TypeAnnotation typeAnnotation, AttributeMarkup markup, boolean last) throws TLException {
        // An attribute value can arrive in several chunks, and only the type attribute of the
        // content element is gathered. The buffer is the same one used for HTML text, so it is
        // cleared once the value is complete.
        if(m_isAccumulating && name == m_type) {
            m_buffer.append(value);
            if(last) {
                // For example, chunks "ht" then "ml" with last set give "html", so HTML mode is
                // turned on.
                m_isHTML = m_buffer.equals(HTML);
                m_buffer.clear();
            }
        }
        super.storeAttribute(sequenceID, original, name, value, level, typeAnnotation, markup, last);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xml.io.OutputSequence#storeText(int, com.drabenix.util.CharArrayReference, int, boolean)
     */
    @Override
    public void storeText(int sequenceID, CharArrayReference value, int level, boolean last) throws TLException {
        // Text inside HTML content is held back rather than forwarded. Partial chunks only grow
        // the buffer.
        if(m_isAccumulating && m_isHTML) {
            if(last) {
                // On the final chunk the whole text plus the closing content tag is parsed. For
                // example, "<p>hi</p>" becomes "<p>hi</p></content>". The buffer is then emptied
                // for the next element.
                process(m_buffer.append(value).append(TRAILER), level);
                m_buffer.clear();
            } else {
                m_buffer.append(value);
            }
        } else {
            super.storeText(sequenceID, value, level, last);
        }
    }

    /* (non-Javadoc)
     * @see com.drabenix.xml.io.OutputSequence#storeCData(int, com.drabenix.util.CharArrayReference, int, boolean)
     */
    @Override
    public void storeCData(int sequenceID, CharArrayReference value, int level, boolean last) throws TLException {
        if(m_isAccumulating && m_isHTML) {
            if(last) {
                // Same handling as storeText, so CDATA and text chunks build up the same buffer.
                process(m_buffer.append(value).append(TRAILER), level);
                m_buffer.clear();
            } else {
                m_buffer.append(value);
            }
        } else {
            super.storeCData(sequenceID, value, level, last);
        }
    }

    /**
     * Parse the accumulated HTML content.
     *
     * @param value The accumulated HTML, with the content trailer appended
     * @param level The level at which the content is processed. Used to offset the level of any
     * 	virtual elements from the parser.
     * @throws TLException
     */
    private void process(CharArrayReference value, int level) throws TLException {
        m_reader.target(value);
        m_htmlParser.pushElement("html");
        m_htmlParser.pushElement("body");
        // The decorator wraps the current delegate, and its delta is set to the content element's
        // level. The parser's own element depths are offset by that amount so its output nests
        // under the content element.
        m_skewDepth.setOutputSequence(getOutputSequence());
        m_skewDepth.setDepthDelta(level);
        try {
            m_htmlParser.parse(m_queryRuntime, null, m_skewDepth, m_reader, NullPropertyAccessor.getInstance(), null);
        } catch(IOException e) {
            // The reader only wraps an in-memory buffer, so an IOException is treated as
            // impossible.
            assert false : "Should never be thrown because we're dealing with an internal stream that can't throw them.";
        } finally {
            // Accumulation stops even if parsing throws a TLException, so later text goes straight
            // to the delegate.
            m_isAccumulating = false;
        }
    }

    /**
     * Determine whether the type attribute of the current element has the value "html".
     *
     * @param attrs The attributes of the current element
     * @return true if the type attribute is "html"
     */
    private boolean hasTextHTMLAttribute(Attributes attrs) {
        CharArrayReference value = attrs.getValue(m_type);
        // A missing type attribute gives null and counts as not HTML. Any value other than exactly
        // "html" also counts as not HTML.
        return value != null && value.equals(HTML);
    }
    
    /**
     * Add the generic MIME type (application/atom+xml) to the first element in the stream.
     * 
     * @param level
     * @param elementAnnotation
     */
    private ElementAnnotation checkGenericContentType(int level, ElementAnnotation elementAnnotation) {
    	 // This applies to every element at level 0, not just the first one. Other levels pass the
    	 // annotation through unchanged.
    	 if(level == 0 && m_hasGenericMIMEType) {
    		 // A null annotation is replaced with a new one, so the returned value is never null
    		 // when a property is added.
    		 if(elementAnnotation == null) {
    			 elementAnnotation = new ElementAnnotation();
    		 }
    		 PropertySet properties = elementAnnotation.getPropertySet();
    		 if(properties == null) {
    			 // With no existing property set, a new one is created holding only the original
    			 // content type. Otherwise the type is added to the existing set.
    			 elementAnnotation.setPropertySet(new PropertySet(new Property(InputSequenceProperties.ORIGINAL_CONTENT_TYPE, MIME_TYPE)));
    		 } else {
    			 properties.add(InputSequenceProperties.ORIGINAL_CONTENT_TYPE, MIME_TYPE);
    		 }
    	 }
    	 return elementAnnotation;
    }
}
