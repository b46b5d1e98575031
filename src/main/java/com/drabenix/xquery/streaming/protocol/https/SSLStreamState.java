package com.drabenix.xquery.streaming.protocol.https;

import com.drabenix.util.UnsyncStringBuffer;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * Maintains state information required for SSL stream operations on a socket.
 */
public class SSLStreamState {

    /**
     * Src is the input and dest the output of every wrap and unwrap on this state. For a reader
     * that means network bytes in and plaintext out; for a writer it is the reverse.
     */
    private final SSLEngine m_engine;
    private final ByteBuffer m_byteBufferSrc;
    private final ByteBuffer m_byteBufferDest;
    private boolean m_isExhausted;
    private SSLEngineResult m_lastEngineResult;

    public SSLStreamState(SSLEngine engine,
                          ByteBuffer      byteBufferSrc,
                          ByteBuffer      byteBufferDst) {
        assert engine != null;
        assert byteBufferSrc != null;
        assert byteBufferDst != null;
        m_engine = engine;
        m_byteBufferSrc = byteBufferSrc;
        m_byteBufferDest = byteBufferDst;
        // A limit of 0 makes both buffers start out empty to readers, so the first read goes to
        // the socket.
        m_byteBufferSrc.limit(0);
        m_byteBufferDest.limit(0);
    } // ctor


    /**
     * Src gets the session's packet buffer size, so that a reader's src holds a whole record, and
     * dest gets the packet buffer size plus 50. For example, a packet size of 16709 gives a
     * 16709-byte src and a 16759-byte dest.
     */
    public SSLStreamState(SSLEngine engine) {
        this(engine, ByteBuffer.allocate(engine.getSession().getPacketBufferSize()),
                ByteBuffer.allocate(engine.getSession().getPacketBufferSize() + 50));
    } // ctor


    public final SSLEngine getEngine() {
        return m_engine;
    } // getEngine


    public final ByteBuffer getSrcBuffer() {
        return m_byteBufferSrc;
    } // getSrcBuffer


    public final ByteBuffer getDestBuffer() {
        return m_byteBufferDest;
    } // getDestBuffer


    public final boolean isExhausted() {
        return m_isExhausted;
    } // isExhausted


    public final SSLEngineResult getLastResult() {
        return m_lastEngineResult;
    } // getLastResult


    public final SSLEngineResult.HandshakeStatus getLastHandshakeStatus() {
        return m_lastEngineResult != null ? m_lastEngineResult.getHandshakeStatus() : null;
    } // getLastHandshakeStatus


    /**
     * A null last result is what tells SSLReadableChannel.stream to read the socket before its
     * next unwrap.
     */
    public final void clearLastResult() {
        m_lastEngineResult = null;
    } // clearLastResult


    /**
     * One-way; nothing here resets it.
     */
    public final void markExhausted() {
        m_isExhausted = true;
    } // markExhausted


    /**
     * Every wrap and unwrap records its result, with or without explicit buffers. getLastResult
     * therefore always reflects the latest engine call on this state.
     */
    public SSLEngineResult wrap(ByteBuffer byteBufferSrc, ByteBuffer byteBufferDst) throws SSLException {
        m_lastEngineResult = m_engine.wrap(byteBufferSrc, byteBufferDst);
        return m_lastEngineResult;
    } // wrap



    public SSLEngineResult unwrap(ByteBuffer byteBufferSrc, ByteBuffer byteBufferDst) throws SSLException {
        m_lastEngineResult = m_engine.unwrap(byteBufferSrc, byteBufferDst);
        return m_lastEngineResult;
    } // unwrap



    public SSLEngineResult wrap() throws SSLException {
        m_lastEngineResult = m_engine.wrap(m_byteBufferSrc, m_byteBufferDest);
        return m_lastEngineResult;
    } // wrap



    public SSLEngineResult unwrap() throws SSLException {
        m_lastEngineResult = m_engine.unwrap(m_byteBufferSrc, m_byteBufferDest);
        return m_lastEngineResult;
    } // unwrap



    @Override
    public String toString() {
        UnsyncStringBuffer usb = new UnsyncStringBuffer();
        usb.append(m_lastEngineResult != null ? m_lastEngineResult : m_engine);
        return usb.toString();
    } // toString

} // class SSLStreamState
