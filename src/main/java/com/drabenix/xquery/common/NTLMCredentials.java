package com.drabenix.xquery.common;

/**
 * What NTLM authorization needs: the user's name, domain and password, and the name and domain of
 * the host that authenticates, with the source the credentials were stored for.
 */
public class NTLMCredentials {

	private String m_hostDomainName;
	private String m_hostName;
	private String m_username;
	private String m_userDomainName;
	private String m_password;
	private String m_sourceIdentify;

	/**
	 * @param hostDomainName the domain of the host
	 * @param hostName the name of the host (the workstation)
	 * @param username the user name
	 * @param userDomainName the domain of the user
	 * @param password the password
	 */
	public void setCredentials(String hostDomainName, String hostName, String username, String userDomainName,
			String password) {
		m_hostDomainName = hostDomainName;
		m_hostName = hostName;
		m_username = username;
		m_userDomainName = userDomainName;
		m_password = password;
	}

	/**
	 * @param sourceIdentify the scope and source the credentials were stored for, such as "yode:feed"
	 */
	public void setSourceIdentify(String sourceIdentify) {
		m_sourceIdentify = sourceIdentify;
	}

	/**
	 * @return the scope and source the credentials were stored for, or null
	 */
	public String getSourceIdentify() {
		return m_sourceIdentify;
	}

	/**
	 * @return the domain of the host
	 */
	public String getHostDomainName() {
		return m_hostDomainName;
	}

	/**
	 * @return the name of the host
	 */
	public String getHostName() {
		return m_hostName;
	}

	/**
	 * @return the user name
	 */
	public String getUsername() {
		return m_username;
	}

	/**
	 * @return the domain of the user
	 */
	public String getUserDomainName() {
		return m_userDomainName;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return m_password;
	}
}
