package com.drabenix.xquery.streaming.nio;

import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * A selector of the engine, which watches channels that a platform selector cannot, such as
 * those that hold decrypted bytes of their own.
 */
public abstract class StreamingSelector extends Selector {

	/**
	 * @param channel the channel
	 * @param ops the operations to watch
	 * @param attachment the key's attachment, or null
	 * @return the key of the channel
	 * @throws ClosedChannelException when the channel is closed
	 */
	public abstract SelectionKey register(SelectableChannel channel, int ops, Object attachment)
			throws ClosedChannelException;
}
