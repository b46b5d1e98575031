package com.drabenix.error;

import java.text.MessageFormat;

/**
 * Base of the engine's checked errors: an error code, a detail message, and arguments that
 * subclasses fill into their localized message.
 */
public class TLException extends Exception {

	private static final long serialVersionUID = 1L;

	protected String m_errorCode;

	/**
	 * @param errorCode the error code
	 * @param detailMessage the message, or null for the localized one
	 */
	public TLException(String errorCode, String detailMessage) {
		super(detailMessage);
		m_errorCode = errorCode;
	}

	/**
	 * @param errorCode the error code
	 * @param detailMessage the message, or null for the localized one
	 * @param cause the cause
	 */
	public TLException(String errorCode, String detailMessage, Throwable cause) {
		super(detailMessage, cause);
		m_errorCode = errorCode;
	}

	/**
	 * Wraps another error; the code is that of a wrapped TLException, or the cause's class name.
	 *
	 * @param cause the cause
	 */
	public TLException(Throwable cause) {
		super(cause.getMessage(), cause);
		m_errorCode = cause instanceof TLException ? ((TLException) cause).getCode() : cause.getClass().getName();
	}

	/**
	 * @return the error code
	 */
	public String getCode() {
		return m_errorCode;
	}

	/**
	 * @return the values of the message's placeholders; none here
	 */
	public Object[] getArguments() {
		return null;
	}

	/**
	 * @return whether the message may be shown to a user
	 */
	public boolean isUserFacing() {
		return !userFacingHasBeenDisabled();
	}

	/**
	 * @return whether user-facing messages are off for this error; nothing turns them off here
	 */
	protected boolean userFacingHasBeenDisabled() {
		return false;
	}

	/**
	 * @param locale the locale
	 * @return the message with its placeholders unfilled; here the detail message
	 */
	public String getUnformatedMessage(String locale) {
		return super.getMessage();
	}

	/**
	 * The detail message, or else the localized message with its arguments filled in.
	 */
	public String getMessage() {
		String detail = super.getMessage();
		if (detail != null) {
			return detail;
		}
		String pattern = getUnformatedMessage("en_us");
		Object[] arguments = getArguments();
		return pattern == null || arguments == null ? pattern : MessageFormat.format(pattern, arguments);
	}
}
