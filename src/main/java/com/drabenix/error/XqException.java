package com.drabenix.error;

/**
 * Base of the errors raised while a query runs.
 */
public class XqException extends TLException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param errorCode the error code
	 * @param detailMessage the message, or null for the localized one
	 */
	public XqException(String errorCode, String detailMessage) {
		super(errorCode, detailMessage);
	}

	/**
	 * @param errorCode the error code
	 * @param detailMessage the message, or null for the localized one
	 * @param cause the cause
	 */
	public XqException(String errorCode, String detailMessage, Throwable cause) {
		super(errorCode, detailMessage, cause);
	}
}
