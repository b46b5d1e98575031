/*
 * Holds one stored web credential: scheme, user, password, domain, host and inherit flag, plus a
 * cached XML form of it. Each package-private setter clears the cache, so the next asXML call
 * rebuilds the XML.
 */
package com.drabenix.xquery.streaming.protocol.http.auth;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

public final class WebCredential
{
	/**
	 * Domain and host name start as NULL_REFERENCE; the other references stay null until their
	 * setters run.
	 */
	private CharArrayReference m_domain = CharArrayReference.NULL_REFERENCE;
	private CharArrayReference m_hostName = CharArrayReference.NULL_REFERENCE;
	private CharArrayReference m_authScheme;
	private CharArrayReference m_username;
	private CharArrayReference m_password;
	private boolean m_isInherit;
	
	private String m_asXML = null;

	WebCredential()
	{
		super();
	}
	
	public CharArrayReference getDomain()
	{
		return m_domain;
	}
	
	public CharArrayReference getHostName()
	{
		return m_hostName;
	}
	
	public CharArrayReference getAuthScheme()
	{
		return m_authScheme;
	}
	
	public CharArrayReference getUsername()
	{
		return m_username;
	}
	
	public CharArrayReference getPassword()
	{
		return m_password;
	}
	
	public boolean isInherit()
	{
		return m_isInherit;
	}

	void setDomain(CharArrayReference domain)
	{
		invalidate();
		m_domain = domain;
	}
	
	void setHostName(CharArrayReference hostName)
	{
		invalidate();
		m_hostName = hostName;
	}
	
	void setScheme(CharArrayReference scheme)
	{
		invalidate();
		m_authScheme = scheme;
	}
	
	void setUsername(CharArrayReference username)
	{
		invalidate();
		m_username = username;
	}
	
	void setPassword(CharArrayReference password)
	{
		invalidate();
		m_password = password;
	}
	
	void setInherit(boolean inherit)
	{
		invalidate();
		m_isInherit = inherit;
	}
	
	/**
	 * The XML is appended to the caller's buffer without clearing it, so any text already in buf
	 * becomes part of the cached string. On later calls the cached string is returned and buf is
	 * left untouched. The host name is not written.
	 */
	String asXML(UnsyncStringBuffer buf)
	{
		if (m_asXML == null) 
		{
			buf.append("<credential domain='").append(m_domain).append("' ");
			buf.append("auth-scheme='").append(m_authScheme).append("' ");
			buf.append("username='").append(m_username).append("' ");
			buf.append("password='").append(m_password).append("' ");
			buf.append("inherit='").append(m_isInherit).append("'/>");
			m_asXML = buf.toString();
		}
		return m_asXML;
	}	
	
	private void invalidate()
	{
		m_asXML = null;
	}
}
