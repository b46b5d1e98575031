package com.drabenix.xquery.streaming.protocol.chrome;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.SingletonIterator;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.StreamingQueriable;

import java.util.Iterator;

/**
 * Allows XQuery to read chrome resources from the classpath.
 *
 */
public class ChromeProtocolHandler extends ProtocolHandler
{
    /**
     * Only the shared instance from getInstance() exists.
     */
    private ChromeProtocolHandler()
    {
    }

    public Iterator<String> getProtocols()
    {
        return new SingletonIterator<String>("chrome");
    }

    @Override
    public URL getURL(QueryRuntime qr, CharArrayReference url)
    {
        return new ChromeURL(url.getSubSequence("chrome://".length(), url.length()));
    }

    public Queriable getQueriable(QueryRuntime qr, CharArrayReference url)
        throws TLException
    {
        return new StreamingQueriable(qr, getStreamDescriptor(qr, url));
    }

    @Override
    public StreamDescriptor getStreamDescriptor(QueryRuntime qr, CharArrayReference url)
        throws TLException
    {
        return getStreamDescriptor(qr, getURL(qr, url));
    }

    @Override
    public StreamDescriptor getStreamDescriptor(QueryRuntime qr, URL url)
        throws TLException
    {
        // Each call creates a new descriptor, and each descriptor opens its own resource stream.
        return new ChromeStreamDescriptor(url.getResource());
    }

    public static ChromeProtocolHandler getInstance()
    {
        return INSTANCE;
    }

    private static final ChromeProtocolHandler INSTANCE = new ChromeProtocolHandler();
}
