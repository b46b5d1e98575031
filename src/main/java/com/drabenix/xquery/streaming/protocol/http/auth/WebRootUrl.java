/*
 * Holds one root URL with its ignore-robot and ignore-sitemap flags, plus a cached XML form of it.
 * Each setter clears the cache, so asXML rebuilds the XML after any change.
 */
package com.drabenix.xquery.streaming.protocol.http.auth;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.common.URI;

public final class WebRootUrl
{
	private CharArrayReference m_url;
	private boolean m_ignoreRobot;
	private boolean m_ignoreSitemap;
	
	private String m_asXML = null;

	WebRootUrl()
	{
		super();
	}
	
	public CharArrayReference url()
	{
		return m_url;
	}
	
	public boolean isIgnoreRobot()
	{
		return m_ignoreRobot;
	}
	
	public boolean isIgnoreSitemap()
	{
		return m_ignoreSitemap;
	}

	void setUrl(CharArrayReference url)
	{
		invalidate();
		m_url = url;
	}
	
	void setIgnoreRobot(boolean ignoreRobot)
	{
		invalidate();
		m_ignoreRobot = ignoreRobot;
	}
	
	void setIgnoreSiteMap(boolean ignoreSitemap)
	{
		invalidate();
		m_ignoreSitemap = ignoreSitemap;
	}
	
	String asXML(UnsyncStringBuffer buf)
	{
		if (m_asXML == null) 
		{
			// Only the URL is fully encoded; the flags are written as plain true or false. The
			// text is appended to whatever buf already holds, and that combined text is what gets
			// cached.
			buf.append("<include url='").append(URI.encodeFully(m_url)).append("' ");
			buf.append("ignore-robot='").append(m_ignoreRobot).append("' ");
			buf.append("ignore-sitemap='").append(m_ignoreSitemap).append("'/>");
			m_asXML = buf.toString();
		}
		return m_asXML;		
	}
	
	private void invalidate()
	{
		m_asXML = null;
	}
}
