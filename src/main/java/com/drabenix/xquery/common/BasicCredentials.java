package com.drabenix.xquery.common;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryOptions;

/**
 * A user name and password for HTTP Basic authorization, with the source they were stored for.
 */
public class BasicCredentials {

	/**
	 * The option naming the group whose stored credentials apply when no HTTP origin is set.
	 */
	public static final QName AUTH_GROUPID =
			XQueryOptions.addOption("http://www.rainingdata.com/TigerLogic/namespaces/tig", "auth-groupid");

	private String m_username;
	private String m_password;
	private String m_sourceIdentify;

	/**
	 * @param username the user name
	 * @param password the password
	 */
	public void setUserCredentials(String username, String password) {
		m_username = username;
		m_password = password;
	}

	/**
	 * @param sourceIdentify the scope and source the credentials were stored for, such as "yode:feed"
	 */
	public void setSourceIdentify(String sourceIdentify) {
		m_sourceIdentify = sourceIdentify;
	}

	/**
	 * @return the user name
	 */
	public String getUsername() {
		return m_username;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return m_password;
	}

	/**
	 * @return the scope and source the credentials were stored for, or null
	 */
	public String getSourceIdentify() {
		return m_sourceIdentify;
	}
}
