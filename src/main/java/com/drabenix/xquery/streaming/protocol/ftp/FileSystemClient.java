package com.drabenix.xquery.streaming.protocol.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Iterator;

/**
 * This interface provides core functionality for FTP, SFTP, and local
 * file system clients.
 */
public interface FileSystemClient {

  // Iterator<FTPEntry> implementation.
  public static interface Listing extends Iterator<FTPEntry> { 
    /**
     * Releases what the listing holds; call it when iteration is done.
     */
    public void close();
  }

  public Listing listFiles() throws IOException;

  public Listing listDirectory() throws IOException;

  public FTPEntry resolveSymbolicLink(FTPEntry link, boolean keepTargetDirectory) throws IOException;

  public void changeDirectory(String directory) throws IOException;

  public InputStream get(String fileName) throws IOException;

  // Log-in/-out closeable.
  void open() throws IOException, GeneralSecurityException;

  /**
   * Ends the session begun by open().
   */
  public void close() throws IOException;

}
