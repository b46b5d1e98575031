package com.drabenix.xquery.streaming.nio;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;

/**
 * A channel of a document's bytes that a selector drives.
 */
public interface SelectableByteChannel extends ReadableByteChannel {

	/**
	 * @return the channel that a selector watches for this one
	 */
	SelectableChannel getSelectableChannel();
}
