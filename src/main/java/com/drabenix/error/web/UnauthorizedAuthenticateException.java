/*
 * Reports an HTTP authentication failure under the fixed code web-http-00401, optionally carrying
 * URI and scheme as message arguments. It keeps a plain locale-to-template map, so lookup ignores
 * the error code. It is always internationalizable and user facing unless the inherited disable
 * check applies.
 */
package com.drabenix.error.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP authentication failure (error code web-http-00401).
 *
 * @see HttpException
 *
 */

public class UnauthorizedAuthenticateException extends HttpException {

	public UnauthorizedAuthenticateException() {
		super("web-http-00401", null, null);
	}

	/**
	 * @param cause
	 */
	public UnauthorizedAuthenticateException(Throwable cause) {
		super("web-http-00401", null, cause);
	}
	
	/**
	 * Argument order matches the template: uri fills {0}, scheme {1}; setArguments below builds
	 * the same pair.
	 */
	public UnauthorizedAuthenticateException(final String uri, final String scheme) {
		super("web-http-00401", null, null);
		this.m_arguments = new Object[] {uri, scheme};
	}
	
	private static final Map<String, String> m_localeMap;
	static {
		m_localeMap = new HashMap<String, String>();
		m_localeMap.put("en_us", "Authentication failed while accessing [{0}]. Scheme: [{1}].");
	}
	
	/**
	 * Any locale other than en_us yields null, as the map holds only that key.
	 */
	public String getUnformatedMessage(final String locale) {
		return m_localeMap.get(locale);
	}
	
	public boolean isInternationalizable() {
		return true;
	}
	
	public boolean isUserFacing() {
		if(userFacingHasBeenDisabled()) {
			return false;
		}
		return true;
	}
	
	private Object[] m_arguments;
	
	public void setArguments(final String uri, final String scheme) {
		final List<String> params = new ArrayList<String>();
		params.add(uri);
		params.add(scheme);
		this.m_arguments = params.toArray();
	}
	
	public Object[] getArguments() {
		return this.m_arguments;
	}
	
	
	private static final long serialVersionUID = 689872329L;

}
