package com.drabenix.xquery;

/**
 * How far something supports a feature it is asked about.
 */
public enum XQueryFeatureSupport {

	/**
	 * The feature is not supported.
	 */
	NO_SUPPORT,

	/**
	 * The feature is supported in full.
	 */
	FULL_SUPPORT
}
