package com.drabenix.xquery.streaming.protocol.https;

import com.drabenix.util.ByteBuffers;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLHandshakeException;

/**
 * Performs read operations against a SocketChannel using an
 *  SSLEngine for decryption.
 */
public class SSLReadableChannel implements ReadableByteChannel {

    private final SSLStreamState m_sslStreamState;

    private final SocketChannel m_byteChannel;

    /**
     * Counts socket reads made by the current read or handshake call. It is reset at the start of
     * each call.
     */
    private int m_readCounter;

    public SSLReadableChannel(SSLStreamState sslStreamState,
                              SocketChannel   socketChannel) {
        m_sslStreamState = sslStreamState;
        m_byteChannel    = socketChannel;
    } // ctor


    public boolean isOpen() {
        return m_byteChannel.isOpen();
    } // isOpen


    /**
     * Copies decrypted bytes into byteBufferDst. It decrypts more from the socket only when the
     * stream state's plaintext buffer has nothing left and nothing was copied yet.
     */
    public int read(ByteBuffer byteBufferDst) throws IOException {
        m_readCounter = 0;
        int posDst = byteBufferDst.position();
        ByteBuffer byteBufferSrc = m_sslStreamState.getDestBuffer();
        if (byteBufferSrc.hasRemaining() || stream(false, null)) {
            while (byteBufferDst.hasRemaining() && (byteBufferSrc.hasRemaining() || byteBufferDst.position() == posDst && stream(false, null))) {
                int minRemaining = Math.min(byteBufferSrc.remaining(), byteBufferDst.remaining());
                // Stops once either side has no data or no room, so the loop cannot spin.
                if (minRemaining == 0) {
                    break;
                } // if
                ByteBuffers.fill(byteBufferSrc, byteBufferDst);
            } // while
            boolean isExhausted = m_sslStreamState.isExhausted() || m_sslStreamState.getEngine().isInboundDone();
            int numRead = byteBufferDst.position() - posDst;
            // Returns -1 only at end of stream, or once the peer has closed the session, with
            // nothing copied in this call, so bytes delivered just before the end are not lost.
            return isExhausted && numRead == 0 ? -1 : numRead;
        } // if
        else {
            // If nothing is pending and no new plaintext arrived, this returns 0 while the socket
            // is open and -1 once it has reached end of stream.
            return m_sslStreamState.isExhausted() ? -1 : 0;
        } // else
    } // read


    /**
     * Only the engine's inbound side is closed. The socket channel stays open.
     */
    public void close() throws IOException {
        m_sslStreamState.getEngine().closeInbound();
    } // close


    /**
     * Runs the unwrap side of a handshake, then sets the plaintext buffer's limit to zero so it
     * reads as empty. Network bytes not yet unwrapped stay for the next stream call. End of stream
     * before the handshake is done throws SSLHandshakeException.
     */
    SSLEngineResult doHandshake(SelectionKey selectionKey) throws IOException {
        m_readCounter = 0;
        if (!stream(true, selectionKey)) {
            throw new SSLHandshakeException("Remote host terminated the handshake");
        } // if
        m_sslStreamState.getDestBuffer().limit(0);
        return m_sslStreamState.getLastResult();
    } // doHandshake


    /**
     * Returns false only when the socket reports end of stream. Every other exit returns true,
     * including when inbound is done without new plaintext.
     */
    private boolean stream(boolean isInitialHandshake, SelectionKey selectionKey) throws IOException {

        int numRead               = 0;
        int posReadCurrent        = 0;
        boolean isUnderflow       = false;
        SSLEngine sslEngine       = m_sslStreamState.getEngine();
        ByteBuffer byteBufferSrc  = m_sslStreamState.getSrcBuffer();
        ByteBuffer byteBufferDst  = m_sslStreamState.getDestBuffer();
        SSLEngineResult engineResult;
        Runnable engineTask;

        // With no undecoded bytes left, the last result is dropped so the loop reads from the
        // socket before it unwraps.
        if (!byteBufferSrc.hasRemaining()) {
            m_sslStreamState.clearLastResult();
        } // if

        while (!sslEngine.isInboundDone() && !m_sslStreamState.isExhausted()) {

            // After an underflow, compact keeps the partial record and appends to it. Otherwise
            // the buffer is refilled from the start.
            if (isUnderflow || m_sslStreamState.getLastResult() == null) {
                if (isUnderflow) {
                    byteBufferSrc.compact();
                } // if
                else {
                    byteBufferSrc.clear();
                } // else
                ++m_readCounter;
                numRead = m_byteChannel.read(byteBufferSrc);
                if (numRead < 0) {
                    m_sslStreamState.markExhausted();
                    return false;
                } // if
                byteBufferSrc.flip();
                posReadCurrent = 0;
            } // if

            // Clearing discards any plaintext still in the buffer. The read method only reaches
            // here once it has copied all of that plaintext out.
            byteBufferDst.clear();
            engineResult         = m_sslStreamState.unwrap();
            // Flip so the produced plaintext, if any, can be copied out by read.
            byteBufferDst.flip();
            posReadCurrent      += engineResult.bytesConsumed();
            isUnderflow          = engineResult.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW;
            SSLEngineResult.HandshakeStatus handshakeStatus = engineResult.getHandshakeStatus();

            // Delegated tasks run on the calling thread, so this call blocks until they finish.
            if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                engineTask = sslEngine.getDelegatedTask();
                while (engineTask != null) {
                    engineTask.run();
                    engineTask = sslEngine.getDelegatedTask();
                } // while
            } // if

            // In handshake mode, control goes back to the writer as soon as the engine needs to
            // wrap or has finished.
            if (isInitialHandshake) {
                if (engineResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                    return true;
                } // if
                if  (engineResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED) {
                    return true;
                } // if
            } // if

            else if (engineResult.bytesProduced() > 0) {
                return true;
            } // else

        } // while

        return true;

    } // stream


    @Override
    public String toString() {
        UnsyncStringBuffer usb = new UnsyncStringBuffer();
        usb.append(m_sslStreamState);
        return usb.toString();
    } // toString

} // class SSLReadableChannel
