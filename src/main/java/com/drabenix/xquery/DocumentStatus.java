package com.drabenix.xquery;

/**
 * What a stream descriptor finds out about its resource without reading it.
 */
public enum DocumentStatus {

	/**
	 * The document can be read.
	 */
	AVAILABLE,

	/**
	 * There is no document at the URI.
	 */
	DOES_NOT_EXIST,

	/**
	 * Whether there is a document could not be found out, as the resource could not be reached.
	 */
	DOCUMENT_NOT_AVAILABLE
}
