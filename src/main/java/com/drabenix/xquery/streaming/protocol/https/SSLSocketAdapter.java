/*
 * Makes an SSLSocketChannel usable wherever a javax.net.ssl.SSLSocket is expected. Connection,
 * address and socket-option calls go straight to the plain Socket behind the channel. Cipher,
 * protocol, mode and close-state calls go to the SSLSocketChannel, which forwards them to its
 * SSLEngine. Byte streams are built lazily on first request: the input stream gets the shared read
 * state and the plain socket's input, and the output stream gets that state's engine and the plain
 * socket's output. startHandshake needs a connected socket; it begins the engine handshake on the
 * channel and then drives it through these two streams.
 */
package com.drabenix.xquery.streaming.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * An adapter for the SSLSocket class.
 */
public class SSLSocketAdapter
        extends SSLSocket {


    /**
     * The channel this adapter stands for; getChannel returns it, and close and the SSL settings
     * other than session creation go through it.
     */
    private final SSLSocketChannel m_socketChannel;

    /**
     * Plain socket of the channel's underlying SocketChannel, fetched once in the constructor;
     * connect, bind, addresses and socket options act on it directly, with no encryption.
     */
    private final Socket m_socket;

    /**
     * Read-side stream state whose engine serves the session-creation setting and both byte
     * streams; when built by SSLSocketChannel.socket() it is that channel's own read state.
     */
    private final SSLStreamState m_sslReadState;

    /**
     * Created on the first getInputStream call and reused afterwards, so every caller gets the
     * same instance.
     */
    private SSLInputStream m_sslInputStream;

    private SSLOutputStream m_sslOutputStream;


    public SSLSocketAdapter(SSLStreamState sslReadState,
                            SSLSocketChannel socketChannel) {
        m_sslReadState = sslReadState;
        m_socketChannel = socketChannel;
        // Goes through getSocketChannel() and not m_socketChannel.socket(), because
        // SSLSocketChannel.socket() returns an SSLSocketAdapter rather than a network socket.
        m_socket = m_socketChannel.getSocketChannel().socket();
    } // ctor


    /**
     * Returns the encrypting SSLSocketChannel, so read and write on the returned channel pass
     * through the SSLEngine.
     */
    public SocketChannel getChannel() {
        return m_socketChannel;
    } // getChannel


    /**
     * A timeout of 0 means the connect waits without limit, as java.net.Socket defines it.
     */
    public void connect(SocketAddress endpoint) throws IOException {
        connect(endpoint, 0);
    } // connect


    public void connect(SocketAddress endpoint, int timeout) throws IOException {
            m_socket.connect(endpoint,timeout);
    } // connect


    public void bind(SocketAddress bindPoint) throws IOException {
            m_socket.bind(bindPoint);
    } // bind


    public InetAddress getInetAddress() {
        return m_socket.getInetAddress();
    } // getInetAddress


    public InetAddress getLocalAddress() {
        return m_socket.getLocalAddress();
    } // getLocalAddress


    public int getPort() {
        return m_socket.getPort();
    } // getPort


    public int getLocalPort() {
        return m_socket.getLocalPort();
    } // getLocalPort


    /**
     * Final, so the cast to SSLInputStream in startHandshake always holds. Throws SocketException
     * before creating anything if the socket is closed or not yet connected.
     */
    public final InputStream getInputStream() throws IOException {
        ensureConnected();
        if (m_sslInputStream == null) {
            m_sslInputStream = new SSLInputStream(m_sslReadState, m_socket.getInputStream());
        } // if
        return m_sslInputStream;
    } // getInputStream


    public final OutputStream getOutputStream() throws IOException {
        ensureConnected();
        if (m_sslOutputStream == null) {
            // Receives only the engine, not the stream state, and sends its output to the plain
            // socket's output stream.
            m_sslOutputStream = new SSLOutputStream(m_sslReadState.getEngine(), m_socket.getOutputStream());
        } // if
        return m_sslOutputStream;
    } // getOutputStream


    public void setTcpNoDelay(boolean on) throws SocketException {
        m_socket.setTcpNoDelay(on);
    } // setTcpNoDelay


    public boolean getTcpNoDelay() throws SocketException {
        return m_socket.getTcpNoDelay();
    } // getTcpNoDelay


    public void setSoLinger(boolean on, int linger) throws SocketException {
        m_socket.setSoLinger(on, linger);
    } // setSoLinger


    public int getSoLinger() throws SocketException {
        return m_socket.getSoLinger();
    } // getSoLinger


    /**
     * Always throws SocketException, so no urgent byte is ever sent.
     */
    public void sendUrgentData(int value) throws IOException {
        throw new SocketException("Urgent data not supported");
    } // sendUrgentData


    public void setOOBInline(boolean on) throws SocketException {
        m_socket.setOOBInline(on);
    } // setOOBInline


    public boolean getOOBInline() throws SocketException {
        return m_socket.getOOBInline();
    } // getOOBInline


    public void setSoTimeout(int timeout) throws SocketException {
        m_socket.setSoTimeout(timeout);
    } // setSoTimeout


    public int getSoTimeout() throws SocketException {
        return m_socket.getSoTimeout();
    } // getSoTimeout


    public void setSendBufferSize(int size) throws SocketException {
        m_socket.setSendBufferSize(size);
    } // setSendBufferSize


    public int getSendBufferSize() throws SocketException {
        return m_socket.getSendBufferSize();
    } // getSendBufferSize


    public void setReceiveBufferSize(int size) throws SocketException {
        m_socket.setReceiveBufferSize(size);
    } // setReceiveBufferSize


    public int getReceiveBufferSize() throws SocketException {
        return m_socket.getReceiveBufferSize();
    } // getReceiveBufferSize


    public void setKeepAlive(boolean on) throws SocketException {
        m_socket.setKeepAlive(on);
    } // setKeepAlive


    public boolean getKeepAlive() throws SocketException {
        return m_socket.getKeepAlive();
    } // getKeepAlive


    public void setTrafficClass(int tc) throws SocketException {
        m_socket.setTrafficClass(tc);
    } // setTrafficClass


    public int getTrafficClass() throws SocketException {
        return m_socket.getTrafficClass();
    } // getTrafficClass


    public void setReuseAddress(boolean on) throws SocketException {
        m_socket.setReuseAddress(on);
    } // setReuseAddress


    public boolean getReuseAddress() throws SocketException {
        return m_socket.getReuseAddress();
    } // getReuseAddress


    /**
     * Closes through the SSLSocketChannel rather than the plain socket, unlike shutdownInput and
     * shutdownOutput, which act on the plain socket alone and leave the engine's inbound and
     * outbound state as it was.
     */
    public void close() throws IOException {
        m_socketChannel.close();
    } // close


    public void shutdownInput() throws IOException {
        m_socket.shutdownInput();
    } // shutdownInput


    public void shutdownOutput() throws IOException {
        m_socket.shutdownOutput();
    } // shutdownOutput


    public String toString() {
        return m_socket.toString();
    } // toString


    public boolean isConnected() {
        return m_socket.isConnected();
    } // isConnected


    public boolean isBound() {
        return m_socket.isBound();
    } // isBound


    public boolean isClosed() {
        return m_socket.isClosed();
    } // isClosed


    public boolean isInputShutdown() {
        return m_socket.isInputShutdown();
    } // isInputShutdown


    public boolean isOutputShutdown() {
        return m_socket.isOutputShutdown();
    } // isOutputShutdown


    /**
     * Order matters. The connection check comes first. Next, the channel sets client mode and the
     * default protocol list and begins the engine handshake. Only then does the output stream
     * drive the exchange with the input stream. Because the channel forces client mode and
     * replaces the enabled protocols, earlier setUseClientMode or setEnabledProtocols choices do
     * not survive this call.
     */
    public void startHandshake() throws IOException {
        ensureConnected();
            m_socketChannel.startHandshake();
            // The casts hold because getInputStream and getOutputStream are final and only ever
            // return these two types.
            SSLInputStream sslInputStream = (SSLInputStream) getInputStream();
            SSLOutputStream sslOutputStream = (SSLOutputStream) getOutputStream();
            sslOutputStream.doHandshake(sslInputStream);
    } // startHandshake


    public String[] getSupportedCipherSuites() {
        return m_socketChannel.getSupportedCipherSuites();
    } // getSupportedCipherSuites


    public String[] getEnabledCipherSuites() {
        return m_socketChannel.getEnabledCipherSuites();
    } // getEnabledCipherSuites


    public void setEnabledCipherSuites(String[] suites) {
        m_socketChannel.setEnabledCipherSuites(suites);
    } // setEnabledCipherSuites


    public String[]  getSupportedProtocols() {
        return m_socketChannel.getSupportedProtocols();
    } // getSupportedProtocols


    public String[] getEnabledProtocols() {
        return m_socketChannel.getEnabledProtocols();
    } // getEnabledProtocols


    public void setEnabledProtocols(String[] protocols) {
        m_socketChannel.setEnabledProtocols(protocols);
    } // setEnabledProtocols


    public SSLSession getSession() {
        return m_socketChannel.getSession();
    } // getSession


    /**
     * Completion listeners are not kept: adding or removing one throws
     * UnsupportedOperationException, so no handshake-completed event is ever delivered.
     */
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        throw new UnsupportedOperationException();
    } // addHandshakeCompletedListener


    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        throw new UnsupportedOperationException();
    } // removeHandshakeCompletedListener


    public void setUseClientMode(boolean mode) {
        m_socketChannel.setUseClientMode(mode);
    } // setUseClientMode


    public boolean getUseClientMode() {
        return m_socketChannel.getUseClientMode();
    } // getUseClientMode


    public void setNeedClientAuth(boolean need) {
        m_socketChannel.setNeedClientAuth(need);
    } // setNeedClientAuth


    public boolean getNeedClientAuth() {
        return m_socketChannel.getNeedClientAuth();
    } // getNeedClientAuth


    public void setWantClientAuth(boolean want) {
        m_socketChannel.setWantClientAuth(want);
    } // setWantClientAuth


    public boolean getWantClientAuth() {
        return m_socketChannel.getWantClientAuth();
    } // getWantClientAuth


    /**
     * Goes straight to the read state's engine instead of through the channel; when the adapter
     * was created by SSLSocketChannel.socket(), that is the same engine the channel uses.
     */
    public void setEnableSessionCreation(boolean flag) {
        m_sslReadState.getEngine().setEnableSessionCreation(flag);
    } // setEnableSessionCreation


    public boolean getEnableSessionCreation() {
        return m_sslReadState.getEngine().getEnableSessionCreation();
    } // getEnableSessionCreation


    public void closeInbound() throws SSLException {
        m_socketChannel.closeInbound();
    } // closeInbound


    public boolean isInboundDone() {
        return m_socketChannel.isInboundDone();
    } // isInboundDone


    public boolean closeOutbound() {
        return m_socketChannel.closeOutbound();
    } // closeOutbound


    public boolean isOutboundDone() {
        return m_socketChannel.isOutboundDone();
    } // isOutboundDone


    /**
     * Checks closed before connected, so a socket that was connected and then closed reports
     * "Socket is closed", since java.net.Socket keeps isConnected true after close.
     */
    private void ensureConnected() throws IOException {
        if (m_socket.isClosed()) {
            throw new SocketException("Socket is closed");
        } // if
        if (!m_socket.isConnected()) {
            throw new SocketException("Socket is not connected");
        } // if
    } // ensureConnected

} // class SSLSocketAdapter
