package com.drabenix.xquery.streaming.protocol.http.cache;

import java.io.IOException;

/**
 * An IOException class that signals that the InputStream or OutputStream a call is being made to is invalid because it was already 
 * closed.  In the case of this exception, it is unlikely that the exception message will be of much value to the caller, so this 
 * {@link IOException} deliberately doesn't contain a detail message.
 */
public class StreamClosedException extends IOException {}
