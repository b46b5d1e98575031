package com.drabenix.error;

/**
 * A pool could not be created.
 */
public class PoolException extends TLException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param errorCode the error code
	 * @param detailMessage the message
	 * @param cause the cause
	 */
	public PoolException(String errorCode, String detailMessage, Throwable cause) {
		super(errorCode, detailMessage, cause);
	}
}
