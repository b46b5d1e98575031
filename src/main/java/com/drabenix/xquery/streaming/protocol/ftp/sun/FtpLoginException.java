package com.drabenix.xquery.streaming.protocol.ftp.sun;

import java.io.IOException;

/**
 * This exception is thrown when logging in to the FTP server fails.
 */
public class FtpLoginException extends IOException {
    /**
     * Extends IOException, so handlers catching IOException also see login failures.
     */
    public FtpLoginException(String message) {
	super(message);
    }
}
