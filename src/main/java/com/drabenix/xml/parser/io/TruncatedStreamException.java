package com.drabenix.xml.parser.io;

import java.io.EOFException;

/**
 * Thrown when a stream ends before the data it must hold is complete.
 */
public class TruncatedStreamException extends EOFException {

	private static final long serialVersionUID = 1L;

	/**
	 * An exception without a detail message.
	 */
	public TruncatedStreamException() {
	}
}
