/*
 * Singleton handler for the "https" scheme that turns resource identifiers into HTTPSUrl objects,
 * streaming queriables and HTTPSStreamDescriptor instances. getProtocols reports the one scheme it
 * serves. getURL and getQueriable parse the identifier themselves and turn a MalformedURLException
 * into the query layer's malformed-URI error, carrying the identifier text. The private
 * constructor and static INSTANCE mean getInstance always returns the same object.
 */
package com.drabenix.xquery.streaming.protocol.https;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.SingletonIterator;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.StreamingQueriable;

import java.net.MalformedURLException;
import java.util.Iterator;

public class HTTPSProtocolHandler extends ProtocolHandler {

    private HTTPSProtocolHandler() {
    }

    public final Iterator<String> getProtocols() {
        return new SingletonIterator("https");
    }

    public URL getURL(QueryRuntime runtimeContext, CharArrayReference resourceIdentifier) throws TLException {
        try {
            return new HTTPSUrl(resourceIdentifier);
        } catch (MalformedURLException e) {
            throw QueryIOException.malformedUri(e, resourceIdentifier.toString());
        }
    }

    public Queriable getQueriable(QueryRuntime runtimeContext, CharArrayReference resourceIdentifier) throws TLException {
        HTTPSUrl url = null;
        try {
            url = new HTTPSUrl(resourceIdentifier);
        } catch (MalformedURLException e) {
            throw QueryIOException.malformedUri(e, resourceIdentifier.toString());
        }
        return new StreamingQueriable(runtimeContext, new HTTPSStreamDescriptor(url));
    }

    @Override
    public StreamDescriptor getStreamDescriptor(QueryRuntime runtime, CharArrayReference resourceIdentifier) throws TLException {
        // Parsing, and its malformed-URI error, happen inside the descriptor's constructor.
        return new HTTPSStreamDescriptor(resourceIdentifier);
    }

    @Override
    public StreamDescriptor getStreamDescriptor(QueryRuntime runtime, URL url) throws TLException {
        // The cast expects a URL built as an HTTPSUrl, such as one from getURL; any other URL type
        // throws ClassCastException.
        return new HTTPSStreamDescriptor((HTTPSUrl) url);
    }

    private static final HTTPSProtocolHandler INSTANCE = new HTTPSProtocolHandler();

    public static HTTPSProtocolHandler getInstance() {
        return INSTANCE;
    }

}
