package com.drabenix.xquery.streaming.protocol.http;

import java.io.IOException;

/**
 * A response whose status (999) asks the client to back off and try again later.
 */
public class BackOffException extends IOException {

	/**
	 * A back-off response; it has no message.
	 */
	public BackOffException() {
	}
}
