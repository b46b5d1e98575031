package com.drabenix.xquery.streaming.protocol.ftp;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.common.URL;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The parameters of a directory URL retargeted to a path relative to that directory: server and
 * user are those of the directory's parameters.
 */
public class FTPTarget implements FTPParams
{
    /**
     * @param params the parameters of the directory, whose target is the directory itself; the
     *            instance targets nothing until {@link #retarget(String)}
     */
    public FTPTarget(FTPParams params)
    {
        m_params = params;
    }

    /**
     * Targets <code>relative</code>, a path relative to the directory of the parameters given at
     * construction.
     */
    public void retarget(String relative)
    {
        int slash = relative.lastIndexOf('/');
        m_directories = join(join(m_params.getDirectories(), m_params.getTarget()),
            slash < 0 ? "" : relative.substring(0, slash));
        m_target = relative.substring(slash + 1);
    }

    private static String join(String path, String segment)
    {
        return path.length() == 0 ? segment : segment.length() == 0 ? path : path + '/' + segment;
    }

    public String getDirectories()
    {
        return m_directories;
    }

    public String getTarget()
    {
        return m_target;
    }

    public int getPort()
    {
        return m_params.getPort();
    }

    public String getUserName()
    {
        return m_params.getUserName();
    }

    public String getPassword()
    {
        return m_params.getPassword();
    }

    public CharArrayReference getBase()
    {
        return m_params.getBase();
    }

    public CharArrayReference getHost()
    {
        return m_params.getHost();
    }

    public String getProtocol()
    {
        return m_params.getProtocol();
    }

    public String getProtocolPrefix()
    {
        return m_params.getProtocolPrefix();
    }

    public InetAddress getInetAddress() throws UnknownHostException
    {
        return m_params.getInetAddress();
    }

    public int getInetAddress32() throws UnknownHostException
    {
        return m_params.getInetAddress32();
    }

    public URL copy()
    {
        return m_params.copy();
    }

    public void release()
    {
        m_params.release();
    }

    public CharArrayReference asString()
    {
        return m_params.asString();
    }

    public CharArrayReference getResource()
    {
        return m_params.getResource();
    }

    public String toString()
    {
        return m_params.toString();
    }

    private final FTPParams m_params;
    private String m_directories;
    private String m_target;
}
