/*
 * Encrypts outgoing bytes through a stream state's engine and writes the resulting records to a
 * socket channel. Plaintext is staged in the state's src buffer, which stays in fill mode between
 * calls. flush wraps whatever is staged and writes each produced record, and write repeats staging
 * and flushing until the caller's buffer is empty. doHandshake drives the wrap side of a handshake
 * and defers to an SSLReadableChannel whenever the engine needs peer data.
 */
package com.drabenix.xquery.streaming.protocol.https;

import com.drabenix.util.ByteBuffers;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * Performs write operations against a SocketChannel using an
 * SSLEngine for encryption.
 */
public class SSLWritableChannel implements WritableByteChannel {

    private final SSLStreamState m_sslStreamState;

    private final SocketChannel m_socketChannel;

    /**
     * Counts socket writes since write or doHandshake last reset it.
     */
    private int m_writeCount;


    public SSLWritableChannel(SSLStreamState sslStreamState,
                              SocketChannel socketChannel) {
        m_sslStreamState = sslStreamState;
        m_socketChannel  = socketChannel;
        // Clearing both buffers undoes the zero limit set by SSLStreamState and puts src into fill
        // mode for staging plaintext.
        m_sslStreamState.getSrcBuffer().clear();
        m_sslStreamState.getDestBuffer().clear();
    } // ctor


    public boolean isOpen() {
        return m_socketChannel.isOpen();
    } // isOpen


    /**
     * Reports the caller's remaining byte count from entry, because the loop only exits once that
     * buffer is drained; 100 remaining bytes return 100, and 0 returns 0 without any flush.
     */
    public int write(ByteBuffer byteBufferSrc) throws IOException {
        int totalNumWritten = 0;
        m_writeCount = 0;
        totalNumWritten = byteBufferSrc.remaining();
        ByteBuffer byteBufferDest = m_sslStreamState.getSrcBuffer();
        while (byteBufferSrc.hasRemaining()) {
            if (!byteBufferDest.hasRemaining()) {
                 flush();
            } // if
            ByteBuffers.fill(byteBufferSrc, byteBufferDest);
            flush();
        } // while
        return totalNumWritten;
    } // write


    /**
     * Only marks the engine's outbound side closed; no closing bytes are wrapped or written here,
     * and the socket stays open.
     */
    public void close() throws IOException {
        SSLEngine sslEngine = m_sslStreamState.getEngine();
        if (!sslEngine.isOutboundDone()) {
            sslEngine.closeOutbound();
        } // if
    } // close


    // Caution: Use this in blocking situations only.
    public final SSLEngineResult.HandshakeStatus doHandshake(SSLReadableChannel sslReadableChannel,
                                                             SelectionKey       selectionKey) throws IOException {
        SSLEngineResult engineResult;
        m_writeCount = 0;
        ByteBuffer byteBufferDest = m_sslStreamState.getDestBuffer();
        do {
            engineResult = m_sslStreamState.wrap();
            if (byteBufferDest.hasRemaining()) {
                byteBufferDest.flip();
                m_socketChannel.write(byteBufferDest);
                byteBufferDest.clear();
                ++m_writeCount;
            } // if
            // When the engine needs peer data, the readable channel reads and unwraps it, and its
            // result decides whether the loop goes on.
            if (engineResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                engineResult = sslReadableChannel.doHandshake(selectionKey);
            } // if
        } while (engineResult.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.FINISHED);
        return engineResult.getHandshakeStatus();
    } // doHandshake


    /**
     * Flips src to read the staged bytes and wraps repeatedly until the consumed total reaches the
     * staged count, writing any output produced. It then compacts src back to fill mode, keeping
     * any unconsumed bytes. If the first wrap consumes 16384 of 20000 staged bytes, a second pass
     * takes the last 3616. With nothing staged the loop still wraps once.
     */
    public SSLEngineResult flush() throws IOException {
        SSLEngineResult engineResult = null;
        ByteBuffer byteBufferSrc     = m_sslStreamState.getSrcBuffer();
        ByteBuffer byteBufferDest    = m_sslStreamState.getDestBuffer();
        try {
            byteBufferSrc.flip();
            int totalNumBytesConsumed = 0;
            int maxNumBytesConsumed   = byteBufferSrc.limit();
            do {
                engineResult = m_sslStreamState.wrap();
                byteBufferDest.flip();
                if (byteBufferDest.hasRemaining()) {
                    m_socketChannel.write(byteBufferDest);
                    ++m_writeCount;
                } // if
                byteBufferDest.clear();
                totalNumBytesConsumed += engineResult.bytesConsumed();
            } while (totalNumBytesConsumed < maxNumBytesConsumed);
            byteBufferSrc.compact();
        } // try
        catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        } // catch
        catch (Throwable t) {
           t.printStackTrace();
        } // catch
        return engineResult;
    } // flush


    @Override
    public String toString() {
        UnsyncStringBuffer usb = new UnsyncStringBuffer();
        usb.append(m_sslStreamState);
        return usb.toString();
    } // toString
    
} // class SSLWritableChannel
