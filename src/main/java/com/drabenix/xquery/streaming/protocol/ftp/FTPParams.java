package com.drabenix.xquery.streaming.protocol.ftp;

import com.drabenix.xquery.common.URL;

/**
 * What an FTP session needs of a URL: where to connect, who to log in as, and which directory and
 * name it targets.
 */
public interface FTPParams extends URL
{
    /**
     * @return the port, 21 when the URL names none
     */
    public int getPort();

    /**
     * @return the user name, "anonymous" when the URL names none
     */
    public String getUserName();

    /**
     * @return the password
     */
    public String getPassword();

    /**
     * @return the directory path, relative to the login directory, that one <code>cd</code> moves
     *         to; empty for the login directory
     */
    public String getDirectories();

    /**
     * @return the name of the file or directory in {@link #getDirectories()}; empty for the login
     *         directory itself
     */
    public String getTarget();
}
