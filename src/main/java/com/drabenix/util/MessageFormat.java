package com.drabenix.util;

/**
 * Fills message patterns.
 */
public final class MessageFormat {

	private MessageFormat() {
	}

	/**
	 * @param pattern a pattern in the form of {@link java.text.MessageFormat}, with {0}, {1}, ...
	 * @param arguments the values for the placeholders
	 * @return the message
	 */
	public static String format(String pattern, Object[] arguments) {
		return java.text.MessageFormat.format(pattern, arguments);
	}
}
