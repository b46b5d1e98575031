package com.drabenix.xquery.streaming.protocol.chrome;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.common.URL;

import java.net.InetAddress;

/**
 * Input URL for the chrome protocol.
 *
 */
public class ChromeURL implements URL
{
    public ChromeURL(CharArrayReference resource)
    {
        m_resource = resource;
    }

    public CharArrayReference getBase()
    {
        return BASE;
    }

    public CharArrayReference getHost()
    {
        return CharArrayReference.NULL_REFERENCE;
    }

    public String getProtocol()
    {
        return "chrome";
    }

    public String getProtocolPrefix()
    {
        return "chrome://";
    }

    public InetAddress getInetAddress()
    {
        return null;
    }

    public int getInetAddress32()
    {
        return 0;
    }

    /**
     * The resource field is final and the object has no other state, so the same instance serves
     * as its own copy and release has nothing to free.
     */
    public URL copy()
    {
        return this;
    }

    public void release()
    {
    }

    public CharArrayReference asString()
    {
        return new UnsyncStringBuffer().append("chrome://").append(m_resource);
    }

    public CharArrayReference getResource()
    {
        return m_resource;
    }

    public static final CharArrayReference BASE = new CharString("chrome://");

    private final CharArrayReference m_resource;
}
