/*
 * Wraps an FTP connection for file listing and transfer; open must run before any other call, and
 * close ends the session. changeDirectory keeps a stack of earlier directories so that
 * changeDirectoryLast can go back one step, while changeDirectoryToTarget jumps to the configured
 * target without recording history. resolveSymbolicLink follows link entries through directory
 * listings and, unless told to stay, returns the server to the tracked current directory.
 */
package com.drabenix.xquery.streaming.protocol.ftp;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.Strings;
import com.drabenix.xquery.streaming.protocol.ftp.sun.FtpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The <code>FileSystemClient</code> implementation which uses <code>FtpClient</code>.
 *
 */
public class FTPClient implements FileSystemClient
{
    public FTPClient(FTPParams params, int timeout)
    {
        m_ftpParams = params;
        m_trackedDirectories = new Stack<String>();
        m_timeout = timeout;
    }

    public final void open() throws IOException
    {
        m_ftpClient =
            new FtpClient(m_ftpParams.getHost().toString(), m_ftpParams.getPort(), m_timeout);

        m_ftpClient.login(m_ftpParams.getUserName(), m_ftpParams.getPassword());
        // Binary mode is set right after login, so later get and put calls move bytes without
        // line-ending conversion.
        m_ftpClient.binary();
    }

    public final void close() throws IOException
    {
        if (m_ftpClient != null) {
            try {
                // The field is cleared even if closing the server fails, so a second close does
                // nothing.
                m_ftpClient.closeServer();
            } finally {
                m_ftpClient = null;
            }
        }
    }

    public final void changeDirectory(CharArrayReference directory) throws IOException
    {
        changeDirectory(directory.toString());
    }

    public final void changeDirectory(String directory) throws IOException
    {
        // The previous directory, which is null before the first change, is pushed before the cd
        // so that changeDirectoryLast can restore it.
        m_trackedDirectories.push(m_currentDirectory);
        m_currentDirectory = directory;
        m_ftpClient.cd(directory);
    }

    public final void changeDirectoryLast() throws IOException
    {
        if (!m_trackedDirectories.isEmpty()) {
            m_currentDirectory = m_trackedDirectories.pop();
            m_ftpClient.cd(m_currentDirectory);
        }
    }

    public final void changeDirectoryToTarget() throws IOException
    {
        // Unlike changeDirectory, this pushes nothing, so the stack still holds the directories
        // from before the jump; a null target leaves everything unchanged.
        String targetDirectory = m_ftpParams.getTarget();
        if (targetDirectory != null) {
            m_currentDirectory = targetDirectory;
            m_ftpClient.cd(targetDirectory);
        }
    }

    public final InputStream get(String path) throws IOException
    {
        return m_ftpClient.get(path);
    }

    public final OutputStream put(String path) throws IOException
    {
        return m_ftpClient.put(path);
    }

    public final Listing listFiles() throws IOException
    {
        // The whole listing is read before it is returned; only the constructor flag differs from
        // listDirectory.
        FTPListing listing = new FTPListing(true).parse(m_ftpClient.list());
        listing.readFully();
        return listing;
    }

    public final Listing listDirectory() throws IOException
    {
        FTPListing listing = new FTPListing(false).parse(m_ftpClient.list());
        listing.readFully();
        return listing;
    }

    public final FTPEntry resolveSymbolicLink(FTPEntry link, boolean keepTargetDirectory)
        throws IOException
    {
        assert link != null : "FTPClient::resolveSymbolicLink(): link is null.";
        assert link.isSymbolicLink() :
            "FTPClient::resolveSymbolicLink(): link is not a symbolic link.";

        Listing listing = null;
        CharArrayReference targetDirectory = null;
        CharArrayReference targetName = null;

        try {
            // Begin traversing links...
            int index;
            while (link.isSymbolicLink()) {

                CharArrayReference linkTarget = link.linksTo();
                // Example: a target of /pub/data/file.txt splits at index 9 into the directory
                // /pub/data/ and the name file.txt; a target without a slash keeps its whole text
                // as the name.
                if ((index = Strings.lastIndexOf(linkTarget, '/')) >= 0) {
                    targetDirectory = linkTarget.getSubSequence(0, index + 1);
                    targetName = linkTarget.getSubSequence(index + 1, linkTarget.length());
                } else {
                    targetDirectory = CharArrayReference.NULL_REFERENCE;
                    targetName = linkTarget.copy(false);
                }

                // If no directory path was specified, the target link is in the current
                // directory.
                if (targetDirectory.length() > 0)
                    m_ftpClient.cd(targetDirectory.toString());

                // Each hop changes directory relative to wherever the previous hop left the
                // server, while m_currentDirectory stays unchanged.
                listing = listDirectory();

                // Look up the link's target in the listing; stop if it can't be found.
                FTPEntry target = null;
                for (FTPEntry entry = listing.next(); entry != null; entry = listing.next()) {

                    if (entry.getName().equals(targetName)) {
                        target = entry;
                        break;
                    }
                }

                // Both references are released and set to null so that the finally block does not
                // release them a second time.
                targetDirectory.release();
                targetDirectory = null;

                targetName.release();
                targetName = null;

                // A target missing from the listing ends the walk and leaves the last link reached
                // as the result; a target that is itself a link continues the loop.
                if (target == null) break;
                link = target;
            }
        } finally {

            try {
                if (targetDirectory != null) {
                    targetDirectory.release();
                    targetDirectory = null;
                }

                if (targetName != null) {
                    targetName.release();
                    targetName = null;
                }

                if (listing != null) {
                    listing.close();
                    listing = null;
                }
            } finally {

                // If we were doing a transient operation, restore the local directory.
                if (!keepTargetDirectory) m_ftpClient.cd(m_currentDirectory);
            }
        }

        // The result is the first non-link entry reached, or the last link whose target could not
        // be found.
        return link;
    }

    private FtpClient m_ftpClient;
    private FTPParams m_ftpParams;
    private Stack<String> m_trackedDirectories;
    private String m_currentDirectory;
    private int m_timeout;
}
