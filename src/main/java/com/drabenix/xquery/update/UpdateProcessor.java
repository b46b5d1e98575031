package com.drabenix.xquery.update;

/**
 * Applies updates to the documents of a {@link com.drabenix.xquery.Writeable}.
 */
public interface UpdateProcessor {
}
