package com.drabenix.xquery.streaming.protocol.ftp;

import com.drabenix.util.CharArrayReference;

/**
 * Encapsulates information about a file entry in
 * an FTP directory listing.
 */
public final class FTPEntry
{
	// file permission flags
	public static final int	USER_READ		= 0x0002;
	/**
	 * Single-bit flags starting at bit 1 (bit 0 is unused); combine them with | and test with
	 * (getPermissions() & USER_READ) != 0.
	 */
	public static final int	USER_WRITE		= 0x0004;
	public static final int	USER_EXECUTE	= 0x0008;
	public static final int	GROUP_READ		= 0x0010;
	public static final int	GROUP_WRITE		= 0x0020;
	public static final int	GROUP_EXECUTE	= 0x0040;
	public static final int	OTHER_READ		= 0x0080;
	public static final int	OTHER_WRITE		= 0x0100;
	public static final int	OTHER_EXECUTE	= 0x0200;

	// fields representing information on the file (if useful, permissions, user, etc.)
	private int				m_permissions;
	private CharArrayReference	m_user;
	private CharArrayReference	m_group;
	private CharArrayReference	m_name;
	private CharArrayReference	m_linksTo;
	private final boolean		m_isDirectory;
	
	private int m_size;
	private long	m_lastUpdateTime;

	/**
	 * @param permissions
	 * @param user
	 * @param group
	 * @param name
	 * @param linksTo
	 * @param isDirectory
	 * @param size
	 * @param lastUpdateTime
	 */
	public FTPEntry(
			int permissions,
			CharArrayReference user,
			CharArrayReference group,
			CharArrayReference name,
			CharArrayReference linksTo,
			boolean isDirectory,
			int size,
			long lastUpdateTime)
	{
		super();
		m_permissions = permissions;
		m_user = user;
		m_group = group;
		m_name = name;
		m_linksTo = linksTo;
		m_isDirectory = isDirectory;
		m_size = size;
		m_lastUpdateTime = lastUpdateTime;
	}

	public final int getPermissions()
	{
		return m_permissions;
	}

	public final boolean isDirectory()
	{ 
		return m_isDirectory;
	}
	
	public final CharArrayReference getUser()
	{
		return m_user;
	}

	public final CharArrayReference getGroup()
	{
		return m_group;
	}

	public final CharArrayReference getName()
	{
		return m_name;
	}

	/**
	 * Returns the target of a symbolic link, or null if this entry is not a link
	 */
	public final CharArrayReference linksTo()
	{
		return m_linksTo;
	}
	
	public final boolean isSymbolicLink()
	{
		// Any non-null link target marks the entry as a symbolic link.
		return m_linksTo != null;
	}
	
	public final int getSize()
	{
		return m_size;
	}
	
	public final long getLastUpdateTime()
	{
		return m_lastUpdateTime;
	}
	
	public final void release()
	{
		// Returns the user, group and name references and nulls them, so a second call does
		// nothing and those getters return null afterwards. The link target is left untouched.
		if (m_user != null)
		{
			m_user.release();
			m_user = null;
		}
		if (m_group != null)
		{
			m_group.release();
			m_group = null;
		}
		if (m_name != null)
		{
			m_name.release();
			m_name = null;
		}
	}
}
