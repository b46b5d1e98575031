package com.drabenix.error;

import java.util.HashMap;
import java.util.Map;

/**
 * The message patterns of one error code, by locale, with the code's flags.
 */
public class LocaleMessages {

	private final boolean m_internationalizable;
	private final boolean m_userFacing;
	private final Map<String, String> m_messages = new HashMap<String, String>();

	/**
	 * @param code the error code the messages belong to
	 * @param internationalizable whether the code has localized messages
	 * @param userFacing whether its message may be shown to a user
	 */
	public LocaleMessages(String code, boolean internationalizable, boolean userFacing) {
		m_internationalizable = internationalizable;
		m_userFacing = userFacing;
	}

	/**
	 * @param locale the locale, such as "en_us"
	 * @param pattern the message, with {0}-style placeholders
	 */
	public void addMessage(String locale, String pattern) {
		m_messages.put(locale.toLowerCase(), pattern);
	}

	/**
	 * @param locale the locale
	 * @return the pattern for the locale, else the "en_us" one, else null
	 */
	public String getMessage(String locale) {
		String pattern = locale == null ? null : m_messages.get(locale.toLowerCase());
		return pattern != null ? pattern : m_messages.get("en_us");
	}

	/**
	 * @return whether the code has localized messages
	 */
	public boolean isInternationalizable() {
		return m_internationalizable;
	}

	/**
	 * @return whether the message may be shown to a user
	 */
	public boolean isUserFacing() {
		return m_userFacing;
	}
}
