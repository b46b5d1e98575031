/*
 * Wraps a SocketChannel so that read and write pass through an SSLEngine: an SSLReadableChannel
 * decrypts reads and an SSLWritableChannel encrypts writes, both over the same raw channel. The
 * one engine is shared by two SSLStreamState objects, one for each direction, so each direction
 * owns its own network and plaintext buffers. The read state is also handed to the
 * SSLSocketAdapter returned by socket(). checkHandshake begins the client handshake on first use
 * and then runs it to completion through the writable side, which calls into the readable side
 * whenever the engine needs peer data.
 */
package com.drabenix.xquery.streaming.protocol.https;

import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.streaming.nio.DelegatingSocketChannel;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * A socket channel that encrypts and decrypts its traffic through an SSLEngine.
 */
public class SSLSocketChannel
    extends DelegatingSocketChannel {

    private final SSLEngine m_sslEngine;

    /**
     * Read-direction state, shared with the readable channel and the socket adapter; closeOutbound
     * also borrows its dest buffer.
     */
    private final SSLStreamState m_sslReadState;

    private final SSLReadableChannel m_sslReadableChannel;

    private final SSLWritableChannel m_sslWritableChannel;

    private SSLSocket m_sslSocket;

    /**
     * Null until checkHandshake first runs, and still null if that handshake throws, so the next
     * call begins the handshake again.
     */
    private SSLEngineResult.HandshakeStatus m_handshakeStatus;

    /**
     * Zero-length source for the wrap in closeOutbound, so the engine is given no application data
     * and produces only its closing output.
     */
    private static final ByteBuffer EMPTY_BUFFER =
           ByteBuffer.allocate(0);


    public SSLSocketChannel(SSLEngine sslEngine, SocketChannel socketChannel) {
        super(socketChannel);
        m_sslEngine        = sslEngine;
        m_sslReadState     = new SSLStreamState(m_sslEngine);
        m_sslReadableChannel = new SSLReadableChannel(m_sslReadState, socketChannel);
        // The write state is separate from m_sslReadState, so ordinary writes keep their buffers
        // apart from the ones the reader copies plaintext out of.
        m_sslWritableChannel = new SSLWritableChannel(new SSLStreamState(m_sslEngine), socketChannel);
    } // ctor


    /**
     * Creates the adapter once and returns the same instance on every later call.
     */
    public final Socket socket() {
        if (m_sslSocket == null) {
            m_sslSocket = new SSLSocketAdapter(m_sslReadState, this);
        } // if
        return m_sslSocket;
    } // socket


    public int read(ByteBuffer byteBuffer) throws IOException {
        return m_sslReadableChannel.read(byteBuffer);
    } // read


    public int write(ByteBuffer byteBuffer) throws IOException {
        return m_sslWritableChannel.write(byteBuffer);
    } // write


    /**
     * Client mode must be set before beginHandshake, since an SSLEngine rejects mode changes once
     * handshaking has begun; any earlier setEnabledProtocols choice is replaced by the default
     * list here.
     */
    public void startHandshake() throws IOException {
        m_sslEngine.setUseClientMode(true);
        m_sslEngine.setEnabledProtocols(SSLProtocols.DEFAULT_LIST);
        m_sslEngine.beginHandshake();
    } // startHandshake


    public SSLEngineResult.HandshakeStatus getHandshakeStatus() {
        return m_sslEngine.getHandshakeStatus();
    } // getHandshakeStatus


    public String[] getSupportedCipherSuites() {
        return m_sslEngine.getSupportedCipherSuites();
    } // getSupportedCipherSuites


    public String[] getEnabledCipherSuites() {
        return m_sslEngine.getEnabledCipherSuites();
    } // getEnabledCipherSuites


    public void setEnabledCipherSuites(String[] suites) {
        m_sslEngine.setEnabledCipherSuites(suites);
    } // setEnabledCipherSuites


    public String[]  getSupportedProtocols() {
        return m_sslEngine.getSupportedProtocols();
    } // getSupportedProtocols


    public String[] getEnabledProtocols() {
        return m_sslEngine.getEnabledProtocols();
    } // getEnabledProtocols


    public void setEnabledProtocols(String[] protocols) {
        m_sslEngine.setEnabledProtocols(protocols);
    } // setEnabledProtocols


    public SSLSession getSession() {
        return m_sslEngine.getSession();
    } // getSession


    public void setUseClientMode(boolean mode) {
        m_sslEngine.setUseClientMode(mode);
    } // setUseClientMode


    public boolean getUseClientMode() {
        return m_sslEngine.getUseClientMode();
    } // getUseClientMode


    public void setNeedClientAuth(boolean need) {
        m_sslEngine.setNeedClientAuth(need);
    } // setNeedClientAuth


    public boolean getNeedClientAuth() {
        return m_sslEngine.getNeedClientAuth();
    } // getNeedClientAuth


    public void setWantClientAuth(boolean want) {
        m_sslEngine.setWantClientAuth(want);
    } // setWantClientAuth


    public boolean getWantClientAuth() {
        return m_sslEngine.getWantClientAuth();
    } // getWantClientAuth



    public void closeInbound() throws SSLException {
        m_sslEngine.closeInbound();
    } // closeInbound


    public boolean isInboundDone() {
        return m_sslEngine.isInboundDone();
    } // isInboundDone


    /**
     * Marks the engine's outbound side closed through the writable channel, then wraps an empty
     * buffer into the cleared read-state dest buffer. Returns true only when that wrap reports
     * CLOSED; any IOException, including an SSLException from the engine, gives false.
     */
    public boolean closeOutbound() {
        try {
            m_sslWritableChannel.close();
            ByteBuffer byteBufferDest = m_sslReadState.getDestBuffer();
            byteBufferDest.clear();
            return m_sslReadState.wrap(EMPTY_BUFFER, byteBufferDest).getStatus() == SSLEngineResult.Status.CLOSED;
        } // try
        catch (IOException ioe) {
            return false;
        } // catch
    } // closeOutbound



    public boolean isOutboundDone() {
        return m_sslEngine.isOutboundDone();
    } // isOutboundDone


    /**
     * The writable channel's doHandshake returns only once the engine reports FINISHED, so a call
     * that does not throw returns true. After that the status is cached, and later calls return
     * true without touching the engine.
     */
    public boolean checkHandshake(SelectionKey selectionKey) throws IOException {

        if (m_handshakeStatus != SSLEngineResult.HandshakeStatus.FINISHED) {
            if (m_handshakeStatus == null) {
                startHandshake();
            } // if
            m_handshakeStatus = m_sslWritableChannel.doHandshake(m_sslReadableChannel, selectionKey);
        } // if
        return m_handshakeStatus == SSLEngineResult.HandshakeStatus.FINISHED;

    } // checkHandshake


    public String toString() {
        UnsyncStringBuffer usb = new UnsyncStringBuffer();
        usb.append(m_sslEngine != null ? m_sslEngine : "SSLEngine=null");
        return usb.toString();
    } // toString
    
} // class SSLSocketChannel
