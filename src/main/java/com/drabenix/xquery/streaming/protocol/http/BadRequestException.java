package com.drabenix.xquery.streaming.protocol.http;

import java.io.IOException;

/**
 * A response whose status is 400 (Bad Request).
 */
public class BadRequestException extends IOException {

	/**
	 * @param message the status line of the response
	 */
	public BadRequestException(String message) {
		super(message);
	}
}
