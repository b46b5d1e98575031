package com.drabenix.xquery.streaming.protocol.http;

import java.io.IOException;

/**
 * A response whose status is 403 (Forbidden).
 */
public class ForbiddenException extends IOException {

	/**
	 * @param message the status line of the response
	 */
	public ForbiddenException(String message) {
		super(message);
	}
}
