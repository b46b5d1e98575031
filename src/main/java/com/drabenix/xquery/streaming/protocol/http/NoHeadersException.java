/*
 * IOException type with no message, thrown as a distinct case.
 */
package com.drabenix.xquery.streaming.protocol.http;

import java.io.IOException;

public class NoHeadersException extends IOException { }
