/*
 * Encrypts bytes written to it with an SSLEngine and sends the resulting TLS records to an
 * underlying output stream. Writes collect plaintext in a source buffer. flush wraps that
 * plaintext into a packet-sized destination buffer, writes each record it produces, and repeats
 * until all buffered bytes are consumed. doHandshake drives the handshake by alternating wrap here
 * with SSLInputStream.doHandshake on the reading side until the engine reports FINISHED.
 */
package com.drabenix.xquery.streaming.protocol.https;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLSession;

public class SSLOutputStream extends OutputStream {

    private final SSLEngine m_sslEngine;
    private final OutputStream m_outputStream;
    private final ByteBuffer m_byteBufferSrc;
    private final ByteBuffer m_byteBufferDest;

    public SSLOutputStream(SSLEngine sslEngine, OutputStream outputStream) {
        m_sslEngine = sslEngine;
        m_outputStream = outputStream;
        SSLSession session = m_sslEngine.getSession();
        // The source buffer holds the session's application buffer size plus 50 bytes; the
        // destination holds one packet of the session's packet size.
        m_byteBufferSrc = ByteBuffer.allocate(session.getApplicationBufferSize() + 50);
        m_byteBufferDest = ByteBuffer.allocate(session.getPacketBufferSize());
    }

    public void write(int b) throws IOException {
        if (!m_byteBufferSrc.hasRemaining())
            flush();
        assert m_byteBufferSrc.hasRemaining() : "After flushing we should have some room to breath.";
        m_byteBufferSrc.put((byte) b);
    }

    public void write(byte[] b, int offset, int len) throws IOException {
        int num;
        int written = 0;
        // Copies in pieces no larger than the free space and flushes whenever the buffer is full.
        // For example, with 1000 bytes free, a 2500-byte write copies 1000, flushes, copies 1000,
        // flushes, then leaves 500 buffered.
        while (written < len) {
            if (!m_byteBufferSrc.hasRemaining())
                flush();
            num = Math.min(m_byteBufferSrc.remaining(), len - written);
            m_byteBufferSrc.put(b, offset + written, num);
            written += num;
        }
    }

    public void flush() throws IOException {
        try {
            // flip turns the filled part into input for wrap; compact at the end moves any
            // unconsumed bytes to the front and reopens the buffer for writing.
            m_byteBufferSrc.flip();
            SSLEngineResult sslEngineResult = null;
            int wrote = 0;
            // The loop runs until wrap has consumed this many bytes in total; with an empty buffer
            // the do-while still calls wrap once.
            int remaining = m_byteBufferSrc.limit();
            do {
                sslEngineResult = m_sslEngine.wrap(m_byteBufferSrc, m_byteBufferDest);

                m_byteBufferDest.flip();
                //
                // Only write to the underlying stream when wrap
                // produced something.
                //
                if (m_byteBufferDest.hasRemaining()) {
                    m_outputStream.write(m_byteBufferDest.array(), m_byteBufferDest.arrayOffset(), m_byteBufferDest.limit());

m_outputStream.flush();
                }
                m_byteBufferDest.clear();

                wrote += sslEngineResult.bytesConsumed();

            } while (wrote < remaining);
            m_byteBufferSrc.compact();

        } catch (IOException e) {
e.printStackTrace();
            throw e;
        } catch (Throwable t) {
t.printStackTrace();
        }
    }

    public void close() throws IOException {
        try {
            // Pending plaintext is flushed before the engine closes outbound, and the nested
            // finally blocks close the underlying stream even if flush or closeOutbound throws.
            flush();
        } finally {
            try {
                m_sslEngine.closeOutbound();
            } finally {
                m_outputStream.close();
            }
        }
    }

    public final void doHandshake(SSLInputStream sslInputStream) throws IOException {
        SSLEngineResult sslEngineResult;
        do {
            sslEngineResult = m_sslEngine.wrap(m_byteBufferSrc, m_byteBufferDest);

            if (m_byteBufferDest.hasRemaining()) {
                m_byteBufferDest.flip();

                m_outputStream.write(m_byteBufferDest.array(), m_byteBufferDest.arrayOffset(), m_byteBufferDest.limit());
                m_byteBufferDest.clear();

m_outputStream.flush();

            }
            // On NEED_UNWRAP the input side's result replaces this one and decides whether the
            // loop ends; any other status that is not FINISHED loops back to wrap again.
            if (sslEngineResult.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP) {
                //
                // Let the input side unwrap the peer's handshake data.
                //
                sslEngineResult = sslInputStream.doHandshake();
            }
        } while (sslEngineResult.getHandshakeStatus() != HandshakeStatus.FINISHED);
    }

}
