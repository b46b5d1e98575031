/*
 * Presents an SSLSocketChannel as an HTTP channel so the streaming layer can read HTTPS responses.
 * Selection works on the plain socket channel underneath, which the constructor fetches once and
 * keeps, so register and getSelectableChannel use the same object. loadDocument hands over to the
 * superclass's HTTP loading only after any pending connect has finished and the TLS handshake
 * check passes; until then it returns false. Closing calls closeOutbound on the SSL channel before
 * the superclass close runs.
 */
package com.drabenix.xquery.streaming.protocol.https;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.nio.StreamingSelector;
import com.drabenix.xquery.streaming.protocol.http.HTTPChannel;
import com.drabenix.xquery.streaming.protocol.http.HTTPHeaderParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelector;

public class HTTPSChannel extends HTTPChannel {

    private final SocketChannel m_socketChannelImpl;

    public HTTPSChannel(HTTPSStreamDescriptor streamDescriptor, SSLSocketChannel socketChannelImpl, ByteBuffer initialBuffer, HTTPHeaderParser parser) {
        super(streamDescriptor, socketChannelImpl, initialBuffer, parser);
        m_socketChannelImpl = socketChannelImpl.getSocketChannel();
    }

    @Override
    public SelectionKey register(Selector sel, int ops, Object att) throws ClosedChannelException {
        //
        // A streaming selector registers this channel itself;
        // any other selector gets the underlying socket channel.
        //
        if (sel instanceof StreamingSelector)
            return ((StreamingSelector) sel).register(this, ops, att);
        else if (sel instanceof AbstractSelector)
            return m_socketChannelImpl.register(sel, ops, att);
        else
            throw new UnsupportedOperationException();
    }

    protected void implCloseChannel() throws IOException {
        try {
            // The finally makes the superclass close run even when closeOutbound throws.
            if (m_socketChannel != null)
                ((SSLSocketChannel) m_socketChannel).closeOutbound();
        } finally {
            super.implCloseChannel();
        }
    }

    /**
     * Returns the raw socket channel, the same one register uses for selectors that are not
     * streaming selectors.
     */
    @Override
    public final SelectableChannel getSelectableChannel() {
        return m_socketChannelImpl;
    }

    @Override
    public boolean loadDocument(QueryRuntime runtimeContext, SelectionKey selectionKey) throws IOException, TLException {
        // Order matters here: finishConnect is only called while a connect is pending, and
        // checkHandshake only once the connection is complete; a false from either leaves the
        // document unloaded for now.
        if ((!m_socketChannel.isConnectionPending() || m_socketChannel.finishConnect()) && ((SSLSocketChannel) m_socketChannel).checkHandshake(selectionKey))
            return super.loadDocument(runtimeContext, selectionKey);
        else
            return false;
    }

}
