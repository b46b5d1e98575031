/*
 * Parses an FTP URL once, at construction, into host, port, user name, password, directory path
 * and target, and keeps the URL text for the string views. The parsed fields come from
 * java.net.URI and so hold decoded values, while getBase, getResource and asString work on the
 * kept text. setFileNameSafe is the only change after construction, and it updates the text and
 * the directory and target fields together. copy builds a new instance from the same fields.
 */
package com.drabenix.xquery.streaming.protocol.ftp;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.common.AbstractUrl;
import com.drabenix.xquery.common.URL;

import java.net.MalformedURLException;
import java.net.URISyntaxException;

/**
 * An <code>ftp://[user[:password]@]host[:port]/path</code> URL. User information and path are
 * percent-decoded. The path is relative to the login directory; its last segment is the target, so
 * <code>ftp://host/dir/</code> targets <code>dir</code> in the login directory.
 */
public class FTPUrl extends AbstractUrl implements FTPParams
{
    public static final String FTP_PROTOCOL_PREFIX = "ftp://";
    public static final int DEFAULT_PORT = 21;

    /**
     * @param url the URL
     * @throws MalformedURLException when it is not an FTP URL with a host
     */
    public FTPUrl(CharArrayReference url) throws MalformedURLException
    {
        m_url = url.copy(true);
        java.net.URI uri;
        try {
            uri = new java.net.URI(m_url.toString());
        } catch (URISyntaxException e) {
            throw new MalformedURLException(e.getMessage());
        }
        if (!"ftp".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null)
            throw new MalformedURLException(m_url.toString());
        m_host = new CharString(uri.getHost());
        // java.net.URI reports -1 when the URL names no port, so 21 is used then.
        m_port = uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort();
        String userInfo = uri.getUserInfo();
        int colon = userInfo == null ? -1 : userInfo.indexOf(':');
        // With user info "bob:pw" the name is "bob" and the password "pw"; with "bob" alone, or
        // with no user info, the anonymous password is used.
        m_userName = userInfo == null ? ANONYMOUS : colon < 0 ? userInfo : userInfo.substring(0, colon);
        m_password = colon < 0 ? ANONYMOUS_PASSWORD : userInfo.substring(colon + 1);
        String path = uri.getPath();
        // For "/dir/file": start 1, end 9, slash 4, so directories "dir" and target "file". For
        // "/dir/", the trailing slash is dropped, slash is 0, and the target is "dir" with no
        // directories. An empty path or "/" leaves both empty.
        int start = path.startsWith("/") ? 1 : 0;
        int end = path.length() > start && path.endsWith("/") ? path.length() - 1 : path.length();
        int slash = path.lastIndexOf('/', end - 1);
        m_directories = slash < start ? "" : path.substring(start, slash);
        m_target = path.substring(Math.max(slash + 1, start), end);
    }

    private FTPUrl(FTPUrl url)
    {
        super(url);
        m_url = url.m_url.copy(true);
        m_host = url.m_host;
        m_port = url.m_port;
        m_userName = url.m_userName;
        m_password = url.m_password;
        m_directories = url.m_directories;
        m_target = url.m_target;
    }

    /**
     * @return whether both URLs are the same up to their last '/'
     */
    public static boolean areEqualUpToFileName(FTPUrl a, FTPUrl b)
    {
        return Strings.equals(a.getBase(), b.getBase());
    }

    /**
     * Replaces the last segment of the URL with <code>fileName</code>, which becomes the target.
     * When the URL ends in '/', the directory it named becomes the target's directory.
     */
    public void setFileNameSafe(CharArrayReference fileName)
    {
        if (Strings.endsWith(m_url, "/") && m_target.length() > 0)
            m_directories = m_directories.length() > 0 ? m_directories + '/' + m_target : m_target;
        m_target = fileName.toString();
        m_url = new UnsyncStringBuffer().append(getBase()).append(fileName);
    }

    public CharArrayReference getBase()
    {
        return m_url.getSubSequence(0, Strings.lastIndexOf(m_url, '/') + 1);
    }

    public CharArrayReference getHost()
    {
        return m_host;
    }

    public String getProtocol()
    {
        return "ftp";
    }

    public String getProtocolPrefix()
    {
        return FTP_PROTOCOL_PREFIX;
    }

    public URL copy()
    {
        return new FTPUrl(this);
    }

    public void release()
    {
        m_url.release();
    }

    public CharArrayReference asString()
    {
        return m_url;
    }

    public CharArrayReference getResource()
    {
        int slash = m_url.indexOf('/', FTP_PROTOCOL_PREFIX.length());
        return slash < 0 ? ROOT : m_url.getSubSequence(slash, m_url.length());
    }

    public int getPort()
    {
        return m_port;
    }

    public String getUserName()
    {
        return m_userName;
    }

    public String getPassword()
    {
        return m_password;
    }

    public String getDirectories()
    {
        return m_directories;
    }

    public String getTarget()
    {
        return m_target;
    }

    public String toString()
    {
        return m_url.toString();
    }

    private static final String ANONYMOUS = "anonymous";
    private static final String ANONYMOUS_PASSWORD = "anonymous@";
    private static final CharArrayReference ROOT = new CharString("/");

    private CharArrayReference m_url;
    private CharArrayReference m_host;
    private int m_port;
    private String m_userName;
    private String m_password;
    private String m_directories;
    private String m_target;
}
