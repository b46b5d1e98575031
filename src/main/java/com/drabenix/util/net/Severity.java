package com.drabenix.util.net;

/**
 * How serious a reported event is.
 */
public enum Severity {

	/**
	 * A failure.
	 */
	ERROR
}
