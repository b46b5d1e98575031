/*
 * Serves the ftp URI scheme to the query framework through one shared instance, since the
 * constructor is private and getInstance returns that instance. The handler keeps no state, and
 * each call builds fresh objects for the given URI. These are an FTPUrl, a StreamingQueriable over
 * an FTPDescriptor for reading, an FTPDescriptor alone for streaming, or an FTPWriteable for
 * output. A URI that FTPUrl cannot parse is reported as a malformed-URI error.
 */
package com.drabenix.xquery.streaming.protocol.ftp;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.StreamingQueriable;

import java.net.MalformedURLException;
import java.util.Iterator;

public class FtpProtocolHandler extends ProtocolHandler {
    private static final FtpProtocolHandler INSTANCE = new FtpProtocolHandler ();

    private FtpProtocolHandler () {
    }
    public final Iterator<String> getProtocols () {
        // A one-element list, so this handler claims only the ftp scheme.
        return new ArrayIterator(new String [] {"ftp"});
    }
    
    public URL getURL (QueryRuntime qr, CharArrayReference uri) throws TLException {
        try {
            return new FTPUrl (uri);
        } catch (MalformedURLException e) {
            throw QueryIOException.malformedUri (e, uri.toString ());
        }            
    }
    
    public Queriable getQueriable (QueryRuntime qr, final CharArrayReference uri)
    throws TLException {
        return new StreamingQueriable(qr, new FTPDescriptor (uri));
    }
    
    public Writeable getWriteable (
        QueryRuntime qr, 
        final CharArrayReference uri)
    throws TLException {
        // Each call gets its own writeable, since FTPWriteable keeps state for its current target.
        return new FTPWriteable (uri);
    }
    
    public StreamDescriptor getStreamDescriptor (
        QueryRuntime qr,
        final CharArrayReference uri)
    throws TLException {
        return new FTPDescriptor (uri);
    }

    public static final FtpProtocolHandler getInstance() {
        return INSTANCE;
    }
}
