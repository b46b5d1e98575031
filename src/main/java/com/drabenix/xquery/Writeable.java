package com.drabenix.xquery;

/**
 * A place that documents can be written to, as a protocol handler gives it for a URI.
 */
public interface Writeable {
}
