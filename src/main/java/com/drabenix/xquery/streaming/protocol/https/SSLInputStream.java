/*
 * Decrypts TLS records read from a plain input stream and serves the plaintext through the
 * InputStream API. The engine, the encrypted source buffer and the decrypted destination buffer
 * all come from an SSLStreamState, which also keeps the last unwrap result and whether the raw
 * stream has ended. Both read methods drain the destination buffer and call stream only when it is
 * empty. stream reads raw bytes as needed and unwraps until plaintext appears, or, for
 * doHandshake, until the handshake finishes or needs to send. SSLOutputStream.doHandshake calls
 * doHandshake whenever the engine needs to unwrap.
 */
package com.drabenix.xquery.streaming.protocol.https;

import com.drabenix.util.UnsyncStringBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLHandshakeException;

public class SSLInputStream extends InputStream {

    private final SSLEngine m_sslEngine;
    private final InputStream m_inputStream;
    private final ByteBuffer m_byteBufferSrc;
    private final ByteBuffer m_byteBufferDest;

    private final SSLStreamState m_sslStreamState;

    public SSLInputStream(SSLEngine sslEngine, InputStream inputStream) {
        this(new SSLStreamState(sslEngine), inputStream);
    }

    /**
     * Lets a caller supply an existing SSLStreamState, and with it the engine and both buffers.
     */
    public SSLInputStream(SSLStreamState sslStreamState, InputStream inputStream) {
        m_sslStreamState = sslStreamState;
        m_inputStream = inputStream;
        m_sslEngine = m_sslStreamState.getEngine();
        m_byteBufferSrc = m_sslStreamState.getSrcBuffer();
        m_byteBufferDest = m_sslStreamState.getDestBuffer();
    }

    public int read() throws IOException {
        if (!m_byteBufferDest.hasRemaining())
            stream(false);
        // The & 0xFF maps the signed byte to 0..255, so only end of data gives -1; e.g. byte 0xF0
        // returns 240, not -16.
        return m_byteBufferDest.hasRemaining() ? m_byteBufferDest.get() & 0xFF : -1;
    }

    public int read(byte[] b, int offset, int len) throws IOException {
        // Returns -1 at once when nothing is buffered and stream reports that the raw input has
        // ended.
        if (!m_byteBufferDest.hasRemaining() && !stream(false))
            return -1;
        int read = 0;
        int num;
        int oLen = len;
        while (read < oLen && m_byteBufferDest.hasRemaining()) {
            // Copies no more than is buffered or than the caller still wants; e.g. with 300 bytes
            // buffered and len 100, it copies 100 and leaves 200 for the next read.
            num = Math.min(m_byteBufferDest.remaining(), len);
            if (num == 0)
                break;
            m_byteBufferDest.get(b, offset, num);
            read += num;
            offset += num;
            len -= num;
        }
        // If no plaintext was decoded the result is -1, but a request for zero bytes returns 0.
        return read > 0 || oLen == 0 ? read : -1;
    }

    /**
     * The finally closes the raw stream even when closeOutbound throws.
     */
    public void close() throws IOException {
        try {
            m_sslEngine.closeOutbound();
        } finally {
            m_inputStream.close();
        }
    }

    SSLEngineResult doHandshake() throws IOException {
        if (!stream(true))
            throw new SSLHandshakeException("Remote host terminated the handshake");
        // A limit of 0 leaves nothing to read, so the next read goes to stream for fresh data.
        m_byteBufferDest.limit(0);
        return m_sslStreamState.getLastResult();
    }

    private boolean stream(boolean handshaking) throws IOException {
        boolean needData = false;
        // Nothing left to unwrap, so forget the previous result.
        if (!m_byteBufferSrc.hasRemaining())
            m_sslStreamState.clearLastResult();
        int read = 0;
        while (!m_sslEngine.isInboundDone()) {
            if (m_sslStreamState.isExhausted())
                break;
            // A null last result means the source was fully used, so reading starts over at offset
            // 0. needData means the last unwrap hit BUFFER_UNDERFLOW, so the partial record must
            // be kept and extended.
            if (needData || (m_sslStreamState.getLastResult() == null)) {
                byte[] bytes = m_byteBufferSrc.array();
                int off, len;
                //
                // Line up the buffer for reading from the stream.
                //
                if (needData) {
                    if (m_byteBufferSrc.limit() == m_byteBufferSrc.capacity()) {
                        //
                        // We've come to the end.
                        // Compact the remaining bytes and position at the
                        // end.
                        //
                        m_byteBufferSrc.compact();
                        // After compact, position marks the end of the kept bytes; making that the
                        // limit and rewinding puts the partial record at the front. For example,
                        // with capacity 100 and 90 bytes consumed, 10 bytes move to the front, the
                        // limit becomes 10 and the next read can add 90 more.
                        m_byteBufferSrc.limit(m_byteBufferSrc.position());
                        m_byteBufferSrc.position(0);
                    }
                    //
                    // Load as much as we can into the buffer from where we
                    // left off.
                    //
                    off = m_byteBufferSrc.limit();
                    len = m_byteBufferSrc.capacity() - off;
                } else {
                    //
                    // Start at the beginning.
                    //
                    m_byteBufferSrc.clear();
                    off = 0;
                    len = m_byteBufferSrc.capacity();
                }
                read = m_inputStream.read(bytes, off, len);
                // The end is recorded so later calls stop at the isExhausted check instead of
                // reading the raw stream again.
                if (read < 0) {
                    m_sslStreamState.markExhausted();
                    return false;
                }
                // The limit marks the end of valid encrypted bytes; position stays where unwrap
                // left off, or at 0 after clear or compact.
                m_byteBufferSrc.limit(off + read);
                needData = false;
            }
            // Clearing before each unwrap and flipping after means the destination holds only this
            // unwrap's output, which is why both reads call stream only once it is empty.
            m_byteBufferDest.clear();
            SSLEngineResult lastResult = m_sslStreamState.unwrap(m_byteBufferSrc, m_byteBufferDest);
            m_byteBufferDest.flip();
            HandshakeStatus handshakeStatus = lastResult.getHandshakeStatus();
            if (handshakeStatus == HandshakeStatus.NEED_TASK) {
                //
                // Run the delegated tasks on this thread.
                //
                Runnable command = m_sslEngine.getDelegatedTask();
                while (command != null) {
                    command.run();
                    command = m_sslEngine.getDelegatedTask();
                }
            }
            // BUFFER_UNDERFLOW means the source holds only part of a record, so the next pass
            // reads more raw bytes before unwrapping again.
            needData = (lastResult.getStatus() == Status.BUFFER_UNDERFLOW);
            read -= lastResult.bytesConsumed();
            if (handshaking) {
                //
                // While handshaking, keep unwrapping until the
                // handshake finishes or needs to send data.
                //
                if (handshakeStatus == HandshakeStatus.FINISHED || handshakeStatus == HandshakeStatus.NEED_WRAP) {
                    break;
                }
            } else {
                //
                // We can't do anything till we've decoded some
                // text.
                //
                if (lastResult.bytesProduced() > 0) {
                    break;
                }
            }
        }
        // True is also returned when the loop stops because inbound is done or the input is
        // exhausted, possibly with no plaintext produced.
        return true;
    }

    public String toString() {
        UnsyncStringBuffer buf = new UnsyncStringBuffer();
        buf.append(m_sslStreamState != null ? m_sslStreamState : "<null>");
        return buf.toString();
    }

}
