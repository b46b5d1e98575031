/*
 * Describes one chrome resource as a readable document whose stream is opened from the classpath
 * when the descriptor is built. getStream hands that stream out once and later calls get null, so
 * another read needs a fresh descriptor from newInstance, which opens its own stream. exists
 * reports whether the lookup found anything, and getProperty derives the original content type
 * from the resource's file extension.
 */
package com.drabenix.xquery.streaming.protocol.chrome;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.IO;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.metadata.DocumentPropertyDefinition;
import com.drabenix.xquery.streaming.AbstractStreamDescriptor;
import com.drabenix.xquery.streaming.StreamDescriptor;

import java.io.InputStream;
import java.util.Iterator;

/**
 * Provides an implementation of <code>StreamDescriptor</code> for
 * chrome resources.
 *
 */
public class ChromeStreamDescriptor extends AbstractStreamDescriptor
{
    private final CharArrayReference m_resource;
    private InputStream m_stream;
    private boolean m_streamReturned;

    ChromeStreamDescriptor(CharArrayReference resource)
    {
        // No '/' is left after the mapping, so Class.getResourceAsStream resolves the name
        // relative to the package of the runtime class; skin/main.css is looked up as
        // skin$main.css.
        m_resource = resource;

        // Resources are looked up on the classpath, with '/' mapped to '$'.
        m_stream =
            getClass().getResourceAsStream(m_resource.toString().replace('/', '$'));
    }

    public boolean isDocument(QueryRuntime qr)
    {
        return true;
    }

    public boolean isCollection(QueryRuntime qr) throws TLException
    {
        return false;
    }

    public CharArrayReference getOriginatingURI()
    {
        return new UnsyncStringBuffer().append("chrome://").append(m_resource);
    }

    public CharArrayReference getDocumentURI()
    {
        return getOriginatingURI();
    }

    public URL getDocumentURL()
    {
        return new ChromeURL(m_resource);
    }

    public InputStream getStream(QueryRuntime qr) throws TLException
    {
        // The stream is given out only once, so two readers never share it; a missing resource or
        // any later call yields null.
        if (m_stream == null || m_streamReturned) return null;
        else {
            m_streamReturned = true;
            return m_stream;
        }
    }

    public InputStream getStream(QueryRuntime qr, long lastModified, CharArrayReference tag)
        throws TLException
    {
        // A positive lastModified gives null. tag is ignored.
        return lastModified > 0 ? null : getStream(qr);
    }

    public DocumentStatus exists(QueryRuntime qr)
    {
        // Existence depends only on the constructor's lookup, not on whether the stream was
        // already returned.
        return m_stream != null ? DocumentStatus.AVAILABLE : DocumentStatus.DOES_NOT_EXIST;
    }

    public void close(InputStream is)
    {
        IO.close(is);
    }

    public StreamDescriptor newInstance(QueryRuntime qr, boolean trackExactTimestamp)
    {
        return new ChromeStreamDescriptor(m_resource);
    }

    @Override
    public void getProperty(TypedValue destination, QName property) throws TLException
    {
        if (property == InputSequenceProperties.ORIGINAL_CONTENT_TYPE) {

            // The extension is the text after the last dot; index > 0 skips names with no dot or
            // with a dot only in front, so skin/main.css maps the extension css while .css maps
            // nothing.
            int index = Strings.lastIndexOf(m_resource, '.');
            if (index > 0) {

                CharArrayReference contentType =
                    ContentType.getContentType(m_resource.getSubSequence(index + 1, m_resource.length()));
                if (contentType != null) destination.attach(contentType);
            }
        }
        // The superclass is consulted for every property, even after a content type was attached
        // here.
        super.getProperty(destination, property);
    }

    public Iterator<DocumentPropertyDefinition> getPropertyDefinitions()
    {
        return new ArrayIterator<DocumentPropertyDefinition>(PROPERTIES);
    }

    private static final DocumentPropertyDefinition[] PROPERTIES = {
        InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.ORIGINAL_CONTENT_TYPE)
    };
}
