package com.drabenix.error;

/**
 * Base of the engine's unchecked errors: an error code and a detail message.
 */
public class TLRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	protected String m_errorCode;

	/**
	 * @param errorCode the error code
	 * @param detailMessage the message
	 */
	public TLRuntimeException(String errorCode, String detailMessage) {
		super(detailMessage);
		m_errorCode = errorCode;
	}

	/**
	 * @param errorCode the error code
	 * @param detailMessage the message
	 * @param cause the cause
	 */
	public TLRuntimeException(String errorCode, String detailMessage, Throwable cause) {
		super(detailMessage, cause);
		m_errorCode = errorCode;
	}

	/**
	 * @return the error code
	 */
	public String getCode() {
		return m_errorCode;
	}
}
