package com.drabenix.util.locale;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The engine's localized texts, read from the {@code com.drabenix.util.locale.messages} resource
 * bundle for the default locale.
 */
public final class ResourceBundleFacade {

	private static final ResourceBundleFacade INSTANCE = new ResourceBundleFacade();

	private final ResourceBundle m_bundle = ResourceBundle.getBundle("com.drabenix.util.locale.messages");

	private ResourceBundleFacade() {
	}

	/**
	 * @return the shared instance
	 */
	public static ResourceBundleFacade getInstance() {
		return INSTANCE;
	}

	/**
	 * @param key the key of the text
	 * @return the text, or the key itself if the bundle has no such key
	 */
	public String getValue(String key) {
		try {
			return m_bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
