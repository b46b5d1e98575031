package com.drabenix.xml.parser.semtex;

import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;

/**
 * The {@link OutputSequence} that discards every event.
 */
public final class NullOutputSequence extends AbstractOutputSequence {

	private static final NullOutputSequence INSTANCE = new NullOutputSequence();

	private NullOutputSequence() {
	}

	/**
	 * @return the single instance
	 */
	public static OutputSequence getInstance() {
		return INSTANCE;
	}

	/**
	 * @return false: the events are discarded
	 */
	public boolean isActive() {
		return false;
	}
}
