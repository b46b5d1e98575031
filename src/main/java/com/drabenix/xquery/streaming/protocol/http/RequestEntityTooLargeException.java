package com.drabenix.xquery.streaming.protocol.http;

import java.io.IOException;

/**
* An <code>IOException</code> specific to exceeding HTTP server upload limits.
*/
public class RequestEntityTooLargeException extends IOException
{
  /**
   * Constructs an <code>RequestEntityTooLargeException</code> with the specified detail message.
   * 
   * @param message detail message.
   */
  public RequestEntityTooLargeException(final String message)
  {
    // Being an IOException, it passes through ordinary stream read and write signatures.
    super(message);
  }
}
