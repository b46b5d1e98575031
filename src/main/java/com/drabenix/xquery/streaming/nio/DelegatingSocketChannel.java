/*
 * Forwards every socket channel operation to one wrapped channel, so a subclass can override only
 * the calls it transforms. Methods that return a channel return this wrapper, not the wrapped
 * channel, so chained calls stay on the wrapper. Closing and blocking mode reach the wrapped
 * channel through the hooks that the platform's selectable channel base calls: close() on the
 * wrapper runs implCloseSelectableChannel, and configureBlocking runs implConfigureBlocking. The
 * wrapper therefore keeps its own open and blocking state, and that state follows the wrapped
 * channel only while calls go through the wrapper.
 */
package com.drabenix.xquery.streaming.nio;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Set;

/**
 * A socket channel that passes every call to another; subclasses change what they transform.
 */
public class DelegatingSocketChannel extends SocketChannel {

	private final SocketChannel m_socketChannel;

	/**
	 * @param socketChannel the channel calls go to
	 */
	public DelegatingSocketChannel(SocketChannel socketChannel) {
		// The wrapper reports the same selector provider as the channel it wraps.
		super(socketChannel.provider());
		m_socketChannel = socketChannel;
	}

	/**
	 * @return the channel calls go to
	 */
	public final SocketChannel getSocketChannel() {
		return m_socketChannel;
	}

	/**
	 * {@inheritDoc}
	 */
	public SocketChannel bind(SocketAddress local) throws IOException {
		m_socketChannel.bind(local);
		// Returning this, not the result of the wrapped call, keeps later chained calls going
		// through any subclass overrides.
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public <T> SocketChannel setOption(SocketOption<T> name, T value) throws IOException {
		m_socketChannel.setOption(name, value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public <T> T getOption(SocketOption<T> name) throws IOException {
		return m_socketChannel.getOption(name);
	}

	/**
	 * {@inheritDoc}
	 */
	public Set<SocketOption<?>> supportedOptions() {
		return m_socketChannel.supportedOptions();
	}

	/**
	 * {@inheritDoc}
	 */
	public SocketChannel shutdownInput() throws IOException {
		m_socketChannel.shutdownInput();
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public SocketChannel shutdownOutput() throws IOException {
		m_socketChannel.shutdownOutput();
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public Socket socket() {
		return m_socketChannel.socket();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isConnected() {
		return m_socketChannel.isConnected();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isConnectionPending() {
		return m_socketChannel.isConnectionPending();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean connect(SocketAddress remote) throws IOException {
		return m_socketChannel.connect(remote);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean finishConnect() throws IOException {
		return m_socketChannel.finishConnect();
	}

	/**
	 * {@inheritDoc}
	 */
	public SocketAddress getRemoteAddress() throws IOException {
		return m_socketChannel.getRemoteAddress();
	}

	/**
	 * {@inheritDoc}
	 */
	public int read(ByteBuffer dst) throws IOException {
		// Bytes pass through unchanged here; a subclass that transforms data overrides the read
		// and write methods.
		return m_socketChannel.read(dst);
	}

	/**
	 * {@inheritDoc}
	 */
	public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
		return m_socketChannel.read(dsts, offset, length);
	}

	/**
	 * {@inheritDoc}
	 */
	public int write(ByteBuffer src) throws IOException {
		return m_socketChannel.write(src);
	}

	/**
	 * {@inheritDoc}
	 */
	public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
		return m_socketChannel.write(srcs, offset, length);
	}

	/**
	 * {@inheritDoc}
	 */
	public SocketAddress getLocalAddress() throws IOException {
		return m_socketChannel.getLocalAddress();
	}

	/**
	 * Closes the channel calls go to.
	 */
	protected void implCloseSelectableChannel() throws IOException {
		// The base close() calls this at most once and marks the wrapper closed first, so the
		// wrapped channel is closed once through the wrapper.
		m_socketChannel.close();
	}

	/**
	 * Makes the channel calls go to blocking or not.
	 */
	protected void implConfigureBlocking(boolean block) throws IOException {
		// The base configureBlocking calls this while holding the wrapper's blocking lock, so the
		// wrapped channel takes the wrapper's new mode.
		m_socketChannel.configureBlocking(block);
	}
}
