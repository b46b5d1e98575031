package com.drabenix.xquery.streaming.protocol.ftp.sun;

import java.io.IOException;

/**
 * This exception is thrown when the server returns an FTP error.
 *
 */
public class FtpProtocolException extends IOException {
    /**
     * Extends IOException, so I/O handlers also catch server error replies.
     */
    public FtpProtocolException(String s) {
	super(s);
    }
}
