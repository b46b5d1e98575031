package com.drabenix.xquery.streaming.nio;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;

/**
 * A document read over a socket channel, which a selector drives: it is registered, made
 * blocking or not, and closed through the socket channel.
 */
public abstract class SocketChannelAdapter extends SelectableChannel implements SelectableByteChannel {

	/**
	 * The socket channel of the document.
	 */
	protected final SocketChannel m_socketChannel;

	/**
	 * @param socketChannel the socket channel of the document
	 */
	protected SocketChannelAdapter(SocketChannel socketChannel) {
		m_socketChannel = socketChannel;
	}

	/**
	 * Takes the next step of reading the document, as far as the socket allows without waiting.
	 *
	 * @param runtime the runtime
	 * @param key the key of this channel
	 * @return whether the document's body can now be read
	 * @throws IOException when the document cannot be read
	 * @throws TLException when the runtime refuses the document
	 */
	public abstract boolean loadDocument(QueryRuntime runtime, SelectionKey key) throws IOException, TLException;

	/**
	 * @param address the address to connect to
	 * @return whether the connection is made already
	 * @throws IOException when the connection cannot be started
	 */
	public boolean connect(SocketAddress address) throws IOException {
		return m_socketChannel.connect(address);
	}

	/**
	 * @return the socket channel
	 */
	public SelectableChannel getSelectableChannel() {
		return m_socketChannel;
	}

	/**
	 * {@inheritDoc}
	 */
	public SelectorProvider provider() {
		return m_socketChannel.provider();
	}

	/**
	 * {@inheritDoc}
	 */
	public int validOps() {
		return m_socketChannel.validOps();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isRegistered() {
		return getSelectableChannel().isRegistered();
	}

	/**
	 * {@inheritDoc}
	 */
	public SelectionKey keyFor(Selector selector) {
		return getSelectableChannel().keyFor(selector);
	}

	/**
	 * Registers the socket channel.
	 */
	public SelectionKey register(Selector selector, int ops, Object attachment) throws ClosedChannelException {
		return getSelectableChannel().register(selector, ops, attachment);
	}

	/**
	 * {@inheritDoc}
	 */
	public SelectableChannel configureBlocking(boolean block) throws IOException {
		m_socketChannel.configureBlocking(block);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isBlocking() {
		return m_socketChannel.isBlocking();
	}

	/**
	 * {@inheritDoc}
	 */
	public Object blockingLock() {
		return m_socketChannel.blockingLock();
	}

	/**
	 * Closes the socket channel.
	 */
	protected void implCloseChannel() throws IOException {
		m_socketChannel.close();
	}
}
